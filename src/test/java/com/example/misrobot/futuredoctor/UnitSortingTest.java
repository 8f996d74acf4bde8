/*
 * Tests PinYinUtil.getFirstPinYin and SiteBSTree, which keys names by that initial. The tree's
 * inOrder returns SchoolInfo entries that carry each key and name.
 */
package com.example.misrobot.futuredoctor;

import static org.junit.Assert.assertEquals;

import com.example.misrobot.futuredoctor.Bean.SchoolInfo;
import com.example.misrobot.futuredoctor.utils.PinYinUtil;
import com.example.misrobot.futuredoctor.utils.SiteBSTree;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules the unit picker sorts by: the pinyin initial of a name, and the tree that orders by it. */
public class UnitSortingTest {
    @Test
    public void firstPinYinIsTheUpperCaseInitialOrHash() {
        assertEquals("B", PinYinUtil.getFirstPinYin("北京"));
        assertEquals("Z", PinYinUtil.getFirstPinYin("中原医学院"));
        assertEquals("H", PinYinUtil.getFirstPinYin(" 华南临床技能中心"));
        assertEquals("X", PinYinUtil.getFirstPinYin("xiehe"));
        assertEquals("M", PinYinUtil.getFirstPinYin("MIS"));
        // Names starting with a digit or punctuation give "#", as do the empty string and null;
        // the name is the failure message.
        for (String other : new String[]{"301医院", "（东区）", "-", "", null}) {
            assertEquals(other, "#", PinYinUtil.getFirstPinYin(other));
        }
    }

    @Test
    public void treeListsByKeyAndKeepsDuplicatesInInsertionOrder() {
        // "#" sorts before the letters ('#' is 35 and 'A' is 65). The three names keyed B come out
        // in the order they were inserted.
        SiteBSTree<String> tree = new SiteBSTree<String>();
        String[] names = {"中原医学院", "白云医院", "301医院", "东江医学院", "北岭医科大学", "华南临床技能中心", "北京医院"};
        for (String name : names) {
            tree.insert(PinYinUtil.getFirstPinYin(name), name);
        }
        List<String> sorted = new ArrayList<String>();
        for (SchoolInfo info : tree.inOrder()) {
            sorted.add(info.getPinyin() + " " + info.getName());
        }
        assertEquals("[# 301医院, B 白云医院, B 北岭医科大学, B 北京医院, D 东江医学院, H 华南临床技能中心, Z 中原医学院]",
                sorted.toString());
        // An empty tree yields an empty list, not null.
        assertEquals(0, new SiteBSTree<String>().inOrder().size());
    }
}
