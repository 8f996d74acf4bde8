/*
 * Shared base of the request builders: it holds the URL and headers, and each setter returns the
 * concrete builder type through self() so chains keep subclass methods. build() asks the subclass
 * for a Request via buildRequest and wraps either it or whatever exception it threw in a
 * RequestCall. Subclasses start their request from newRequestBuilder, which copies the headers in.
 */
package http.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import http.request.RequestCall;
import okhttp3.Request;

/**
 * 构建器的公共部分：url 和请求头。T 为具体的构建器类型，链式调用返回的仍是它。
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected String url;
    protected Map<String, String> headers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    protected T self() {
        // The unchecked cast holds as long as each subclass passes itself as T, as GetBuilder,
        // PostFormBuilder and PostStringBuilder do.
        return (T) this;
    }

    public T url(String url) {
        this.url = url;
        return self();
    }

    public T addHeader(String key, String value) {
        headers.put(key, value);
        return self();
    }

    /**
     * 以给定的请求头替换之前设置的
     */
    public T headers(Map<String, String> headers) {
        // Copied, so later changes to the caller's map do not reach this builder.
        this.headers = new LinkedHashMap<>(headers);
        return self();
    }

    /**
     * 生成请求；URL 或参数无效时，错误在 execute 时交给回调的 onError
     */
    public RequestCall build() {
        try {
            return new RequestCall(buildRequest());
        } catch (Exception e) {
            return new RequestCall(e);
        }
    }

    /**
     * May throw; build() catches any exception, so subclasses need not validate before throwing.
     */
    protected abstract Request buildRequest() throws Exception;

    protected Request.Builder newRequestBuilder(String requestUrl) {
        Request.Builder builder = new Request.Builder().url(requestUrl);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // header() replaces any earlier value for the same name, so each map entry yields
            // exactly one header line.
            builder.header(entry.getKey(), entry.getValue());
        }
        return builder;
    }
}
