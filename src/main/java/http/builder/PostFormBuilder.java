/*
 * Builds a POST form whose body type is chosen only by whether addFile was called. Params alone
 * never force multipart. In the multipart case all params go first, then the files, each in
 * insertion order. Each file part gets a content type looked up from its filename, with
 * application/octet-stream when the lookup gives nothing or fails.
 */
package http.builder;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POST 表单。加了文件时发送 multipart/form-data（参数为普通字段，文件为文件字段），
 * 否则发送 application/x-www-form-urlencoded。
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    /**
     * A list rather than a map, so one field name can carry several files.
     */
    private final List<FileInput> files = new ArrayList<>();
    private Map<String, String> params = new LinkedHashMap<>();

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new FileInput(name, filename, file));
        return this;
    }

    /**
     * 以给定的参数替换之前设置的
     */
    public PostFormBuilder params(Map<String, String> params) {
        // The copy means edits to the caller's map after this call have no effect on the request.
        this.params = new LinkedHashMap<>(params);
        return this;
    }

    public PostFormBuilder addParams(String key, String value) {
        params.put(key, value);
        return this;
    }

    @Override
    protected Request buildRequest() {
        RequestBody body;
        // With no files the params are URL-encoded; an empty params map then gives an empty form
        // body.
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (FileInput input : files) {
                // The type comes from the filename passed to addFile, not from the file on disk;
                // the file's bytes are read when OkHttp writes the body.
                RequestBody fileBody = RequestBody.create(MediaType.parse(guessMimeType(input.filename)), input.file);
                multipart.addFormDataPart(input.key, input.filename, fileBody);
            }
            body = multipart.build();
        }
        return newRequestBuilder(url).post(body).build();
    }

    private static String guessMimeType(String filename) {
        String type = null;
        try {
            // Gives null for an unknown extension, which falls through to the default below.
            type = URLConnection.getFileNameMap().getContentTypeFor(filename);
        } catch (Exception e) {
            // 文件名里有无法识别的字符时按二进制处理
        }
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * One addFile call: the part's field name, the filename sent in its header, and the file whose
     * bytes form the part.
     */
    private static class FileInput {
        final String key;
        final String filename;
        final File file;

        FileInput(String key, String filename, File file) {
            this.key = key;
            this.filename = filename;
            this.file = file;
        }
    }
}
