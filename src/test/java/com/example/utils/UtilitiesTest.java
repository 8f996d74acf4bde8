/*
 * Exercises the com.example.utils helpers, CustomHttp and custom.DragDropEvent through their
 * public calls under Robolectric, where the alarm, sensor and Wi-Fi managers, toasts, the log and
 * the main looper are shadows the tests can inspect and drive. HTTP goes through a JDK HttpServer
 * bound to a free loopback port. Results that arrive on other threads (HTTP replies, receiver log
 * lines, log file contents) are awaited with TestSupport.waitFor on a condition, while timers run
 * on the main looper and are moved forward with idleFor. The helpers at the end build drag events,
 * run one HTTP request, collect the heartbeat receiver's log messages and read a file as text.
 */
package com.example.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.DragEvent;
import android.view.View;

import com.example.misrobot.futuredoctor.TestSupport;
import com.example.utils.CountDownTimer.Time.CustomCountDownTimer;
import com.example.utils.HeartBeat.HeartBeat;
import com.example.utils.HeartBeat.HeartBeatBroadcastReceiver;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import CustomHttp.HttpInfo;
import CustomHttp.HttpRequest;
import CustomHttp.HttpResponse;
import custom.DragDropEvent;

/** The com.example.utils, CustomHttp and custom.DragDropEvent libraries, each through its public calls and the host. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void httpRequestGetAndPostReachTheServerAndErrorsReachOnHttpError() throws Exception {
        // Port 0 lets the system pick a free port; getAddress().getPort() gives it back for the
        // base URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/echo", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The reply echoes method, raw query and body separated by "|", so the asserts show
            // how HttpRequest sent each request: a GET with "?a=1" gives "GET|a=1|", a POST with
            // body B gives "POST|null|B".
            byte[] reply = (exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|" + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            // As the echoes show, type 1 sends the second HttpInfo argument as the URL's query and
            // type 2 sends it as the POST body.
            assertEquals("data GET|name=zhangwei&id=7|", request(new HttpInfo(base + "/echo", "?name=zhangwei&id=7", 1)));
            String envelope = CustomHttp.JsonUtil.packJsonString(new String[]{"{\"command\":\"usr/login\"}"});
            assertEquals("data POST|null|" + envelope, request(new HttpInfo(base + "/echo", envelope, 2)));
            // No context matches /missing, so HttpServer answers 404, and HttpRequest then passes
            // empty data to OnGetRespondData instead of an error.
            assertEquals("data ", request(new HttpInfo(base + "/missing", "", 1))); // not 200: empty data
        } finally {
            http.stop(0);
        }
        int closedPort;
        // Binding and closing a ServerSocket yields a port with no listener, so the connection is
        // refused and OnHttpError is reached.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(request(new HttpInfo("http://127.0.0.1:" + closedPort + "/echo", "", 1)).startsWith("error "));
    }

    @Test
    public void heartBeatRepeatsItsActionToTheReceiverUntilStopped() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        HeartBeat beat = new HeartBeat(app, 30);
        beat.start();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // HeartBeat takes its period in seconds: 30 becomes a 30000 ms repeating interval.
        assertEquals(30000, alarm.getIntervalMs());
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.example.utils.Common.HeartBeat", sent.getAction());
        assertEquals(HeartBeatBroadcastReceiver.class.getName(), sent.getComponent().getClassName());

        // fireAlarm sends the saved PendingIntent, so the receiver named in the intent's component
        // runs as it would on a device.
        alarms.fireAlarm(alarm); // the manifest's receiver gets it and logs the device information
        TestSupport.waitFor(() -> receiverLogs().size() == 1);
        // The expected SDK value ties this assert to the SDK level Robolectric runs the test at.
        assertTrue(receiverLogs().get(0), receiverLogs().get(0).contains("SDK版本：35\n"));
        assertTrue(receiverLogs().get(0).contains("应用版本：1.0"));

        beat.stop();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void heartBeatReceiverStartsOnBootAndAddsBatteryText() {
        HeartBeatBroadcastReceiver receiver = new HeartBeatBroadcastReceiver();
        // The boot log below shows how these extras are turned into text: level 45 of scale 50
        // gives 45*100/50 = 90%, voltage 3850 mV gives 3.85v, temperature 285 tenths of a degree
        // gives 28.5°C.
        receiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50)
                .putExtra("voltage", 3850).putExtra("temperature", 285).putExtra("technology", "Li-ion"));
        assertTrue(receiverLogs().isEmpty()); // battery news alone sends nothing
        // The boot intent makes the receiver send its log, and that log carries the battery values
        // from the earlier intent, so the receiver keeps them between calls.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.waitFor(() -> receiverLogs().size() == 1);
        String log = receiverLogs().get(0);
        assertTrue(log, log.startsWith("手机型号："));
        assertTrue(log, log.endsWith("\n电池电量：90%\n电池电压：3.85v\n电池类型：Li-ion\n电池温度：28.5°C"));
    }

    @Test
    public void logUtilsAppendsToItsDatedFile() throws Exception {
        LogUtils log = new LogUtils(app, "", true);
        log.setProgramName("FD");
        log.setUser("zhangwei");
        log.e("first error");
        String date = DateUtils.getStringDateShort();
        assertTrue(date.matches("\\d{4}-\\d{2}-\\d{2}"));
        // The log file lives under external storage at Data/<date>_<program name>_<user>.txt, so
        // setProgramName and setUser must come before the first write.
        File file = new File(Environment.getExternalStorageDirectory(), "Data/" + date + "_FD_zhangwei.txt");
        TestSupport.waitFor(() -> read(file).contains("first error"));
        log.d("Login", "then a debug line");
        TestSupport.waitFor(() -> read(file).contains("then a debug line"));
        String text = read(file);
        // (?s) lets . span the newline between the two entries; the caller's file, class, method
        // and line are part of the expected text, so moving the log.e call into a helper changes
        // methodName.
        assertTrue(text, text.matches("(?s)ERRER:\\[ time=" + date + " \\d{2}:\\d{2}:\\d{2}threadID=.*"
                + "fileName=UtilitiesTest.java,className=com.example.utils.UtilitiesTest,methodName=logUtilsAppendsToItsDatedFile,"
                + "lineNumber=\\d+ \\] first error\nDEBUG:.* then a debug line\n"));

        // Writing is asynchronous, so the wait checks both lines are in the file rather than their
        // order.
        log.w("Exam", "score saved"); // two calls in quick succession: each line keeps its own tag and message
        log.w("Course", "sheet submitted");
        TestSupport.waitFor(() -> read(file).contains("score saved") && read(file).contains("sheet submitted"));
        // The same message also goes to the Android log under the given tag, with a trailing
        // newline.
        assertTrue(ShadowLog.getLogsForTag("Exam").get(0).msg.endsWith(" score saved\n"));
    }

    @Test
    public void wifiUtilConfiguresConnectsAndForgetsNetworks() {
        WifiManager manager = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        WiFiUtil wifi = new WiFiUtil(app);
        // Wi-Fi is switched off first so that connect has to turn it back on.
        wifi.close();
        assertEquals(WiFiUtil.WIFI_STATE_DISABLED, wifi.checkState());
        assertTrue(wifi.getConfigWiFiList().isEmpty());

        assertTrue(wifi.connect("ZY-OSCE", "osce2024")); // turns Wi-Fi on and adds the network
        assertTrue(manager.isWifiEnabled());
        int id = wifi.getConfiguredID("ZY-OSCE");
        assertNotEquals(-1, id);
        // The key is stored wrapped in double quotes, as WifiConfiguration expects for a
        // passphrase.
        assertEquals("\"osce2024\"", shadowOf(manager).getWifiConfiguration(id).preSharedKey);
        // The last enableNetwork call was made with this network id and true.
        assertEquals(Pair.create(id, true), shadowOf(manager).getLastEnabledNetwork());
        assertEquals(1, wifi.getConfigWiFiList().size());
        assertTrue(wifi.connect("ZY-OSCE", "osce2024")); // known network: not added twice
        assertEquals(1, wifi.getConfigWiFiList().size());

        // Connecting by SSID alone to a network that is not configured returns false and shows a
        // toast instead.
        assertFalse(wifi.connect("BY-OSCE"));
        assertEquals("Authentication error!", ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.CancelConfigured("ZY-OSCE"));
        assertFalse(wifi.isConfigured("ZY-OSCE"));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("ZY-OSCE");
        shadowOf(manager).setConnectionInfo(info);
        // The SSID comes back wrapped in double quotes, as WifiInfo reports it.
        assertEquals("\"ZY-OSCE\"", wifi.getCurrentWiFiSSID());
    }

    @Test
    public void orientUtilFollowsTheOrientationSensor() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        OrientUtil orient = new OrientUtil(app);
        // Creating OrientUtil registers it as a listener on the orientation sensor.
        assertTrue(shadowOf(sensors).hasListener(orient, orientation));
        assertEquals(0f, orient.getCurrentOrient(), 0f);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{123.5f, 4f, 5f}).build());
        // The current orientation is the event's first value, 123.5; the other two values are
        // ignored.
        assertEquals(123.5f, orient.getCurrentOrient(), 0f);
        orient.release();
        assertFalse(shadowOf(sensors).hasListener(orient, orientation));
    }

    @Test
    public void programInfoAndPropertiesUtils() throws Exception {
        ProgramInfo info = ProgramInfo.getInstance(app);
        assertEquals("1.0", info.getCurVerName());
        assertEquals(1, info.getCurVerCode());
        assertEquals("com.example.misrobot.futuredoctor", info.getPakageName());
        assertEquals("FutureDoctor", info.getProgramname());

        Properties net = PropertiesUtils.getInstance(app).getNetConfigProperties();
        assertEquals("127.0.0.1:22122", net.getProperty("fastdfs.tracker_servers"));
        net.setProperty("fastdfs.tracker_servers", "127.0.0.1:23000");
        File file = new File(app.getFilesDir(), "FastdfsClient.properties");
        assertTrue(PropertiesUtils.saveConfig(app, file.getPath(), net));
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            saved.load(in);
        }
        // Properties.equals compares all entries, so every key and value written by saveConfig
        // must load back unchanged.
        assertEquals(net, saved);
    }

    @Test
    public void countDownTimerTicksFinishesAndStops() {
        List<Long> ticks = new ArrayList<>();
        int[] finished = {0};
        CustomCountDownTimer timer = new CustomCountDownTimer();
        timer.setOnFinishListener(() -> finished[0]++);
        timer.setOnTickListener(ticks::add);
        timer.start(3000);
        idleFor(4000);
        // start(3000) ticks once a second counting down from 3000 with no tick at 0, then finishes
        // once; 4000 ms is more than enough for all of it.
        assertEquals(Arrays.asList(3000L, 2000L, 1000L), ticks);
        assertEquals(1, finished[0]);
        assertFalse(timer.isRunning());

        ticks.clear();
        timer.start(5000);
        idleFor(1500);
        timer.stop();
        assertFalse(timer.isRunning());
        idleFor(10000);
        // After 1500 ms only the ticks at 0 ms and 1000 ms have run; stop keeps both later ticks
        // and the finish from ever firing.
        assertEquals(Arrays.asList(5000L, 4000L), ticks);
        assertEquals(1, finished[0]);

        ticks.clear();
        timer.start(5000);
        // idleFor(0) runs what is due right now, which is the first tick at 5000.
        idleFor(0);
        timer.onFinish(); // finish now: the listener hears it once and the ticks end
        idleFor(10000);
        assertEquals(Arrays.asList(5000L), ticks);
        assertEquals(2, finished[0]);
    }

    @Test
    public void dragDropEventColoursViewsOrReportsToItsListener() {
        View target = new View(app);
        View other = new View(app);
        DragDropEvent.DragEventListener listener = new DragDropEvent.DragEventListener(new View[]{target, other});
        ClipData clip = ClipData.newPlainText("item", "CPR03");
        // true from dispatchDragEvent shows the listener is set on every view in the array, not
        // only the first; a plain-text drag start colours the view blue.
        assertTrue(other.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, clip, false))); // registered on both
        assertEquals(Color.BLUE, ((ColorDrawable) other.getBackground()).getColor());
        // A clip description with only image/png is refused, so the listener answers false for a
        // drag that does not carry plain text.
        assertFalse(target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(new ClipDescription("photo", new String[]{"image/png"})).build()));
        listener.onDrag(target, drag(DragEvent.ACTION_DRAG_ENTERED, clip, false));
        assertEquals(Color.GREEN, ((ColorDrawable) target.getBackground()).getColor());
        listener.onDrag(target, drag(DragEvent.ACTION_DRAG_EXITED, clip, false));
        assertEquals(Color.BLUE, ((ColorDrawable) target.getBackground()).getColor());
        listener.onDrag(target, drag(DragEvent.ACTION_DRAG_ENDED, clip, true));
        // Without a progress listener the view colours follow the drag: green on enter, blue on
        // exit, white when the drag ends.
        assertEquals(Color.WHITE, ((ColorDrawable) target.getBackground()).getColor());

        List<String> heard = new ArrayList<>();
        listener.setOnProgressListener(new DragDropEvent.DragEventListener.OnProgressListener() {
            public void OnStart(View v) { heard.add("start"); }
            public void OnEntered(View v) { heard.add("entered"); }
            public void OnExited(View v) { heard.add("exited"); }
            public void OnDrop(View v, CharSequence dragData) { heard.add("drop " + dragData); }
            public void OnEventEnded(View v, boolean result) { heard.add("ended " + result); }
        });
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            assertTrue(listener.onDrag(target, drag(action, clip, true)));
        }
        // Once a progress listener is set, ACTION_DRAG_LOCATION gives no callback and every action
        // still returns true; the drop reports the clip's text.
        assertEquals(Arrays.asList("start", "entered", "drop CPR03", "ended true"), heard);

        target.layout(0, 0, 300, 150);
        ColorDrawable shadow = new ColorDrawable(Color.RED);
        Point size = new Point();
        Point touch = new Point();
        new DragDropEvent.DragShadowBuilder(target, shadow).onProvideShadowMetrics(size, touch);
        assertEquals(new Point(200, 100), size);
        // For a 300 by 150 view the shadow is two thirds of it, 200 by 100, touched at its centre,
        // 100 by 50, and the drawable's bounds get the same size.
        assertEquals(new Point(100, 50), touch);
        assertEquals(200, shadow.getBounds().width());
    }

    private static DragEvent drag(int action, ClipData clip, boolean result) {
        // Clip data is attached only to ACTION_DROP, as the platform does; the other actions carry
        // only the description.
        return DragEventBuilder.newBuilder().setAction(action).setClipDescription(clip.getDescription())
                .setClipData(action == DragEvent.ACTION_DROP ? clip : null).setResult(result).build();
    }

    /** Runs one HttpRequest and returns "data " + what OnGetRespondData got or "error " + OnHttpError's message. */
    private static String request(HttpInfo info) {
        // The HTTP callbacks may arrive on another thread, so the result is kept in an
        // AtomicReference that the waiting thread reads.
        AtomicReference<String> result = new AtomicReference<>();
        new HttpRequest(new HttpResponse() {
            public void OnHttpError(String error) { result.set("error " + error); }
            public void OnGetRespondData(String data) { result.set("data " + data); }
        }).execute(info);
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static List<String> receiverLogs() {
        return ShadowLog.getLogsForTag(HeartBeatBroadcastReceiver.class.getName()).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String read(File file) throws Exception {
        // A missing file reads as "" so the wait conditions can be checked before the first write
        // creates it.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
