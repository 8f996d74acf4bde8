/*
 * Formats the current moment for log lines as a full date-time or a date-only string; each call
 * builds its own China-locale formatter.
 */
package com.example.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具（日志使用）
 */
public class DateUtils {

    /**
     * @return 当前时间 yyyy-MM-dd HH:mm:ss
     */
    public static String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /**
     * @return 当前日期 yyyy-MM-dd
     */
    public static String getStringDateShort() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }
}
