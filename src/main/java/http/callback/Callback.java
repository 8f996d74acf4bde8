package http.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 请求回调。parseNetworkResponse 在后台线程把响应转成 T，
 * onResponse/onError/inProgress 都在主线程调用。
 */
public abstract class Callback<T> {

    /**
     * 后台线程执行；抛出的异常交给 onError
     */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);

    /**
     * 下载进度：progress 为已完成的比例 (0..1)，total 为总字节数（未知时为 -1）
     */
    public void inProgress(float progress, long total, int id) {
    }
}
