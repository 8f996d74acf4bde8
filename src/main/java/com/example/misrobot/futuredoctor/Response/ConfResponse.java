/*
 * Carries a list of configuration entries returned for a key query, together with the usual
 * command, error code and error text; the caller chooses the element type.
 */
package com.example.misrobot.futuredoctor.Response;

import java.util.ArrayList;

/**
 * conf/queryconflist 的回复：按 key 查询的配置项列表。T 为列表元素类型，即 ConfBean。
 */
public class ConfResponse<T> {
    private String command;
    private String errcode;
    private String errdesc;
    private ArrayList<T> conflist;

    public String getCommand() {
        return command;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getErrdesc() {
        return errdesc;
    }

    /**
     * Null when the reply had no list, so a missing list and an empty one are separate cases for
     * the caller.
     */
    public ArrayList<T> getConflist() {
        return conflist;
    }

    /**
     * 一个配置项：键、名称与值（如 key "wifiname" 的值为WiFi名称，key "class" 的名称为班级名）
     */
    public static class ConfBean {
        private String key;
        private String name;
        private String value;

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
