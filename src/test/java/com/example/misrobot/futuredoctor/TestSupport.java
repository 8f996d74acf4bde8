package com.example.misrobot.futuredoctor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.example.misrobot.futuredoctor.Base.BaseApplication;
import com.example.utils.ShareData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Test setup shared by the tests: the backend stand-in on a free port, the settings pointed at it,
 * a chosen unit, and waiting for the main looper while requests run.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend stand-in and points every server setting at it and the MQ broker at 127.0.0.1. */
    public static BackendServer startBackend() {
        BackendServer server = BackendServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        BaseApplication.getInstance().setCenterURL(server.getBaseUrl());
        BaseApplication.getInstance().setMQServerIP("127.0.0.1");
        ShareData.saveSharedPrefrences(app, "UpdateURL", server.getBaseUrl() + "app-configure/");
        ShareData.saveSharedPrefrences(app, "WeChatURL", server.getBaseUrl());
        return server;
    }

    /** Stores the unit's configuration as the app does when the unit is picked, and returns it. */
    public static JsonObject chooseUnit(BackendServer server, String unit) throws Exception {
        String reply = post(server.getBaseUrl() + "commparaconf/querycommparaconflist",
                "{\"1\":{\"command\":\"commparaconf/querycommparaconflist\",\"paramcode\":\"ip_routinglist\",\"paramvalue\":\"" + unit + "\"}}");
        JsonObject conf = new JsonParser().parse(reply).getAsJsonObject().getAsJsonObject("1")
                .getAsJsonArray("commparaconflist").get(0).getAsJsonObject();
        BaseApplication.getInstance().setBasicConfInfo(conf.toString());
        BaseApplication.getInstance().setHistoryUserInfo(new String[]{"", "", unit});
        return conf;
    }

    /** A plain POST from the test itself, outside the app. */
    public static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /**
     * Taps a view bound with xUtils @Event. xUtils drops a click within 300 ms (wall clock, in a class Robolectric
     * does not instrument) of the last one anywhere, so its last-click time is cleared first: a user's taps are
     * further apart.
     */
    public static boolean click(View view) {
        try {
            Field last = Class.forName("org.xutils.view.EventListenerManager$DynamicHandler").getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return view.performClick();
    }

    /** Runs the main looper until the condition holds (requests answer on other threads), at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached in 10 s");
    }
}
