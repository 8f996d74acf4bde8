/*
 * Carries a list of job titles with the command, error code and error text; the list is held under
 * the name levellist.
 */
package com.example.misrobot.futuredoctor.Response;

import java.util.ArrayList;

/**
 * hr/titlelist 的回复：职称列表。T 为列表元素类型，即 TitleBean。
 */
public class TeacherTitleResponse<T> {
    private String command;
    private String errcode;
    private String errdesc;
    private ArrayList<T> levellist;

    public String getCommand() {
        return command;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getErrdesc() {
        return errdesc;
    }

    public ArrayList<T> getLevellist() {
        return levellist;
    }

    /**
     * One title; only its name is held.
     */
    public static class TitleBean {
        private String title_name;

        public String getTitle_name() {
            return title_name;
        }
    }
}
