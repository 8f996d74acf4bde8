/*
 * Listens to its own scrolling to find the section of the first visible adapter row, binds that
 * section's header into one detached view, measures and lays it out by hand, and draws it over the
 * list in dispatchDraw. onScroll recomputes the header and its push-up offset on each callback,
 * and onSizeChanged re-measures it when the size changes. Only an adapter extending
 * SectionedBaseAdapter gets a pinned header.
 */
package PinnedHeaderListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 组头悬停的 ListView：配合 SectionedBaseAdapter，把第一行可见内容所在组的组头画在列表顶部；
 * 下一组的组头滚上来时把它顶出去。
 */
public class PinnedHeaderListView_2 extends ListView implements AbsListView.OnScrollListener {
    private SectionedBaseAdapter mAdapter;
    /** 当前悬停的组头视图（由适配器的 getSectionHeaderView 生成并复用） */
    private View mCurrentHeader;
    /** 组头的纵向偏移，被下一组顶出时为负 */
    private float mHeaderOffset;

    public PinnedHeaderListView_2(Context context) {
        super(context);
        // Registered through super so the list receives its own scroll callbacks.
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView_2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
        // A header view made by the previous adapter must not be handed to the new one for reuse.
        mCurrentHeader = null;
        super.setAdapter(adapter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Converts the list position to an adapter position by skipping views added with
        // addHeaderView; with one such view and firstVisibleItem 3 this gives 2.
        int position = firstVisibleItem - getHeaderViewsCount();
        if (mAdapter == null || visibleItemCount == 0 || position < 0 || position >= mAdapter.getCount()) {
            mCurrentHeader = null;
                invalidate();
            return;
        }
        int section = mAdapter.getSectionForPosition(position);
        // 每次按当前数据重新绑定组头，组头内容随数据更新
        // 悬停组头不是列表的子视图，单独复用
        View header = mAdapter.getSectionHeaderView(section, mCurrentHeader, this);
        mCurrentHeader = header;
        measureHeader(header);

        mHeaderOffset = 0;
        // 下一行是下一组的组头时，它的上边一碰到悬停组头的下边就把悬停组头往上推
        int nextPosition = position + 1;
        // Child 1 is the row just below the first visible row, that is nextPosition, when at least
        // two rows are on screen.
        if (nextPosition < mAdapter.getCount() && mAdapter.isSectionHeader(nextPosition) && getChildCount() > 1) {
            View next = getChildAt(1);
            int headerHeight = header.getHeight();
            int nextTop = next.getTop() - getPaddingTop();
            if (nextTop < headerHeight) {
                // With a 40px header and the next header's top 25px below the padding, the offset
                // is -15 and the pinned header is drawn 15px higher.
                mHeaderOffset = nextTop - headerHeight;
            }
        }
        invalidate();
    }

    private void measureHeader(View header) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before the first layout the width is 0, and the header stays unmeasured until
        // onSizeChanged measures it.
        if (width <= 0) {
            return;
        }
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        if (lp == null) {
            // 没有布局参数的视图在重新绑定时（如 TextView.setText）会出错，补上列表行的默认参数
            lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            header.setLayoutParams(lp);
        }
        int heightSpec;
        if (lp != null && lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else {
            // An unspecified height lets a WRAP_CONTENT or MATCH_PARENT header take its natural
            // height.
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        header.measure(widthSpec, heightSpec);
        // Laid out at the origin because dispatchDraw moves the canvas to the list's padding
        // before drawing.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mCurrentHeader != null) {
            measureHeader(mCurrentHeader);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A zero width means measureHeader has not laid the header out yet.
        if (mCurrentHeader == null || mCurrentHeader.getWidth() == 0) {
            return;
        }
        int saveCount = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + mHeaderOffset);
        canvas.clipRect(0, 0, mCurrentHeader.getWidth(), mCurrentHeader.getHeight());
        mCurrentHeader.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
