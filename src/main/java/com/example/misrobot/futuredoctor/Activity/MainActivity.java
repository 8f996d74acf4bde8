/*
 * Hosts the main screen as three web-page tabs sharing one content container, each a
 * WebViewFragment built from getUrl() plus a page path and a fresh UUID. The sign tab is added in
 * initView and receives the login user info two seconds later. Tab presses hide the current
 * fragment, add or show the chosen one, and recolor the tab bar. startRabbitMQService runs in
 * onCreate and stopRabbitMQService in onDestroy. From onResume, two receivers turn MQ broadcasts
 * into notifications and forward push text to the sign page's JavaScript.
 */
package com.example.misrobot.futuredoctor.Activity;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import ShapeLoading.ShapeLoadingDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.Fragment.WebViewFragment;
import com.example.misrobot.futuredoctor.Manifest;
import com.example.misrobot.futuredoctor.R;
import com.example.misrobot.futuredoctor.Response.MQResponse;
import com.example.utils.Notify.NotifyUtil;
import com.example.utils.StringUtils;
import com.example.utils.UUIDGenerator;
import com.google.gson.Gson;

import custom.ProgressDialog;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity
{
    private final String TAG = MainActivity.class.getName();

    /**
     * Identifies which tab addOrShowFragment should display.
     */
    enum TabIndex{
        SignTab, InteractionTab, PersonalTab,
    }

    private FragmentManager mFragmentManager = null;
    /**
     * Used by setFragment for the first commit; addOrShowFragment begins a fresh transaction for
     * every switch, because a committed transaction cannot be committed again.
     */
    private FragmentTransaction mFragmentTransaction = null;
    /**
     * The fragment now on screen. It is hidden in the next switch, and it is compared with
     * mSignFragment to decide whether push text reaches JavaScript.
     */
    private WebViewFragment mCurrentFragment = null;
    private WebViewFragment mSignFragment = null;
    private WebViewFragment mInteractionFragment = null;
    private WebViewFragment mPersonalFragment = null;
    private ShapeLoadingDialog mShapeLoadingDialog = null;
    private BroadcastReceiver mBroadcastReceiver = null;
    private BroadcastReceiver mJPushBroadcastReceiver = null;
    /**
     * Raw user info from the launch intent's "UserInfoKey" extra; it is null when that extra is
     * absent.
     */
    private String mUserInfoContent = null;
    private String mMarkGrade;
    private Handler mHandler = new Handler();
    private Gson mGson = new Gson();

    @ViewInject(R.id.layout)
    private LinearLayout mLayout;

    @ViewInject(R.id.tab)
    private LinearLayout mTabLayout;
    @ViewInject(R.id.tab_sign)
    private LinearLayout mTabSign;
    @ViewInject(R.id.tab_interaction)
    private LinearLayout mTabInteraction;
    @ViewInject(R.id.tab_personal)
    private LinearLayout mTabPersonal;

    public ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initData();
        initView();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startRabbitMQService(); // 接收MQ消息
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //注册广播
        if(mBroadcastReceiver == null) { //防止重复注册广播
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The "RabbitMQContent" extra holds an MQResponse as JSON. A parse failure
                    // shows the raw text in a toast and posts no notification.
                    String msg = intent.getExtras().getString("RabbitMQContent");
                    MQResponse mqResponse = null;
                    try {
                        mqResponse = mGson.fromJson(msg, MQResponse.class);
                    }catch (Exception E) {
                        showToast("MQ消息解析出错!" + msg);
                        return;
                    }

                    // 标题
                    String title = mqResponse.getTitle();
                    // 内容
                    String content = mqResponse.getContent();
                    // 点击通知不跳转
                    Intent mIntent = null;
                    // 构建一个样式并发出通知
                    NotifyUtil.buildSimple(100, R.mipmap.ic_launcher, title, content, mIntent).setHeadup().show();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("RabbitMQAction"); //只有持有相同的action的接受者才能接收此广播
            // Passing JPUSH_MESSAGE as the broadcast permission accepts only senders holding that
            // permission; both receivers use the same permission.
            registerReceiver(mBroadcastReceiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
        }

        if(mJPushBroadcastReceiver == null) { //防止重复注册广播
            mJPushBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String msg = intent.getExtras().getString("JPushNotificationContent");
                    // Push text reaches the page only while the sign tab is on screen; on the
                    // other tabs it is dropped.
                    if(mCurrentFragment == mSignFragment) {
                        mSignFragment.callJavaScriptInFormMessage(msg);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("JPushNotificationAction"); //只有持有相同的action的接受者才能接收此广播
            registerReceiver(mJPushBroadcastReceiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the pending user-info runnable so it cannot run after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        stopRabbitMQService();
        // The null checks cover a destroy that happens before onResume ever registered the
        // receivers.
        if(mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);
        if(mJPushBroadcastReceiver != null)
            unregisterReceiver(mJPushBroadcastReceiver);
    }

    @Override
    protected void initView()
    {
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();

        // Appends a fresh UUID as parameter i, so the page URL differs on every launch.
        String url = getUrl() + "pages/futuredoctorapp/todo.html?i=" + UUIDGenerator.getUUID();
        setFragment(url);
        // Runs 2 * 1000 ms after initView and passes whatever mUserInfoContent holds to the sign
        // page, even when it is null or empty.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(!StringUtils.nullOrEmpty(mUserInfoContent)) {

                }
                mSignFragment.setUserInfo(mUserInfoContent);
            }
        }, 2 * 1000);

        // resetLayout grays all three tabs first and setSelectLayout then highlights one; every
        // tab press uses the same order.
        resetLayout();
        setSelectLayout(mTabSign);
    }

    /**
     * Creates the sign fragment, commits it with the transaction opened in initView under the tag
     * "SignFragment", and makes it current.
     */
    private void setFragment(String url) {
        mSignFragment = new WebViewFragment(url);
        if (!mSignFragment.isAdded()) {
            mFragmentTransaction.add(R.id.content, mSignFragment, "SignFragment").commit();
            mCurrentFragment = mSignFragment;
        }
    }

    @Override
    protected void initData()
    {
        Intent intent = getIntent();

        // onCreate calls initData before initView, so this value is set before the delayed
        // runnable reads it.
        mUserInfoContent = intent.getStringExtra("UserInfoKey");
    }

    @Override
    protected void exceptionExitSave()
    {

    }

    public Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // Back is forwarded to the sign page's back() whichever tab is showing, and it is never
        // passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(mSignFragment != null) {
                mSignFragment.back();
            }

            return false;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Event(value = R.id.tab_sign)
    private void pressSignTab(View view) {
        // Switches the fragment first, then restyles the tabs.
        addOrShowFragment(TabIndex.SignTab);
        resetLayout();
        setSelectLayout(mTabSign);
    }

    @Event(value = R.id.tab_interaction)
    private void pressInteractionTab(View view) {
        addOrShowFragment(TabIndex.InteractionTab);
        resetLayout();
        setSelectLayout(mTabInteraction);
    }

    @Event(value = R.id.tab_personal)
    private void pressPersonalTab(View view) {
        addOrShowFragment(TabIndex.PersonalTab);
        resetLayout();
        setSelectLayout(mTabPersonal);
    }

    private void setSelectLayout(LinearLayout layout)
    {
        // Colors every TextView child blue_pressed and gives any ImageView child the pressed icon
        // chosen by the layout's id. A layout with an id not listed below keeps its icon.
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View viewTemp = layout.getChildAt(i);
            if (viewTemp instanceof TextView)
                ((TextView) viewTemp).setTextColor(getResources().getColor(R.color.blue_pressed));
            if (viewTemp instanceof ImageView)
            {
                switch (layout.getId())
                {
                    case R.id.tab_sign:
                        ((ImageView) viewTemp).setImageResource(R.drawable.sign_pressed);
                        break;
                    case R.id.tab_interaction:
                        ((ImageView) viewTemp).setImageResource(R.drawable.interaction_pressed);
                        break;
                    case R.id.tab_personal:
                        ((ImageView) viewTemp).setImageResource(R.drawable.personal_pressed);
                        break;
                }
            }
        }
        layout.postInvalidate();
    }

    /**
     * Returns all three tabs to gray text and normal icons, so only the tab passed next to
     * setSelectLayout ends up highlighted.
     */
    private void resetLayout()
    {
        int count = mTabSign.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View viewTemp = mTabSign.getChildAt(i);
            if (viewTemp instanceof TextView)
                ((TextView) viewTemp).setTextColor(getResources().getColor(R.color.gray));
            if (viewTemp instanceof ImageView)
                ((ImageView) viewTemp).setImageResource(R.drawable.sign_normal);
        }
        mTabSign.postInvalidate();

        count = mTabInteraction.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View viewTemp = mTabInteraction.getChildAt(i);
            if (viewTemp instanceof TextView)
                ((TextView) viewTemp).setTextColor(getResources().getColor(R.color.gray));
            if (viewTemp instanceof ImageView)
                ((ImageView) viewTemp).setImageResource(R.drawable.interaction_normal);
        }
        mTabInteraction.postInvalidate();

        count = mTabPersonal.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View viewTemp = mTabPersonal.getChildAt(i);
            if (viewTemp instanceof TextView)
                ((TextView) viewTemp).setTextColor(getResources().getColor(R.color.gray));
            if (viewTemp instanceof ImageView)
                ((ImageView) viewTemp).setImageResource(R.drawable.personal_normal);
        }
        mTabPersonal.postInvalidate();
    }

    /**
     * Creates each tab's fragment on first use and keeps it afterwards, so a hidden page stays
     * loaded. A fragment not yet added is added, otherwise it is shown, and the current fragment
     * is hidden in the same transaction. Choosing the tab already on screen does nothing.
     */
    private void addOrShowFragment(TabIndex index) {
        WebViewFragment fragment = null;
        switch (index) {
            case SignTab:
                if(mSignFragment == null) {
                    String url = getUrl() + "pages/futuredoctorapp/todo.html?i=" + UUIDGenerator.getUUID();
                    mSignFragment = new WebViewFragment(url);
                }
                fragment = mSignFragment;
                break;
            case InteractionTab:
                if(mInteractionFragment == null) {
                    String url = getUrl() + "pages/futuredoctorapp/interaction.html?i=" + UUIDGenerator.getUUID();
                    mInteractionFragment = new WebViewFragment(url);
                }
                fragment = mInteractionFragment;
                break;
            case PersonalTab:
                if(mPersonalFragment == null) {
                    String url = getUrl() + "pages/futuredoctorapp/personal.html?i=" + UUIDGenerator.getUUID();
                    mPersonalFragment = new WebViewFragment(url);
                }
                fragment = mPersonalFragment;
                break;
        }

        if (mCurrentFragment != fragment) {
            if (!fragment.isAdded()) { // 先判断是否被add过
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.hide(mCurrentFragment).add(R.id.content, fragment).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.hide(mCurrentFragment).show(fragment).commit(); // 隐藏当前的fragment，显示下一个
            }
            mCurrentFragment = fragment;
        }
    }

    /**
     * Builds a dialog that cannot be cancelled by touch or back; both of its buttons only dismiss
     * it.
     */
    private void showGetRoomInfoFailDialog()
    {
        final NiftyDialogBuilder dialogBuilder_fail = NiftyDialogBuilder
                .getInstance(this);
        dialogBuilder_fail.withTitle("获取房间信息失败").withTitleColor("#3DAADF")
                .withDividerColor("#11000000")
                .withMessage("获取房间信息失败，是否重新获取？")
                .withMessageColor("#FF3DAADF")
                .withDialogColor("#FFFFFFFF").isCancelableOnTouchOutside(false)
                .isCancelable(false).withDuration(700)
                .withEffect(Effectstype.Shake).withButton1Text("是")
                .withButton2Text("否")
                .setButton1Click(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialogBuilder_fail.dismiss();
                    }
                }).setButton2Click(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialogBuilder_fail.dismiss();
            }
        }).show();
    }

    public String getUserInfo() {
        return mUserInfoContent;
    }

    /**
     * Creates the ProgressDialog on first use and makes it non-cancelable, so only
     * dismissProgressDialog closes it.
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
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Cleared after dismissal, so the next showProgressDialog builds a new dialog.
            mProgressDialog = null;
        }
    }
}
