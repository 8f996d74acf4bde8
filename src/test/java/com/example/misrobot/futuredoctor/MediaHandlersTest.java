/*
 * Exercises the page handlers that deal with media and accounts: QR scanning, video, document
 * opening, photo and signature upload, sharing and the WeChat sign-in. They run on MainActivity or
 * RegisterUserActivity against a local backend server started in setUp. open() builds a screen,
 * fires onPageFinished, and stores the controller and WebView in the screen and web fields that
 * call() and reply() use. call() posts a message with a new callback id, and reply() waits for the
 * dispatch carrying that id. Screens started for a result are answered through receiveResult,
 * which brings their outcome back to the handler. tearDown closes only the last screen opened and
 * stops the server if a test has not already done so.
 */
package com.example.misrobot.futuredoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.elvilio.jsbridge.WVJBWebView;
import com.example.misrobot.futuredoctor.Activity.MainActivity;
import com.example.misrobot.futuredoctor.Activity.QRActivity;
import com.example.misrobot.futuredoctor.Activity.RegisterUserActivity;
import com.example.misrobot.futuredoctor.Activity.VideoActivity;
import com.example.misrobot.futuredoctor.Base.BaseApplication;
import com.example.misrobot.futuredoctor.wxapi.WXEntryActivity;
import com.example.qrcode.core.QRCodeView;
import com.example.utils.FilePathUtil;
import com.example.utils.ShareData;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

