/*
 * Pairs a unit name with the letter key it is grouped under; SiteBSTree.inOrder builds these from
 * its sorted nodes, turning each node's key into pinyin.
 */
package com.example.misrobot.futuredoctor.Bean;

/**
 * 单位选择列表中的一项：单位名称及其拼音首字母（分组与字母索引使用）
 */
public class SchoolInfo {
    private String name;    // 单位名称
    private String pinyin;  // 拼音首字母（大写字母或"#"）

    /**
     * Leaves both fields null until the setters are called.
     */
    public SchoolInfo() {
    }

    public SchoolInfo(String name, String pinyin) {
        this.name = name;
        this.pinyin = pinyin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
}
