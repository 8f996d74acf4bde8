/*
 * Holds either a ready Request or the exception that stopped building it. execute sends the
 * request through the shared client with enqueue and routes every outcome through sendFail or
 * sendSuccess, which post to the main-thread Handler. With a null callback, no outcome is
 * delivered. The Call is stored only once execute runs, and cancel aborts it.
 */
package http.request;

import android.os.Handler;

import java.io.IOException;

import http.OkHttpUtils;
import http.callback.Callback;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 一个待发送的请求。execute 异步发送，回调在主线程：
 * 成功 (2xx) -> onResponse(parseNetworkResponse 的结果)；
 * IOException、非 2xx 状态、解析出错或请求无法生成 -> onError(call, e, id)。
 */
public class RequestCall {
    private final Request request;
    private final Exception buildError;
    /**
     * Always 0, and passed back unchanged to every callback method.
     */
    private final int id = 0;
    private Call call;

    public RequestCall(Request request) {
        this.request = request;
        this.buildError = null;
    }

    /**
     * 请求未能生成（如 URL 无效）；execute 时把错误交给 onError
     */
    public RequestCall(Exception buildError) {
        this.request = null;
        this.buildError = buildError;
    }

    public Request getRequest() {
        return request;
    }

    public Call getCall() {
        return call;
    }

    public void execute(final Callback callback) {
        final Handler delivery = OkHttpUtils.getInstance().getDelivery();

        // Checked before touching the client, so a build error is reported without any network
        // call, and call stays null.
        if (request == null) {
            sendFail(delivery, callback, null, buildError);
            return;
        }

        call = OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFail(delivery, callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx response becomes an IOException carrying the status code (for
                    // example 404), and the body is not parsed.
                    if (!response.isSuccessful()) {
                        sendFail(delivery, callback, call,
                                new IOException("request failed, response's code is: " + response.code()));
                        return;
                    }
                    // Parsing runs here on OkHttp's thread, so FileCallBack's disk writes stay off
                    // the main thread.
                    Object result = callback == null ? null : callback.parseNetworkResponse(response, id);
                    sendSuccess(delivery, callback, result);
                } catch (Exception e) {
                    sendFail(delivery, callback, call, e);
                } finally {
                    // Runs on every path, including non-2xx and parse errors, so the body is
                    // always closed.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    public void cancel() {
        // call is null before execute or when building failed, and cancel then does nothing.
        if (call != null) {
            call.cancel();
        }
    }

    private void sendFail(Handler delivery, final Callback callback, final Call call, final Exception e) {
        if (callback == null) {
            return;
        }
        // Posted instead of called directly because onFailure and onResponse run on OkHttp's
        // threads.
        delivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void sendSuccess(Handler delivery, final Callback callback, final Object result) {
        if (callback == null) {
            return;
        }
        delivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result, id);
            }
        });
    }
}
