/*
 * Immutable holder pairing a request URL with its parameter string and a method code, where the
 * code (1 GET, 2 POST) decides how the parameters are sent.
 */
package CustomHttp;

/**
 * Title: HttpInfo
 * Description: 一次请求的信息：地址、参数、请求方式
 */
public class HttpInfo {

    private String mUrl;        // 请求地址
    private String mParams;     // 请求参数（GET为"?a=1&b=2"形式，POST为请求体）
    private int mMethodType;    // 请求方式 1:GET 2:POST

    public HttpInfo(String url, String params, int methodType) {
        mUrl = url;
        mParams = params;
        mMethodType = methodType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getParams() {
        return mParams;
    }

    public int getMethodType() {
        return mMethodType;
    }
}
