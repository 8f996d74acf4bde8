package com.example.utils.HeartBeat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.example.utils.DeviceInfo;

import java.util.Map;

/**
 * 
 * 简介：心跳包 Android工具-应用程序开发
 * <p>
 * 说明： 心跳包接收广播，可以获取设备信息
 */
public class HeartBeatBroadcastReceiver extends BroadcastReceiver {
	// 调试目标
	private String TAG = HeartBeatBroadcastReceiver.class.getName();

	private String url = "";

	@SuppressWarnings("rawtypes")
	private Map params;
	private DeviceInfo deviceInfo;
	private String updateInfo;
	private String date;
	private StringBuilder mBatteryInfo;

	// 等待执行的action
	private String mActionName = "com.example.utils.Common.HeartBeat";
	private Thread mThread = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getStringExtra("actionName");
		String inAction = intent.getAction();

		// The extra sent by HeartBeat overrides the default action, so a renamed heartbeat is
		// still recognised.
		if (action != null && !"".equals(action)) {
			mActionName = action;
		}

		// 处理本程序的自定义广播
		if (inAction.equals(mActionName)) {
			start(context);
		}
		// 接收开机广播，自动启动
		else if (inAction.equals("android.intent.action.BOOT_COMPLETED")) {
			start(context);

		} else if ("android.intent.action.BATTERY_CHANGED".equals(inAction)) {
			getBatteryInfo(intent);
		}
	}

	/**
	 * 方法: start
	 * 
	 * @param context
	 */
	private void start(Context context) {
		this.deviceInfo = new DeviceInfo(context);
		// The manifest receiver never gets BATTERY_CHANGED itself; its last sticky broadcast has
		// the battery state.
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			getBatteryInfo(battery);
		}

		// Only one update thread per receiver instance; later heartbeats on the same instance
		// refresh deviceInfo but start nothing new.
		if (mThread == null) {
			mThread = new Thread(updateRun);
			mThread.start();
		}
	}

	/**
	 * 方法: getBatteryInfo<br>
	 * 简介: 获取电池状态<br>
	 * 参数: @param intent<br>
	 * 返回: void<br>
	 */
	private void getBatteryInfo(Intent intent) {
		// 取得当前电量
		int level = intent.getIntExtra("level", 0);
		// 取得设备支持的电池刻度总数
		int scale = intent.getIntExtra("scale", 0);
		// 取得当前电池电压
		int voltage = intent.getIntExtra("voltage", 0);
		// 取得当前电池温度
		int temperature = intent.getIntExtra("temperature", 0);
		// 取得当前电池类型
		String technology = intent.getStringExtra("technology");

		mBatteryInfo = new StringBuilder();
		// Integer percentage: level 45 of scale 50 gives 90%.
		mBatteryInfo.append("\n电池电量：" + String.valueOf(level * 100 / scale)
				+ "%");
		// Voltage comes in millivolts: 3850 gives 3.85v.
		mBatteryInfo.append("\n电池电压：" + String.valueOf(((float) voltage) / 1000)
				+ "v");
		mBatteryInfo.append("\n电池类型：" + technology);
		// Temperature comes in tenths of a degree: 285 gives 28.5°C.
		mBatteryInfo.append("\n电池温度：" + String.valueOf(((float) temperature) / 10)
				+ "°C");
	}

	private Runnable updateRun = new Runnable() {
		@Override
		public void run() {

			StringBuilder dvInfo = deviceInfo.getDeviceInfo();
			// Battery text is added only if this instance has received a BATTERY_CHANGED broadcast
			// or start found the sticky one.
			if (mBatteryInfo != null) {
				dvInfo.append(mBatteryInfo);
			}
			updateInfo = dvInfo.toString();

			Log.d(TAG, updateInfo);
		}
	};

}
