/*
 * A web page is hosted here in a WVJBWebView, and named bridge handlers let that page reach native
 * features: Wi-Fi names, logout, user info, grading screens, app version, QR scanning, video,
 * documents, sharing, photo and signature upload, and WeChat authorization. Several handlers start
 * a permission request or an activity and keep the page's reply callback in a field
 * (mQRCodeCallback, mUploadPhotoCallback, mWeChatCallback). onActivityResult or the EventBus
 * subscriber later answers that callback and clears the field. Photo and signature uploads read
 * the target URL from param8 of the JSON returned by getBasicConfInfo, post the file as a
 * multipart form, and count the response code "200" as success. In the other direction, native
 * code calls page handlers such as ckStuRefresh, skToGrade, Notification, setUserInfo and goBack.
 * onViewCreated must run before any handler is used, because it sets mActivity and mURL and builds
 * the web view.
 */
package com.example.misrobot.futuredoctor.Fragment;

import Update.MIMEType;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.example.misrobot.futuredoctor.Activity.MainActivity;
import com.example.misrobot.futuredoctor.Activity.MarkGradeActivity;
import com.example.misrobot.futuredoctor.Activity.QRActivity;
import com.example.misrobot.futuredoctor.Activity.VideoActivity;
import com.example.misrobot.futuredoctor.Base.BaseApplication;
import com.example.misrobot.futuredoctor.Base.BaseFragment;
import com.example.misrobot.futuredoctor.R;
import com.example.misrobot.futuredoctor.Response.IpConfResponse;
import com.example.misrobot.futuredoctor.Response.UpLoadFileResponse;
import com.example.utils.FilePathUtil;
import com.example.utils.FileUtils;
import com.example.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvilio.jsbridge.WVJBWebView;
import com.elvilio.jsbridge.WVJBWebViewClient;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import custom.SignatureView;

import http.OkHttpUtils;
import http.builder.PostFormBuilder;
import http.callback.FileCallBack;
import http.callback.StringCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import rx.Subscriber;

/**
 * The layout and the injected mWebView come from xUtils view injection, so mWebView can only be
 * used after the view has been created.
 */
@ContentView(R.layout.fragment_webview)
public class WebViewFragment extends BaseFragment {

    /**
     * EventBus payload with a key and a string map. onMessageEvent acts only on the key "WeChat",
     * which it answers by sending the map as JSON to the page callback that GetWeChatInfo stored.
     */
    public static class MessageEvent {
        private String mKey;
        private HashMap<String, String> mMap;

        public MessageEvent(String key, HashMap<String, String> map) {
            mKey = key;
            mMap = map;
        }

        public HashMap<String, String> getMap() {
            return mMap;
        }

        public void setMap(HashMap<String, String> mMap) {
            this.mMap = mMap;
        }

        public String getKey() {
            return mKey;
        }

        public void setKey(String mKey) {
            this.mKey = mKey;
        }
    }

    /**
     * One request code serves both grading launches and the PlayVideo launch. onActivityResult
     * tells their outcomes apart only by result code: MarkGradeActivity.RESULT_OK refreshes
     * through ckStuRefresh, and RESULT_OK_COURSE goes to skToGrade.
     */
    private static int REQUEST_OK = 1;
    private final String TAG = WebViewFragment.class.getName();
    /**
     * Request code for QRActivity. onActivityResult matches it and hands the outcome to
     * mQRCodeCallback.
     */
    private final int QR_CODE_SCAN_REQUEST_CODE = 5;
    private final int PERMISSON_REQUEST_CODE = 2;
    private LayoutInflater mInflater = null;
    /**
     * Set by casting getActivity() in onViewCreated, so the host must be a MainActivity. Handlers
     * use it for user info, finishing on logout, permissions and the upload progress dialog.
     */
    private MainActivity mActivity = null;

    @ViewInject(R.id.webview)
    private WVJBWebView mWebView;
    private Handler mHandler = new Handler();

    /**
     * Page loaded by initView and reloaded by the "retry" handler. It comes from the one-argument
     * constructor, or from the "url" argument when the system recreates the fragment.
     */
    private String mURL = null;
    private Bitmap bitmap = null;
    private Gson mGson = new Gson();

    /**
     * Last picker result. It is handed back to the picker through selectionMedia, and
     * TakeAndUploadPhoto clears it first so each pick starts with nothing preselected.
     */
    private List<LocalMedia> selectList = new ArrayList<>();

    /**
     * Download progress dialog used by openFileOnline. It is null whenever no such dialog exists,
     * which the cached-file path checks before it opens the file.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Created in onViewCreated. sendWeChatReq needs it, so GetWeChatInfo only works after the view
     * has been created.
     */
    private IWXAPI api;

    // 调用微信的回调
    WVJBWebView.WVJBResponseCallback mWeChatCallback = null;

    // 扫描二维码回调
    private QRCodeCallback mQRCodeCallback = null;

    // 拍照、上传
    private UploadPhotoCallback mUploadPhotoCallback = null;

    /**
     * The system calls this constructor when it recreates the fragment. mURL then comes only from
     * the "url" argument, which onViewCreated reads.
     */
    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Fragments restored by the system are rebuilt through the empty constructor, so the url is
     * kept in the arguments too, which the system hands to the recreated instance. A null or
     * empty url leaves mURL null.
     */
    @SuppressLint("ValidFragment")
    public WebViewFragment(String url) {
        if (false == StringUtils.nullOrEmpty(url)) {
            mURL = url;
            setArguments(new Bundle());
            getArguments().putString("url", url);
        }
    }

