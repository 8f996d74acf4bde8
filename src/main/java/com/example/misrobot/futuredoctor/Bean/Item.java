/*
 * One row of the flattened scoring list. type, text and rightOperation are fixed at construction;
 * the position fields and data links are public and are filled in afterwards by the code that
 * builds the list.
 */
package com.example.misrobot.futuredoctor.Bean;

import java.util.ArrayList;

/**
 * 评分列表展开后的一行：类型1为大项标题(section)，类型2为评分小项(item)
 */
public class Item {
    public final int type;
    public final String text;
    public final String rightOperation;

    public int sectionPosition;                     // 所在section的序号
    public int listPosition;                        // 在整个列表中的位置
    public int positionOfParent;                    // 在所属section子项中的位置
    public ArrayList<SubItemBean> subItemBeanList;  // section的子项
    public String id;
    public SubItemBean bean;                        // item对应的数据

    public Item(int type, String text, String rightOperation) {
        this.type = type;
        this.text = text;
        this.rightOperation = rightOperation;
    }
}
