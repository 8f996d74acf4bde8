/*
 * Carries the reply to a score submission: the error code and text, and the id assigned to the
 * stored score.
 */
package com.example.misrobot.futuredoctor.Response;

/**
 * grade/submitckscore 的回复
 */
public class SubmitScoreResponse {
    private String command;
    private String errcode;
    private String errdesc;
    private String scoreid;

    public String getCommand() {
        return command;
    }

    public String getErrCode() {
        return errcode;
    }

    public String getErrdesc() {
        return errdesc;
    }

    public String getScoreID() {
        return scoreid;
    }
}