    /**
     * Results come back here sorted by request code: grading screens, QR scan and photo picker.
     * Each block tests its own request code, so at most one of the last two applies to a given
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both checks are independent, but a single result code can match only one of them. Either
        // way the page is told through a bridge call with the fixed content "Android".
        if (requestCode == REQUEST_OK && resultCode == MarkGradeActivity.RESULT_OK) {
            callJavaScriptToExamination("Android");
        }

        if (requestCode == REQUEST_OK && resultCode == MarkGradeActivity.RESULT_OK_COURSE) {
            callJavaScriptToClass("Android");
        }


        // If no scan callback is waiting, the result is dropped and the method returns.
        if (requestCode == QR_CODE_SCAN_REQUEST_CODE) {
            if (mQRCodeCallback == null) {
                return;
            }

            if (resultCode == Activity.RESULT_OK) {
                // On success the extras are expected to hold the scanned text under
                // "QRCodeResult". Any other result code, including a cancel, goes to onCancel.
                String result = data.getExtras().getString("QRCodeResult");
                mQRCodeCallback.onOk(result);
            } else {
                mQRCodeCallback.onCancel();
            }
        }

        // Picker result from selectPicture. Every failure path below calls onCancel and then
        // clears mUploadPhotoCallback, so that selectPicture will accept the next
        // TakeAndUploadPhoto request.
        if (requestCode == PictureConfig.CHOOSE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (mUploadPhotoCallback == null) {
                    return;
                }
                // 图片选择结果回调
                // LocalMedia 里面返回三种path 1.media.getPath(); 为原图path  2.media.getCutPath();为裁剪后path，需判断media.isCut();切勿直接使用
                // 3.media.getCompressPath();为压缩后path，需判断media.isCompressed();切勿直接使用
                // 如果裁剪并压缩了，已取压缩路径为准，因为是先裁剪后压缩的
                selectList = PictureSelector.obtainMultipleResult(data);

                // The picker is set to single selection with a minimum and maximum of one, so only
                // the first entry is read.
                LocalMedia localMedia = selectList.get(0);
                File tarFile = null;
                String path = null;
                // selectPicture turns compression on, so only the compressed path is used. A
                // result without compression is reported as a failed upload.
                if (localMedia.isCompressed()) {
                    path = localMedia.getCompressPath();
                    tarFile = new File(path);

                    FileUtils.getFileSize(tarFile.getAbsolutePath());
                } else {
                    mUploadPhotoCallback.onCancel(new String("上传失败"));
                    mUploadPhotoCallback = null;
                    return;
                }

                // A compressed path whose file no longer exists on disk is treated as a failed
                // upload.
                if (null == path || false == tarFile.exists()) {
                    mUploadPhotoCallback.onCancel(new String("上传失败"));
                    mUploadPhotoCallback = null;
                    return;
                }

                // The upload target comes from the configuration JSON. An empty configuration
                // stops the upload before any network call.
                String basicConfInfo = getBasicConfInfo();
                if (StringUtils.nullOrEmpty(basicConfInfo)) {
                    mUploadPhotoCallback.onCancel(new String("地址参数有误！"));
                    mUploadPhotoCallback = null;
                    return;
                }

                String url = null;
                try {
                    // Parses the configuration into IpConfBean. param8 holds the upload URL, and
                    // uploadSignatureImage repeats the same checks.
                    java.lang.reflect.Type type = new TypeToken<IpConfResponse.IpConfBean>() {
                    }.getType();

                    IpConfResponse.IpConfBean ipConfBean = mGson.fromJson(basicConfInfo, type);

                    if (StringUtils.nullOrEmpty(ipConfBean.getParam8())) {
                        mUploadPhotoCallback.onCancel(new String("地址参数有误！"));
                        mUploadPhotoCallback = null;
                        return;
                    }

                    if (!ipConfBean.getParam8().contains("http") && !ipConfBean.getParam8().contains("https") && !ipConfBean.getParam8().contains("HTTPS") && !ipConfBean.getParam8().contains("HTTP")) {
                        mUploadPhotoCallback.onCancel(new String("地址参数有误！"));
                        mUploadPhotoCallback = null;
                        return;
                    }

                    url = ipConfBean.getParam8();

                } catch (Exception e) {
                    showToast("Json解析出错！");
                    mUploadPhotoCallback.onCancel(new String("Json解析出错！"));
                    mUploadPhotoCallback = null;
                    return;
                }

                if (StringUtils.nullOrEmpty(url)) {
                    mUploadPhotoCallback.onCancel(new String("地址参数有误！"));
                    mUploadPhotoCallback = null;
                    return;
                } else {
                    // Upload progress uses the activity's dialog, not mProgressDialog. Every
                    // branch of the StringCallback below dismisses it.
                    mActivity.showProgressDialog("正在上传文件");
                }

                // The same params and headers are sent by uploadSignatureImage.
                Map<String, String> params = new HashMap<String, String>();
                params.put("password", "");

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("APP-Secret", "");//所有者公钥

                // The file goes in the multipart field "file" under its own name.
                PostFormBuilder formBuilder = OkHttpUtils.post().addFile("file", tarFile.getName(), tarFile)
                        .url(url);

                formBuilder.params(params).headers(headers)
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // 将相关东西释放了
                                mUploadPhotoCallback.onCancel(String.valueOf(e.getMessage()));
                                mUploadPhotoCallback = null;
                                mActivity.dismissProgressDialog();
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                // Writes the raw server reply to standard output before parsing
                                // it.
                                System.out.print(response);

                                UpLoadFileResponse res;
                                try {
                                    res = mGson.fromJson(response, UpLoadFileResponse.class);
                                } catch (Exception e) {
                                    showToast("Json解析出错！" + e);
                                    mUploadPhotoCallback.onCancel(e.getMessage().toString());
                                    mUploadPhotoCallback = null;
                                    mActivity.dismissProgressDialog();
                                    return;
                                }

                                if (null != res) {
                                    // Success means the code string equals "200". The field is not
                                    // cleared here, because the TakeAndUploadPhoto onOk handler
                                    // clears it. The picker's cache directory is deleted only on
                                    // this path.
                                    if ("200".equals(res.getCode())) {
                                        mUploadPhotoCallback.onOk(res);
                                        PictureFileUtils.deleteCacheDirFile(getContext());
                                        mActivity.dismissProgressDialog();
                                    } else {
                                        showToast("上传失败！");
                                        mUploadPhotoCallback.onCancel(new String("上传失败"));
                                        mUploadPhotoCallback = null;
                                        mActivity.dismissProgressDialog();
                                    }
                                } else {
                                    showToast("上传失败！");
                                    mUploadPhotoCallback.onCancel(new String("上传失败"));
                                    mUploadPhotoCallback = null;
                                    mActivity.dismissProgressDialog();
                                }
                            }
                        });
            } else {
                // 取消或者错误的情况，均将回调置为空
                mUploadPhotoCallback = null;
            }
        }
    }

    /**
     * Order matters here: the activity and URL are resolved first, EventBus is registered,
     * initData clears the temp files, and initView builds the web view and loads the page. The
     * WXAPI instance is created last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This inflater is kept for popSignatureDialog, which inflates the dialog layout with it.
        mInflater = getLayoutInflater(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // When the fragment was built with the url constructor, this reads back the same value.
        // After the system recreates it, this is the only source of mURL.
        if (getArguments() != null) {
            mURL = getArguments().getString("url");
        }

        // EventBus throws if the same subscriber registers twice. The guard matters because the
        // view can be created again while the fragment, and so its registration, survives.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initData();
        initView();

        // 实例化
        api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", true);
        // 将应用的appId注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Unregistering here and not when the view is destroyed keeps the subscriber active across
     * view re-creation. The isRegistered guard in onViewCreated handles that case.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //将此活动注销掉
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The settings and every bridge handler are installed before loadUrl, so they exist when the
     * page starts calling them.
     */
    @Override
    protected void initView() {
        // set webView
        initWebView();

        mWebView.setFocusable(true);
        mWebView.requestFocus();
        mWebView.loadUrl(mURL);

        // Attaches the crash reporter's JavaScript monitor to this web view after the page load
        // has been started.
        CrashReport.setJavascriptMonitor(mWebView, false);
    }

