/*
 * Lists plain strings, one per row, and highlights the row at selectedPosition with black text on
 * a light grey background, while every other row gets grey text on white. setSelectedPosition only
 * stores the index, so the caller must call notifyDataSetChanged for the highlight to move. Rows
 * reuse their views through a ViewHolder kept in the view tag.
 */
package com.example.misrobot.futuredoctor.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.R;

import java.util.List;

public class RegisterUserAdapter extends BaseAdapter {
    /**
     * The default -1 matches no row, so nothing is highlighted until a position is set.
     */
    private int selectedPosition = -1;
    private LayoutInflater inflater;
    private List<String> listData;

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public String getItem(int position) {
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
            // With a null parent, the root layout parameters in register_list are not applied to
            // the inflated row.
            convertView = inflater.inflate(R.layout.register_list, null);
            holder = new ViewHolder();
            holder.data = (TextView) convertView.findViewById(R.id.tv_name);
            holder.ll_layout = (LinearLayout) convertView.findViewById(R.id.ll_register_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.data.setText(listData.get(position));
        // Both branches set both colours, because a recycled view may still carry the highlight
        // from another row.
        if (selectedPosition == position) {
            holder.data.setTextColor(Color.BLACK);
            holder.ll_layout.setBackgroundColor(Color.parseColor("#f2f2f2"));
        } else {
            holder.data.setTextColor(Color.parseColor("#999999"));
            holder.ll_layout.setBackgroundColor(Color.WHITE);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView data;
        LinearLayout ll_layout;
    }

    // 构造函数
    public RegisterUserAdapter(Context context, List<String> list) {
        this.inflater = LayoutInflater.from(context);
        this.listData = list;

    }
}
