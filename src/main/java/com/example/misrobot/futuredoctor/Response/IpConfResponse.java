/*
 * Carries the central server's list of per-unit routing entries, together with the command, error
 * code and error text. Unlike the other reply types, each IpConfBean has a public no-argument
 * constructor and a setter for every field, so an entry can be filled in field by field as well as
 * read. All ten parameters are kept as strings.
 */
package com.example.misrobot.futuredoctor.Response;

import java.util.ArrayList;

/**
 * 中央服务器 commparaconf/querycommparaconflist 的回复：单位（学校/医院）的路由配置列表。
 * T 为列表元素类型，即 IpConfBean。
 */
public class IpConfResponse<T> {
    private String command;
    private String errcode;
    private String errdesc;
    private ArrayList<T> commparaconflist;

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
     * Null when the reply carried no list; the list holds whatever element type T the caller
     * chose.
     */
    public ArrayList<T> getCommparaconflist() {
        return commparaconflist;
    }

    /**
     * 一个单位的配置。paramcode 为 "ip_routinglist"；paramvalue 为单位名称；
     * param1 为协议+主机，param2 为端口（基础地址 param1:param2/）；param3 为单位WiFi名称；
     * param5 为推送别名前缀；param8 为图片上传地址；param10 为自助注册页地址。
     * 其余参数原样保留，以便存取时不丢失服务器数据。
     */
    public static class IpConfBean {
        private String paramcode;
        private String paramvalue;
        private String param1;
        private String param2;
        private String param3;
        private String param4;
        private String param5;
        private String param6;
        private String param7;
        private String param8;
        private String param9;
        private String param10;

        /**
         * Leaves every field null; callers fill it in through the setters.
         */
        public IpConfBean() {
        }

        public String getParamcode() {
            return paramcode;
        }

        public void setParamcode(String paramcode) {
            this.paramcode = paramcode;
        }

        public String getParamvalue() {
            return paramvalue;
        }

        public void setParamvalue(String paramvalue) {
            this.paramvalue = paramvalue;
        }

        public String getParam1() {
            return param1;
        }

        public void setParam1(String param1) {
            this.param1 = param1;
        }

        /**
         * The port is kept as text rather than a number, so nothing is parsed here and a blank or
         * non-numeric value passes through unchanged.
         */
        public String getParam2() {
            return param2;
        }

        public void setParam2(String param2) {
            this.param2 = param2;
        }

        public String getParam3() {
            return param3;
        }

        public void setParam3(String param3) {
            this.param3 = param3;
        }

        /**
         * param4, param6, param7 and param9 are given no meaning in this class and are only stored
         * and returned.
         */
        public String getParam4() {
            return param4;
        }

        public void setParam4(String param4) {
            this.param4 = param4;
        }

        public String getParam5() {
            return param5;
        }

        public void setParam5(String param5) {
            this.param5 = param5;
        }

        public String getParam6() {
            return param6;
        }

        public void setParam6(String param6) {
            this.param6 = param6;
        }

        public String getParam7() {
            return param7;
        }

        public void setParam7(String param7) {
            this.param7 = param7;
        }

        public String getParam8() {
            return param8;
        }

        public void setParam8(String param8) {
            this.param8 = param8;
        }

        public String getParam9() {
            return param9;
        }

        public void setParam9(String param9) {
            this.param9 = param9;
        }

        public String getParam10() {
            return param10;
        }

        public void setParam10(String param10) {
            this.param10 = param10;
        }
    }
}
