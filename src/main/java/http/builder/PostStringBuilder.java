/*
 * Builds a POST whose body is one string. A missing media type falls back to the plain-text UTF-8
 * constant and missing content to the empty string, so building never fails for lack of either.
 */
package http.builder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POST 一段文本，默认类型 text/plain;charset=utf-8
 */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    /**
     * Parsed once and shared by every instance.
     */
    private static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");

    private String content;
    private MediaType mediaType;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    protected Request buildRequest() {
        MediaType type = mediaType == null ? MEDIA_TYPE_PLAIN : mediaType;
        RequestBody body = RequestBody.create(type, content == null ? "" : content);
        return newRequestBuilder(url).post(body).build();
    }
}
