/*
 * Drives the login screen: it restores the last user name, password and unit from the saved
 * history, loads the list of units from a central server, and saves the unit the user picks as a
 * JSON configuration that later requests and the form read back. On first run initData fetches the
 * whole unit list; otherwise it refreshes the saved unit from the server, and both paths end with
 * mInitRunnable refilling the form. The unit list is sorted by pinyin initial on a worker thread
 * and handed to mMsgHandler, which builds a letter index and opens a bottom popup for picking.
 * Logging in posts the credentials to the selected server and, on success, starts MainActivity
 * with a user JSON, sets a push alias and stores the user id and the server clock offset in the
 * global info. initData must run before any request, because it creates mInitRunnable and
 * mMsgHandler, which the request callbacks use.
 */
package com.example.misrobot.futuredoctor.Activity;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import Update.UpdateUtil;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.example.misrobot.futuredoctor.Adapter.ListAdapter;
import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.Base.BaseApplication;
import com.example.misrobot.futuredoctor.Bean.GlobalInfoBean;
import com.example.misrobot.futuredoctor.Bean.SchoolInfo;
import com.example.misrobot.futuredoctor.Common.Config;
import com.example.misrobot.futuredoctor.R;
import com.example.misrobot.futuredoctor.Response.ConfResponse;
import com.example.misrobot.futuredoctor.Response.IpConfResponse;
import com.example.misrobot.futuredoctor.Response.LoginResponse;
import com.example.misrobot.futuredoctor.utils.PinYinUtil;
import com.example.misrobot.futuredoctor.utils.SiteBSTree;
import com.example.utils.DateTimeUtils;
import com.example.utils.FastDFSUtils;
import com.example.utils.ShareData;
import com.example.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import custom.MyLetterListView;

