package com.example.misrobot.futuredoctor.Activity;

import android.os.Bundle;

import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.Fragment.ResetPasswordFragment;
import com.example.misrobot.futuredoctor.R;

import org.xutils.view.annotation.ContentView;

/**
 * Forced password change, started by LoginActivity when the login answers 2734 or 900. It only
 * hosts ResetPasswordFragment, which does the checks and the usr/changepassword request and ends
 * this activity with result 1 on success.
 */
@ContentView(R.layout.activity_reset_password_mode)
public class ResetPasswordModeActivity extends BaseActivity {

    private String mErrorCode = "";// 登录返回的错误代码
    private String mUserAccount = "";// 账户名称
    private String mOldPassword = "";// 旧密码
    private boolean mRestored = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a re-creation the fragment manager brings the fragment back itself.
        mRestored = savedInstanceState != null;
        initData();
        initView();
    }

    @Override
    protected void initView() {
        if (!mRestored) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, ResetPasswordFragment.newInstance(mErrorCode, mUserAccount, mOldPassword))
                    .commit();
        }
    }

    @Override
    protected void initData() {
        mErrorCode = extraOrEmpty("errorcode");
        mUserAccount = extraOrEmpty("useraccount");
        mOldPassword = extraOrEmpty("oldpassword");
    }

    private String extraOrEmpty(String key) {
        String value = getIntent().getStringExtra(key);
        return value != null ? value : "";
    }

    @Override
    protected void exceptionExitSave() {

    }
}
