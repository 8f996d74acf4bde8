/*
 * Hosts a single WebViewRegisterUserFragment that shows the registration page whose address
 * arrives in the "RegisterUrl" intent extra. initData must run before initView, because initView
 * hands url to setFragment; in the reverse order the fragment would get the empty default.
 */
package com.example.misrobot.futuredoctor.Activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.Fragment.WebViewRegisterUserFragment;
import com.example.misrobot.futuredoctor.R;

import custom.ProgressDialog;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_select_register)
public class RegisterUserActivity extends BaseActivity {

    private FragmentManager mFragmentManager = null;

    private FragmentTransaction mFragmentTransaction = null;

    private WebViewRegisterUserFragment mCurrentFragment = null;

    private String url = "";

    public ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void initView() {

        mFragmentManager = getSupportFragmentManager();

        // The transaction begun here is committed in setFragment, and only when the fragment is
        // not already added.
        mFragmentTransaction = mFragmentManager.beginTransaction();

        setFragment(url);

    }

    @Override
    protected void initData() {
        // Null when the launching intent carries no "RegisterUrl" extra.
        url = getIntent().getStringExtra("RegisterUrl");
    }

    private void setFragment(String url){
        // Commits the transaction begun in initView. A FragmentTransaction can be committed only
        // once, so this works once per beginTransaction. A recreated screen keeps the fragment
        // the system restored instead of adding a second one.
        mCurrentFragment = (WebViewRegisterUserFragment) mFragmentManager.findFragmentByTag("WebViewRegisterUserFragment");
        if (mCurrentFragment == null) {
            mCurrentFragment = new WebViewRegisterUserFragment(url);
        }

        if (!mCurrentFragment.isAdded()){
            mFragmentTransaction.add(R.id.content, mCurrentFragment, "WebViewRegisterUserFragment").commit();
        }
    }

    @Override
    protected void exceptionExitSave() {

    }


    /**
     * This is public, so code outside this activity can show and hide the same blocking dialog. It
     * behaves like the teacher screen's private pair: one reused, non-cancelable dialog that is
     * nulled on dismiss.
     */
    public void showProgressDialog(String str) {
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.showMessage(str);
    }

    public void dismissProgressDialog() {
        if(mProgressDialog != null) {
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }
}