import http.OkHttpUtils;
import http.callback.StringCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import rx.Subscriber;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    private static int PERMISSION_REQUEST_CODE = 1;

    /**
     * Message code for mMsgHandler that makes it post mInitRunnable; sent after the user confirms
     * a unit in the popup.
     */
    private final int GET_INIT_DATA_MSG_TAG = 1;
    /**
     * Passed to JPushInterface.setAlias as the sequence number of the alias request made after a
     * successful login.
     */
    private final int MSG_SET_ALIAS_TAG = 2;

    /**
     * One Gson instance for every request reply and every conversion of the saved configuration in
     * this activity.
     */
    private Gson mGson = new Gson();
    /**
     * Intent extra key under which login hands the user JSON string (userid, password, sessionid,
     * username) to MainActivity.
     */
    public static final String USER_INFO_TAG = "UserInfoKey";

    /**
     * Counts taps on the hidden settings button; popSetting opens the server dialog at
     * MAX_PRESS_COUNTS, and a delayed task clears the count 5 seconds after each tap.
     */
    private int mPressCount = 0;

    /**
     * Created on the main thread together with the activity, so everything posted to it runs on
     * the UI thread: the form refresh, the delayed re-enabling of the unit field, and the scroll
     * after the keyboard opens.
     */
    private Handler mHandler = new Handler();
    /**
     * Built in initData; it receives the sorted unit list from the worker thread and the refresh
     * request from the popup.
     */
    private Handler mMsgHandler = null;

    /**
     * Screen size in pixels, read once from the default display in initView.
     */
    private int mScreenWidth = 0;
    private int mScreeHeight = 0;

    /**
     * Reset by dispatchTouchEvent whenever it swallows a touch.
     */
    private int mEditPressCount = 0;
    /**
     * Last saved login entry from getHistoryUserInfo: index 0 is the user name, 1 the password and
     * 2 the unit name, matching the three-element arrays passed to setHistoryUserInfo.
     */
    private String[] mHistoryUserInfo = null;

    private ListView mCityList;
    /**
     * Raw unit configurations from getConfigItem, in server order; the popup looks up the chosen
     * name here to find the configuration it saves.
     */
    private List<IpConfResponse.IpConfBean> list = null;
    private ListAdapter adapter = null;
    /**
     * Message code the sorting thread uses to hand the sorted unit list to mMsgHandler.
     */
    private final int SUCCESS_BST = 10001;
    private TextView overlay;
    private OverlayThread overlayThread;
    /**
     * Maps a pinyin initial to the first row of the sorted list that has it; filled in the
     * SUCCESS_BST branch and read by the letter bar.
     */
    private HashMap<String, Integer> alphaIndexer;
    private ArrayList<SchoolInfo> allPlayerInfos;
    /**
     * Unit names copied from list in the same order; they are the input for the pinyin sort.
     */
    private String[] siteNames;
    /**
     * Indexed by row of the sorted list: it holds the initial at the first row of each initial's
     * group and null elsewhere, so the overlay can show the letter of a jumped-to row.
     */
    private String[] sections;
    private List<SchoolInfo> citys = null;
    private MyLetterListView letterListView;
    /**
     * Row highlighted in the popup; set when a row is preselected or tapped, and read when the
     * complete button saves the choice.
     */
    private int index = 0;

    /**
     * Number of taps on the settings button needed to open popSettingDialog.
     */
    public static final int MAX_PRESS_COUNTS = 5;
    /**
     * Created in checkVersion and kept so that the install-permission results can tell it to go on
     * with the downloaded update.
     */
    private UpdateUtil mUpdateUtil = null;

    @ViewInject(R.id.sv_view)
    private ScrollView mScroll;

    @ViewInject(R.id.edit_user_password)
    private EditText mEditTextUserPwd;       // 用户密码

    @ViewInject(R.id.edit_user_name)
    private EditText mEditTextUserName;     // 用户名

    @ViewInject(R.id.btn_login)
    private Button mLoginButton;            // 登录按钮

    @ViewInject(R.id.btn_pop_setting)
    private Button mButtonPopSetting;       // 设置

    @ViewInject(R.id.tv_registered_user)
    private TextView mTextRegisterUser;     // 注册用户

    /**
     * Shows the chosen unit name. Tapping it reloads the unit list, and it stays disabled until
     * the popup closes or a failure path re-enables it after a 200 ms delay.
     */
    @ViewInject(R.id.edit_user_danwei)
    private EditText mEditTextUserConfSel;

    /**
     * One request code is shared by MainActivity, GetMessageActivity, RegisterUserActivity and
     * ResetPasswordModeActivity, so onActivityResult tells their results apart only by result
     * code.
     */
    public static final int START_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Refills the form from history and the saved configuration; it is posted to mHandler once
     * initial or refreshed configuration data is in place.
     */
    private Runnable mInitRunnable = null;

    @ViewInject(R.id.imageView)
    private ImageView imageView;

    /**
     * Unit popup; it is non-null only while shown, which dispatchTouchEvent and the cancel button
     * check.
     */
    private PopupWindow mPWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects registering the same subscriber twice, so the check guards against a
        // second registration; onDestroy undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // initData goes first because it creates mInitRunnable and mMsgHandler and starts the
        // configuration request whose callbacks use them.
        initData();
        initView();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Asks for storage, network and WiFi-state permissions. The version check starts only
        // after the permission stream completes, and an error ends the activity with a toast
        // asking the user to grant access.
        getPermissions().request(Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.INTERNET
                , Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.ACCESS_WIFI_STATE)
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        checkVersion();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("获取权限失败，请授权才能使用！");
                        finish();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (!aBoolean) {
                        }
                    }
                });

        // Both touch listeners scroll the form down after the keyboard opens and let only the
        // touched field take focus in touch mode. Returning false lets the EditText still handle
        // the touch itself, so the cursor and keyboard work as usual.
        mEditTextUserPwd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setAllLayout();
                mEditTextUserName.setFocusableInTouchMode(false);
                mEditTextUserPwd.setFocusableInTouchMode(true);
                return false;
            }
        });

        mEditTextUserName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setAllLayout();
                mEditTextUserName.setFocusableInTouchMode(true);
                mEditTextUserPwd.setFocusableInTouchMode(false);
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in onCreate, so the destroyed activity receives no more events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void initView() {
        //获取屏幕宽高
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Screen width and height in pixels, taken from the default display.
        mScreenWidth = wm.getDefaultDisplay().getWidth();
        mScreeHeight = wm.getDefaultDisplay().getHeight();

        // getCompoundDrawables returns left, top, right and bottom in that order. The left icon of
        // each field gets 80 by 80 pixel bounds and is set back with the other three unchanged,
        // because setCompoundDrawables draws each drawable with the bounds already on it. Fields
        // without a left icon are left alone.
        Drawable leftDrawable = mEditTextUserConfSel.getCompoundDrawables()[0];
        if (leftDrawable != null) {
            leftDrawable.setBounds(0, 0, 80, 80);
            mEditTextUserConfSel.setCompoundDrawables(leftDrawable, mEditTextUserConfSel.getCompoundDrawables()[1], mEditTextUserConfSel.getCompoundDrawables()[2], mEditTextUserConfSel.getCompoundDrawables()[3]);
        }

        Drawable leftDrawableName = mEditTextUserName.getCompoundDrawables()[0];
        if (leftDrawableName != null) {
            leftDrawableName.setBounds(0, 0, 80, 80);
            mEditTextUserName.setCompoundDrawables(leftDrawableName, mEditTextUserName.getCompoundDrawables()[1], mEditTextUserName.getCompoundDrawables()[2], mEditTextUserName.getCompoundDrawables()[3]);
        }

        Drawable leftDrawablePwd = mEditTextUserPwd.getCompoundDrawables()[0];
        if (leftDrawablePwd != null) {
            leftDrawablePwd.setBounds(0, 0, 80, 80);
            mEditTextUserPwd.setCompoundDrawables(leftDrawablePwd, mEditTextUserPwd.getCompoundDrawables()[1], mEditTextUserPwd.getCompoundDrawables()[2], mEditTextUserPwd.getCompoundDrawables()[3]);
        }
    }

    @Override
    protected void initData() {
        //复制配置及属性文件
        if (!new File(FastDFSUtils.getConfFilePath(this)).exists()
                || !new File(FastDFSUtils.getPropertyFilePath(this)).exists()) {
            // Runs when either the FastDFS config file or the property file is missing from its
            // path, so one missing file brings both back from assets.
            FastDFSUtils.copyFilesFromAssets(this);
        }

        // Runs on the main thread via mHandler. It fills the three fields from history, parses the
        // saved configuration, shows the registration link only when param10 holds a value, and
        // stores param3 as the WiFi SSID to identify in the global info.
        mInitRunnable = new Runnable() {
            @Override
            public void run() {
                mHistoryUserInfo = getHistoryUserInfo();
                mEditTextUserName.setText(mHistoryUserInfo[0]);
                mEditTextUserPwd.setText(mHistoryUserInfo[1]);
                mEditTextUserConfSel.setText(mHistoryUserInfo[2]);
                Type type = new TypeToken<IpConfResponse.IpConfBean>() {
                }.getType();
                String strJson = getBasicConfInfo();
                IpConfResponse.IpConfBean item = null;
                if (!StringUtils.nullOrEmpty(strJson)) {
                    item = mGson.fromJson(strJson, type);
                }
                if (!StringUtils.nullOrEmpty(item.getParam10())) {
                    setRegisterUerShowOrHide(true);
                } else {
                    setRegisterUerShowOrHide(false);
                }
                GlobalInfoBean info = getGlobalInfo();
                info.setIdentifyWiFiSSID(item.getParam3());
                setGlobalInfo(info);
            }
        };
        // A Handler made without a Looper binds to the thread that creates it, which is the main
        // thread here because initData runs from onCreate; that lets the sorting thread hand its
        // result to the UI.
        mMsgHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case GET_INIT_DATA_MSG_TAG:
                        // The refresh runs through mHandler, after the click handler that sent
                        // this message has finished saving history and configuration.
                        mHandler.post(mInitRunnable);
                        break;
                    case SUCCESS_BST:
                        // Builds the letter index from the sorted list. For example, pinyin
                        // initials A, A, B give alphaIndexer {A=0, B=2} and sections ["A", null,
                        // "B"]. The first row is compared with a single space, so it always opens
                        // a group.
                        List<SchoolInfo> city = (List<SchoolInfo>) msg.obj;
                        alphaIndexer = new HashMap<String, Integer>();
                        sections = new String[list.size()];
                        for (int i = 0; i < city.size(); i++) {
                            // 当前汉语拼音首字母
                            String currentStr = city.get(i).getPinyin();
                            // 上一个汉语拼音首字母，如果不存在为空格
                            String previewStr = (i - 1) >= 0 ? city.get(i - 1).getPinyin() : " ";
                            if (!previewStr.equals(currentStr)) {
                                String name = city.get(i).getPinyin();
                                alphaIndexer.put(name, i);
                                sections[i] = name;
                            }
                        }
                        // The index is built before the popup is shown because the letter bar
                        // reads alphaIndexer and sections.
                        popBasicInfoSettingDialog(city);
                        break;
                }
            }
        };
        // With no saved configuration, the full unit list is fetched for a first choice; otherwise
        // the saved unit is refreshed from the server and the form is filled afterwards.
        if (getBasicConfInfo() == null) {
            getConfigItem();
        } else {
            getSchoolInfo();
        }
    }

    /**
     * 注册用户显示或隐藏
     *
     * @param b
     */
    private void setRegisterUerShowOrHide(boolean b) {
        // GONE, unlike INVISIBLE, also frees the link's space in the layout.
        if (b) {
            mTextRegisterUser.setVisibility(View.VISIBLE);
        } else {
            mTextRegisterUser.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化配置项
     */
    private void getConfigItem() {
        // Asks the central server for the routing list. The body is an object keyed "1" that wraps
        // the command, and the reply is read back from key "1". An empty paramvalue is sent here,
        // while getSchoolInfo sends the saved unit name and uses only the first entry.
        String command = "commparaconf/querycommparaconflist";
        JSONObject jsonFileObjectPack = new JSONObject();
        try {
            JSONObject jsonFileObject = new JSONObject();
            jsonFileObject.put("command", command);
            jsonFileObject.put("paramcode", "ip_routinglist");
            jsonFileObject.put("paramvalue", "");
            jsonFileObjectPack.put("1", jsonFileObject);
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("初始化Json出错！" + e);
            return;
        }
        // This request goes to getCenterURL, not to the getUrl address used by login; the
        // Connection: close header asks the server to close the connection after replying.
        OkHttpUtils.postString()
                .url(getCenterURL() + command)
                .addHeader("Connection", "close")
                .content(jsonFileObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network failure opens the retry dialog, whose buttons either call this
                        // method again or give up.
                        getConfItemListFail();
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        Type type = new TypeToken<HashMap<String, IpConfResponse<IpConfResponse.IpConfBean>>>() {
                        }.getType();
                        IpConfResponse mBasicConfResponse = null;
                        try {
                            // Gson needs the full generic type through TypeToken to build the map
                            // of replies. A parse failure only shows a toast and re-enables the
                            // unit field after 200 ms, without the retry dialog.
                            mBasicConfResponse = ((HashMap<String, IpConfResponse>) mGson.fromJson(s, type)).get("1");
                        } catch (Exception e) {
                            showToast("Json解析出错！" + e);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mEditTextUserConfSel.setClickable(true);
                                    mEditTextUserConfSel.setEnabled(true);
                                }
                            }, 200);
                            return;
                        }
                        if (mBasicConfResponse != null) {
                            // Error code "0" means success; any other code, a missing "1" entry,
                            // or an empty list all lead to the retry dialog.
                            if (mBasicConfResponse.getErrcode().equals("0")) {
                                list = mBasicConfResponse.getCommparaconflist();
                                if (list == null || list.isEmpty()) {
                                    getConfItemListFail();
                                } else {
                                    // list was just checked to be non-empty, so siteNames gets one
                                    // name per configuration, in server order.
                                    siteNames = new String[list.size()];
                                    if (list != null) {
                                        for (int j = 0; j < list.size(); j++) {
                                            siteNames[j] = list.get(j).getParamvalue();
                                        }
                                    }
                                    citys = new ArrayList<SchoolInfo>();
                                    // 按拼音首字母排序单位名称
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The pinyin sort runs off the main thread. The tree
                                            // is keyed by each name's first pinyin letter, so
                                            // inOrder yields names grouped and ordered by that
                                            // letter. The result goes back through mMsgHandler
                                            // because views may only be touched on the main
                                            // thread.
                                            final SiteBSTree<String> bsTree = new SiteBSTree<String>();
                                            for (int i = 0; i < siteNames.length; i++) {
                                                bsTree.insert(PinYinUtil.getFirstPinYin(siteNames[i]), siteNames[i]);
                                            }
                                            citys = bsTree.inOrder();
                                            if (citys != null) {
                                                Message msg = new Message();
                                                msg.obj = citys;
                                                msg.what = SUCCESS_BST;
                                                mMsgHandler.sendMessage(msg);
                                            }
                                        }
                                    }).start();
                                }
                            } else {
                                String errDec = mBasicConfResponse.getErrdesc();
                                getConfItemListFail();
                            }
                        } else {
                            getConfItemListFail();
                        }
                    }
                });

    }

    /**
     * Empty override of the base activity hook; nothing is saved here.
     */
    @Override
    protected void exceptionExitSave() {

    }

    /**
     * Handles the return from asking to install the downloaded update. From Android O onward,
     * installing needs canRequestPackageInstalls to be true. If it is not, a toast says the update
     * was refused and nothing else happens; otherwise mUpdateUtil is told the download is complete
     * so it can go on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (UpdateUtil.INSTALL_APK_REQUEST == requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                if (!hasInstallPermission) {
                    showToast("你本次拒绝安装最新版软件！");
                    return;
                }
            }
            if (mUpdateUtil != null) {
                mUpdateUtil.downCompleted();
            }
        }
    }

    /**
     * Activities started with START_ACTIVITY_REQUEST_CODE report back here. Result 1 and a
     * successful password change clear the password field so the old one is not sent again, and
     * result 2 leaves the form as it is. The install branch runs the same check as
     * onRequestPermissionsResult for results that arrive here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //请求码
        if (requestCode == START_ACTIVITY_REQUEST_CODE) {
            //返回码
            if (resultCode == 1) {
                mEditTextUserPwd.setText("");
            } else if (resultCode == 2) {
            } else if (resultCode == GetMessageActivity.CHANGE_PWD_SUCCESS) {
                mEditTextUserPwd.setText("");
            }
        }

        if (UpdateUtil.INSTALL_APK_REQUEST == requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                if (!hasInstallPermission) {
                    showToast("你本次拒绝安装最新版软件！");
                    return;
                }
            }
            if (mUpdateUtil != null) {
                mUpdateUtil.downCompleted();
            }
        }
    }

    /**
     * Disables the field first so repeated taps cannot start several list requests; the popup's
     * dismiss, its buttons or a failure path re-enable it.
     */
    @Event(R.id.edit_user_danwei)
    private void userConfSel(View btn) {
        mEditTextUserConfSel.setClickable(false);
        mEditTextUserConfSel.setEnabled(false);
        mEditTextUserConfSel.setTextColor(Color.BLACK);
        getConfigItem();
    }

    @Event(R.id.btn_pop_setting)
    private void popSetting(View btn) {
        // Each tap schedules a reset 5 seconds later, and that reset clears the count even while
        // taps are still coming. For example, taps at 0, 1, 2 and 3 seconds bring the count to 4,
        // but the reset from the first tap fires at 5 seconds, so a fifth tap at 5.5 seconds
        // counts as 1. The five taps must all fall within 5 seconds of the first one after a
        // reset.
        mPressCount++;
        if (mPressCount >= MAX_PRESS_COUNTS) {
            popSettingDialog();
            mPressCount = 0;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPressCount != 0) {
                    mPressCount = 0;
                }
            }
        }, 5000);
    }

    @Event(R.id.btn_login)
    private void login(View btn) {
        // The button stays unclickable until the request succeeds, fails or is rejected locally,
        // so one press sends at most one login request.
        mLoginButton.setClickable(false);
        final String userName = mEditTextUserName.getText().toString();
        final String userPwd = mEditTextUserPwd.getText().toString();
        final String userConfSel = mEditTextUserConfSel.getText().toString();
        if (!StringUtils.nullOrEmpty(userName) && !StringUtils.nullOrEmpty(userPwd)) {
            //设置历史用户信息
            setHistoryUserInfo(new String[]{userName, userPwd, userConfSel});

            // History was stored just above, before the request, so the entered name, password and
            // unit are kept even if this login fails. The request goes to getUrl, not to the
            // central address used for the unit list, and validpasswordrule and type are sent as
            // the fixed strings "1" and "100".
            String command = "usr/login";
            String url = getUrl();

            JSONObject jsonFileObjectPack = new JSONObject();
            try {
                JSONObject jsonFileObject = new JSONObject();
                jsonFileObject.put("command", command);
                jsonFileObject.put("accountname", userName);
                jsonFileObject.put("password", userPwd);
                jsonFileObject.put("validpasswordrule", "1");
                jsonFileObject.put("type", "100");
                jsonFileObjectPack.put("1", jsonFileObject);
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("初始化Json出错！" + e);
                mLoginButton.setClickable(true);
                return;
            }
            OkHttpUtils.postString()
                    .url(url + command)
                    .addHeader("Connection", "close")
                    .content(jsonFileObjectPack.toString())
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            showToast("连接服务器失败，请确认你当前所处的网络能否连接到服务器");
                            mLoginButton.setClickable(true);
                        }

                        @Override
                        public void onResponse(String s, int i) {
                            // The button is re-enabled on any reply, before parsing, so a bad
                            // reply does not leave it dead.
                            mLoginButton.setClickable(true);
                            LoginResponse mResponse = null;
                            try {
                                Type type = new TypeToken<HashMap<String, LoginResponse>>() {
                                }.getType();
                                mResponse = ((HashMap<String, LoginResponse>) mGson.fromJson(s, type)).get("1");
                            } catch (Exception e) {
                                showToast("Json解析出错!");
                                return;
                            }
                            if (mResponse != null) {
                                // Only a reply that echoes usr/login is handled; a reply with
                                // another command is ignored without a message.
                                if (mResponse.getCommand().equals("usr/login")) {
                                    if (mResponse.getErrCode().equals("0")) {
                                        // 登录成功
                                        //生成用户的Json
                                        final JSONObject userInfoJsonObject = new JSONObject();
                                        // The user JSON carries the id, session id and name from
                                        // the reply plus the password as typed, and it is handed
                                        // to MainActivity as a string extra under USER_INFO_TAG.
                                        try {
                                            userInfoJsonObject.put("userid", mResponse.getUserId());
                                            userInfoJsonObject.put("password", userPwd);
                                            userInfoJsonObject.put("sessionid", mResponse.getSessionId());
                                            userInfoJsonObject.put("username", mResponse.getName());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            showToast("用户信息Json生成出错!");
                                            return;
                                        }
                                        // The push alias is set only when the user id passes
                                        // isValidTagAndAlias. It is param5 of the saved
                                        // configuration, an underscore and the user id, so param5
                                        // "abc" and id "1001" give "abc_1001".
                                        if (isValidTagAndAlias(mResponse.getUserId())) {
                                            //别名和标签
                                            Type type = new TypeToken<IpConfResponse.IpConfBean>() {
                                            }.getType();
                                            String strJson = getBasicConfInfo();
                                            IpConfResponse.IpConfBean item = null;
                                            if (!StringUtils.nullOrEmpty(strJson)) {
                                                item = mGson.fromJson(strJson, type);
                                            }
                                            JPushInterface.setAlias(getApplicationContext(), MSG_SET_ALIAS_TAG, item.getParam5() + "_" + mResponse.getUserId());
                                        }

                                        // Started for a result, so that returning from
                                        // MainActivity can clear the password field in
                                        // onActivityResult.
                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        intent.putExtra(USER_INFO_TAG, userInfoJsonObject.toString());
                                        startActivityForResult(intent, START_ACTIVITY_REQUEST_CODE);
                                        // Records the SSID the device is connected to at login in
                                        // the shared Config field.
                                        Config.OLD_WIFI_SSID = BaseApplication.getCurrentWiFiSSID(LoginActivity.this);
                                        GlobalInfoBean info = getGlobalInfo();
                                        info.setUserID(mResponse.getUserId());
                                        // Offset of server time from device time in milliseconds:
                                        // a server time of 10:00:05 against a device time of
                                        // 10:00:00 gives 5000. It is stored in the global info
                                        // together with the user id.
                                        long mSystemTimeDiff = DateTimeUtils.StringToDate(mResponse.getCurrenttime()).getTime() - DateTimeUtils.getCurrentDateTimeMills();

                                        info.setSystemTimeDiff(mSystemTimeDiff);

                                        setGlobalInfo(info);

                                    } else if (mResponse.getErrCode().equals("61")) {
                                        // 无权限
                                        showToast("该账号无权限登录，请联系管理员！");
                                    } else if ("2734".equals(mResponse.getErrCode())) {
                                        // Codes 2734 and 900 open the reset-password prompt with
                                        // the server's description, and the code is passed on to
                                        // ResetPasswordModeActivity.
                                        popDialogTips(mResponse.getErrDesc(), mResponse.getErrCode());
                                    } else if ("900".equals(mResponse.getErrCode())) {
                                        popDialogTips(mResponse.getErrDesc(), mResponse.getErrCode());
                                    } else {
                                        // 登录失败
                                        showToast("登录失败，请检查用户名或密码！");
                                    }
                                }
                            } else {
                                // A reply with no "1" entry is reported as a data format error.
                                showToast(getResources().getString(R.string.data_format_error));
                            }
                        }
                    });

        } else {
            // With an empty name or password, no request is sent and the button is usable again at
            // once.
            mLoginButton.setClickable(true);
            showToast("用户名和密码不能为空,请先完善用户名和密码!");
        }
    }

    /**
     * 重置密码
     *
     * @param button
     */
    @Event(R.id.tv_reset_pwd)
    private void resetPwd(View button) {
        String userName = mEditTextUserName.getText().toString();
        // The password screen shares the request code, so returning
        // GetMessageActivity.CHANGE_PWD_SUCCESS clears the password field.
        Intent intent = new Intent(this, GetMessageActivity.class);
        startActivityForResult(intent, START_ACTIVITY_REQUEST_CODE);
    }

    /**
     * 注册用户
     *
     * @param button
     */
    @Event(R.id.tv_registered_user)
    private void registerUser(View button) {
        // Registration needs param10 of the saved configuration, passed on as the RegisterUrl
        // extra; without it, a toast reports a bad configuration. mInitRunnable hides the link in
        // that same case.
        Type type = new TypeToken<IpConfResponse.IpConfBean>() {
        }.getType();
        String strJson = getBasicConfInfo();
        IpConfResponse.IpConfBean item = null;
        if (!StringUtils.nullOrEmpty(strJson)) {
            item = mGson.fromJson(strJson, type);
        }
        if (!StringUtils.nullOrEmpty(item.getParam10())) {

            Intent intent = new Intent(this, RegisterUserActivity.class);
            intent.putExtra("RegisterUrl", item.getParam10());
            startActivityForResult(intent, START_ACTIVITY_REQUEST_CODE);
        } else {
            showToast("当前配置有误！");
        }
    }


    /**
     * Called on the main thread for MessageEvent posts while the activity is registered, which is
     * between onCreate and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event != null) {
            if ("WeChat".equals(event.getKey())) {
                String value = event.getContent();
            }
            if ("".equals(event.getKey())) {
            }
        }
    }

    /**
     * Key and content pair posted through EventBus to onMessageEvent; getmContent and setmContent
     * read and write the same field as getContent and setContent.
     */
    public static class MessageEvent {
        private String mKey = "";
        private String mContent = "";

        public MessageEvent(String key, String content) {
            mKey = key;
            mContent = content;
        }

        public String getContent() {
            return mContent;
        }

        public void setContent(String mContent) {
            this.mContent = mContent;
        }

        public String getKey() {
            return mKey;
        }

        public void setKey(String key) {
            mKey = key;
        }

        public String getmContent() {
            return mContent;
        }

        public void setmContent(String mContent) {
            this.mContent = mContent;
        }
    }

    private void popSettingDialog() {
        // Opened after five quick taps on the settings button; it can only be closed with its own
        // buttons. It is filled with the current getUrl address and, when a configuration is
        // saved, its param3 WiFi name.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.content_url_dialog, null);

        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        Button confirmButton = (Button) dialogView.findViewById(R.id.ConfirmButton);
        ImageButton cancelButton = (ImageButton) dialogView.findViewById(R.id.CancelButton);
        final EditText serverAddressEditText = (EditText) dialogView.findViewById(R.id.ServerAddressEditText);
        final EditText wifiNameEditText = (EditText) dialogView.findViewById(R.id.WifiNameEditText);

        serverAddressEditText.setText(getUrl());

        Type type = new TypeToken<IpConfResponse.IpConfBean>() {
        }.getType();
        String strJson = getBasicConfInfo();
        IpConfResponse.IpConfBean item = null;
        if (!StringUtils.nullOrEmpty(strJson)) {
            item = mGson.fromJson(strJson, type);
            wifiNameEditText.setText(item.getParam3());
        } else {
            // With no saved configuration, a blank bean is used, so only the fields set on confirm
            // get values.
            item = new IpConfResponse.IpConfBean();
        }
        final IpConfResponse.IpConfBean finalConf = item;
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strServerAddress = serverAddressEditText.getText().toString();
                String strWifiName = wifiNameEditText.getText().toString();
                if (strServerAddress.equals(""))
                    showToast("请输入服务器地址！");
                else if (strWifiName.equals(""))
                    showToast("请输入WiFi名！");
                else {
                    if (strServerAddress.contains(":")) {
                        if (!strServerAddress.startsWith("http://") && !strServerAddress.startsWith("https://")) {
                            showToast("您填写的域名有问题，请重新填写！");
                        } else {
                            if (strServerAddress.endsWith("/")) {
                                strServerAddress = strServerAddress.substring(0, strServerAddress.length() - 1);
                            }
                            String[] arr = strServerAddress.split("\\:");
                            if (arr.length >= 2) {
                                int index = strServerAddress.lastIndexOf(":");
                                if (index == -1) {
                                    return;
                                }
                                finalConf.setParam1(strServerAddress.substring(0, index));
                                finalConf.setParam2(strServerAddress.substring(index + 1, strServerAddress.length()));
                            } else {
                                finalConf.setParam1(strServerAddress);
                                finalConf.setParam2("");
                            }
                            // The manual entry is saved as a unit with the fixed name 测试专用 and no
                            // registration address, so the registration link is hidden and the
                            // unit field and history show that name.
                            finalConf.setParam3(strWifiName);
                            finalConf.setParamvalue("测试专用");
                            finalConf.setParam10("");

                            mHistoryUserInfo = getHistoryUserInfo();
                            // The last history slot is the unit name, so the saved user name and
                            // password are kept and only the unit changes.
                            mHistoryUserInfo[mHistoryUserInfo.length - 1] = "测试专用";
                            setHistoryUserInfo(mHistoryUserInfo);
                            mEditTextUserConfSel.setText("测试专用");
                            setRegisterUerShowOrHide(false);
                            String strNew = null;
                            try {
                                strNew = mGson.toJson(finalConf, type);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The edited configuration replaces the saved one, and the WiFi name
                            // also goes straight into the global info, so it takes effect without
                            // choosing a unit again.
                            setBasicConfInfo(strNew);
                            GlobalInfoBean info = getGlobalInfo();
                            info.setIdentifyWiFiSSID(strWifiName);
                            setGlobalInfo(info);
                            dialog.dismiss();
                        }
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel saves nothing.
                dialog.dismiss();
            }
        });
    }

    /**
     * 单位选择
     *
     * @param info
     */
    private void popBasicInfoSettingDialog(final List<SchoolInfo> info) {

        // Posted to mHandler even though the caller already runs on the main thread, so the popup
        // is built after the current message finishes. The window is 70 percent of the screen
        // height, for example 1344 pixels on a 1920-pixel screen, and is anchored to the bottom.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final View dialogView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_select_user, null);
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int height = wm.getDefaultDisplay().getHeight();
                mPWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * 0.7), true);
                mPWindow.setBackgroundDrawable(new BitmapDrawable());
                mPWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                mPWindow.setAnimationStyle(R.style.CustomDialogAnimationStyle);
                // The popup reacts to outside touches only once a configuration is saved. On first
                // use the user must pick a unit, and dispatchTouchEvent also swallows touches to
                // the form in that state.
                mPWindow.setOutsideTouchable(!(getBasicConfInfo() == null));
                mPWindow.setFocusable(false);
                mPWindow.showAtLocation(dialogView, Gravity.BOTTOM, 0, 0);
                TextView button_cancel = (TextView) dialogView.findViewById(R.id.btn_cancel);
                TextView button_complete = (TextView) dialogView.findViewById(R.id.btn_complet);
                mCityList = (ListView) dialogView.findViewById(R.id.city_list);
                overlay = (TextView) dialogView.findViewById(R.id.txt_overlay);

                letterListView = (MyLetterListView) dialogView.findViewById(R.id.cityLetterListView);
                letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());

                // One overlay runnable per popup, so the letter bar can cancel and repost the same
                // instance.
                overlayThread = new OverlayThread();

                overlay.setVisibility(View.INVISIBLE);
                mCityList.setOnItemClickListener(new SchoolListOnItemClick());

                // However the popup closes, this restores full window opacity, clears mPWindow and
                // re-enables the unit field after 200 ms.
                mPWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    // 在dismiss中恢复透明度
                    public void onDismiss() {
                        backgroundAlpha(1.0f);
                        mPWindow = null;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mEditTextUserConfSel.setClickable(true);
                                mEditTextUserConfSel.setEnabled(true);
                            }
                        }, 200);
                    }
                });
                // With an empty list, the popup shows without rows and only the cancel button
                // works.
                if (info == null || info.size() <= 0) {

                } else {
                    // The activity window is dimmed to 0.8 opacity while rows are shown.
                    backgroundAlpha(0.8f);
                    setAdapter(info);

                    // The saved unit's row is preselected by name; if that name is not in the new
                    // list, or nothing is saved, row 0 is chosen.
                    String strJson = getBasicConfInfo();
                    IpConfResponse.IpConfBean item = null;
                    if (!StringUtils.nullOrEmpty(strJson)) {
                        Type type = new TypeToken<IpConfResponse.IpConfBean>() {
                        }.getType();
                        item = mGson.fromJson(strJson, type);
                        String strSchool = item.getParamvalue();
                        int i = getConfigureIndex(strSchool, info);
                        if (i != -1) {
                            index = i;
                            adapter.setSelectedPosition(i);
                            mCityList.setSelection(i);
                        } else {
                            if (list.size() > 0) {
                                index = 0;
                                adapter.setSelectedPosition(0);
                                mCityList.setSelection(0);
                            }
                        }
                    } else {
                        if (list.size() > 0) {
                            index = 0;
                            adapter.setSelectedPosition(0);
                            mCityList.setSelection(0);
                        }
                    }
                    button_complete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Re-enables the unit field 200 ms after the choice is confirmed.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mEditTextUserConfSel.setClickable(true);
                                    mEditTextUserConfSel.setEnabled(true);
                                }
                            }, 200);
                            // The chosen name is matched against the raw list to find its
                            // configuration. The last matching entry wins, and entry 0 is used
                            // when no name matches.
                            mEditTextUserConfSel.setText(info.get(index).getName());
                            int mIndex = 0;
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getParamvalue().equals(info.get(index).getName())) {
                                    mIndex = i;
                                }
                            }
                            IpConfResponse.IpConfBean item = list.get(mIndex);
                            Type type = new TypeToken<IpConfResponse.IpConfBean>() {
                            }.getType();
                            String strNew = null;
                            try {
                                strNew = mGson.toJson(item, type);
                            } catch (Exception e) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mEditTextUserConfSel.setClickable(true);
                                        mEditTextUserConfSel.setEnabled(true);
                                    }
                                }, 200);
                                e.printStackTrace();
                            }
                            setBasicConfInfo(strNew);
                            String basicUrl = item.getParam1() + ":" + item.getParam2();
                            Message msg = mMsgHandler.obtainMessage(GET_INIT_DATA_MSG_TAG);
                            msg.obj = basicUrl;
                            mMsgHandler.sendMessage(msg);

                            // The history entry becomes the typed name and password together with
                            // the newly chosen unit name.
                            if (getBasicConfInfo() != null) {
                                String[] historyUserInfo = getHistoryUserInfo();
                                String userName = mEditTextUserName.getText().toString();
                                String userPwd = mEditTextUserPwd.getText().toString();
                                if (userName != null && userPwd != null) {
                                    setHistoryUserInfo(new String[]{userName, userPwd, info.get(index).getName()});
                                } else {
                                    setHistoryUserInfo(new String[]{historyUserInfo[0], historyUserInfo[1], info.get(index).getName()});
                                }
                            } else {
                                String[] historyUserInfo = getHistoryUserInfo();
                                setHistoryUserInfo(new String[]{historyUserInfo[0], historyUserInfo[1], info.get(index).getName()});
                            }
                            // Restores opacity and closes the popup here, in addition to what the
                            // dismiss listener does.
                            backgroundAlpha(1.0f);
                            mPWindow.dismiss();
                            mPWindow = null;
                        }
                    });
                }

                button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On first use, when history has no unit name yet, cancel only shows a
                        // toast and the popup stays open.
                        if (StringUtils.nullOrEmpty(getHistoryUserInfo()[2])) {
                            showToast("首次使用请选择所在单位");
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mEditTextUserConfSel.setClickable(true);
                                    mEditTextUserConfSel.setEnabled(true);
                                }
                            }, 200);
                            backgroundAlpha(1.0f);
                            if (mPWindow != null) {
                                mPWindow.dismiss();
                                mPWindow = null;
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * Returns the last row whose name equals school, or -1 if none does; names A, B, A with school
     * A give 2.
     */
    private int getConfigureIndex(String school, List<SchoolInfo> info) {
        int index = -1;
        for (int i = 0; i < info.size(); i++) {
            if (school.equals(info.get(i).getName())) {
                index = i;
            }
        }
        return index;
    }


    /**
     * 获取学校配置信息
     */
    public void getSchoolInfo() {
        // Does nothing without a saved configuration. Otherwise it asks the central server for the
        // saved unit by name and merges the first returned entry into it. Every outcome, including
        // network and parse errors and an empty reply, ends by posting mInitRunnable so the form
        // is filled.
        String strJson = getBasicConfInfo();
        if (!StringUtils.nullOrEmpty(strJson)) {
            try {
                Type oldType = new TypeToken<IpConfResponse.IpConfBean>() {
                }.getType();
                final IpConfResponse.IpConfBean oldIpConfBean = mGson.fromJson(strJson, oldType);
                String cmd = "commparaconf/querycommparaconflist";
                JSONObject jsonFileObjectPack = new JSONObject();
                try {
                    JSONObject jsonFileObject = new JSONObject();
                    jsonFileObject.put("command", cmd);
                    jsonFileObject.put("paramcode", "ip_routinglist");
                    // The saved unit name selects which routing entry the server sends back.
                    jsonFileObject.put("paramvalue", oldIpConfBean.getParamvalue());
                    jsonFileObjectPack.put("1", jsonFileObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("初始化Json出错！" + e);
                    return;
                }
                OkHttpUtils.postString()
                        .url(getCenterURL() + cmd)
                        .addHeader("Connection", "close")
                        .content(jsonFileObjectPack.toString())
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                mHandler.post(mInitRunnable);
                            }

                            @Override
                            public void onResponse(String s, int i) {
                                IpConfResponse ipConfResponse = null;
                                try {
                                    Type type = new TypeToken<HashMap<String, IpConfResponse<IpConfResponse.IpConfBean>>>() {
                                    }.getType();
                                    ipConfResponse = ((HashMap<String, IpConfResponse>) mGson.fromJson(s, type)).get("1");
                                } catch (Exception e) {
                                    mHandler.post(mInitRunnable);
                                    return;
                                }
                                // A reply without the "1" entry loads the saved form like an empty list.
                                ArrayList<IpConfResponse.IpConfBean> ipConfList = ipConfResponse == null ? null : ipConfResponse.getCommparaconflist();
                                if (ipConfList == null || ipConfList.isEmpty()) {
                                    mHandler.post(mInitRunnable);
                                } else {
                                    IpConfResponse.IpConfBean newIpConfBean = ipConfList.get(0);
                                    // Seven fields are compared one by one: paramcode, paramvalue,
                                    // param1, param2, param3, param8 and param10. Empty on both
                                    // sides counts as equal, and a saved empty value takes a
                                    // non-empty server value. Otherwise any difference copies the
                                    // server value: a saved param2 of "8080" against a server
                                    // value of "8081" sets param2 to "8081" and marks a change.
                                    if (oldIpConfBean != null && newIpConfBean != null) {
                                        // 记录本地配置是否与服务器不同
                                        boolean isChanged = false;
                                        if (StringUtils.nullOrEmpty(oldIpConfBean.getParamcode())) {
                                            if (!StringUtils.nullOrEmpty(newIpConfBean.getParamcode())) {
                                                oldIpConfBean.setParamcode(newIpConfBean.getParamcode());
                                                isChanged = true;
                                            }
                                        } else {
                                            if (!oldIpConfBean.getParamcode().equals(newIpConfBean.getParamcode())) {
                                                oldIpConfBean.setParamcode(newIpConfBean.getParamcode());
                                                isChanged = true;
                                            }
                                        }
                                        if (StringUtils.nullOrEmpty(oldIpConfBean.getParamvalue())) {
                                            if (!StringUtils.nullOrEmpty(newIpConfBean.getParamvalue())) {
                                                oldIpConfBean.setParamvalue(newIpConfBean.getParamvalue());
                                                isChanged = true;
                                            }
                                        } else {
                                            if (!oldIpConfBean.getParamvalue().equals(newIpConfBean.getParamvalue())) {
                                                oldIpConfBean.setParamvalue(newIpConfBean.getParamvalue());
                                                isChanged = true;
                                            }
                                        }
                                        if (StringUtils.nullOrEmpty(oldIpConfBean.getParam1())) {
                                            if (!StringUtils.nullOrEmpty(newIpConfBean.getParam1())) {
                                                oldIpConfBean.setParam1(newIpConfBean.getParam1());
                                                isChanged = true;
                                            }
                                        } else {
                                            if (!oldIpConfBean.getParam1().equals(newIpConfBean.getParam1())) {
                                                oldIpConfBean.setParam1(newIpConfBean.getParam1());
                                                isChanged = true;
                                            }
                                        }
                                        if (StringUtils.nullOrEmpty(oldIpConfBean.getParam2())) {
                                            if (!StringUtils.nullOrEmpty(newIpConfBean.getParam2())) {
                                                oldIpConfBean.setParam2(newIpConfBean.getParam2());
                                                isChanged = true;
                                            }
                                        } else {
                                            if (!oldIpConfBean.getParam2().equals(newIpConfBean.getParam2())) {
                                                oldIpConfBean.setParam2(newIpConfBean.getParam2());
                                                isChanged = true;
                                            }
                                        }
                                        if (StringUtils.nullOrEmpty(oldIpConfBean.getParam3())) {
                                            if (!StringUtils.nullOrEmpty(newIpConfBean.getParam3())) {
                                                oldIpConfBean.setParam3(newIpConfBean.getParam3());
                                                isChanged = true;
                                            }
                                        } else {
                                            if (!oldIpConfBean.getParam3().equals(newIpConfBean.getParam3())) {
                                                oldIpConfBean.setParam3(newIpConfBean.getParam3());
                                                isChanged = true;
                                            }
                                        }
                                        if (StringUtils.nullOrEmpty(oldIpConfBean.getParam8())) {
                                            if (!StringUtils.nullOrEmpty(newIpConfBean.getParam8())) {
                                                oldIpConfBean.setParam8(newIpConfBean.getParam8());
                                                isChanged = true;
                                            }
                                        } else {
                                            if (!oldIpConfBean.getParam8().equals(newIpConfBean.getParam8())) {
                                                oldIpConfBean.setParam8(newIpConfBean.getParam8());
                                                isChanged = true;
                                            }
                                        }
                                        if (StringUtils.nullOrEmpty(oldIpConfBean.getParam10())) {
                                            if (!StringUtils.nullOrEmpty(newIpConfBean.getParam10())) {
                                                oldIpConfBean.setParam10(newIpConfBean.getParam10());
                                                isChanged = true;
                                            }
                                        } else {
                                            if (!oldIpConfBean.getParam10().equals(newIpConfBean.getParam10())) {
                                                oldIpConfBean.setParam10(newIpConfBean.getParam10());
                                                isChanged = true;
                                            }
                                        }
                                        // An unchanged configuration is not rewritten; the form is
                                        // just filled from the existing one.
                                        if (!isChanged) {
                                            mHandler.post(mInitRunnable);
                                        } else {
                                            Type IpConfBeanType = new TypeToken<IpConfResponse.IpConfBean>() {
                                            }.getType();
                                            String strNew = null;
                                            try {
                                                strNew = mGson.toJson(oldIpConfBean, IpConfBeanType);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                showToast(e.getMessage().toString());
                                            }
                                            // The merged configuration replaces the saved JSON
                                            // before the form is filled, so mInitRunnable sees the
                                            // server values.
                                            setBasicConfInfo(strNew);
                                            mHandler.post(mInitRunnable);
                                        }
                                    }
                                }
                            }
                        });

            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取配置列表
     */
    private void getConfList() {
        // Asks the getUrl server for the configuration with key wifiname and stores the first
        // entry's value as the WiFi SSID. An empty list leaves the current SSID, and an error code
        // is shown with the server's description.
        String command = "conf/queryconflist";
        String url = getUrl();

        JSONObject jsonFileObjectPack = new JSONObject();
        try {
            JSONObject jsonFileObject = new JSONObject();
            jsonFileObject.put("command", command);
            jsonFileObject.put("sessionid", "");
            jsonFileObject.put("loginid", "");
            jsonFileObject.put("name", "");
            jsonFileObject.put("key", "wifiname");
            jsonFileObjectPack.put("1", jsonFileObject);
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("初始化Json出错！" + e);
            return;
        }
        OkHttpUtils.postString()
                .url(url + command)
                .addHeader("Connection", "close")
                .content(jsonFileObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        showToast("网络连接失败, 请保证您的WiFi连接正常!");
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        System.out.print(s);
                        ConfResponse mConResponse = null;
                        try {
                            Type type = new TypeToken<HashMap<String, ConfResponse<ConfResponse.ConfBean>>>() {
                            }.getType();
                            mConResponse = ((HashMap<String, ConfResponse>) mGson.fromJson(s, type)).get("1");
                        } catch (Exception e) {
                            showToast("Json解析出错!");
                            return;
                        }
                        if (mConResponse != null) {
                            if (mConResponse.getCommand().equals("conf/queryconflist")) {
                                if (mConResponse.getErrcode().equals("0")) {
                                    ArrayList<ConfResponse.ConfBean> conflist = mConResponse.getConflist();
                                    if (conflist == null || conflist.isEmpty()) {

                                    } else {
                                        GlobalInfoBean info = getGlobalInfo();
                                        info.setIdentifyWiFiSSID(conflist.get(0).getValue());
                                        setGlobalInfo(info);
                                    }
                                } else {
                                    String errDec = mConResponse.getErrdesc();
                                    showToast("获取配置信息出错！" + errDec);
                                }
                            }
                        } else {
                            showToast(getResources().getString(R.string.data_format_error));
                        }
                    }
                });
    }

    //有软键盘弹出时将ScrollView滑动到最下方
    private void setAllLayout() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 350 ms delay gives the keyboard time to open and resize the view before the
                // scroll to the bottom.
                mScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 350);
    }

    private void checkVersion() {
        // Kept in mUpdateUtil so the install-permission results can resume the update; all three
        // version callbacks do nothing.
        mUpdateUtil = new UpdateUtil(LoginActivity.this);
        mUpdateUtil.setVersionCheckCallBack(new UpdateUtil.VersionCheckCallBack() {
                    @Override
                    public void withNewVersion() {

                    }

                    @Override
                    public void withoutNewVersion() {

                    }

                    @Override
                    public void cancelUpdate() {

                    }
                });

        // 更新服务器地址：设置项 UpdateURL 优先，默认为下面的地址
        String downloadURL = ShareData.getSharedPrefrences(this, "UpdateURL");
        mUpdateUtil.checkVersion(downloadURL != null ? downloadURL : "http://203.0.113.55:8070/app-configure/", null);
    }

    /**
     * 设置配置失败，重新设置
     */
    private void getConfItemListFail() {
        // Shown when the unit list cannot be loaded; it is not cancelable. Yes retries
        // getConfigItem. No re-enables the unit field after 200 ms, then ends the activity if no
        // configuration has ever been saved and otherwise keeps the saved one.
        final NiftyDialogBuilder dialogBuilder_fail = NiftyDialogBuilder.getInstance(this);
        dialogBuilder_fail.withTitle("请求配置参数失败").withTitleColor("#3DAADF").withDividerColor("#11000000")
                .withMessage("请求配置参数失败，是否需要继续？").withMessageColor("#FF3DAADF")
                .withDialogColor("#FFFFFFFF").isCancelableOnTouchOutside(false).isCancelable(false)
                .withDuration(700).withEffect(Effectstype.Shake).withButton1Text("是").withButton2Text("否")

                .setButton1Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getConfigItem();
                        dialogBuilder_fail.dismiss();
                    }
                }).setButton2Click(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEditTextUserConfSel.setClickable(true);
                        mEditTextUserConfSel.setEnabled(true);
                    }
                }, 200);
                if (StringUtils.nullOrEmpty(getBasicConfInfo())) {
                    dialogBuilder_fail.dismiss();
                    finish();
                } else {
                    dialogBuilder_fail.dismiss();
                }
            }
        }).show();
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Sets the opacity of the whole activity window, from 0.0 for transparent to 1.0 for
        // opaque; FLAG_DIM_BEHIND is added on each call and not cleared here.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * While the unit popup is open and no configuration is saved, touches meant for the activity
     * are dropped and false is returned, so the login form cannot be used before a unit is chosen.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isWakeUp = false;
        if (mPWindow != null && mPWindow.isShowing() && getBasicConfInfo() == null) {   //获取PopWindow显示的状态
            mEditPressCount = 0;

        } else {
            isWakeUp = super.dispatchTouchEvent(ev);
        }
        return isWakeUp;
    }

    /**
     * True only if the whole string is one or more characters from the CJK range U+4E00 to U+9FA5,
     * digits, ASCII letters, or _!@#$&*+=.| (inside the brackets those symbols are literal).
     * "1001" matches; "a-b" does not because of the hyphen, and an empty string does not either.
     */
    public static boolean isValidTagAndAlias(String s) {
        Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_!@#$&*+=.|]+$");
        Matcher m = p.matcher(s);
        return m.matches();
    }

    /**
     * The parameter hides the list field, and a new adapter replaces the old one on each call.
     */
    private void setAdapter(List<SchoolInfo> list) {
        if (list != null) {
            adapter = new ListAdapter(LoginActivity.this, list);
            mCityList.setAdapter(adapter);
        }
    }

    /**
     * 事件监听
     *
     * @ClassName: LetterListViewListener
     */
    private class LetterListViewListener implements
            MyLetterListView.OnTouchingLetterChangedListener {

        /**
         * Jumps the popup list to the first row of the touched letter and shows that letter in the
         * overlay. Removing the pending hide before posting it again keeps the overlay up until
         * one second after the last letter touched. Letters with no rows are ignored.
         */
        @Override
        public void onTouchingLetterChanged(final String s) {
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                mCityList.setSelection(position);
                overlay.setText(sections[position]);
                overlay.setVisibility(View.VISIBLE);
                mMsgHandler.removeCallbacks(overlayThread);
                // 延迟一秒后执行，让overlay为不可见
                mMsgHandler.postDelayed(overlayThread, 1000);
            }
        }
    }

    /**
     * Reset-password prompt; null whenever no prompt is showing.
     */
    private Dialog mDialog = null;

    /**
     * 重置密码提示框
     *
     * @param tips
     */
    private void popDialogTips(String tips, final String errcode) {
        // Only one prompt exists at a time: a new one is built only when none is showing, and its
        // dismiss listener clears mDialog. Its width is 70 percent of the screen, for example 756
        // pixels on a 1080-pixel screen. The button closes it and opens ResetPasswordModeActivity
        // with the error code, the typed account and the typed password.
        if ((mDialog == null) || (!mDialog.isShowing())) {
            mDialog = new Dialog(LoginActivity.this);

            final View dialogView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_reset_pwd_tips, null);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(dialogView);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_dialog);
            mDialog.show();
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog = null;
                }
            });
            //调整大小
            Window window = mDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            WindowManager m = getWindowManager();
            Display d = m.getDefaultDisplay();
            lp.width = (int) (d.getWidth() * 0.7);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            TextView mTextTips = (TextView) dialogView.findViewById(R.id.txt_dialog_content);
            Button button = (Button) dialogView.findViewById(R.id.btn_complet_reset);
            mTextTips.setText(tips);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    Intent intent = new Intent(LoginActivity.this, ResetPasswordModeActivity.class);
                    intent.putExtra("errorcode", errcode);
                    intent.putExtra("useraccount", mEditTextUserName.getText().toString());
                    intent.putExtra("oldpassword", mEditTextUserPwd.getText().toString());
                    startActivityForResult(intent, START_ACTIVITY_REQUEST_CODE);
                }
            });

        }

    }

    /**
     * A row tap only moves the highlight and index; nothing is saved until the complete button is
     * pressed.
     */
    private class SchoolListOnItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            index = i;
            adapter.setSelectedPosition(i);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 延迟线程，看是否还有下一个字母输入
     *
     * @ClassName: OverlayThread
     */
    private class OverlayThread implements Runnable {
        /**
         * A Runnable posted to mMsgHandler, not a thread, so it runs on the main thread and hides
         * the letter overlay.
         */
        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }
    }

    private interface CallBackInterface {
        void onCancel();

        void onConfirm(Object data);
    }

}
