/*
 * Maps flat list positions onto sections by rebuilding an array of header positions on each query
 * and binary-searching it, then routes getView, getItem and getItemId to the subclass's
 * per-section methods or to the header view. Headers and items use separate view types, so the
 * list recycles each kind only with its own kind.
 */
package PinnedHeaderListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 分组列表的适配器基类：子类按"组 / 组内位置"提供数据和视图，这里把它们摊平成列表位置。
 * 每组在列表中占 1 行组头 + getCountForSection 行条目。例如两组各有 2、1 条时，
 * 位置 0 为组 0 的组头，1、2 为组 0 的条目 0、1，3 为组 1 的组头，4 为组 1 的条目 0。
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {
    private static final int ITEM_VIEW_TYPE = 0;
    private static final int HEADER_VIEW_TYPE = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public final int getCount() {
        int[] starts = getSectionStarts();
        // With no sections the array is just {0}, so the count is 0.
        return starts[starts.length - 1];
    }

    /** 组头位置返回 null，条目位置返回该条目 */
    @Override
    public final Object getItem(int position) {
        if (isSectionHeader(position)) {
            return null;
        }
        return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    /** 组头位置返回 -1 */
    @Override
    public final long getItemId(int position) {
        if (isSectionHeader(position)) {
            return -1;
        }
        return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Both values must stay below getViewTypeCount, which is 2.
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    /** 列表位置是否为组头 */
    public final boolean isSectionHeader(int position) {
        int[] starts = getSectionStarts();
        int section = findSection(starts, position);
        // Only the first row of a section equals its start: for starts {0,3,5}, position 3 is a
        // header and 4 is not.
        return section >= 0 && starts[section] == position;
    }

    /** 列表位置所在的组；超出范围时返回 -1 */
    public final int getSectionForPosition(int position) {
        return findSection(getSectionStarts(), position);
    }

    /** 列表位置在组内的位置；组头返回 -1 */
    public final int getPositionInSectionForPosition(int position) {
        int[] starts = getSectionStarts();
        int section = findSection(starts, position);
        if (section < 0) {
            return -1;
        }
        // Counts from the row after the header: for starts {0,3,5}, position 2 gives 2 - 0 - 1 =
        // 1.
        return position - starts[section] - 1;
    }

    /**
     * 各组组头的列表位置，最后多一个元素为总行数。每次按当前数据计算（组数不多），
     * 数据变化后无需另行刷新。
     */
    private int[] getSectionStarts() {
        int sectionCount = getSectionCount();
        int[] starts = new int[sectionCount + 1];
        int position = 0;
        for (int i = 0; i < sectionCount; i++) {
            starts[i] = position;
            // A section with zero items still takes one row for its header.
            position += 1 + getCountForSection(i);
        }
        starts[sectionCount] = position;
        return starts;
    }

    /** 二分查找 position 所在的组 */
    private static int findSection(int[] starts, int position) {
        int sectionCount = starts.length - 1;
        // Negative positions and positions at or past the total count lie outside every section.
        if (position < 0 || position >= starts[sectionCount]) {
            return -1;
        }
        int low = 0;
        int high = sectionCount - 1;
        while (low < high) {
            // Rounding mid up keeps low = mid moving, so the loop ends; for starts {0,3,5} and
            // position 4, mid 1 has start 3 <= 4 and low becomes 1.
            int mid = (low + high + 1) >>> 1;
            if (starts[mid] <= position) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }
}
