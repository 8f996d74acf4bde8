/*
 * Hosts a registration web page in a JavaScript-bridge WebView and answers the page's native
 * requests. The web address comes from the constructor or the restored arguments, and initView
 * loads it once the view exists. The page can call the Logout, retry and
 * RegisterTakeAndUploadPhoto handlers, and back() calls the page's own goBack handler. A photo
 * request stores a one-shot UploadPhotoCallback and opens the image picker; onActivityResult
 * uploads the compressed image to the address in the configuration's param8 and reports the
 * outcome through that callback, which replies to the page with a JSON status.
 * mUploadPhotoCallback is the shared state: while it is set, no new request can start, and every
 * failure path clears it.
 */
package com.example.misrobot.futuredoctor.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.example.misrobot.futuredoctor.Activity.RegisterUserActivity;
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

import http.OkHttpUtils;
import http.builder.PostFormBuilder;
import http.callback.StringCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * <h1>注册用户页面Fragment</h1>
 */
@ContentView(R.layout.fragment_register_webview)
public class WebViewRegisterUserFragment extends BaseFragment {

    private final String TAG = WebViewRegisterUserFragment.class.getName();

    private static final String url = "your_url";

    @ViewInject(R.id.webview)
    private WVJBWebView mWebView;

    private LayoutInflater mInflater = null;

    private RegisterUserActivity mActivity = null;

    private String mURL = null;

    /**
     * One parser serves both the configuration string in onActivityResult and the upload server's
     * reply.
     */
    private Gson mGson = new Gson();

    /**
     * Holds the picker's last result and is handed back to the picker as preselected media, so the
     * photo handler empties it before each request.
     */
    private List<LocalMedia> selectList = new ArrayList<>();


    /**
     * <h1>拍照/上传图片结果回调接口</h1>
     */
    public interface UploadPhotoCallback {
        /**
         * Called with the UpLoadFileResponse whose code equals "200", after the upload server
         * answers.
         */
        void onOk(Object o);
        /**
         * Called with a message string on any failure; the handler's implementation ignores the
         * argument and sends an empty result to the page.
         */
        void onCancel(Object o);
    }

    /**
     * <h1>拍照/上传图片结果回调接口实例</h1>
     */
    private UploadPhotoCallback mUploadPhotoCallback = null;

    /**
     * <h1>默认构造函数</h1>
     */
    public WebViewRegisterUserFragment() {

    }

    /**
     * <h1>带参数构造函数</h1>
     * @param url 网页地址
     */
    @SuppressLint("ValidFragment")
    public WebViewRegisterUserFragment(String url) {
        // A null or empty argument leaves mURL null. The address is kept in the arguments too,
        // which the system hands to the instance it recreates through the default constructor.
        if (!StringUtils.nullOrEmpty(url)) {
            mURL = url;
            setArguments(new Bundle());
            getArguments().putString("url", url);
        }
    }

