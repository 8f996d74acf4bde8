package com.example.misrobot.futuredoctor.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Bean.SchoolInfo;
import com.example.misrobot.futuredoctor.R;

import java.util.List;

/** 单位选择列表：每行显示单位名称，选中的一行高亮 */
public class ListAdapter extends BaseAdapter {
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPosition = -1;
    private LayoutInflater inflater;
    private List<SchoolInfo> listData;

    public ListAdapter(Context context, List<SchoolInfo> list) {
        this.inflater = LayoutInflater.from(context);
        this.listData = list;
    }

    /**
     * Does not refresh the list; the caller must call notifyDataSetChanged for the highlight to
     * move.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public SchoolInfo getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_school_list, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_school_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(listData.get(position).getName());
        // Both branches set colours because recycled rows still carry the colours of their
        // previous position.
        if (selectedPosition == position) {
            holder.name.setTextColor(Color.BLACK);
            convertView.setBackgroundColor(Color.parseColor("#f2f2f2"));
        } else {
            holder.name.setTextColor(Color.parseColor("#999999"));
            convertView.setBackgroundColor(Color.WHITE);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView name;
    }
}
