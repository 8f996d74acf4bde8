/*
 * Maps a name to the single letter it is grouped under, using pinyin4j for Chinese characters;
 * only the first character after trimming counts.
 */
package com.example.misrobot.futuredoctor.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字拼音工具
 */
public class PinYinUtil {

    private static final String OTHER = "#";

    /**
     * 取名称第一个字符的拼音首字母（大写），用于排序与字母索引。
     * 汉字取其（第一个读音的）拼音首字母，如 "北京" 得 "B"；英文字母转为大写；其他字符得 "#"。
     *
     * @param str 名称
     * @return "A"～"Z" 或 "#"
     */
    public static String getFirstPinYin(String str) {
        if (str == null) {
            return OTHER;
        }
        // Leading spaces are dropped first, so "  abc" gives "A" and an all-blank string gives
        // "#".
        String s = str.trim();
        if (s.length() == 0) {
            return OTHER;
        }
        char c = s.charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        // Reached for every character that is not an ASCII letter, digits and punctuation
        // included; for those the library gives no readings (null), and the result falls through
        // to "#".
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        try {
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            if (pinyins != null) {
                // Readings whose first character is not A to Z are skipped and the next one is
                // tried; if none qualifies, the result is "#".
                for (String pinyin : pinyins) {
                    if (pinyin != null && pinyin.length() > 0) {
                        char first = Character.toUpperCase(pinyin.charAt(0));
                        if (first >= 'A' && first <= 'Z') {
                            return String.valueOf(first);
                        }
                    }
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // The format set above is a valid combination, so in practice this only logs and then
            // falls through to "#".
            e.printStackTrace();
        }
        return OTHER;
    }
}