    @Override
    protected void initData() {
        // Clears the temp directory only when both storage permissions are already granted.
        // openFileOnline reuses any file found there, so clearing it makes each run download
        // documents afresh.
        if (hasExternalStoragePermission(mActivity)) {
            // 程序启动后，每次都清除之前存的东西
            FileUtils.deleteFile(FilePathUtil.getTempDirPath());
        }
    }

    @Override
    protected void exceptionExitSave() {

    }

    /**
     * The MAIN thread mode delivers the event on the main thread, where the WebView bridge
     * callback is invoked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (null == event) {
            return;
        }

        // nullOrEmpty("WeChat") is false, so this condition comes down to the event key being
        // "WeChat".
        if (false == StringUtils.nullOrEmpty("WeChat") && "WeChat".equals(event.getKey())) {
            HashMap<String, String> map = event.getMap();

            // The stored callback answers one request and is then cleared, so a later "WeChat"
            // event with no pending request is ignored.
            if (null != mWeChatCallback) {
                mWeChatCallback.callback(mGson.toJson(map));
                // callback -> null
                mWeChatCallback = null;
            }
        }

        if (false == StringUtils.nullOrEmpty("") && "".equals(event.getKey())) {

        }
    }

    /**
     * Configures the web view and registers every page-callable handler. The handler names are the
     * strings the page passes to the bridge.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        // 允许JavaScript自动打开窗口
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置支持多窗口
        ws.setSupportMultipleWindows(true);
        // 关闭缩放控件
        ws.setDisplayZoomControls(false);
        ws.setBuiltInZoomControls(false);
        // 设置WebView缓存模式：不使用缓存
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置使用dom storage
        ws.setDomStorageEnabled(true);

        // CustomWebViewClient extends WVJBWebViewClient and receives this view, which ties the
        // bridge to its page loads.
        mWebView.setWebViewClient(new CustomWebViewClient(mWebView));
        mWebView.setWebChromeClient(new CustomWebChromeClient());

        // 关闭webView滚动条
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

       // Replies with JSON {currentWiFi, designWiFi}. On Android O and later, location and Wi-Fi
       // permissions are requested first, and the reply is sent only from onCompleted. onNext only
       // shows a toast when the permission result is false.
       mWebView.registerHandler("GetWiFiStatus", new WVJBWebView.WVJBHandler() {
            @Override
            public void request(Object data, final WVJBWebView.WVJBResponseCallback callback) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getPermissions(mActivity).request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE)
                            .subscribe(new Subscriber<Boolean>() {
                                @Override
                                public void onCompleted() {

                                    JSONObject jsonFileObject = new JSONObject();
                                    try {
                                        jsonFileObject.put("currentWiFi", getWIFISSID(mActivity));
                                        jsonFileObject.put("designWiFi", getGlobalInfo().getIdentifyWiFiSSID());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // If a JSON put fails, the reply still goes out with whatever
                                    // fields were already set.
                                    callback.callback(jsonFileObject.toString());
                                }

                                @Override
                                public void onError(Throwable e) {
                                    showToast("获取权限失败，请授权才能使用！");
                                }

                                @Override
                                public void onNext(Boolean aBoolean) {
                                    if (!aBoolean) {
                                        showToast("获取权限失败，请授权才能使用！");
                                    }
                                }
                            });
                }else {
                    //调动wifi模块
                    JSONObject jsonFileObject = new JSONObject();
                    try {
                        // Below Android O the current SSID comes from BaseApplication instead of
                        // getWIFISSID.
                        jsonFileObject.put("currentWiFi", BaseApplication.getCurrentWiFiSSID(getActivity()));
                        jsonFileObject.put("designWiFi", getGlobalInfo().getIdentifyWiFiSSID());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    callback.callback(jsonFileObject.toString());
                }
            }
        });

       // Finishes the host activity without replying to the page. The isFinishing check keeps a
       // repeated call from finishing or showing the toast twice.
       mWebView.registerHandler("Logout", new WVJBWebView.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                if (!mActivity.isFinishing()) {
                    mActivity.finish();
                    showToast("注销成功！！！");
                }
            }
        });

        // 接收页面信息，用来初始化用户信息
        mWebView.registerHandler("GetUserInfo", new WVJBWebView.WVJBHandler() {
            // Returns mActivity.getUserInfo() to the page unchanged.
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                String userInfo = mActivity.getUserInfo();
                callback.callback(userInfo);
            }
        });

        // 评分界面
        mWebView.registerHandler("IntentMarkGradeActivity", new WVJBWebView.WVJBHandler() {
            // The page payload is passed to MarkGradeActivity as a string extra with Tag "mark".
            // No reply is sent here; a RESULT_OK outcome later triggers ckStuRefresh through
            // onActivityResult.
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {

                String info = data.toString();

                if (false == StringUtils.nullOrEmpty(info)) {
                    Intent intent = new Intent(mActivity, MarkGradeActivity.class);
                    intent.putExtra("Tag", "mark");
                    intent.putExtra("MarkGradeActivity", info);
                    startActivityForResult(intent, REQUEST_OK);
                } else {
                    showToast("请传入数据");
                }
            }
        });

        // 评分界面
        mWebView.registerHandler("IntentCourseGradeActivity", new WVJBWebView.WVJBHandler() {
            // Same launch as the mark handler, but with Tag "course". A RESULT_OK_COURSE outcome
            // later triggers skToGrade.
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {

                String info = data.toString();

                if (false == StringUtils.nullOrEmpty(info)) {
                    Intent intent = new Intent(mActivity, MarkGradeActivity.class);
                    intent.putExtra("Tag", "course");
                    intent.putExtra("MarkGradeActivity", info);
                    startActivityForResult(intent, REQUEST_OK);
                } else {
                    showToast("请传入数据");
                }
            }
        });

        // 获取当前版本信息
        mWebView.registerHandler("GetCurrentVersion", new WVJBWebView.WVJBHandler() {
            // Replies with the package versionName. It falls back to "UnknownVersion" if the
            // package lookup fails.
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                PackageManager packageManager = getActivity().getPackageManager();
                String currentVersion = "UnknownVersion";
                try {
                    currentVersion = packageManager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                callback.callback(currentVersion);
            }
        });

        // 二维码
        // in -> data
        // return callback
        mWebView.registerHandler("scanQRCode", new WVJBWebView.WVJBHandler() {
            // Replies with JSON {status, result}: status "OK" with the scanned text, or status
            // "Cancel" with result left at its initial value. If a scan is already pending,
            // scanQRCode ignores this request and the page gets no reply.
            @Override
            public void request(Object data, final WVJBWebView.WVJBResponseCallback callback) {
                // 打开二维码扫描界面
                scanQRCode(new QRCodeCallback() {
                    @Override
                    public void onOk(Object result) {
                        // onActivityResult does not clear the field, so each branch clears it here
                        // so that the next scan request is accepted.
                        mQRCodeCallback = null;

                        Type type = new TypeToken<QRCodeResult>() {
                        }.getType();

                        QRCodeResult res = new QRCodeResult();
                        res.setStatus("OK");
                        res.setResult((String) result);
                        String s = mGson.toJson(res, type);

                        // Call java script
                        callback.callback(s);
                    }

                    @Override
                    public void onCancel() {
                        mQRCodeCallback = null;

                        Type type = new TypeToken<QRCodeResult>() {
                        }.getType();

                        QRCodeResult res = new QRCodeResult();
                        res.setStatus("Cancel");
                        String s = mGson.toJson(res, type);

                        // Call java script
                        callback.callback(s);
                    }
                });
            }
        });

        // Reloads the starting URL, not the page currently shown, and sends no reply.
        mWebView.registerHandler("retry", new WVJBWebView.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                mWebView.loadUrl(mURL);
                showToast("重新成功！！！");
            }
        });

        // Test log ...
        mWebView.registerHandler("showJavaScriptContent", new WVJBWebView.WVJBHandler() {
            // Shows the page's payload as a toast.
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                String info = data.toString();

                if (false == StringUtils.nullOrEmpty(info)) {
                    showToast(info);
                } else {
                    showToast("请传入数据");
                }
            }
        });

        // 播放视频
        mWebView.registerHandler("PlayVideo", new WVJBWebView.WVJBHandler() {
            // Expects JSON {"url":...}. A non-empty url starts VideoActivity with a one-item URL
            // list. The fixed reply is sent whether or not the video was started.
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                java.lang.reflect.Type type = new TypeToken<FileOnlineUnit>() {
                }.getType();

                FileOnlineUnit videoInfo = mGson.fromJson(data.toString(), type);

                String videoUrl = videoInfo.getUrl();
                ArrayList<String> list = new ArrayList<>();
                list.add(videoUrl);

                if (!StringUtils.nullOrEmpty(videoUrl)) {
                    Intent intent = new Intent(mActivity, VideoActivity.class);
                    intent.putStringArrayListExtra("VideoURLListTag", list);
                    startActivityForResult(intent, REQUEST_OK);
                }

                callback.callback("Response from Android System PlayVideo Callback!");
            }
        });

        // 打开文件
        mWebView.registerHandler("OpenDocument", new WVJBWebView.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                java.lang.reflect.Type type = new TypeToken<FileOnlineUnit>() {
                }.getType();
                FileOnlineUnit fileInfo = mGson.fromJson(data.toString(), type);

                String fileUrl = fileInfo.getUrl();
                String filename = fileInfo.getFilename();

                if (!StringUtils.nullOrEmpty(fileUrl)) {
                    if (!StringUtils.nullOrEmpty(filename)) {
                        openOnlineDocumentFile(fileUrl, filename);
                    } else {
                        filename = fileUrl.substring(fileUrl.lastIndexOf(File.separator) + 1, fileUrl.length());
                        openOnlineDocumentFile(fileUrl, filename);
                    }
                } else {
                    showToast("文件路径为空！");
                }

                // The reply is sent right away, before the permission request and any download
                // finish.
                callback.callback("Response from Android System OpenDocument Callback!");
            }
        });

        // 分享：现在只支持微信、朋友圈、QQ、QQ空间
        mWebView.registerHandler("Share", new WVJBWebView.WVJBHandler() {
            // Only the keys title, text, imageurl and linkurl are copied into the share map; any
            // other keys from the page are dropped.
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                java.lang.reflect.Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                HashMap<String, String> srcMap = mGson.fromJson(data.toString(), type);

                HashMap<String, String> dstMap = new HashMap<>();

                if (srcMap.containsKey("title")) {
                    dstMap.put("title", srcMap.get("title"));
                }

                if (srcMap.containsKey("text")) {
                    dstMap.put("text", srcMap.get("text"));
                }

                if (srcMap.containsKey("imageurl")) {
                    dstMap.put("imageurl", srcMap.get("imageurl"));
                }

                if (srcMap.containsKey("linkurl")) {
                    dstMap.put("linkurl", srcMap.get("linkurl"));
                }

                showShare(dstMap);

                callback.callback("Response from Android System OpenDocument Callback!");
            }
        });

        // 照相并且上传照片
        mWebView.registerHandler("TakeAndUploadPhoto", new WVJBWebView.WVJBHandler() {
            // Replies with JSON {url, uri, fullname, code, status}. status is "1" after a
            // successful upload; otherwise status is "0" and the other fields are empty. Replies
            // are posted through the web view's handler.
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                final Handler handler = mWebView.getHandler();

                // 每次点击拍照，都清空文件
                selectList.clear();

                // 调起图片选择（可拍照）
                selectPicture(new UploadPhotoCallback() {
                    @Override
                    public void onOk(Object result) {
                        // On success onActivityResult leaves the field set, so it is cleared here
                        // to let the next photo request through.
                        if (null != mUploadPhotoCallback) {
                            mUploadPhotoCallback = null;
                        }

                        // In the upload flow onOk always receives an UpLoadFileResponse, which is
                        // why the cast holds.
                        UpLoadFileResponse res = (UpLoadFileResponse) result;
                        JSONObject object = new JSONObject();
                        try {
                            object.put("url", res.getData().getUrl());
                            object.put("uri", res.getData().getUri());
                            object.put("fullname", res.getData().getFullname());
                            object.put("code", res.getCode());
                            object.put("status", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        handler.post(new Runnable() {
                            public void run() {
                                callback.callback(object.toString());
                            }
                        });
                    }

                    @Override
                    public void onCancel(Object msg) {
                        if (null != mUploadPhotoCallback) {
                            mUploadPhotoCallback = null;
                        }

                        JSONObject object = new JSONObject();
                        try {
                            object.put("url", "");
                            object.put("uri", "");
                            object.put("fullname", "");
                            object.put("code", "");
                            object.put("status", "0");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        handler.post(new Runnable() {
                            public void run() {
                                callback.callback(object.toString());
                            }
                        });
                    }
                });
            }
        });

        // 获取微信头像及相关信息
        mWebView.registerHandler("GetWeChatInfo", new WVJBWebView.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                // Only one pending WeChat request is kept. A second call before the reply
                // overwrites the first, and the first page request is never answered.
                mWeChatCallback = callback;
                // 发起微信授权请求
                sendWeChatReq ();
            }
        });

        // 获取签名
        mWebView.registerHandler("GetSingure", new WVJBWebView.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                // Replies with the same JSON shape and status values as TakeAndUploadPhoto. A
                // cancelled signature also comes back with status "0".
                final Handler handler = mWebView.getHandler();

                // 手写签名押批
                popSignatureDialog(new SignatureCallback() {
                    @Override
                    public void OnError(Object msg) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("url", "");
                            object.put("uri", "");
                            object.put("fullname", "");
                            object.put("code", "");
                            object.put("status", "0");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        handler.post(new Runnable() {
                            public void run() {
                                callback.callback(object.toString());
                            }
                        });
                    }

                    @Override
                    public void OnSuccess(Object url) {
                        JSONObject object = new JSONObject();
                        try {
                            UpLoadFileResponse res = (UpLoadFileResponse) url;
                            object.put("url", res.getData().getUrl());
                            object.put("uri", res.getData().getUri());
                            object.put("fullname", res.getData().getFullname());
                            object.put("code", res.getCode());
                            object.put("status", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        handler.post(new Runnable() {
                            public void run() {
                                callback.callback(object.toString());
                            }
                        });
                    }
                });
            }
        });
    }

    private void callJavaScriptSetUserInfo(String content) {
        // Sends the user info to the page handler "setUserInfo" and ignores the page's reply, as
        // the other native-to-page calls below also do.
        mWebView.callHandler("setUserInfo", content, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
            }
        });
    }

    private void callJavaScriptGoBack(String content) {
        mWebView.callHandler("goBack", content, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
            }
        });
    }

    public void callJavaScriptToExamination(String content) {
        // Called after a RESULT_OK grading result so the page can refresh.
        mWebView.callHandler("ckStuRefresh", content, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
            }
        });
    }

    public void callJavaScriptToClass(String content) {
        // Called after a RESULT_OK_COURSE grading result.
        mWebView.callHandler("skToGrade", content, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
            }
        });
    }

    public void callJavaScriptInFormMessage(String content) {
        // The app's task is brought forward before the page handler "Notification" is called.
        bringActivityToFront();
        mWebView.callHandler("Notification", content, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
            }
        });
    }

    public void setUserInfo(String content) {
        callJavaScriptSetUserInfo(content);
    }

    public void back() {
        // Asks the page to navigate back by sending "GOBack" to its goBack handler.
        callJavaScriptGoBack("GOBack");
    }

    public void scanQRCode(QRCodeCallback callback) {
        // Only one scan can be pending. While mQRCodeCallback is set, a new request is dropped and
        // its callback is never called. The field is set before the permission request, so a
        // denied permission leaves it set.
        if (mQRCodeCallback == null) {
            mQRCodeCallback = callback;

            // 权限获取
            getPermissions(mActivity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                    // QRActivity is started only in onCompleted. Its result returns to this
                    // fragment's onActivityResult under QR_CODE_SCAN_REQUEST_CODE.
                    Intent intent = new Intent(getActivity(), QRActivity.class);
                    startActivityForResult(intent, QR_CODE_SCAN_REQUEST_CODE);
                }

                @Override
                public void onError(Throwable e) {
                    showToast("获取权限失败，请授权才能使用！");
                }

                @Override
                public void onNext(Boolean aBoolean) {

                    if (!aBoolean) {
                        showToast("获取权限失败，请授权才能使用！");
                    }
                }
            });
        }
    }

    private void bringActivityToFront() {
        // Inspects at most 20 running tasks. For each task whose top activity belongs to this
        // package, that activity is started again with REORDER_TO_FRONT, so the existing instance
        // moves to the front. The loop does not stop at the first match.
        ActivityManager mActivityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> task_info = mActivityManager.getRunningTasks(20);

        for (int i = 0; i < task_info.size(); i++) {
            //找到前台显示界面并打开
            if (getActivity().getPackageName().equals(task_info.get(i).topActivity.getPackageName())) {
                // The class name is resolved with Class.forName to build the component. If that
                // fails, the intent is started without a component.
                String className = task_info.get(i).topActivity.getClassName();//获取前台class名称

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                try {
                    intent.setComponent(new ComponentName(getContext(), Class.forName(className)));//指明具体启动哪个activity
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(intent);
            }
        }
    }

    private void openOnlineDocumentFile(final String fileUrl, final String filename) {
        // 权限获取
        getPermissions(mActivity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.VIBRATE).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                // The download or open runs only after the permission request completes.
                openFileOnline(fileUrl, filename);
            }

            @Override
            public void onError(Throwable e) {
                showToast("获取权限失败，请授权才能使用！");
            }

            @Override
            public void onNext(Boolean aBoolean) {

                if (!aBoolean) {
                    showToast("获取权限失败，请授权才能使用！");
                }
            }
        });
    }

    private void openFileOnline(String fileUrl, String filename) {
        // Documents are downloaded into the temp directory that initData clears on start, and
        // files already there are reused.
        String filePath = FilePathUtil.getTempDirPath();

        // The extension is the text after the last dot of the URL, lowercased. A URL with no dot
        // gives lastIndexOf -1, and the whole lowercased URL becomes the extension.
        String endType = fileUrl.substring(fileUrl.lastIndexOf(".") + 1, fileUrl.length()).toLowerCase();
        String nameType = null;

        if (filename.contains(".")) {
            nameType = filename.substring(filename.lastIndexOf(".") + 1, filename.length()).toLowerCase();
        }

        // The URL's extension is appended when the name has none or a different one. For example,
        // a URL ending in "report.PDF" with name "report" gives "report.pdf", and with name
        // "report.doc" it gives "report.doc.pdf".
        if (StringUtils.nullOrEmpty(nameType)) {
            filename = filename + "." + endType;
        } else if (StringUtils.nullOrEmpty(endType) || !endType.equals(nameType)) {
            filename = filename + "." + endType;
        }

        // 打开文件
        File file = new File(filePath + File.separator + filename);

        // A name taken from the page can contain "../" and resolve outside the temp directory.
        // Such a path is rejected before any read or download.
        if (!isInsideFolder(filePath, file)) {
            showToast("打开文件出错！");
            return;
        }

        // A file already downloaded is opened directly, after any leftover download dialog is
        // dismissed.
        if (file.exists()) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // setFlags replaces all earlier flags, so after the next line only NEW_TASK is set.
            // The FileProvider branch adds the read grant again.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    final String MIMEName = MIMEType.getMIMEType(new File(filePath + File.separator + filename));
                    intent.setDataAndType(Uri.fromFile(new File(filePath + File.separator + filename)), MIMEName);
                } else {
                    Uri uriForFile = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", new File(filePath + File.separator + filename));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uriForFile, getContext().getContentResolver().getType(uriForFile));
                }

                getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The horizontal dialog cannot be cancelled by the user. It stays up until the
            // download callback dismisses it.
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle("正在提取文件");
            mProgressDialog.setMessage("正在提取文件，请稍后...");
            mProgressDialog.setProgress(0);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            final String finalFilename = filename;
            // FileCallBack writes to the same directory and name that were checked above, so a
            // later request for this document takes the cached branch.
            OkHttpUtils.get().url(fileUrl).addHeader("Connection", "close").build().execute(new FileCallBack(filePath, finalFilename) {
                @Override
                public void inProgress(float progress, long total, int id) {
                    super.inProgress(progress, total, id);

                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        // The dialog counts bytes. For example, a total of 2,000,000 with progress
                        // 0.25 sets max 2,000,000 and progress 500,000. Both values are cast to
                        // int.
                        mProgressDialog.setMax((int) total);
                        mProgressDialog.setProgress((int) (total * progress));
                    }
                }

                @Override
                public void onError(Call call, Exception e, int i) {
                    // The dialog is dismissed and cleared before the error toast.
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    showToast("打开文件出错！");
                }

                @Override
                public void onResponse(File file, int i) {
                    // Opens the downloaded file with the same URI rules as the cached branch.
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            final String MIMEName = MIMEType.getMIMEType(new File(filePath + File.separator + finalFilename));
                            intent.setDataAndType(Uri.fromFile(new File(filePath + File.separator + finalFilename)), MIMEName);
                        } else {
                            Uri uriForFile = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", new File(filePath + File.separator + finalFilename));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uriForFile, getContext().getContentResolver().getType(uriForFile));
                        }

                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private static boolean isInsideFolder(String folder, File file) {
        try {
            // Canonical paths resolve "..", "." and symbolic links before comparing. If either
            // path cannot be resolved, the file counts as outside.
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator stops a sibling from passing as inside. For example,
            // "/d/tempx/f" does not start with "/d/temp/".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void showProgressDialog(String title, String str) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
        }

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(str);
        mProgressDialog.setProgress(0);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog = null;
        }
    }

    private void showShare(HashMap map) {
        if (map == null) {
            return;
        }

        // Missing title or text fall back to fixed defaults. Missing image or link URLs become
        // empty strings.
        String title = "Title";
        if (map.containsKey("title")) {
            title = (String) map.get("title");
        }

        String text = "text";
        if (map.containsKey("text")) {
            text = (String) map.get("text");
        }

        String imageurl = "";
        if (map.containsKey("imageurl")) {
            imageurl = (String) map.get("imageurl");
        }

        String linkurl = "";
        if (map.containsKey("linkurl")) {
            linkurl = (String) map.get("linkurl");
        }

        // An empty string does not match isPicUrl, so a share request without a valid imageurl
        // stops here with a toast.
        if (!isPicUrl(imageurl)) {
            showToast("图片链接有误！");
            return;
        }

        // OnekeyShare shows the platform picker. The customize callback below fills in the
        // parameters once the user has chosen a platform.
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // The values are copied into effectively final locals so the anonymous callback can
        // capture them.
        String finalTitle = title;
        String finalText = text;
        String finalImageurl = imageurl;
        String finalLinkurl = linkurl;
        // Only "Wechat", "WechatMoments", "QQ" and "QZone" get these parameters; other platforms
        // are left untouched. The two Wechat entries share as a web page with setUrl, while QQ and
        // QZone put the link in setTitleUrl.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if ("Wechat".equals(platform.getName())) {
                    paramsToShare.setTitle(finalTitle);
                    paramsToShare.setUrl(finalLinkurl);
                    paramsToShare.setText(finalText);
                    paramsToShare.setImageUrl(finalImageurl);
                    // 以网页形式分享
                    paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                }

                if ("WechatMoments".equals(platform.getName())) {
                    paramsToShare.setTitle(finalTitle);
                    paramsToShare.setUrl(finalLinkurl);
                    paramsToShare.setText(finalText);
                    paramsToShare.setImageUrl(finalImageurl);
                    paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                }

                if ("QQ".equals(platform.getName())) {
                    paramsToShare.setTitle(finalTitle);
                    paramsToShare.setTitleUrl(finalLinkurl);
                    paramsToShare.setText(finalText);
                    paramsToShare.setImageUrl(finalImageurl);
                }

                if ("QZone".equals(platform.getName())) {
                    paramsToShare.setTitle(finalTitle);
                    paramsToShare.setTitleUrl(finalLinkurl);
                    paramsToShare.setText(finalText);
                    paramsToShare.setImageUrl(finalImageurl);
                    // QZone also gets the app name as its site and imageurl as its site URL.
                    paramsToShare.setSite(getString(R.string.app_name));
                    paramsToShare.setSiteUrl(finalImageurl);
                }
            }
        });

        // 每个事件的监听
        oks.setCallback(new PlatformActionListener() {
            // Failures and cancels are only logged; completion shows a toast. The page is not told
            // the outcome, because the Share handler has already replied.
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.d("ShareLogin", "onError ---->  失败" + throwable.getStackTrace().toString());
                Log.d("ShareLogin", "onError ---->  失败" + throwable.getMessage());
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                showToast("分享成功！");
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.d("ShareLogin", "onCancel ---->  分享取消");
            }
        });

        // 启动分享GUI
        oks.show(getActivity());
    }

    private boolean isPicUrl(String url) {
        Pattern pattern = Pattern.compile("^([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\/])+$");
        return pattern.matcher(url).matches();
    }

    private void selectPicture(UploadPhotoCallback callback) {
        // Only one pick can be pending. While mUploadPhotoCallback is set, a new request is
        // dropped, and the field is set before permissions are requested.
        if (mUploadPhotoCallback == null) {
            mUploadPhotoCallback = callback;

            // 权限获取
            getPermissions(mActivity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.VIBRATE).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                    // The picker is created on the fragment, so its result comes to this
                    // fragment's onActivityResult under CHOOSE_REQUEST. It allows one image from
                    // the gallery or camera, compressed and not cropped, which is the compressed
                    // path that onActivityResult requires.
                    PictureSelector.create(WebViewFragment.this)
                            .openGallery(PictureMimeType.ofImage())
                            .maxSelectNum(1)
                            .minSelectNum(1)
                            .selectionMode(PictureConfig.SINGLE)
                            .previewImage(true)// 是否可预览图片
                            .isCamera(true)// 是否显示拍照按钮
                            .enableCrop(false)// 是否裁剪
                            .compress(true)// 是否压缩
                            .glideOverride(160, 160)// glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                            .previewEggs(true)//预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                            .isGif(false)// 是否显示gif图片
                            .freeStyleCropEnabled(false)// 裁剪框是否可拖拽
                            .circleDimmedLayer(false)// 是否圆形裁剪
                            .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                            .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                            .openClickSound(false)// 是否开启点击声音
                            .selectionMedia(selectList)// 是否传入已选图片
                            .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code
                }

                @Override
                public void onError(Throwable e) {
                    showToast("获取权限失败，请授权才能使用！");
                }

                @Override
                public void onNext(Boolean aBoolean) {

                    if (!aBoolean) {
                        showToast("获取权限失败，请授权才能使用！");
                    }
                }
            });
        }
    }

    public void sendWeChatReq () {
        // Builds an authorization request with scope "snsapi_userinfo" and state "none".
        // onMessageEvent is where this fragment receives a "WeChat" event to answer the stored
        // page callback.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";

        api.sendReq(req);
    }

    private class QRCodeResult {
        /**
         * Serialized with Gson as the scanQRCode reply. Fields that are never set keep their
         * initial value.
         */
        private String status = "";
        private String result = "";

