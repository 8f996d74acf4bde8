package com.example.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientUtil implements  SensorEventListener{
	private SensorManager mSensorManager ;
	private float mOrient = 0;
	public OrientUtil(Context mContext){		
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		// The listener stays registered at game rate until release, so mOrient keeps updating.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor( Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);  
	}
	/**
	 * Returns 0 until the first orientation event arrives.
	 */
	public float getCurrentOrient(){
		return mOrient;
	}	
	/**
	 * Unregisters the sensor listener; the screen that created this object calls it when it is
	 * destroyed.
	 */
	public void release(){
		mSensorManager.unregisterListener(this);
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		switch(event.sensor.getType()){
		case Sensor.TYPE_ORIENTATION:
			// values[0] of the orientation sensor is the azimuth in degrees.
			mOrient = event.values[0];			
			break;
		default:
			break;
		}
		
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	}
