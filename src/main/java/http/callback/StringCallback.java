/*
 * Reads the whole response body into a String on OkHttp's thread and hands it to onResponse on the
 * main thread.
 */
package http.callback;

import okhttp3.Response;

/**
 * 响应体作为字符串返回
 */
public abstract class StringCallback extends Callback<String> {
    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        return response.body().string();
    }
}