/**
 * The page handlers with media and accounts, called through WebViewFragment's bridge the way the
 * page calls them (or the screen itself), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHandlersTest.AttachedWebViewShadow.class)
public class MediaHandlersTest {
    /**
     * The same application context is used for permissions, file paths, shared preferences and
     * checking activities started outside a screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A test may stop the server itself and set this to null; tearDown checks for that.
     */
    private BackendServer s;
    private JsonObject conf;
    /**
     * Only the most recently opened screen is kept. A test that opens a second screen must close
     * the first one itself.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * The WebView of the last screen opened; both call() and reply() talk to it.
     */
    private WVJBWebView web;
    /**
     * JUnit makes a new instance for each test, so the ids start again at cb_1 in every test.
     */
    private int lastId;

    @Before
    public void setUp() throws Exception {
        s = TestSupport.startBackend();
        conf = TestSupport.chooseUnit(s, "中原医学院");
        // The camera and storage permissions are granted before any screen opens, so no handler
        // stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (s != null) {
            s.stop();
        }
    }

    /**
     * The QR screen is built from the intent MainActivity started. The camera's preview is fed a
     * frame with a real QR code, and the decoder finishes the screen with RESULT_OK. Passing that
     * result back produces the reply with status OK and the decoded text.
     */
    @Test
    public void scanQRCodeRepliesWithTheTextOfACameraFrameOrCancel() throws Exception {
        Activity main = openMain();
        String id = call("scanQRCode", "\"\"");
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The host's camera hands its preview frames (NV21 at the preview size) to the view it was given.
        ActivityController<QRActivity> scanner = Robolectric.buildActivity(QRActivity.class, scan.intent).setup();
        QRActivity qr = scanner.get();
        // The camera is private inside QRCodeView, so it is read by reflection in order to reach
        // its preview size and callback.
        Field cameraField = QRCodeView.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(qr.findViewById(R.id.zbarview));
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at this 640x480 size, which is the layout NV21 frames take at that
        // preview size.
        assertEquals(Arrays.asList(640, 480), Arrays.asList(size.width, size.height));
        shadowOf(camera).invokePreviewCallback(qrFrame("OSCE 站点3 学员1001", size.width, size.height));
        // Decoding may finish off the main thread, so the test polls until the screen is finishing
        // instead of checking at once.
        TestSupport.waitFor(qr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        assertEquals("{\"status\":\"OK\",\"result\":\"OSCE 站点3 学员1001\"}", reply(id));
        scanner.pause().stop().destroy();

        // A second scan is accepted; the cancel button ends it.
        id = call("scanQRCode", "\"\"");
        // A second scan from the same page opens a new QR screen. Whatever result code and intent
        // the cancel click leaves are passed back, and the page gets status Cancel with an empty
        // result.
        scan = shadowOf(main).getNextStartedActivityForResult();
        scanner = Robolectric.buildActivity(QRActivity.class, scan.intent).setup();
        TestSupport.click(scanner.get().findViewById(R.id.btn_cancel_scan));
        assertTrue(scanner.get().isFinishing());
        shadowOf(main).receiveResult(scan.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        assertEquals("{\"status\":\"Cancel\",\"result\":\"\"}", reply(id));
        scanner.pause().stop().destroy();
    }

    /**
     * PlayVideo answers at once with a fixed string and then opens VideoActivity with a one-item
     * URL list. The player shows the first URL and is in the START state.
     */
    @Test
    public void playVideoOpensTheVideoScreenThatPlaysTheFirstUrl() throws Exception {
        Activity main = openMain();
        String url = s.getBaseUrl() + "files/intro.mp4";
        String id = call("PlayVideo", "{\"url\":\"" + url + "\"}");
        assertEquals("Response from Android System PlayVideo Callback!", reply(id));
        Intent video = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(Collections.singletonList(url), video.getStringArrayListExtra("VideoURLListTag"));

        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(url, view.getVideoURIString());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
    }

    @Test
    public void openDocumentDownloadsIntoTempOnceAndViewsItThroughTheFileProvider() throws Exception {
        // sCache is a static map, so it lasts across tests run in the same process unless it is
        // cleared here.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear(); // roots of an earlier test's storage
        openMain();
        String url = s.getBaseUrl() + "files/guide.pdf";
        // Downloads land in this folder. The ".pdf" ending is added to the name, so the name
        // "guide" becomes guide.pdf.
        File temp = new File(FilePathUtil.getTempDirPath());

        // A name that leaves the Temp folder is refused before anything is fetched.
        call("OpenDocument", "{\"url\":\"" + url + "\",\"filename\":\"../x\"}");
        // The request with "../x" is refused before any progress dialog is shown, and no x.pdf
        // appears next to the Temp folder.
        assertEquals("打开文件出错！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new File(temp.getParentFile(), "x.pdf").exists());

        // A progress dialog shows during the download. The viewer intent is started through the
        // application context, so the test waits on the application's list of started activities.
        // By the time it starts, the dialog is gone.
        call("OpenDocument", "{\"url\":\"" + url + "\",\"filename\":\"guide\"}");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertFalse(progress.isShowing());
        File file = new File(temp, "guide.pdf");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("%PDF-1.4"));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is shared as a content URI from the app's provider authority with read
        // permission granted, not as a file path.
        assertEquals(FileProvider.getUriForFile(app, "com.example.misrobot.futuredoctor.provider", file), view.getData());
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The file already there is opened again without a request (the stand-in is gone).
        s.stop();
        // s is set to null so tearDown does not stop the server twice. The name "guide.pdf" finds
        // the same file as "guide". No new dialog appears, because the latest dialog is still the
        // first one, and the same URI is opened without any network access.
        s = null;
        call("OpenDocument", "{\"url\":\"" + url + "\",\"filename\":\"guide.pdf\"}");
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(view.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    /**
     * Two rounds run here. Without param8 the picked photo is answered with empty fields and
     * status "0", and nothing is uploaded. With the full conf, a compressed copy goes to the
     * server.
     */
    @Test
    public void takeAndUploadPhotoUploadsTheCompressedCopyToParam8() throws Exception {
        Activity main = openMain();
        File photo = photo();

        // Without param8 in the unit's conf the page gets empty fields and status "0".
        JsonObject noUpload = conf.deepCopy();
        noUpload.remove("param8");
        BaseApplication.getInstance().setBasicConfInfo(noUpload.toString());
        String id = call("TakeAndUploadPhoto", "\"\"");
        pickPhoto(main, photo);
        assertEquals("{\"url\":\"\",\"uri\":\"\",\"fullname\":\"\",\"code\":\"\",\"status\":\"0\"}", reply(id));
        assertTrue(s.getUploadedFiles().isEmpty());

        BaseApplication.getInstance().setBasicConfInfo(conf.toString());
        id = call("TakeAndUploadPhoto", "\"\"");
        pickPhoto(main, photo);
        assertUploadReply(reply(id), "compress_", ".jpg");
        BackendServer.UploadedFile sent = s.getUploadedFiles().get(0);
        Bitmap copy = BitmapFactory.decodeByteArray(sent.data, 0, sent.data.length);
        // The 2560x1920 photo arrives as 1280x960, half its size on each side. The picture cache
        // is empty afterwards, so the compressed copy does not stay on the device.
        assertEquals(Arrays.asList(1280, 960), Arrays.asList(copy.getWidth(), copy.getHeight()));
        assertEquals(0, PictureFileUtils.getCacheDir(app).list().length);
    }

    @Test
    public void photoPickedWithoutAStoredConfIsAnsweredAndTheNextRequestOpensThePicker() throws Exception {
        // The reply for a photo picked when no upload is possible: every field empty and status
        // "0".
        String none = "{\"url\":\"\",\"uri\":\"\",\"fullname\":\"\",\"code\":\"\",\"status\":\"0\"}";
        Activity main = openMain();
        // With an empty stored conf, the reply is still sent. The handler is not left waiting,
        // because the next call opens the picker again.
        BaseApplication.getInstance().setBasicConfInfo("");
        String id = call("TakeAndUploadPhoto", "\"\"");
        pickPhoto(main, photo());
        assertEquals(none, reply(id));
        call("TakeAndUploadPhoto", "\"\"");
        // Only the low 16 bits are compared, because a request started from a support fragment
        // carries the fragment's index in the high bits.
        assertEquals(PictureConfig.CHOOSE_REQUEST, shadowOf(main).getNextStartedActivityForResult().requestCode & 0xffff);
        // The main screen is closed here because tearDown only closes the screen that is opened
        // next.
        screen.pause().stop().destroy();

        Activity register = open(RegisterUserActivity.class, new Intent().putExtra("RegisterUrl", conf.get("param10").getAsString()));
        id = call("RegisterTakeAndUploadPhoto", "\"\"");
        pickPhoto(register, photo());
        assertEquals(none, reply(id));
        call("RegisterTakeAndUploadPhoto", "\"\"");
        assertEquals(PictureConfig.CHOOSE_REQUEST, shadowOf(register).getNextStartedActivityForResult().requestCode & 0xffff);
    }

    /**
     * The registration page opens the picker with request code 188 (in its low 16 bits) and
     * uploads the same kind of compressed JPEG as MainActivity.
     */
    @Test
    public void registrationPageUploadsAPhotoThroughRequest188() throws Exception {
        Activity register = open(RegisterUserActivity.class, new Intent().putExtra("RegisterUrl", conf.get("param10").getAsString()));
        String id = call("RegisterTakeAndUploadPhoto", "\"\"");
        assertEquals(188, pickPhoto(register, photo()) & 0xffff);
        assertUploadReply(reply(id), "compress_", ".jpg");
    }

    /**
     * Confirming before anything is drawn shows a toast and keeps the dialog open. After a stroke,
     * the pad is uploaded as a PNG the same size as the pad, and the dialog closes.
     */
    @Test
    public void getSingureUploadsTheDrawnSignatureAsPng() throws Exception {
        openMain();
        String id = call("GetSingure", "\"\"");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View pad = dialog.findViewById(R.id.signature_view);
        View confirm = dialog.findViewById(R.id.btn_confirm);

        confirm.performClick();
        assertEquals("您还没完成签名，请完成签名！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Four points with 10 ms between them make one stroke: DOWN, two MOVEs, then UP.
        long t = SystemClock.uptimeMillis();
        float[][] stroke = {{40, 60}, {120, 140}, {220, 80}, {320, 160}};
        for (int i = 0; i < stroke.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, stroke[i][0], stroke[i][1], 0));
        }
        confirm.performClick();
        assertUploadReply(reply(id), "Signature", ".png");
        assertFalse(dialog.isShowing());
        BackendServer.UploadedFile sent = s.getUploadedFiles().get(0);
        Bitmap png = BitmapFactory.decodeByteArray(sent.data, 0, sent.data.length);
        assertEquals(Arrays.asList(pad.getWidth(), pad.getHeight()), Arrays.asList(png.getWidth(), png.getHeight()));
        // These first four bytes are the start of the standard PNG file signature.
        assertEquals("\u0089PNG", new String(sent.data, 0, 4, StandardCharsets.ISO_8859_1));
    }

    /**
     * The share reply is read but its content is not checked. Success is judged by the toast and
     * by the last OnekeyShare log entry, which must hold each field and shareType=1.
     */
    @Test
    public void shareRunsTheCustomizeCallbackAndReportsCompletion() throws Exception {
        openMain();
        String image = s.getBaseUrl() + "files/avatar.png";
        String link = s.getBaseUrl() + "pages/futuredoctorapp/todo.html";
        String id = call("Share", "{\"title\":\"心肺复苏\",\"text\":\"操作要点\",\"imageurl\":\"" + image + "\",\"linkurl\":\"" + link + "\"}");
        reply(id);
        TestSupport.waitFor(() -> "分享成功！".equals(ShadowToast.getTextOfLatestToast()));
        List<ShadowLog.LogItem> shares = ShadowLog.getLogsForTag("OnekeyShare");
        String shared = shares.get(shares.size() - 1).msg;
        assertTrue(shared, shared.startsWith("share to Wechat"));
        for (String entry : new String[]{"title=心肺复苏", "text=操作要点", "imageUrl=" + image, "url=" + link, "shareType=1"}) {
            assertTrue(shared, shared.contains(entry));
        }

        call("Share", "{\"title\":\"心肺复苏\",\"imageurl\":\"file:///sdcard/a.png\"}");
        assertEquals("图片链接有误！", ShadowToast.getTextOfLatestToast());
        assertEquals(shares.size(), ShadowLog.getLogsForTag("OnekeyShare").size());
    }

    /**
     * WXEntryActivity is started with an authorisation response carrying ERR_OK and a code. The
     * handler's reply is the profile JSON with its openid, unionid, nickname, sex and headimgurl
     * fields, and the entry screen finishes.
     */
    @Test
    public void getWeChatInfoSendsTheProfileOfTheAuthorisedUserToThePage() throws Exception {
        openMain();
        String id = call("GetWeChatInfo", "\"\"");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_OK, "wx-code-zhangwei")).setup().get();
        JSONObject profile = new JSONObject(reply(id));
        assertEquals("oZW0001", profile.getString("openid"));
        assertEquals("uZW0001", profile.getString("unionid"));
        assertEquals("张伟", profile.getString("nickname"));
        assertEquals("1", profile.getString("sex"));
        assertEquals(s.getBaseUrl() + "files/avatar.png", profile.getString("headimgurl"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatErrorObjectsShowTheFailureAndSendNoProfile() throws Exception {
        // A WeChat API that refuses the code wx-code-used at the token step and every token at the profile step.
        AtomicInteger profileRequests = new AtomicInteger();
        // The server listens on a free port. Paths ending in access_token get a token unless the
        // query holds the code wx-code-used. Every other request is counted as a profile request
        // and gets the error object.
        HttpServer weChat = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        weChat.createContext("/", ex -> {
            boolean token = ex.getRequestURI().getPath().endsWith("access_token");
            byte[] body = (token && !ex.getRequestURI().getQuery().contains("code=wx-code-used")
                    ? "{\"access_token\":\"T1\",\"expires_in\":7200,\"openid\":\"oZW0001\"}"
                    : "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}").getBytes(StandardCharsets.UTF_8);
            profileRequests.addAndGet(token ? 0 : 1);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        weChat.start();
        ShareData.saveSharedPrefrences(app, "WeChatURL", "http://127.0.0.1:" + weChat.getAddress().getPort() + "/");
        try {
            openMain();
            call("GetWeChatInfo", "\"\"");
            String page = shadowOf(web).getLastEvaluatedJavascript();
            // For each code, the test waits for one more toast and then checks that it is the
            // failure toast.
            for (String code : new String[]{"wx-code-used", "wx-code-zhangwei"}) {
                int toasts = ShadowToast.shownToastCount();
                Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_OK, code)).setup();
                TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
                assertEquals("获取失败", ShadowToast.getTextOfLatestToast());
            }
            // The count is 1 because wx-code-used fails at the token step and never asks for a
            // profile, while the other code gets a token and then fails at the profile step.
            assertEquals(1, profileRequests.get());
            // The page has received nothing new since the GetWeChatInfo call.
            assertEquals(page, shadowOf(web).getLastEvaluatedJavascript());
        } finally {
            // The server is stopped in finally so its port is released even when an assertion
            // fails.
            weChat.stop(0);
        }
    }

    /**
     * Cancel and denial each map to their own toast and finish the entry screen. No screen or
     * bridge is opened here, because no reply to a page is involved.
     */
    @Test
    public void weChatCancelAndDenialShowTheirToastsAndFinish() throws Exception {
        int[] codes = {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED};
        String[] toasts = {"发送取消", "发送被拒绝"};
        for (int i = 0; i < codes.length; i++) {
            WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(codes[i], null)).setup().get();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(entry.isFinishing());
        }
    }

    // ---- helpers ----

    /**
     * On a device a WebView's getHandler() is the handler of the window it is attached to (the main thread's);
     * the host's WebView provider answers null, which the upload replies post through.
     */
    @Implements(WebView.class)
    public static class AttachedWebViewShadow extends ShadowWebView {
        /**
         * Robolectric fills this field with the WebView the shadow stands for.
         */
        @RealObject
        private WebView realWebView;

        @Implementation
        protected Handler getHandler() {
            // getRootView() returns the WebView itself when it has no parent; a detached view gets
            // null.
            View root = realWebView.getRootView();
            return root == realWebView ? null : root.getHandler();
        }
    }

    /** MainActivity as login starts it, with the user's info. */
    private Activity openMain() {
        // This user info holds only userid and username. It differs from the full login extra that
        // MainPagesTest uses.
        return open(MainActivity.class, new Intent().putExtra("UserInfoKey", "{\"userid\":\"1001\",\"username\":\"张伟\"}"));
    }

    /** Starts the screen and finishes the load of its page, so the bridge talks to it. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the screen through create, start and resume. setClass makes the same method
        // work for MainActivity and RegisterUserActivity.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        screen = controller;
        web = controller.get().findViewById(R.id.webview);
        // Firing onPageFinished puts the bridge into the page, so later replies can be evaluated
        // in it.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The page calls a handler; returns the callback id of its reply. */
    private String call(String handler, String data) {
        // Pre-increment gives cb_1 to the first call, cb_2 to the second, and so on.
        String id = "cb_" + (++lastId);
        ((WVJBWebView.BridgeInterface) shadowOf(web).getJavascriptInterface(WVJBWebView.INTERFACE_NAME))
                .postMessage("{\"handlerName\":\"" + handler + "\",\"data\":" + data + ",\"callbackId\":\"" + id + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The reply the page got for the call (its responseData, a string here). */
    private String reply(String id) throws Exception {
        // Waiting for this exact prefix ignores other scripts evaluated in the meantime and only
        // accepts the reply to this call. String.valueOf turns a null script into "null", so the
        // check does not throw while the page is still empty.
        String start = WVJBWebView.PAGE_DISPATCH_FUNCTION + "({\"responseId\":\"" + id + "\"";
        TestSupport.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(start));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The offset skips the dispatch function name and "(", and the end drops ");".
        // responseData is read as a string.
        return new JSONObject(js.substring(WVJBWebView.PAGE_DISPATCH_FUNCTION.length() + 1, js.length() - 2)).getString("responseData");
    }

    /** The picker opened by the handler answers with the photo; returns the request code. */
    private static int pickPhoto(Activity screen, File photo) {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        assertEquals("image/*", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return pick.requestCode;
    }

    /** The page's reply names the one file the stand-in received at param8. */
    private void assertUploadReply(String reply, String prefix, String suffix) throws Exception {
        // Exactly one upload is allowed. The reply's url, uri and fullname must match what the
        // server recorded, with code "200" and status "1".
        List<BackendServer.UploadedFile> files = s.getUploadedFiles();
        assertEquals(1, files.size());
        BackendServer.UploadedFile f = files.get(0);
        assertTrue(f.fullname, f.fullname.startsWith(prefix) && f.fullname.endsWith(suffix));
        JSONObject r = new JSONObject(reply);
        assertEquals(f.url, r.getString("url"));
        assertEquals(f.uri, r.getString("uri"));
        assertEquals(f.fullname, r.getString("fullname"));
        assertEquals("200", r.getString("code"));
        assertEquals("1", r.getString("status"));
    }

    /** A 2560x1920 JPEG photo in the app's files. */
    private File photo() throws Exception {
        // The same path is rewritten on each call, so every photo in a test is the same 2560x1920
        // JPEG at quality 90.
        File file = new File(app.getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(2560, 1920, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** An NV21 frame: white, with the QR code of text in the middle. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The 300x300 code is placed in the centre of the frame. At 640x480 that puts its top-left
        // corner at (170, 90).
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 holds a full-resolution Y plane of width*height bytes followed by interleaved
        // chroma at a quarter of that resolution, which gives 1.5 bytes per pixel. At 640x480 that
        // is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0xff);
        // Y is set to 0xff (white) and the chroma to 0x80 (no colour), so only the dark modules
        // written below carry the code.
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** The intent WeChat answers an authorisation request with, as its SDK channel sends it to the app. */
    private Intent fromWeChat(int errCode, String code) {
        // The response is written into a bundle the way the SDK sends it, and MMessageActV2.send
        // starts the app's entry activity from it. The intent it produces must target
        // WXEntryActivity, and it is then reused to build that screen.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "none";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
