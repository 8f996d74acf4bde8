package com.example.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具：与服务器交换的时间统一使用 "yyyy-MM-dd HH:mm:ss" 格式
 */
public class DateTimeUtils {

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat getFormat() {
        // SimpleDateFormat 非线程安全，每次新建
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.CHINA);
    }

    /**
     * @return 当前时间的毫秒数
     */
    public static long getCurrentDateTimeMills() {
        return System.currentTimeMillis();
    }

    /**
     * @return 当前时间
     */
    public static Date getCurrentDateTime() {
        return new Date();
    }

    /**
     * 时间转字符串
     *
     * @param date 时间
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String DateTimeToString(Date date) {
        return getFormat().format(date);
    }

    /**
     * 毫秒数转字符串
     *
     * @param mills 毫秒数
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String DateTimeToString(long mills) {
        return getFormat().format(new Date(mills));
    }

    /**
     * 字符串转时间
     *
     * @param strDateTime yyyy-MM-dd HH:mm:ss
     * @return 时间，字符串为空或格式不符时返回 null
     */
    public static Date StringToDate(String strDateTime) {
        if (strDateTime == null) {
            return null;
        }
        try {
            return getFormat().parse(strDateTime.trim());
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
