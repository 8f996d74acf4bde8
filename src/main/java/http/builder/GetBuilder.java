/*
 * Builds a GET request. Parameters keep insertion order, and when any exist they are added to the
 * URL's query through HttpUrl, which encodes them. With none, the URL is passed through without
 * parsing.
 */
package http.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * GET；addParams 的参数经 URL 编码后追加到 URL 的查询串
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {
    private final Map<String, String> params = new LinkedHashMap<>();

    public GetBuilder addParams(String key, String value) {
        // A repeated key replaces the earlier value but keeps its first position.
        params.put(key, value);
        return this;
    }

    @Override
    protected Request buildRequest() {
        String requestUrl = url;
        if (!params.isEmpty()) {
            // Parsed only when there are parameters; a null or unparseable URL throws here, and
            // build() turns that into an error for onError.
            HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
            if (parsed == null) {
                throw new IllegalArgumentException("Invalid URL: " + url);
            }
            HttpUrl.Builder urlBuilder = parsed.newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Appends rather than replaces, so a query already in the URL stays: a?x=1 plus
                // y=2 gives a?x=1&y=2.
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            requestUrl = urlBuilder.build().toString();
        }
        return newRequestBuilder(requestUrl).get().build();
    }
}
