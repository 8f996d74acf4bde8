/*
 * Carries only the command, error code and error text, which is all these password replies hold.
 */
package com.example.misrobot.futuredoctor.Response;

/**
 * 密码重置相关命令（usr/resetpasswordrequest、usr/changepassword 等）的回复
 */
public class ResetPasswordResponse {
    private String command;
    private String errcode;
    private String errdesc;

    public String getCommand() {
        return command;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getErrdesc() {
        return errdesc;
    }
}