    // REQUEST CODE
    private static final int PHOTO_REQUEST = 100;
    private static final int VIDEO_REQUEST = 120;

    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // CHOOSE_REQUEST is the code passed to forResult in selectPicture; the two request code
        // constants above are not used for this result.
        if (requestCode == PictureConfig.CHOOSE_REQUEST){
            if (resultCode == Activity.RESULT_OK) {
                // With no pending callback the picker result is dropped, since nothing would
                // receive the upload outcome.
                if (null != mUploadPhotoCallback) {
                    // The picker runs in single mode with a minimum of one, so the first entry is
                    // the chosen image.
                    selectList = PictureSelector.obtainMultipleResult(data);
                    LocalMedia media = selectList.get(0);
                    // compress(true) in selectPicture makes the picker produce a compressed copy;
                    // only that copy is uploaded, and uncompressed media ends in onCancel.
                    if (media.isCompressed()) {
                        String path = media.getCompressPath();
                        File file = new File(path);
                        FileUtils.getFileSize(file.getAbsolutePath());

                        // A missing compressed file ends the request with "上传失败" and clears the
                        // pending callback.
                        if (path != null && file.exists()) {

                            final String basicConfInfo = getBasicConfInfo();

                            if (!StringUtils.nullOrEmpty(basicConfInfo)) {

                                String paramsUrl = "";

                                try {

                                    // The configuration is parsed straight into IpConfBean; its
                                    // param8 field holds the upload address.
                                    Type type = new TypeToken<IpConfResponse.IpConfBean>() {}.getType();

                                    IpConfResponse.IpConfBean ipBean = mGson.fromJson(basicConfInfo, type);

                                    if (StringUtils.nullOrEmpty(ipBean.getParam8())) {
                                        mUploadPhotoCallback.onCancel(new String("地址参数有误！"));
                                        mUploadPhotoCallback = null;
                                        return;
                                    }

                                    if (ipBean.getParam8().contains("http")
                                            || ipBean.getParam8().contains("https")
                                            || ipBean.getParam8().contains("HTTPS")
                                            || ipBean.getParam8().contains("HTTP")) {

                                        paramsUrl = ipBean.getParam8();

                                    } else {
                                        mUploadPhotoCallback.onCancel(new String("地址参数有误！"));
                                        mUploadPhotoCallback = null;
                                        return;
                                    }
                                } catch (Exception ex) {
                                    showToast("Json解析出错！");
                                    mUploadPhotoCallback.onCancel(new String("Json解析出错！"));
                                    mUploadPhotoCallback = null;
                                    return;
                                }

                                if (StringUtils.nullOrEmpty(paramsUrl)) {
                                    mUploadPhotoCallback.onCancel(new String("地址参数有误！"));
                                    mUploadPhotoCallback = null;
                                    return;
                                } else {
                                    // The progress dialog opens before the request, and each
                                    // branch of the StringCallback below closes it.
                                    mActivity.showProgressDialog("正在上传文件");

                                    Map<String, String> params = new HashMap<>();
                                    params.put("password", "");
                                    final Map<String, String> headers = new HashMap<>();
                                    headers.put("APP-Secret", "");

                                    // Sends a multipart form whose part named "file" carries the
                                    // image under its own file name.
                                    PostFormBuilder build = OkHttpUtils.post()
                                            .addFile("file", file.getName(), file)
                                            .url(paramsUrl);

                                    // execute is asynchronous, so onActivityResult returns at once
                                    // and the outcome arrives only in onError or onResponse.
                                    build.params(params)
                                            .headers(headers)
                                            .build()
                                            .execute(new StringCallback() {
                                                @Override
                                                public void onError(Call call, Exception e, int id) {
                                                    // String.valueOf turns a null exception message into
                                                    // the text "null", so onCancel always receives a
                                                    // string.
                                                    mUploadPhotoCallback.onCancel(String.valueOf(e.getMessage()));
                                                    mUploadPhotoCallback = null;
                                                    mActivity.dismissProgressDialog();
                                                }

                                                @Override
                                                public void onResponse(String response, int id) {
                                                    System.out.print(response);

                                                    UpLoadFileResponse Response = null;

                                                    try {
                                                        // A body that fails to parse cancels the request and
                                                        // reports the exception message.
                                                        Response = mGson.fromJson(response, UpLoadFileResponse.class);
                                                    } catch (Exception ex) {
                                                        showToast("Json解析出错！" + ex);
                                                        mUploadPhotoCallback.onCancel(ex.getMessage().toString());
                                                        mUploadPhotoCallback = null;
                                                        mActivity.dismissProgressDialog();
                                                        return;
                                                    }

                                                    if (Response != null) {

                                                        // The server's code is compared as the string "200";
                                                        // any other value, including a null code, counts as
                                                        // a failed upload.
                                                        if ("200".equals(Response.getCode())) {
                                                            // The handler's onOk clears mUploadPhotoCallback
                                                            // itself, so it is not cleared here. The picker's
                                                            // cache files are removed only after a successful
                                                            // upload.
                                                            mUploadPhotoCallback.onOk(Response);
                                                            PictureFileUtils.deleteCacheDirFile(getContext());
                                                            mActivity.dismissProgressDialog();
                                                        } else {
                                                            showToast("上传失败！");
                                                            mUploadPhotoCallback.onCancel("上传失败");
                                                            mUploadPhotoCallback = null;
                                                            mActivity.dismissProgressDialog();
                                                        }

                                                    } else {
                                                        showToast("上传失败！");
                                                        mUploadPhotoCallback.onCancel("上传失败");
                                                        mUploadPhotoCallback = null;
                                                        mActivity.dismissProgressDialog();
                                                    }

                                                }
                                            });
                                }

                            } else {
                                mUploadPhotoCallback.onCancel("地址参数有误！");
                                mUploadPhotoCallback = null;
                            }

                        } else {
                            mUploadPhotoCallback.onCancel("上传失败");
                            mUploadPhotoCallback = null;
                        }

                    } else {
                        mUploadPhotoCallback.onCancel("上传失败");
                        mUploadPhotoCallback = null;
                    }
                }
            } else {
                mUploadPhotoCallback = null;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for the fragment, although the view itself comes from the @ContentView layout.
        mInflater = getLayoutInflater(savedInstanceState);
        // The host must be a RegisterUserActivity; the progress dialog and the Logout handler call
        // methods on this reference.
        mActivity = (RegisterUserActivity)getActivity();
        // Arguments survive recreation, so this restores the address that the one-argument
        // constructor stored.
        if (getArguments() != null) {
            mURL = getArguments().getString("url");
        }

        // initData runs first, so the temp directory is deleted before the page loads.
        initData();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initView() {
        initWebView();

        mWebView.setFocusable(true);
        mWebView.requestFocus();

        // mURL is null unless the one-argument constructor received a non-empty address, for
        // this instance or the one the system recreated it from.
        mWebView.loadUrl(mURL);

        // Turns on CrashReport's JavaScript monitoring for this WebView; the false argument is
        // passed to that library as is.
        CrashReport.setJavascriptMonitor(mWebView, false);
    }

    @Override
    protected void initData() {

        // delete temp directory
        FileUtils.deleteFile(FilePathUtil.getTempDirPath());
    }

    /**
     * The back button steps back through the WebView history first and finishes the activity only
     * when no history remains.
     */
    @Event(value = { R.id.register_back })
    private void  registerBack(View view) {

        if (mWebView.canGoBack()) {

            mWebView.goBack();
        } else{
            getActivity().finish();
        }

    }

    @Override
    protected void exceptionExitSave() {

    }

    /**
     * <h1>Webview基本设置</h1>
     */
    private void initWebView() {

        WebSettings ws = mWebView.getSettings();

        // JavaScript must be on for the page to reach the bridge handlers registered below.
        ws.setJavaScriptEnabled(true);

        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置是否允许多窗口使用
        ws.setSupportMultipleWindows(true);

        //缩放设置
        ws.setDisplayZoomControls(false);
        ws.setBuiltInZoomControls(false);

        // With caching off, each load and each retry fetches the page from the network again.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setDomStorageEnabled(true);

        // The bridge client is given this same view; handlers registered on mWebView reach the
        // page through it.
        mWebView.setWebViewClient(new CustomWebViewClient(mWebView));
        mWebView.setWebChromeClient(new CustomWebChromeClient());

        mWebView.setHorizontalScrollBarEnabled(false);//水平不显示滚动条
        mWebView.setVerticalScrollBarEnabled(false);


        // Finishes the hosting activity at the page's request, unless it is already finishing; the
        // page's callback is never answered.
        mWebView.registerHandler("Logout", new WVJBWebView.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {

                // finish activity
                if (!mActivity.isFinishing()) {
                    mActivity.finish();
                    showToast("注销成功！！！");
                }
            }
        });

        // Reloads the address this fragment was created with; the page's callback is never
        // answered.
        mWebView.registerHandler("retry", new WVJBWebView.WVJBHandler() {

            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                mWebView.loadUrl(mURL);
                showToast("重新成功！！！");
            }
        });

        // Runs the full photo flow: open the picker, upload the image in onActivityResult, then
        // reply to the page with the result.
        mWebView.registerHandler("RegisterTakeAndUploadPhoto", new WVJBWebView.WVJBHandler() {

            @Override
            public void request(Object data, final WVJBWebView.WVJBResponseCallback callback) {

                // Replies are posted through the WebView's own handler, so the page callback runs
                // on the view's thread wherever the upload result arrives.
                final Handler handler = mWebView.getHandler();

                // Clearing the list first means the picker opens with nothing preselected.
                selectList.clear();

                selectPicture(new UploadPhotoCallback() {
                    @Override
                    public void onOk(Object o) {

                        // Clearing the pending callback lets the page start another photo request.
                        if (null != mUploadPhotoCallback) {
                            mUploadPhotoCallback = null;
                        }

                        // The reply is, for example,
                        // {"url":"…","uri":"…","fullname":"…","code":"200","status":"1"}, built
                        // from the server's data object.
                        final JSONObject object = new JSONObject();
                        try {
                            // The only call to onOk passes the parsed UpLoadFileResponse, so this
                            // cast matches.
                            UpLoadFileResponse data = (UpLoadFileResponse)o;
                            object.put("url", data.getData().getUrl());
                            object.put("uri", data.getData().getUri());
                            object.put("fullname", data.getData().getFullname());
                            object.put("code", data.getCode());
                            object.put("status", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.callback(object.toString());
                            }
                        });
                    }

                    @Override
                    public void onCancel(Object o) {

                        if (null != mUploadPhotoCallback) {
                            mUploadPhotoCallback = null;
                        }

                        // Every failure gives the page the same shape, with empty fields and
                        // status "0", whatever message onCancel received.
                        final JSONObject object = new JSONObject();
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
                            @Override
                            public void run() {
                                callback.callback(object.toString());
                            }
                        });
                    }
                });

            }
        });
    }

    /**
     * Every override except the SSL one only calls the bridge client's own behaviour.
     */
    private class CustomWebViewClient extends WVJBWebViewClient {

        public CustomWebViewClient(WVJBWebView webView) {
            super(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // On any certificate error the load is cancelled and the page is not shown.
            handler.cancel();
        }
    }

    /**
     * Logs the loading progress, which runs from 0 to 100. The empty onShowCustomView means
     * full-screen content requested by the page is never displayed.
     */
    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.i("Web process:", "" + newProgress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

        }
    }

    /**
     * <h1>call js 方法</h1>
     * goBack
     */
    public void back(){
        callJavaScriptGoBack("GOBack");
    }

    private void callJavaScriptGoBack(String data){

        // The page's reply is ignored; the callback is only needed to satisfy the bridge call.
        mWebView.callHandler("goBack", data, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
            }
        });
    }

    /**
     * <h1>拍照/选择图片处理</h1>
     * @param callback 回调实例
     */
    private void selectPicture(UploadPhotoCallback callback) {

        // Only one photo request may be pending. While mUploadPhotoCallback is set, a later
        // request is ignored and its page callback gets no reply.
        if (null == mUploadPhotoCallback) {
            mUploadPhotoCallback = callback;
            // 进入相册
            PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())// 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                    .maxSelectNum(1)// 最大图片选择数量
                    .minSelectNum(1)// 最小选择数量
                    .selectionMode(PictureConfig.SINGLE)// 多选 or 单选
                    .previewImage(true)// 是否可预览图片
                    .isCamera(true)// 是否显示拍照按钮
                    .enableCrop(false)// 是否裁剪
                    .compress(true)// 是否压缩
                    .glideOverride(160, 160)// glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                    .previewEggs(true)// 预览图片的时候勾选图片后边是否可选中
                    .isGif(false)// 是否显示gif图片，不压缩
                    .freeStyleCropEnabled(false)// 裁剪框是否可拖拽
                    .circleDimmedLayer(false)// 是否圆形裁剪
                    .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                    .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                    .openClickSound(false)// 是否开启点击声音
                    .selectionMedia(selectList)// 是否传入已选图片
                    .forResult(PictureConfig.CHOOSE_REQUEST);

        }
    }
}