        public String getStatus() {
            return status;
        }

        public String getResult() {
            return result;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }

    public interface QRCodeCallback {
        /**
         * onOk receives the scanned text, which the handler casts to String. onCancel covers every
         * non-OK result.
         */
        void onOk(Object result);

        void onCancel();
    }

    public interface UploadPhotoCallback {
        /**
         * In the upload flow, onOk receives the parsed UpLoadFileResponse and onCancel receives a
         * message string.
         */
        void onOk(Object result);

        void onCancel(Object msg);
    }

    private static class FileOnlineUnit {
        /**
         * Gson target for the PlayVideo and OpenDocument payloads, shaped like {"url":...,
         * "filename":...}.
         */
        private String url;
        private String filename;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }
    }

    private class CustomWebViewClient extends WVJBWebViewClient {
        /**
         * Each override below except the SSL one calls through to WVJBWebViewClient, the client
         * the bridge is built on.
         */
        public CustomWebViewClient(WVJBWebView webView) {
            super(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        // 页面加载结束时调用
        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
        }

        // 会在页面加载错误信息时调用此方法
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        /**
         * Any certificate error cancels the load, and super is not called.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书校验失败时不继续加载
            handler.cancel();
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int process) {
            // Logs load progress from 0 to 100 and does nothing else with it.
            Log.i("Web process:", "" + process);
        }

        /**
         * Empty, so a request from the page to show a custom view gets no view shown and no
         * callback call.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

        }
    }

    private interface SignatureCallback {
        /**
         * OnSuccess receives the UpLoadFileResponse from the signature upload. OnError receives a
         * cancel, write or upload message.
         */
        void OnError(Object msg);

        void OnSuccess(Object url);
    }

    /**
     * Not cancelable by back or by touching outside; only the cancel button, a failed write of the
     * signature or the end of an upload closes it.
     */
    private void popSignatureDialog(SignatureCallback callback) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // mInflater is set in onViewCreated, so this dialog can only open after the view exists.
        View dialogView = mInflater.inflate(R.layout.content_signature_dialog, null);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 这里是dialog消失时额动作
            }
        });

        // 查找button
        ImageButton cancelButton = (ImageButton) dialogView.findViewById(R.id.btn_cancel);
        // The redraw button clears the canvas and leaves the dialog open.
        Button redrawButton = (Button) dialogView.findViewById(R.id.btn_redraw);
        Button confirmButton = (Button) dialogView.findViewById(R.id.btn_confirm);
        SignatureView signatureView = (SignatureView) dialogView.findViewById(R.id.signature_view);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page gets the failure reply for a cancelled signature.
                if (null != callback) {
                    callback.OnError("取消签名");
                }
                dialog.dismiss();
            }
        });

        redrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clearCanvas();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button is disabled while the signature is written and uploaded. It
                // is enabled again only when nothing has been drawn; every other outcome dismisses
                // the dialog.
                confirmButton.setClickable(false);
                if (signatureView.hasDrawView() == false) {
                    confirmButton.setClickable(true);

                    showToast("您还没完成签名，请完成签名！");
                } else {
                    // The signature bitmap is obtained only after hasDrawView confirms that
                    // something was drawn.
                    Bitmap sign = signatureView.getSignatureBitmap();

                    // The image is stored in app-private storage. The folder is created when
                    // missing.
                    String path = getActivity().getFilesDir().getAbsolutePath() + File.separator;
                    File tarFolder = new File(path);
                    if (null != tarFolder && !tarFolder.exists()) {
                        tarFolder.mkdirs();
                    }

                    // A fixed file name is used, so any earlier signature is deleted and replaced.
                    File tarFile = new File(path + "Signature.png");
                    if (tarFile.exists()) {
                        tarFile.delete();
                    }

                    try {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tarFile));
                        // PNG is lossless, so Android ignores the quality value of 90.
                        sign.compress(Bitmap.CompressFormat.PNG, 90, bos);
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                        if (null != callback) {
                            callback.OnError(e.getMessage());
                        }
                        // Nothing is uploaded when the file could not be written.
                        dialog.dismiss();
                        return;
                    } finally {
                        // The bitmap is recycled in finally whether or not the write succeeded. It
                        // is not used again after this point.
                        recycleBitmap(sign);
                    }

                    // The dialog is dismissed on both upload outcomes, after the caller's callback
                    // has run.
                    uploadSignatureImage(new SignatureUploadCallback() {
                        @Override
                        public void OnUploadFail(Object msg) {
                            // 如果上传失败
                            if (null != callback) {
                                callback.OnError(msg);
                            }

                            dialog.dismiss();
                        }

                        @Override
                        public void OnUploadSuccess(Object fileURL) {
                            // 上传成功，执行回调
                            if (null != callback) {
                                callback.OnSuccess(fileURL);
                            }

                            dialog.dismiss();
                        }
                    }, tarFile);
                }
            }
        });

        // Sizing is applied after show(): the dialog is centred, its padding removed, and its
        // width set to 90% of the display width.
        WindowManager m = getActivity().getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        // For example, a display 1080 pixels wide gives a dialog width of 972.
        lp.width = (int) (d.getWidth() * 0.9);

        window.setAttributes(lp);

        dialogView.postInvalidate();
    }

    private interface SignatureUploadCallback {
        /**
         * OnUploadSuccess receives the parsed UpLoadFileResponse. OnUploadFail receives a message
         * string.
         */
        void OnUploadFail(Object msg);

        void OnUploadSuccess(Object fileURL);
    }

    private void uploadSignatureImage(SignatureUploadCallback callback, File file) {
        // Follows the same configuration and param8 checks as the photo upload in
        // onActivityResult. Unlike that flow, it shows no progress dialog and reports through the
        // callback only when the callback is not null.
        String basicConfInfo = getBasicConfInfo();
        if (StringUtils.nullOrEmpty(basicConfInfo)) {
            if (null != callback) {
                callback.OnUploadFail(new String("地址参数有误！"));
            }
            return;
        }

        String url = null;
        try {
            java.lang.reflect.Type type = new TypeToken<IpConfResponse.IpConfBean>() {
            }.getType();

            IpConfResponse.IpConfBean ipConfBean = mGson.fromJson(basicConfInfo, type);

            if (StringUtils.nullOrEmpty(ipConfBean.getParam8())) {
                if (null != callback) {
                    callback.OnUploadFail(new String("地址参数有误！"));
                }
                return;
            }

            if (!ipConfBean.getParam8().contains("http") && !ipConfBean.getParam8().contains("https") && !ipConfBean.getParam8().contains("HTTPS") && !ipConfBean.getParam8().contains("HTTP")) {
                if (null != callback) {
                    callback.OnUploadFail(new String("地址参数有误！"));
                }
                return;
            }

            url = ipConfBean.getParam8();

        } catch (Exception e) {
            showToast("Json解析出错！");
            if (null != callback) {
                callback.OnUploadFail(new String("Json解析出错！"));
            }
            return;
        }

        if (StringUtils.nullOrEmpty(url)) {
            if (null != callback) {
                callback.OnUploadFail(new String("地址参数有误！"));
            }
            return;
        }

        // The same form fields and headers as the photo upload.
        Map<String, String> params = new HashMap<String, String>();
        params.put("password", "");

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("APP-Secret", "");//所有者公钥

        PostFormBuilder formBuilder = OkHttpUtils.post().addFile("file", file.getName(), file)
                .url(url);

        formBuilder.params(params).headers(headers)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (null != callback) {
                            callback.OnUploadFail(e.getMessage());
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        UpLoadFileResponse res;
                        try {
                            res = mGson.fromJson(response, UpLoadFileResponse.class);
                        } catch (Exception e) {
                            showToast("Json解析出错！" + e);
                            if (null != callback) {
                                callback.OnUploadFail("Error occur when parse json!");
                            }
                            return;
                        }

                        if (null != res) {
                            // Success means the code string equals "200". Any other code is
                            // reported together with the code value.
                            if ("200".equals(res.getCode())) {
                                if (null != callback) {
                                    callback.OnUploadSuccess(res);
                                }
                            } else {
                                showToast("上传失败！");
                                if (null != callback) {
                                    callback.OnUploadFail("Server error code is:" + res.getCode());
                                }
                            }
                        } else {
                            showToast("上传失败！");
                            if (null != callback) {
                                callback.OnUploadFail("Server response is empty!");
                            }
                        }
                    }
                });
    }

    public static boolean hasExternalStoragePermission(Context context) {
        // checkCallingOrSelfPermission reports on this app when no IPC call is in progress. The
        // method returns true only when both write and read storage are granted.
        int perm = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int read = context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        return perm == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED;
    }

    //读取wifi名称
    public String getWIFISSID(Activity activity) {
        // Returns "unknown id" when the API 27 path finds no connected network or no extra info.
        String ssid = "unknown id";

        // Only API 27 reads the name from the active network's extra info; every other version
        // uses WifiManager.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {

            ConnectivityManager connManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            assert connManager != null;
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getExtraInfo() != null) {
                    // Surrounding quotes are removed. For example, "\"Lab\"" becomes "Lab". The
                    // method returns at once.
                    return networkInfo.getExtraInfo().replace("\"", "");
                }
            }
        } else {

            // Every version except API 27 reads the SSID from WifiManager.
            WifiManager mWifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            assert mWifiManager != null;
            WifiInfo info = mWifiManager.getConnectionInfo();

            // Below API 19 the SSID is returned unchanged. From API 19 on, every double quote is
            // removed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                ssid = info.getSSID();
            } else {
                ssid = info.getSSID().replace("\"", "");
            }
        }

        return ssid;
    }

    /**
     * 回收指定的一组图片
     *
     * @param bitmaps
     */
    public static void recycleBitmap(Bitmap... bitmaps) {
        // Accepts a null array and skips entries that are null or already recycled, so recycling
        // the same bitmap twice does nothing the second time.
        Bitmap bm = null;
        if (bitmaps != null) {
            for (int i = 0, size = bitmaps.length; i < size; i++) {
                bm = bitmaps[i];
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
            }
        }
    }
}
