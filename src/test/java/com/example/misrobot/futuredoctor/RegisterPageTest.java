/*
 * Tests the registration page shown in RegisterUserActivity: each test starts a backend, chooses a
 * unit and takes the registration URL from that unit's param10. start opens the screen with that
 * URL as extra; post calls an app handler the way the page's JavaScript would, through the bridge
 * interface; back clicks the screen's back button. Every helper idles the main looper so posted
 * work has run before assertions. The tests cover retry, logout, back navigation and keeping a
 * single fragment after recreation.
 */
package com.example.misrobot.futuredoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.elvilio.jsbridge.WVJBWebView;
import com.example.misrobot.futuredoctor.Activity.RegisterUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import backend.BackendServer;

/** The self-registration page in RegisterUserActivity and its bridge handlers. */
@RunWith(RobolectricTestRunner.class)
public class RegisterPageTest {
    private BackendServer server;
    /**
     * The address every test expects the page to load.
     */
    private String registerUrl;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        // LoginActivity opens this screen with the unit's registration page (param10).
        registerUrl = TestSupport.chooseUnit(server, "中原医学院").get("param10").getAsString();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pageLoadsRetryReloadsItAndBackWalksThePageBeforeClosing() throws Exception {
        RegisterUserActivity screen = start();
        WVJBWebView page = screen.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(page);
        // The page loads the address passed as RegisterUrl extra.
        assertEquals(registerUrl, web.getLastLoadedUrl());

        // Loading another page first proves that retry goes back to the registration address, not
        // to whatever page is current.
        page.loadUrl(server.getBaseUrl() + "pages/futuredoctorapp/todo.html"); // the page went on
        post(page, "retry");
        assertEquals(registerUrl, web.getLastLoadedUrl());
        assertEquals("重新成功！！！", ShadowToast.getTextOfLatestToast());

        // Two pages in the history: the back button goes back once in the page, then closes the screen.
        web.pushEntryToHistory(registerUrl);
        // With two history entries the first back press goes back inside the page; after that the
        // page can't go back, so the second press closes the screen without a further goBack.
        web.pushEntryToHistory(registerUrl + "#step2");
        back(screen);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        back(screen);
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logoutClosesTheScreen() {
        RegisterUserActivity screen = start();
        post(screen.findViewById(R.id.webview), "Logout");
        assertTrue(screen.isFinishing());
        assertEquals("注销成功！！！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedScreenKeepsOneRegistrationPageThatLoadsItsAddress() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterUserActivity.class).putExtra("RegisterUrl", registerUrl);
        ActivityController<RegisterUserActivity> screen = Robolectric.buildActivity(RegisterUserActivity.class, intent).setup();
        screen.recreate(); // e.g. a rotation: the fragment is rebuilt through its default constructor
        // Runs the fragment work posted during recreation before counting fragments.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment: the restored one, not a second one added beside it.
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        Fragment restored = screen.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(registerUrl, shadowOf((WVJBWebView) restored.getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private RegisterUserActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterUserActivity.class).putExtra("RegisterUrl", registerUrl);
        // setup alone leaves posted work pending, so the looper is idled before the screen is
        // returned.
        RegisterUserActivity screen = Robolectric.buildActivity(RegisterUserActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The page calls an app handler through the bridge's JavaScript interface. */
    private static void post(WVJBWebView page, String handler) {
        ((WVJBWebView.BridgeInterface) shadowOf(page).getJavascriptInterface(WVJBWebView.INTERFACE_NAME))
                .postMessage("{\"handlerName\":\"" + handler + "\",\"data\":null,\"callbackId\":\"cb_1\"}");
        // The handler runs on the main thread, so the looper is idled before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(RegisterUserActivity screen) throws Exception {
        // The page's history decides whether this click goes back inside the page or closes the
        // screen.
        TestSupport.click(screen.findViewById(R.id.register_back));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
