/*
 * Drives MainActivity under Robolectric against a local backend server started fresh for each
 * test, covering its three tab pages, BACK, the delayed user-info push and the simpler bridge
 * handlers. setUp picks the unit and copies its param3 Wi-Fi name into the global info before any
 * test calls startMain, which opens the screen with the USER extra. The helpers stand in for both
 * ends of the bridge. pageLoaded fires onPageFinished so the bridge is put into the page, pageCall
 * posts a message to the app's JavaScript interface and reads the reply, and appCall parses what
 * the app last evaluated in the page. A test must call pageLoaded before it expects any message
 * sent by the app to reach the page.
 */
package com.example.misrobot.futuredoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvilio.jsbridge.WVJBWebView;
import com.example.misrobot.futuredoctor.Activity.MainActivity;
import com.example.misrobot.futuredoctor.Activity.MarkGradeActivity;
import com.example.misrobot.futuredoctor.Base.BaseApplication;
import com.example.misrobot.futuredoctor.Bean.GlobalInfoBean;
import com.example.misrobot.futuredoctor.Fragment.WebViewFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Pattern;

import backend.BackendServer;

/** MainActivity's three pages, BACK, the user info passed to the sign page and the simple bridge handlers. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    /** The extra LoginActivity sends after a successful login (userid, password, sessionid, username). */
    private static final String USER = "{\"userid\":\"1001\",\"password\":\"Pass1234\",\"sessionid\":\"S-1001\",\"username\":\"张伟\"}";
    /**
     * Each message the app sends into the page is evaluated as this prefix, then a JSON object,
     * then ");". message() cuts the JSON out from between the two.
     */
    private static final String DISPATCH = WVJBWebView.PAGE_DISPATCH_FUNCTION + "(";
    private static final JsonParser PARSER = new JsonParser();

    /**
     * A new server is started for each test, so pages and uploads from one test never reach
     * another.
     */
    private BackendServer server;
    /**
     * Only param3 is read in this class; the Wi-Fi test expects the value stored from it to come
     * back as designWiFi.
     */
    private JsonObject conf;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        conf = TestSupport.chooseUnit(server, "中原医学院");
        // LoginActivity keeps the unit's Wi-Fi name (param3) in the global info before MainActivity starts.
        GlobalInfoBean info = BaseApplication.getInstance().getGlobalInfo();
        // The handlers read the Wi-Fi name from the global info, so it must be stored there before
        // startMain creates the screen.
        info.setIdentifyWiFiSSID(conf.get("param3").getAsString());
        BaseApplication.getInstance().setGlobalInfo(info);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tabsCreateEachPageOnceFollowTheSelectionAndBackGoesBackInThePage() throws Exception {
        MainActivity main = startMain();
        WebViewFragment sign = (WebViewFragment) main.getSupportFragmentManager().findFragmentByTag("SignFragment");
        String signUrl = shadowOf(web(sign)).getLastLoadedUrl();
        assertTrue(signUrl, signUrl.matches(Pattern.quote(server.getBaseUrl()
                + "pages/futuredoctorapp/todo.html?i=") + ".+"));
        assertEquals(200, ((HttpURLConnection) new URL(signUrl).openConnection()).getResponseCode());
        assertTabs(main, R.id.tab_sign);

        click(main, R.id.tab_interaction);
        WebViewFragment interaction = shownPage(main);
        assertTrue(shadowOf(web(interaction)).getLastLoadedUrl().startsWith(server.getBaseUrl() + "pages/futuredoctorapp/interaction.html?i="));
        assertTrue(sign.isHidden());
        assertTabs(main, R.id.tab_interaction);

        click(main, R.id.tab_personal);
        WebViewFragment personal = shownPage(main);
        assertTrue(shadowOf(web(personal)).getLastLoadedUrl().startsWith(server.getBaseUrl() + "pages/futuredoctorapp/personal.html?i="));
        assertTrue(interaction.isHidden());
        assertTabs(main, R.id.tab_personal);

        // Selecting a tab again shows the page made the first time, without loading it again.
        String interactionUrl = shadowOf(web(interaction)).getLastLoadedUrl();
        // A second click on a tab reuses the same fragment and does not load its URL again; the
        // count of three fragments at the end shows no duplicate was added.
        click(main, R.id.tab_interaction);
        assertSame(interaction, shownPage(main));
        assertEquals(interactionUrl, shadowOf(web(interaction)).getLastLoadedUrl());
        assertTrue(personal.isHidden());
        click(main, R.id.tab_sign);
        assertSame(sign, shownPage(main));
        assertTabs(main, R.id.tab_sign);
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());

        // BACK before the page has loaded is held until the bridge is in the page, then delivered.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The key is sent as a DOWN and UP pair. The page is not loaded yet, so nothing is
        // evaluated in it (the null assertion). pageLoaded then delivers the held call: goBack
        // with the data "GOBack". The screen does not finish.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(shadowOf(web(sign)).getLastEvaluatedJavascript());
        pageLoaded(sign);
        JsonObject call = appCall(web(sign));
        assertEquals("goBack", call.get("handlerName").getAsString());
        assertEquals("GOBack", call.get("data").getAsString());
        assertFalse(main.isFinishing());
    }

    /**
     * bridgeOnly is the script evaluated by the load itself. After 1900 ms it is still the last
     * one, and 100 ms later, at 2000 ms, setUserInfo arrives carrying the exact USER string from
     * the extra.
     */
    @Test
    public void userInfoReachesTheSignPageTwoSecondsAfterStart() {
        MainActivity main = startMain();
        WebViewFragment sign = (WebViewFragment) main.getSupportFragmentManager().findFragmentByTag("SignFragment");
        pageLoaded(sign);
        String bridgeOnly = shadowOf(web(sign)).getLastEvaluatedJavascript();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(bridgeOnly, shadowOf(web(sign)).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        JsonObject call = appCall(web(sign));
        assertEquals("setUserInfo", call.get("handlerName").getAsString());
        assertEquals(USER, call.get("data").getAsString());
    }

    @Test
    public void wifiUserInfoVersionAndLogoutHandlersAnswerThePage() {
        // The location and Wi-Fi permissions are granted first so the handler can read the
        // connection. The fake connection reports the SSID Lab-5G, which comes back as
        // currentWiFi.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Lab-5G");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MainActivity main = startMain();
        WVJBWebView page = web(shownPage(main));
        pageLoaded(shownPage(main));

        // The handler's responseData is itself a JSON string, so it is parsed a second time to
        // reach its fields.
        JsonObject status = PARSER.parse(pageCall(page, "GetWiFiStatus", "null", "cb_1").getAsString()).getAsJsonObject();
        assertEquals("Lab-5G", status.get("currentWiFi").getAsString());
        assertEquals("ZY-OSCE", status.get("designWiFi").getAsString());

        assertEquals(USER, pageCall(page, "GetUserInfo", "null", "cb_2").getAsString());
        assertEquals("1.0", pageCall(page, "GetCurrentVersion", "null", "cb_3").getAsString());

        assertFalse(main.isFinishing());
        // Logout finishes MainActivity and shows a toast. The screen was not finishing before the
        // call, so the finish comes from this handler.
        pageCall(page, "Logout", "null", "cb_4");
        assertTrue(main.isFinishing());
        assertEquals("注销成功！！！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiStatusOnApi27WithoutAnActiveNetworkAnswersUnknown() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        // A null active network is the case under test; the handler then answers "unknown id"
        // instead of an SSID.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = startMain();
        pageLoaded(shownPage(main));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27); // the only version that reads the active network
        try {
            JsonObject status = PARSER.parse(pageCall(web(shownPage(main)), "GetWiFiStatus", "null", "cb_1").getAsString()).getAsJsonObject();
            assertEquals("unknown id", status.get("currentWiFi").getAsString());
        } finally {
            // SDK_INT is a static field, so it is restored in finally; otherwise later tests in
            // the same run would see API 27.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void pageRecreatedByTheSystemLoadsItsAddressAgain() {
        // The controller is kept because recreate() needs it; startMain only returns the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("UserInfoKey", USER)).setup();
        String signUrl = shadowOf(web(shownPage(controller.get()))).getLastLoadedUrl();
        controller.recreate(); // e.g. a rotation: the page is rebuilt through its default constructor
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment after recreation is taken as the restored sign page. It must have
        // loaded the same URL as before, so the address survives without the original constructor
        // arguments.
        Fragment restored = controller.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(signUrl, shadowOf(web(restored)).getLastLoadedUrl());
    }

    @Test
    public void gradeScreensOpenWithTheirTagAndTheirResultsRefreshThePage() {
        MainActivity main = startMain();
        WebViewFragment sign = shownPage(main);
        pageLoaded(sign);
        // The field name "dispalyname" is kept as the handlers expect it.
        String student = "{\"examineeid\":\"2001\",\"examid\":\"E1\",\"placeid\":\"P1\",\"placeroomnum\":\"101\",\"dispalyname\":\"李明\",\"examinerid\":\"1001\"}";

        // Each row lists the handler, the expected Tag extra, the result code to send back and the
        // page handler it must trigger. For example, mark with result 3 leads to ckStuRefresh, and
        // course with result 2 leads to skToGrade; both carry the data "Android".
        String[][] cases = {{"IntentMarkGradeActivity", "mark", "3", "ckStuRefresh"}, {"IntentCourseGradeActivity", "course", "2", "skToGrade"}};
        for (String[] c : cases) {
            // No callback id is given, so pageCall expects no reply and returns null.
            pageCall(web(sign), c[0], student, null);
            Intent grade = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(MarkGradeActivity.class.getName(), grade.getComponent().getClassName());
            assertEquals(c[1], grade.getStringExtra("Tag"));
            // The JSON is compared after parsing, so key order and spacing in the extra do not
            // matter.
            assertEquals(PARSER.parse(student), PARSER.parse(grade.getStringExtra("MarkGradeActivity")));

            shadowOf(main).receiveResult(grade, Integer.parseInt(c[2]), new Intent());
            JsonObject call = appCall(web(sign));
            assertEquals(c[3], call.get("handlerName").getAsString());
            assertEquals("Android", call.get("data").getAsString());
        }

        // Any other result (the platform's RESULT_OK too) tells the page nothing; no data opens nothing.
        pageCall(web(sign), "IntentMarkGradeActivity", student, null);
        // RESULT_OK (-1) matches neither 3 nor 2, so the last evaluated script must stay the same.
        // An empty string as data starts no activity and shows a toast instead.
        String before = shadowOf(web(sign)).getLastEvaluatedJavascript();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(before, shadowOf(web(sign)).getLastEvaluatedJavascript());
        pageCall(web(sign), "IntentCourseGradeActivity", "\"\"", null);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("请传入数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retryReloadsTheFirstAddressAndShowJavaScriptContentToastsItsData() {
        MainActivity main = startMain();
        WVJBWebView page = web(shownPage(main));
        // retry loads the first URL again even after the page has moved to another address, so the
        // first address is kept apart from the WebView's current URL.
        String first = shadowOf(page).getLastLoadedUrl();
        page.loadUrl(server.getBaseUrl() + "pages/futuredoctorapp/interaction.html"); // the page went on
        pageCall(page, "retry", "null", null);
        assertEquals(first, shadowOf(page).getLastLoadedUrl());
        assertEquals("重新成功！！！", ShadowToast.getTextOfLatestToast());

        pageCall(page, "showJavaScriptContent", "\"第3站 已签到\"", null);
        assertEquals("第3站 已签到", ShadowToast.getTextOfLatestToast());
        pageCall(page, "showJavaScriptContent", "\"\"", null);
        assertEquals("请传入数据", ShadowToast.getTextOfLatestToast());
        pageCall(page, "showJavaScriptContent", "null", null);
        // The count is four: the retry toast, the content toast, the empty-data toast, and one
        // more for null data, whose text is not checked.
        assertEquals(4, ShadowToast.shownToastCount());
    }

    // ---- helpers ----

    private MainActivity startMain() {
        // The page is not marked loaded here, so the bridge is not yet in it. Tests call
        // pageLoaded themselves when they need it. idle() runs the work MainActivity posted during
        // setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("UserInfoKey", USER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static WVJBWebView web(Fragment page) {
        // This only works after the fragment's view is created; before that getView() returns
        // null.
        return page.getView().findViewById(R.id.webview);
    }

    /** The page fragment on screen (the one that is added and not hidden). */
    private static WebViewFragment shownPage(MainActivity main) {
        // Exactly one page may be added and visible. A second visible page fails the assertion,
        // and having none fails assertNotNull.
        WebViewFragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebViewFragment && f.isAdded() && !f.isHidden()) {
                assertNull("two pages shown", shown);
                shown = (WebViewFragment) f;
            }
        }
        assertNotNull(shown);
        return shown;
    }

    private static void click(MainActivity main, int tabId) throws Exception {
        // idle() lets the fragment transaction started by the click commit before the caller
        // checks the pages.
        TestSupport.click(main.findViewById(tabId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The selected tab is blue with its pressed icon; the others gray with their normal icon. */
    private static void assertTabs(MainActivity main, int selected) {
        // Each row holds the tab's layout id, its normal icon and its pressed icon. Each tab
        // layout is expected to hold the icon at child 0 and the label at child 1.
        int[][] tabs = {{R.id.tab_sign, R.drawable.sign_normal, R.drawable.sign_pressed},
                {R.id.tab_interaction, R.drawable.interaction_normal, R.drawable.interaction_pressed},
                {R.id.tab_personal, R.drawable.personal_normal, R.drawable.personal_pressed}};
        for (int[] t : tabs) {
            boolean on = t[0] == selected;
            LinearLayout tab = main.findViewById(t[0]);
            ImageView icon = (ImageView) tab.getChildAt(0);
            TextView label = (TextView) tab.getChildAt(1);
            assertEquals(main.getResources().getColor(on ? R.color.blue_pressed : R.color.gray), label.getCurrentTextColor());
            assertEquals(on ? t[2] : t[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    /** The page has finished loading: the bridge client puts the bridge into it (Robolectric fires no client callbacks). */
    private static void pageLoaded(Fragment page) {
        // The URL passed is the last one loaded, just as the client would receive it on a device.
        WVJBWebView view = web(page);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    /** The page calls an app handler as the bridge script does; returns the reply's responseData, or null if none was sent. */
    private static JsonElement pageCall(WVJBWebView page, String handler, String dataJson, String callbackId) {
        // The message is built by concatenation, so dataJson must already be a valid JSON literal
        // such as "null" or "\"text\"". null is returned when nothing new was evaluated or when no
        // callback id was sent, even if the page was told something.
        String before = shadowOf(page).getLastEvaluatedJavascript();
        ((WVJBWebView.BridgeInterface) shadowOf(page).getJavascriptInterface(WVJBWebView.INTERFACE_NAME)).postMessage(
                "{\"handlerName\":\"" + handler + "\",\"data\":" + dataJson
                        + (callbackId == null ? "" : ",\"callbackId\":\"" + callbackId + "\"") + "}");
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        if (js == null || js.equals(before) || callbackId == null) {
            return null;
        }
        JsonObject reply = message(js);
        // A reply is matched to its call by responseId, which must equal the callbackId that was
        // sent.
        assertEquals(callbackId, reply.get("responseId").getAsString());
        return reply.get("responseData");
    }

    /** The last message the app sent into the page. */
    private static JsonObject appCall(WVJBWebView page) {
        return message(shadowOf(page).getLastEvaluatedJavascript());
    }

    private static JsonObject message(String js) {
        assertNotNull(js);
        assertTrue(js, js.startsWith(DISPATCH) && js.endsWith(");"));
        // The two characters cut from the end are ")" and ";", which leaves the single JSON object
        // as the argument.
        return PARSER.parse(js.substring(DISPATCH.length(), js.length() - 2)).getAsJsonObject();
    }
}
