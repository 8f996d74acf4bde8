/*
 * Plain holder for run-time values shared across screens. A fresh bean has null strings and a time
 * difference of 0, which leaves local time unchanged.
 */
package com.example.misrobot.futuredoctor.Bean;

/**
 * 应用运行期间的全局信息（只保存在内存中，由BaseApplication持有）
 */
public class GlobalInfoBean {
    private String identifyWiFiSSID;   // 单位配置中要求的WiFi名称（配置param3）
    private String userID;             // 当前登录用户ID
    /**
     * Example: local time 1,000,000 ms and server time 1,000,500 ms store 500.
     */
    private long systemTimeDiff;       // 服务器时间 - 本地时间（毫秒），本地时间加上它即服务器时间

    public GlobalInfoBean() {
    }

    public String getIdentifyWiFiSSID() {
        return identifyWiFiSSID;
    }

    public void setIdentifyWiFiSSID(String identifyWiFiSSID) {
        this.identifyWiFiSSID = identifyWiFiSSID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public long getSystemTimeDiff() {
        return systemTimeDiff;
    }

    public void setSystemTimeDiff(long systemTimeDiff) {
        this.systemTimeDiff = systemTimeDiff;
    }
}
