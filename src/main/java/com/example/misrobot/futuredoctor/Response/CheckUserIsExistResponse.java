/*
 * Carries the reply to a user-existence check: the echoed command, an error code and text, and the
 * boolean answer, which reads false when the reply leaves it out.
 */
package com.example.misrobot.futuredoctor.Response;

/**
 * user/checkuserisexist 的回复
 */
public class CheckUserIsExistResponse {
    private String command;
    private String errcode;
    private String errdesc;
    private boolean isexist;

    public String getCommand() {
        return command;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getErrdesc() {
        return errdesc;
    }

    public boolean getIsexist() {
        return isexist;
    }
}
