/*
 * Checks three message paths against a real local RabbitMQ broker and a backend started by
 * TestSupport: a queue message becomes a MainActivity notification, the chat screen publishes and
 * shows lines, and a push broadcast reaches the sign page through the web bridge. setUp records
 * how many consumer threads already wait for deliveries, opens its own broker connection and
 * deletes the exchange and both queues. Each test puts every consumer it pulls out by reflection
 * into the consumers list. tearDown disposes them and waits until the waiting-thread count is back
 * to the recorded one, then drops the broker connection and stops the backend. Tests poll with
 * TestSupport.waitFor because deliveries arrive on consumer threads.
 */
package com.example.misrobot.futuredoctor;

import static com.example.rabbit_mq.RabbitMQService.DEFAULT_EXCHANGE;
import static com.example.rabbit_mq.RabbitMQService.DEFAULT_QUEUE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Activity.MainActivity;
import com.example.misrobot.futuredoctor.Base.BaseApplication;
import com.example.rabbit_mq.RabbitMQDemoActivity;
import com.example.rabbit_mq.RabbitMQService;
import com.example.utils.Notify.NotifyUtil;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import RabbitMQ.IConnectToRabbitMQ;
import backend.BackendServer;
import cn.jpush.android.api.JPushInterface;

/**
 * Messages: a RabbitMQ message on the real local broker (build/rabbitmq.sh) becomes
 * MainActivity's notification; the RabbitMQ chat screen publishes and shows a line; a push
 * message reaches the sign page's Notification handler.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /** The chat screen's consumer uses MessageConsumer's own default queue. */
    private static final String CHAT_QUEUE = "DefaultQueueName";

    /**
     * The application under test, shadowed to read the services and activities its screens start
     * and stop.
     */
    private BaseApplication app;
    /**
     * Backend started fresh for each test and stopped in tearDown.
     */
    private BackendServer server;
    /**
     * The test's own broker connection, used to clear state, publish, and read consumer counts
     * through queueDeclare.
     */
    private Connection broker;
    /**
     * Baseline count of blocked consumer threads, so threads left over from earlier tests don't
     * keep tearDown waiting; tearDown waits for equality with this, not for zero.
     */
    private int threadsBefore;
    /**
     * Every consumer a test takes out of an activity or service; tearDown disposes each one, even
     * when the test already did.
     */
    private final List<IConnectToRabbitMQ> consumers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = BaseApplication.getInstance();
        // Counted before anything in this test can start a consumer.
        threadsBefore = consumerThreadsWaiting();
        server = TestSupport.startBackend();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setVirtualHost(RabbitMQService.DEFAULT_VIRTUAL_HOST);
        factory.setUsername(RabbitMQService.DEFAULT_USER_NAME);
        factory.setPassword(RabbitMQService.DEFAULT_USER_PWD);
        // Recovery is off so this connection is never reopened in the background after tearDown
        // aborts it.
        factory.setAutomaticRecoveryEnabled(false);
        broker = factory.newConnection();
        // The service declares OSCEChange as direct, the chat as fanout: start from a clean broker.
        Channel ch = broker.createChannel();
        ch.exchangeDelete(DEFAULT_EXCHANGE);
        ch.queueDelete(DEFAULT_QUEUE);
        ch.queueDelete(CHAT_QUEUE);
        // Only the channel is closed; the connection stays open for the test body.
        ch.close();
    }

    @After
    public void tearDown() throws Exception {
        for (IConnectToRabbitMQ consumer : consumers) {
            consumer.Dispose(); // closes the connection, so the consumer thread ends
        }
        // Each disposed consumer's thread leaves nextDelivery, so the count drops back to the
        // baseline once all of them have ended.
        TestSupport.waitFor(() -> consumerThreadsWaiting() == threadsBefore);
        // abort closes the connection without throwing on I/O errors, so tearDown still reaches
        // server.stop.
        broker.abort();
        server.stop();
    }

    @Test
    public void mqMessageOnTheBrokerBecomesMainActivitysNotification() throws Exception {
        // setup runs create, start and resume; Robolectric only records the service start
        // MainActivity asks for, so the test reads that intent and runs the service itself.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RabbitMQService.class.getName(), start.getComponent().getClassName());
        // The intent carries the broker host, the same address the test's own factory connects to.
        assertEquals("127.0.0.1", start.getStringExtra(RabbitMQService.RABBIT_MQ_IP_TAG));

        ServiceController<RabbitMQService> service =
                Robolectric.buildService(RabbitMQService.class, start).create().startCommand(0, 1);
        // Taken only after startCommand, when the field holds the connected consumer.
        consumers.add(ReflectionHelpers.getField(service.get(), "mConsumer"));
        // killed and restarted by the system, the service gets this intent again, not a null one
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(start, 0, 2));
        Channel ch = broker.createChannel();
        // The declare uses the same non-durable, non-exclusive, non-auto-delete settings the
        // broker already holds, so it succeeds and reports the subscriber count; waiting for 1
        // means the service is listening before anything is published.
        TestSupport.waitFor(() -> ch.queueDeclare(DEFAULT_QUEUE, false, false, false, null).getConsumerCount() == 1);

        // published to the service's exchange with the queue's name as routing key
        ch.basicPublish(DEFAULT_EXCHANGE, DEFAULT_QUEUE, null, "{\"title\":\"考试通知\",\"content\":\"8:30 开考\"}".getBytes(UTF_8));
        // The notification is posted from the delivery, so the test polls until exactly one
        // exists.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> shadowOf(nm).size() == 1);
        // Reads the notification under id 100, the id the app posts it with.
        Notification n = shadowOf(nm).getNotification(100);
        assertEquals(NotifyUtil.CHANNEL_ID, n.getChannelId());
        assertEquals("考试通知", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("8:30 开考", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // A body that is not an MQResponse: a toast and no notification.
        nm.cancelAll();
        // The default exchange "" routes straight to the queue named by the routing key, so this
        // body reaches the service without the binding.
        ch.basicPublish("", DEFAULT_QUEUE, null, "not json".getBytes(UTF_8));
        // The toast text is a fixed prefix followed by the raw body that failed to parse.
        TestSupport.waitFor(() -> "MQ消息解析出错!not json".equals(ShadowToast.getTextOfLatestToast()));
        // cancelAll emptied the manager beforehand, so a count of 0 shows the bad body posted
        // nothing.
        assertEquals(0, shadowOf(nm).size());

        // Destroying MainActivity makes it ask for the service to stop, which Robolectric records
        // as the next stopped service.
        main.pause().stop().destroy();
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(RabbitMQService.class.getName(), stop.getComponent().getClassName());
        // The test destroys its own service controller so that onDestroy really runs.
        service.destroy();
        // A consumer count of 0 shows that destroying the service unsubscribed its consumer.
        TestSupport.waitFor(() -> ch.queueDeclare(DEFAULT_QUEUE, false, false, false, null).getConsumerCount() == 0);
    }

    @Test
    public void chatLinesTypedOrPublishedAppearOnceAlsoAfterAPause() throws Exception {
        // setup connects the chat screen's consumer, held in mConsumer.
        ActivityController<RabbitMQDemoActivity> demo = Robolectric.buildActivity(RabbitMQDemoActivity.class).setup();
        RabbitMQDemoActivity activity = demo.get();
        consumers.add(ReflectionHelpers.getField(activity, "mConsumer"));
        Channel ch = broker.createChannel();
        // Waits until the chat consumer is subscribed, so no line typed below is published before
        // anyone listens.
        TestSupport.waitFor(() -> ch.queueDeclare(CHAT_QUEUE, false, false, false, null).getConsumerCount() == 1);

        EditText name = activity.findViewById(com.example.rabbit_mq.R.id.out3);
        EditText text = activity.findViewById(com.example.rabbit_mq.R.id.out2);
        TextView output = activity.findViewById(com.example.rabbit_mq.R.id.output);
        name.setText("Zhang Wei");
        // Enter on the name field fixes the name and hides the field.
        pressEnter(name);
        assertEquals(View.GONE, name.getVisibility());
        // Each Enter publishes the current text and clears the field, so after three lines the
        // field is empty.
        for (int i = 1; i <= 3; i++) {
            text.setText("station " + i + " ready");
            pressEnter(text);
        }
        assertEquals("", text.getText().toString());
        // Every line arrives back through the broker as "name: text" preceded by a newline, so the
        // output starts with "\n".
        String lines = "\nZhang Wei: station 1 ready\nZhang Wei: station 2 ready\nZhang Wei: station 3 ready";
        // Lines show up only after their round trip through the broker, hence the poll.
        TestSupport.waitFor(() -> output.getText().toString().equals(lines));

        // leave the screen and come back: typed lines and those of another member each appear once
        demo.pause().stop().restart().start().resume();
        // Exactly one subscriber after the cycle shows the old consumer left; two would double
        // every line.
        TestSupport.waitFor(() -> ch.queueDeclare(CHAT_QUEUE, false, false, false, null).getConsumerCount() == 1);
        for (int i = 4; i <= 5; i++) {
            text.setText("station " + i + " ready");
            pressEnter(text);
        }
        TestSupport.waitFor(() -> output.getText().toString().endsWith("\nZhang Wei: station 5 ready"));
        for (int i = 6; i <= 7; i++) {
            // The chat exchange is fanout, so the empty routing key still reaches the chat queue,
            // as lines published by another member would.
            ch.basicPublish(DEFAULT_EXCHANGE, "", null, ("Li Na: station " + i + " ready").getBytes(UTF_8));
        }
        String all = lines + "\nZhang Wei: station 4 ready\nZhang Wei: station 5 ready"
                + "\nLi Na: station 6 ready\nLi Na: station 7 ready";
        // Comparing the whole text, not just its end, proves that none of the seven lines appears
        // twice.
        TestSupport.waitFor(() -> output.getText().toString().equals(all));
        demo.pause(); // closes the connection in the background: the chat leaves the queue
        TestSupport.waitFor(() -> ch.queueDeclare(CHAT_QUEUE, false, false, false, null).getConsumerCount() == 0);
    }

    @Test
    public void disposingAConsumerWhoseConnectionWasLostDoesNotThrow() throws Exception {
        ActivityController<RabbitMQDemoActivity> demo = Robolectric.buildActivity(RabbitMQDemoActivity.class).setup();
        // mConsumer is the consumer the screen connected in setup.
        IConnectToRabbitMQ consumer = ReflectionHelpers.getField(demo.get(), "mConsumer");
        // tearDown disposes it a second time, which must not throw either.
        consumers.add(consumer);
        Channel ch = broker.createChannel();
        // Waits until the connection is really up and subscribed before it is cut.
        TestSupport.waitFor(() -> ch.queueDeclare(CHAT_QUEUE, false, false, false, null).getConsumerCount() == 1);

        ((Connection) ReflectionHelpers.getField(consumer, "mConnection")).abort(); // the connection is gone
        consumer.Dispose(); // as when the chat is left: closes what is left without throwing
    }

    @Test
    public void pushMessageIsRelayedToTheSignPage() throws Exception {
        // A unit is chosen on the backend before MainActivity starts.
        TestSupport.chooseUnit(server, "中原医学院");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity exposes no field for the WebView, so it is found by walking the view tree.
        WebView web = findWebView(main.getWindow().getDecorView());
        // Robolectric loads no pages, so the test reports the last loaded URL as finished, just as
        // the real page would once loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The task list is faked so that MainActivity is reported as the top activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Cleared so that the activity checked at the end is the one the push message started.
        shadowOf(app).clearNextStartedActivities();

        // A push broadcast with the package as category and the message text as extra.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, "请到3号考站"));
        // The message reaches the page as bridge JavaScript naming the Notification handler; the
        // data check follows once that script has been evaluated.
        TestSupport.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .contains("\"handlerName\":\"Notification\""));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(),
                shadowOf(web).getLastEvaluatedJavascript().contains("\"data\":\"请到3号考站\""));

        // The push also brings MainActivity forward, reordering the existing instance to the front
        // instead of stacking a new one.
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    private static void pressEnter(View v) {
        // Both the down and the up event are sent, as a real key press would send them.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Consumer loops (MessageConsumer) blocked waiting for a delivery. */
    private static int consumerThreadsWaiting() {
        // Scans every thread's stack and counts those with a nextDelivery frame and a frame from a
        // class starting with RabbitMQ.MessageConsumer, which also takes in its nested classes; a
        // thread meeting only one of the two tests is not counted.
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean waiting = false;
            boolean consumer = false;
            for (StackTraceElement e : stack) {
                waiting |= e.getMethodName().equals("nextDelivery");
                consumer |= e.getClassName().startsWith("RabbitMQ.MessageConsumer");
            }
            if (waiting && consumer) {
                n++;
            }
        }
        return n;
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree
     * holds none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
