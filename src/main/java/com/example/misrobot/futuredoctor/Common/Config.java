package com.example.misrobot.futuredoctor.Common;

/**
 * 全局配置
 */
public class Config {
    /**
     * 登录成功时所连接的WiFi名称
     */
    public static String OLD_WIFI_SSID = "";
}
