/*
 * Keeps one OkHttpClient (10 s to connect, 30 s to read and write) and one Handler on the main
 * looper, created lazily by getInstance with double-checked locking. The static postString, get
 * and post factories each return a new builder. That builder's build() yields a RequestCall, and
 * its execute sends through this client and posts every callback through this Handler.
 */
package http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import http.builder.GetBuilder;
import http.builder.PostFormBuilder;
import http.builder.PostStringBuilder;
import okhttp3.OkHttpClient;

/**
 * 网络请求入口：一个共用的 OkHttpClient，postString()/get()/post() 返回各自的请求构建器，
 * build().execute(callback) 异步发送，回调都在主线程。
 */
public class OkHttpUtils {
    /**
     * Volatile so that a thread which sees a non-null reference also sees the client and handler
     * fully built by the constructor.
     */
    private static volatile OkHttpUtils mInstance;

    private final OkHttpClient mOkHttpClient;
    private final Handler mDelivery;

    private OkHttpUtils() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // Bound to the main looper rather than the calling thread's, so callbacks land on the main
        // thread whichever thread first calls getInstance.
        mDelivery = new Handler(Looper.getMainLooper());
    }

    public static OkHttpUtils getInstance() {
        if (mInstance == null) {
            synchronized (OkHttpUtils.class) {
                // Second check inside the lock: two threads that both saw null still create only
                // one instance.
                if (mInstance == null) {
                    mInstance = new OkHttpUtils();
                }
            }
        }
        return mInstance;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * 主线程的 Handler，所有回调经由它送出
     */
    public Handler getDelivery() {
        return mDelivery;
    }

    /**
     * POST 一段文本（如 JSON）
     */
    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    /**
     * GET，参数拼接到 URL 的查询串
     */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    /**
     * POST 表单；有文件时为 multipart/form-data
     */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
