/*
 * Keeps one process-wide instance, set in onCreate and returned by getInstance, through which
 * activities and fragments reach shared state. Settings such as the unit configuration, center and
 * MQ addresses, equipment number and last login live in ShareData preferences, with fallbacks
 * applied on read. Global info and font scale live only in memory. It also tracks open activities
 * so exit can finish them all. It keeps at most one MaterialDialog open by dismissing the previous
 * one before each new one. It starts and stops the RabbitMQ service and remembers whether the
 * start succeeded.
 */
package com.example.misrobot.futuredoctor.Base;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.misrobot.futuredoctor.Bean.GlobalInfoBean;
import com.example.misrobot.futuredoctor.R;
import com.example.misrobot.futuredoctor.Response.IpConfResponse;
import com.example.rabbit_mq.RabbitMQService;
import com.example.utils.Common.CheckData;
import com.example.utils.LogUtils;
import com.example.utils.Notify.NotifyUtil;
import com.example.utils.SDCardUtils;
import com.example.utils.ShareData;
import com.example.utils.StringUtils;
import com.google.gson.Gson;

import org.xutils.x;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/**
 * 应用实例：保存全局配置与状态，管理活动列表、公共弹窗及MQ消息服务
 */
public class BaseApplication extends Application {
    private static final String TAG = BaseApplication.class.getName();

    // 本地保存（ShareData）使用的键
    public static final String BASIC_CONF_INFO_KEY = "BasicConfInfo";       // 所选单位的配置（IpConfBean的Json）
    /**
     * Stored as a Gson JSON array of exactly three strings, written by setHistoryUserInfo.
     */
    public static final String HISTORY_USER_INFO_KEY = "HistoryUserInfo";   // 历史登录信息 {用户名, 密码, 单位}
    public static final String CENTER_URL_KEY = "CenterURL";                // 中央服务器地址
    public static final String MQ_SERVER_IP_KEY = "MQServerIP";             // MQ服务器地址
    public static final String EQUIPMENT_NO_KEY = "EquipmentNo";            // 设备编号

    /**
     * Fixed size of the history array: extra entries from input or storage are ignored, and
     * missing ones become "".
     */
    private static final int HISTORY_USER_INFO_LENGTH = 3;

    /**
     * Set in onCreate; getInstance returns null before then.
     */
    private static BaseApplication mInstance = null;

    public CheckData mCheckData = null;                         // 数据校验工具
    private SDCardUtils mSdCardUtils = null;                    // SD卡工具类
    private LogUtils mLog = null;                               // 日志工具
    private final Gson mGson = new Gson();
    /**
     * Main-thread handler that showToast uses to move toasts off worker threads.
     */
    private Handler mMainHandler = null;

    /**
     * Held only in memory, so it returns to the normal index when the process restarts.
     */
    private float mFontScale = BaseActivity.NORMAL_FONT_INDEX;  // 字号比例
    private GlobalInfoBean mGlobalInfo = new GlobalInfoBean();  // 全局信息（只在内存中）
    /**
     * Insertion order is kept, so exit finishes activities from the earliest registered to the
     * latest.
     */
    private final List<Activity> mActivityList = new LinkedList<Activity>();
    /**
     * At most one dialog is tracked; each show method dismisses the previous one through
     * materialDialogDismiss before storing the new one.
     */
    private MaterialDialog mMaterialDialog = null;              // 当前显示的弹窗
    /**
     * Reflects only the last start or stop made through this class, not whether the service is
     * still alive.
     */
    private boolean mRabbitMQRunning = false;                   // MQ服务是否已开启

