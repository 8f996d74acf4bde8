/*
 * Turns the unit list into its names, in the same order, and passes them to RegisterUserAdapter,
 * which draws the rows and the highlight; the SchoolInfo objects themselves are not kept.
 */
package com.example.misrobot.futuredoctor.Adapter;

import android.content.Context;

import com.example.misrobot.futuredoctor.Bean.SchoolInfo;

import java.util.ArrayList;
import java.util.List;

/** 单位选择列表：每行显示单位名称，选中的一行高亮（行与高亮同 RegisterUserAdapter） */
public class ListAdapter extends RegisterUserAdapter {
    public ListAdapter(Context context, List<SchoolInfo> list) {
        super(context, names(list));
    }

    private static List<String> names(List<SchoolInfo> list) {
        List<String> names = new ArrayList<String>();
        for (SchoolInfo info : list) {
            names.add(info.getName());
        }
        return names;
    }
}
