package com.example.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 判断是否为空
     *
     * @param obj 需要判断的对象
     * @return null 或长度为0的字符串返回 true；其他任何非null对象（如 Bundle、实体类）返回 false
     */
    public static boolean nullOrEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        return false;
    }
}
