package com.example.utils.CountDownTimer.Time;

import android.os.CountDownTimer;

/**
 * Wraps an Android CountDownTimer that ticks once a second and forwards ticks and finish to
 * optional listeners.
 */
public class CustomCountDownTimer {

	private CountDownTimer countdownTimer =null;

	private OnTickListener onTickListener = null;
	private OnFinishListener onFinishListener = null;


	/**
	 * 设置滴滴事件监听
	 *
	 * @param onTickListener
	 */
	public void setOnTickListener(OnTickListener onTickListener) {
		this.onTickListener = onTickListener;
	}


	/**
	 * 设置完成事件监听
	 *
	 * @param onFinishListener
	 */
	public void setOnFinishListener(OnFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
		stop();
	}


	public CustomCountDownTimer() {

	}

	/**
	 * 开始计时
	 *
	 * @param millisInFuture 毫秒
	 */
	public void start(long millisInFuture) {
		// Fixed one-second tick, so onTick receives the remaining milliseconds about once a
		// second.
		int countDownInterval = 1000;

		// A countdown still running is cancelled, so only the new one ticks and finishes.
		stop();
		countdownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
			@Override
			public void onTick(long millisUntilFinished) {
				// The listener is read on every tick, so one set after start still receives later
				// ticks.
				if (onTickListener != null) {
					onTickListener.onTick(millisUntilFinished);
				}
			}

			@Override
			public void onFinish() {
				countdownTimer = null;
				if (onFinishListener != null) {
					onFinishListener.onFinish();
				}
			}
		};
		countdownTimer.start();
	}

	/**
	 * 是否正在运行
	 * @return
	 */
	public boolean isRunning() {
		// True only while the field is set, which stop, onFinish and the natural finish clear.
		return countdownTimer != null;
	}

	/**
	 * 停止计时
	 */
	public void stop() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	/**
	 * 计时完成
	 */
	public void onFinish() {
		// Finishes at once: cancels any pending countdown, then notifies the finish listener.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}

		if (onFinishListener != null) {
			onFinishListener.onFinish();
		}
	}

}
