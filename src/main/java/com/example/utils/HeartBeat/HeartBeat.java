package com.example.utils.HeartBeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * 简介: 心跳包 Android工具-应用程序开发
 * 
 * 说明：
 * <p>
 *  		// 设置心跳包名化(非必须)
 *  	    heartbeat.setActionName(actionName);
 *  		// 开启心跳包
 *  	    heartbeat.start();
 *          // 关闭心跳包
 *          heartbeat.stop();
 * <p>
 *  HeartBeatBroadcastReceiver 需要在Manifest.xml中注册，并接收所设置的action、
 *  android.intent.action.BOOT_COMPLETED 和 android.intent.action.BATTERY_CHANGED。
 */
public class HeartBeat {

	// 调试目标
	private String TAG;
	
	// 上下文,获取广播使用
	private Context mContext;

	// 循环时间(秒为单位，默认为60s)
	private long mIntervalTime = 60;

	// 传送广播的action(重要参数，需要在Manifest配置)
	private StringBuilder mActionName;

	/**
	 * 方法: HeartBeat<br>
	 * 简介: 初始化一个心跳包<br>
	 * 参数: @param context 	传输活动上下文 <br>
	 */
	public HeartBeat(Context context) {
		// Sends a repeating broadcast to HeartBeatBroadcastReceiver through AlarmManager every
		// mIntervalTime seconds.
		TAG = HeartBeat.class.getName();
		this.mActionName = new StringBuilder();

		this.mContext = context;
		initData();
	}

	/**
	 * 方法: HeartBeat
	 * @param context  上下文
	 * @param length 间隔时间
	 */
	public HeartBeat(Context context, long length) {
		TAG = HeartBeat.class.getName();
		this.mActionName = new StringBuilder();

		this.mContext = context;

		// Zero or negative lengths are ignored and the 60-second default is kept.
		if (length > 0) {
			this.mIntervalTime = length;
		}
		initData();
	}

	/**
	 * 方法: initData<br>
	 * 简介: 初始化数据<br>
	 */
	private void initData() {
		mActionName.append("com.example.utils.Common.HeartBeat");
	}
	
	public void setInterval(long length){
		if (length > 0) {
			this.mIntervalTime = length;
		}
	}

	public void setActionName(String actionName) {
		// Null or empty names are ignored, so the action never becomes empty.
		if (actionName != null && !"".equals(actionName)) {
			// Clears the default name first so the new one replaces it rather than extending it.
			this.mActionName.setLength(0);
			this.mActionName.append(actionName);
		}
	}

	public String getActionName() {
		return this.mActionName.toString();
	}

	/**
	 * 方法: start<br>
	 * 简介: 开始运行定时器广播传输信息<br>
	 */
	public void start() {
		Log.d(TAG, "开始心跳程序");

		Intent intent = new Intent(mContext,
				HeartBeatBroadcastReceiver.class);
		intent.setAction(mActionName.toString());
		// The receiver reads this extra to learn which action to answer, so a custom name still
		// reaches start.
		intent.putExtra("actionName", mActionName.toString());
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		// The first broadcast is due now, then every interval after it.
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// 每隔 mIntervalTime 秒执行一次广播
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, mIntervalTime * 1000, sender);

	}

	/**
	 * 方法: stop<br>
	 * 简介: 停止定时器<br>
	 */
	public void stop() {
		Log.d(TAG, "关闭心跳程序");

		// Same action, component and request code 0 as in start, so the PendingIntent matches and
		// the cancel applies to the alarm start set.
		Intent intent = new Intent();
		intent.setAction(mActionName.toString());
		intent.setClass(mContext, HeartBeatBroadcastReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);

		AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pi);
	}
}
