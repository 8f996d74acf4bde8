/*
 * Callback with no arguments, run when a countdown ends.
 */
package com.example.utils.CountDownTimer.Time;

/**
 * 倒计时完成的监听
 */
public interface OnFinishListener {
    void onFinish();
}
