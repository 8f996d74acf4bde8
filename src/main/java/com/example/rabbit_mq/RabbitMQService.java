/*
 * Started service that keeps one MessageConsumer on a direct exchange and rebroadcasts each
 * message it receives within this app. Broker settings begin as the DEFAULT_ constants, and start
 * intents override them through the RABBIT_MQ_*_TAG extras. The consumer is built once, on the
 * first start with no consumer, so only settings present at that point reach it. Receivers listen
 * for action RABBIT_MQ_ACTION and read the text from extra RABBIT_MQ_MEG_TAG. The service does not
 * bind, and onDestroy stops consuming and then disposes the consumer off the main thread.
 */
package com.example.rabbit_mq;

import RabbitMQ.MessageConsumer;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.example.utils.LogUtils;

import java.io.UnsupportedEncodingException;

/**
 * RabbitMQ消息收发服务
 */

public class RabbitMQService extends Service {
    private final String TAG = getClass().getName();
    public static final String RABBIT_MQ_ACTION = "RabbitMQAction";
    public static final String RABBIT_MQ_IP_TAG = "RabbitMQIP";     // IP地址
    public static final String RABBIT_MQ_NAME_TAG = "RabbitMQName"; //用户名
    public static final String RABBIT_MQ_PWD_TAG = "RabbitMQPwd";   // 密码
    public static final String RABBIT_MQ_MEG_TAG = "RabbitMQContent";  // 消息内容
    public static final String RABBIT_MQ_PORT_TAG = "RabbitMQPort"; // 端口
    public static final String RABBIT_MQ_HOST_TAG = "RabbitMQHost"; // virtual host
    public static final String RABBIT_MQ_QUEUE_TAG = "RabbitMQQueue"; // queue
    public static final String RABBIT_MQ_EXCHANGE_TAG = "RabbitMQExchange"; // exchange
    public static final String DEFAULT_USER_NAME = "admin";
    public static final String DEFAULT_USER_PWD = "YOUR_MQ_PASSWORD";
    public static final String DEFAULT_IP_ADDRESS = "192.168.0.150";
    public static final int DEFAULT_PORT = 5672;
    public static final String DEFAULT_VIRTUAL_HOST = "gzosce";
    public static final String DEFAULT_EXCHANGE = "OSCEChange";
    public static final String DEFAULT_QUEUE = "QueueName";
    private String mMQ_IP = DEFAULT_IP_ADDRESS;
    private String mMQ_Name = DEFAULT_USER_NAME;
    private String mMQ_Pwd = DEFAULT_USER_PWD;
    private int mMQ_Port = DEFAULT_PORT;
    private String mMQ_Host = DEFAULT_VIRTUAL_HOST;
    private String mMQ_Exchange = DEFAULT_EXCHANGE;
    private String mMQ_Queue = DEFAULT_QUEUE;
    private LogUtils mLog = null;
    private MessageConsumer mConsumer = null; // MQ消费者
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // Each setting changes only when its extra is present, so a later start with fewer
            // extras keeps the earlier values.
            if(intent.getStringExtra(RABBIT_MQ_IP_TAG) != null) mMQ_IP = intent.getStringExtra(RABBIT_MQ_IP_TAG);
            if(intent.getStringExtra(RABBIT_MQ_NAME_TAG) != null) mMQ_Name = intent.getStringExtra(RABBIT_MQ_NAME_TAG);
            if(intent.getStringExtra(RABBIT_MQ_PWD_TAG) != null) mMQ_Pwd = intent.getStringExtra(RABBIT_MQ_PWD_TAG);
            // The port uses hasExtra because getIntExtra cannot report that an int extra is
            // missing; without it, a default would overwrite a port set earlier.
            if(intent.hasExtra(RABBIT_MQ_PORT_TAG)) mMQ_Port = intent.getIntExtra(RABBIT_MQ_PORT_TAG,DEFAULT_PORT);
            if(intent.getStringExtra(RABBIT_MQ_HOST_TAG) != null) mMQ_Host = intent.getStringExtra(RABBIT_MQ_HOST_TAG);
            if(intent.getStringExtra(RABBIT_MQ_EXCHANGE_TAG) != null) mMQ_Exchange = intent.getStringExtra(RABBIT_MQ_EXCHANGE_TAG);
            if(intent.getStringExtra(RABBIT_MQ_QUEUE_TAG) != null) mMQ_Queue = intent.getStringExtra(RABBIT_MQ_QUEUE_TAG);
        }
        // Settings changed by later starts are stored but not applied to the existing consumer.
        if(mConsumer == null) createConsumer(); // 创建消费者
        return START_REDELIVER_INTENT; // a restart gets the intent again, with its broker settings
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mConsumer.stopConsuming();
        // Closing the connection, so no consumer of a stopped service stays on the queue, is network
        // work, which Android does not allow on the main thread.
        AsyncTask.execute(new Runnable() {
            public void run() {
                mConsumer.Dispose();
            }
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createConsumer() { // 创建消费者
        // Unlike the demo screen's fanout consumer, this one uses a direct exchange. setQueue runs
        // before connect, so the queue name is already set when the connection opens.
        mConsumer = new MessageConsumer(mMQ_IP, mMQ_Name, mMQ_Pwd, mMQ_Port, mMQ_Host, mMQ_Exchange, "direct");
        mConsumer.setQueue(mMQ_Queue);
        mConsumer.connect();
        mConsumer.setOnReceiveMessageHandler(new MessageConsumer.OnReceiveMessageHandler() { // 设置回调
            public void onReceiveMessage(byte[] message) { // 接收消息
                String text = "";
                try {
                    text = new String(message, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } finally {
                    // always broadcast, with an empty body if decoding failed
                    Intent intent = new Intent();
                    intent.setAction(RABBIT_MQ_ACTION);
                    // Limiting the broadcast to this package means only this app's receivers get
                    // the message text.
                    intent.setPackage(getPackageName());
                    intent.putExtra(RABBIT_MQ_MEG_TAG, text);
                    sendBroadcast(intent);
                }
            }
        });
        mConsumer.setOnExceptionListener(new MessageConsumer.OnExceptionListener() { // 异常回调
            @Override
            public void OnExceptionListener(String errMsg) {
                printLog("RabbitMQError:"+errMsg);
            }
        });
        Log.i("MQInform","MQConsumerCreate...");
    }
    private void showToast(String msg) {
        // Uses the application context, which stays valid for a service that has no window of its
        // own.
        Toast  ToastTemp = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        ToastTemp.setGravity(Gravity.CENTER, 0, 0);
        ToastTemp.show();
    }
    public void printLog(String content){
    }
}