    public static BaseApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so getInstance is non-null from here on for the rest of
        // the process.
        mInstance = this;
        // Bound to the main looper, so posted runnables run on the UI thread whichever thread
        // calls showToast.
        mMainHandler = new Handler(Looper.getMainLooper());
        mCheckData = new CheckData();
        mSdCardUtils = new SDCardUtils();
        // xUtils：注解注入等功能使用前必须初始化
        x.Ext.init(this);
        // 通知工具：保存应用上下文
        NotifyUtil.init(this);
        // 极光推送
        JPushInterface.setDebugMode(isDebuggable());
        JPushInterface.init(this);
    }

    private boolean isDebuggable() {
        // True when the app's flags include FLAG_DEBUGGABLE, as in a debug build; this value also
        // decides the debug argument given to LogUtils and the push SDK.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 获取当前连接的WiFi名称（去掉系统加上的双引号）
     *
     * @return WiFi名称，无法获取时为 ""
     */
    public static String getCurrentWiFiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return "";
        }
        String ssid = wifiInfo.getSSID();
        // The system reports a named network wrapped in double quotes, e.g. "Lab" in quotes
        // becomes Lab, and a value without both quotes is returned unchanged. The length check
        // keeps a lone quote, which both starts and ends with a quote, away from substring(1, 0),
        // which would throw.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /*********************************** 活动管理 ***********************************/

    public void addActivity(Activity activity) {
        // Ignores null and an activity already in the list, so each activity has at most one
        // entry.
        if (activity != null && !mActivityList.contains(activity)) {
            mActivityList.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        // Removing an activity that was never added leaves the list unchanged.
        mActivityList.remove(activity);
    }

    /**
     * 退出程序：结束所有活动
     */
    public void exit() {
        // Works on a copy and empties the list first, so the list ends up empty even if finishing
        // leads to removeActivity calls.
        List<Activity> activities = new ArrayList<Activity>(mActivityList);
        mActivityList.clear();
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /*********************************** 工具 ***********************************/

    public SDCardUtils getSdCardUtils() {
        return mSdCardUtils;
    }

    public LogUtils getLog() {
        if (mLog == null) {
            // Created on the first call and reused afterwards.
            mLog = LogUtils.getInstance(this, isDebuggable());
        }
        return mLog;
    }

    /*********************************** 提示与弹窗 ***********************************/

    public void showToast(Context context, int strId) {
        // A null context falls back to the application, which is also a Context, so the string
        // lookup still works.
        Context ctx = context != null ? context : this;
        showToast(ctx, ctx.getString(strId));
    }

    /**
     * 显示Toast，可在任意线程调用
     */
    public void showToast(Context context, final String msg) {
        final Context ctx = context != null ? context : this;
        // Toasts are shown from the main thread. Other threads post the same call to mMainHandler,
        // e.g. a network callback on a worker thread gets its toast shortly afterwards on the UI
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 显示只有确定按钮的消息弹窗
     */
    public void showDialog(Context context, String msg) {
        // Closing the previous dialog first keeps mMaterialDialog pointing at the only one on
        // screen.
        materialDialogDismiss();
        // context should be an activity, since a dialog needs a window to attach to.
        mMaterialDialog = new MaterialDialog.Builder(context)
                .content(msg)
                .positiveText("确定")
                .show();
    }

    /**
     * 显示确定、取消两个按键的弹窗
     */
    public void showMaterialTwoButtonDialog(Context context, String title, String content,
                                            MaterialDialog.SingleButtonCallback okCallback,
                                            MaterialDialog.SingleButtonCallback cancelCallback) {
        materialDialogDismiss();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText("确定")
                .negativeText("取消");
        // A null callback means no handler is attached to that button.
        if (okCallback != null) {
            builder.onPositive(okCallback);
        }
        if (cancelCallback != null) {
            builder.onNegative(cancelCallback);
        }
        mMaterialDialog = builder.show();
    }

    /**
     * 显示不确定进度的进度条弹窗
     *
     * @param horizontal 是否为水平进度条
     */
    public void showIndeterminateProgressDialog(Context context, String title, String content, boolean horizontal) {
        materialDialogDismiss();
        mMaterialDialog = new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .progress(true, 0)
                .progressIndeterminateStyle(horizontal)
                .show();
    }

    /**
     * 关闭当前弹窗
     */
    public void materialDialogDismiss() {
        if (mMaterialDialog != null) {
            if (mMaterialDialog.isShowing()) {
                mMaterialDialog.dismiss();
            }
            // Cleared even when the dialog was already hidden, so a second call does nothing.
            mMaterialDialog = null;
        }
    }

    /*********************************** 字号 ***********************************/

    public float getFontScale() {
        return mFontScale;
    }

    public void setFontScale(float fontScale) {
        mFontScale = fontScale;
    }

    /*********************************** 本地保存的配置 ***********************************/

    public String getEquipmentNo() {
        return ShareData.getSharedPrefrences(this, EQUIPMENT_NO_KEY);
    }

    public void setEquipmentNo(String equipmentNo) {
        ShareData.saveSharedPrefrences(this, EQUIPMENT_NO_KEY, equipmentNo);
    }

    /**
     * @return 所选单位的配置（IpConfBean的Json），未保存过时为 null
     */
    public String getBasicConfInfo() {
        return ShareData.getSharedPrefrences(this, BASIC_CONF_INFO_KEY);
    }

    public void setBasicConfInfo(String basicConfInfo) {
        ShareData.saveSharedPrefrences(this, BASIC_CONF_INFO_KEY, basicConfInfo);
    }

    /**
     * 单位服务器的基础地址：param1 + ":" + param2 + "/"（param2为空时不加":"）
     *
     * @return 以"/"结尾的地址，没有配置时为 ""
     */
    public String getBasicUrl() {
        String strJson = getBasicConfInfo();
        if (StringUtils.nullOrEmpty(strJson)) {
            return "";
        }
        IpConfResponse.IpConfBean conf;
        // Stored text that fails to parse is logged and treated as no configuration, so callers
        // get "" rather than an exception.
        try {
            conf = mGson.fromJson(strJson, IpConfResponse.IpConfBean.class);
        } catch (Exception e) {
            Log.e(TAG, "Basic configuration is not valid Json: " + e.getMessage());
            return "";
        }
        // param1 is the only required part; without it there is no host to build from.
        if (conf == null || StringUtils.nullOrEmpty(conf.getParam1())) {
            return "";
        }
        String url = conf.getParam1().trim();
        // param2 is trimmed before use, so spaces around the port do not end up in the URL.
        if (!StringUtils.nullOrEmpty(conf.getParam2())) {
            url = url + ":" + conf.getParam2().trim();
        }
        // Guarantees the trailing slash so callers can append a command path directly, e.g. base +
        // "usr/resetpassword".
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * @return 中央服务器地址，未设置时为内置的默认地址（R.string.center_url）
     */
    public String getCenterURL() {
        String centerURL = ShareData.getSharedPrefrences(this, CENTER_URL_KEY);
        // An empty saved value also falls back to the built-in address, so saving "" restores the
        // default.
        if (StringUtils.nullOrEmpty(centerURL)) {
            centerURL = getString(R.string.center_url);
        }
        return centerURL;
    }

    public void setCenterURL(String centerURL) {
        ShareData.saveSharedPrefrences(this, CENTER_URL_KEY, centerURL);
    }

    /**
     * @return MQ服务器地址，未设置时为 RabbitMQService 的默认地址
     */
    public String getMQServerIP() {
        String ip = ShareData.getSharedPrefrences(this, MQ_SERVER_IP_KEY);
        // Same fallback rule as getCenterURL: a null or empty value gives the service default.
        if (StringUtils.nullOrEmpty(ip)) {
            ip = RabbitMQService.DEFAULT_IP_ADDRESS;
        }
        return ip;
    }

    public void setMQServerIP(String MQServerIP) {
        ShareData.saveSharedPrefrences(this, MQ_SERVER_IP_KEY, MQServerIP);
    }

    /**
     * @return 历史登录信息 {用户名, 密码, 单位}，总是3个非null字符串，默认均为 ""
     */
    public String[] getHistoryUserInfo() {
        // Starts from three empty strings so every slot is non-null even when storage is empty,
        // not JSON, shorter than three, or holds nulls; e.g. saved ["a", null] gives {"a", "",
        // ""}.
        String[] result = new String[]{"", "", ""};
        String strJson = ShareData.getSharedPrefrences(this, HISTORY_USER_INFO_KEY);
        if (!StringUtils.nullOrEmpty(strJson)) {
            try {
                String[] saved = mGson.fromJson(strJson, String[].class);
                if (saved != null) {
                    for (int i = 0; i < HISTORY_USER_INFO_LENGTH && i < saved.length; i++) {
                        if (saved[i] != null) {
                            result[i] = saved[i];
                        }
                    }
                }
            } catch (Exception e) {
                // Bad stored JSON is only logged, and the defaults are returned.
                Log.e(TAG, "History user info is not valid Json: " + e.getMessage());
            }
        }
        return result;
    }

    public void setHistoryUserInfo(String[] userInfo) {
        // Normalised the same way as on read, so the stored array always has exactly three
        // non-null strings; e.g. {"u"} is saved as ["u","",""].
        String[] toSave = new String[]{"", "", ""};
        if (userInfo != null) {
            for (int i = 0; i < HISTORY_USER_INFO_LENGTH && i < userInfo.length; i++) {
                if (userInfo[i] != null) {
                    toSave[i] = userInfo[i];
                }
            }
        }
        ShareData.saveSharedPrefrences(this, HISTORY_USER_INFO_KEY, mGson.toJson(toSave));
    }

    /*********************************** 全局信息 ***********************************/

    public GlobalInfoBean getGlobalInfo() {
        return mGlobalInfo;
    }

    public void setGlobalInfo(GlobalInfoBean globalInfo) {
        // Null is replaced by an empty bean, so getGlobalInfo never returns null.
        mGlobalInfo = globalInfo != null ? globalInfo : new GlobalInfoBean();
    }

    /*********************************** MQ消息服务 ***********************************/

    /**
     * 开启MQ消息服务：服务器地址取自 getMQServerIP()，其余参数使用服务的默认值
     */
    public void startRabbitMQService() {
        Intent intent = new Intent(this, RabbitMQService.class);
        intent.putExtra(RabbitMQService.RABBIT_MQ_IP_TAG, getMQServerIP());
        intent.putExtra(RabbitMQService.RABBIT_MQ_NAME_TAG, RabbitMQService.DEFAULT_USER_NAME);
        intent.putExtra(RabbitMQService.RABBIT_MQ_PWD_TAG, RabbitMQService.DEFAULT_USER_PWD);
        intent.putExtra(RabbitMQService.RABBIT_MQ_PORT_TAG, RabbitMQService.DEFAULT_PORT);
        intent.putExtra(RabbitMQService.RABBIT_MQ_HOST_TAG, RabbitMQService.DEFAULT_VIRTUAL_HOST);
        intent.putExtra(RabbitMQService.RABBIT_MQ_EXCHANGE_TAG, RabbitMQService.DEFAULT_EXCHANGE);
        intent.putExtra(RabbitMQService.RABBIT_MQ_QUEUE_TAG, RabbitMQService.DEFAULT_QUEUE);
        try {
            ComponentName name = startService(intent);
            // startService returns null when the service cannot be found, and that is recorded as
            // not running.
            mRabbitMQRunning = name != null;
        } catch (IllegalStateException e) {
            // 应用在后台时系统不允许开启服务
            Log.e(TAG, "Can not start RabbitMQService: " + e.getMessage());
            mRabbitMQRunning = false;
        }
    }

    public void stopRabbitMQService() {
        stopService(new Intent(this, RabbitMQService.class));
        // Marked as not running whether or not a service was actually running.
        mRabbitMQRunning = false;
    }

    /**
     * @return MQ消息服务是否已开启
     */
    public boolean isRabbitMQRunning() {
        return mRabbitMQRunning;
    }
}
