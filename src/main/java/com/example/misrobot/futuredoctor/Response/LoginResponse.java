/*
 * Carries a login reply: the error code and text, the user id, session id and display name, and
 * the server's current time.
 */
package com.example.misrobot.futuredoctor.Response;

/**
 * usr/login 的回复
 */
public class LoginResponse {
    private String command;
    private String errcode;
    private String errdesc;
    private String userid;
    private String sessionid;
    private String name;
    private String currenttime;   // 服务器当前时间 yyyy-MM-dd HH:mm:ss

    public String getCommand() {
        return command;
    }

    public String getErrCode() {
        return errcode;
    }

    public String getErrDesc() {
        return errdesc;
    }

    public String getUserId() {
        return userid;
    }

    public String getSessionId() {
        return sessionid;
    }

    public String getName() {
        return name;
    }

    /**
     * Returned as the raw string; nothing here parses it, so a blank or differently formatted
     * value reaches the caller unchanged.
     */
    public String getCurrenttime() {
        return currenttime;
    }
}
