/*
 * Carries a file upload reply: a status code and, inside data, the file's address, server
 * identifier and name.
 */
package com.example.misrobot.futuredoctor.Response;

/**
 * 文件上传的回复：{"code":"200","data":{"url":...,"uri":...,"fullname":...}}，code 为 "200" 表示成功
 */
public class UpLoadFileResponse {
    private String code;
    private FileData data;

    /**
     * A string, so success is tested by comparing it as a string with "200", not as a number.
     */
    public String getCode() {
        return code;
    }

    public FileData getData() {
        return data;
    }

    public static class FileData {
        private String url;        // 文件的完整访问地址
        private String uri;        // 文件在服务器上的标识
        private String fullname;   // 文件名

        public String getUrl() {
            return url;
        }

        public String getUri() {
            return uri;
        }

        public String getFullname() {
            return fullname;
        }
    }
}
