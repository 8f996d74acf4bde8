package com.example.utils.CountDownTimer.Time;

/**
 * 倒计时每次滴答的监听
 */
public interface OnTickListener {
    /**
     * @param millisUntilFinished 剩余毫秒数
     */
    void onTick(long millisUntilFinished);
}
