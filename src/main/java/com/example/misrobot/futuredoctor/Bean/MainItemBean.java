/*
 * Holds one section of a scoring sheet: its id, level and text, and the list of scorable items
 * beneath it; plain fields with getters and setters and nothing derived.
 */
package com.example.misrobot.futuredoctor.Bean;

import java.util.ArrayList;

/**
 * 评分表中的一个大项（section），包含若干评分小项
 */
public class MainItemBean {
    private String id;
    private Integer level;
    private String content;
    private ArrayList<SubItemBean> subItems;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns null until setLevel is called, because the field is a boxed Integer while the setter
     * takes an int.
     */
    public Integer getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<SubItemBean> getSubItems() {
        return subItems;
    }

    public void setSubItems(ArrayList<SubItemBean> subItems) {
        this.subItems = subItems;
    }
}
