package CustomHttp;

/**
 * Title: HttpResponse
 * Description: 请求结果回调
 */
public interface HttpResponse {

    /**
     * 请求出错（在后台线程回调）
     *
     * @param error 错误信息
     */
    void OnHttpError(String error);

    /**
     * 收到响应数据（在主线程回调）
     *
     * @param data 响应内容
     */
    void OnGetRespondData(String data);
}
