/*
 * Splash screen that opens the login screen two seconds after creation and then finishes itself.
 * While it waits, it keeps the screen on and declines to handle navigation and volume keys.
 */
package com.example.misrobot.futuredoctor.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.R;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_cover)
public class CoverActivity extends BaseActivity
{
    /**
     * Delay in milliseconds before the login screen is launched, so 2000 gives a two-second
     * splash.
     */
    protected static final int MAIN_ACTIVITY_START_DELAY_TIME = 2000;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initData();
        initView();
        // Calling finish() right after startActivity takes the splash off the back stack, so
        // pressing back on the login screen does not return here.
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                Intent intent = new Intent();
                intent.setClass(CoverActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }, MAIN_ACTIVITY_START_DELAY_TIME);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void initView()
    {
    }

    @Override
    protected void initData()
    {
    }

    @Override
    protected void exceptionExitSave()
    {
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // Returning false for these keys skips the base handling entirely; any other key goes to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_APP_SWITCH)
            return false;
        else
            return super.onKeyDown(keyCode, event);
    }
}
