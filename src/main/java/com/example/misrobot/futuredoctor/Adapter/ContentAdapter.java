/*
 * Drives a sectioned, pinned-header list for marking exam steps. Each MainItemBean in the input
 * list becomes a section header showing its content, and each of its SubItemBean children becomes
 * a row with step text, total score, current score and plus/minus buttons. A button click moves
 * that row's operation score by its unit score, kept between 0 and the total. It writes the score
 * into the shared input list and hands that list to the registered GetScoreInterface so the host
 * screen can recompute the overall grade. The constructor casts the context to both BaseActivity
 * and MarkGradeActivity, and setGetScoreInterface must be called before the first click because
 * the handlers call the callback without a null check.
 */
package com.example.misrobot.futuredoctor.Adapter;

import PinnedHeaderListView.SectionedBaseAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Activity.MarkGradeActivity;
import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.Bean.Item;
import com.example.misrobot.futuredoctor.Bean.MainItemBean;
import com.example.misrobot.futuredoctor.Bean.SubItemBean;
import com.example.misrobot.futuredoctor.R;
import com.example.utils.DateTimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

/** 基于SectionedBaseAdapter的适配 */
public class ContentAdapter extends SectionedBaseAdapter {
    public static final String SUB_ITEM_DATA_TAG = "SubItemData";
    // 得到的分数只保留2位小数
    int scale = 2;
    /**
     * Half-up rounding at scale 2 is used only for what is shown, so 0.125 is displayed as 0.13.
     */
    int roundingMode = BigDecimal.ROUND_HALF_UP;
    private BaseActivity mBaseActivity = null;
    private MarkGradeActivity mMarkGradeActivity = null;
    // 原始数据
    private ArrayList<MainItemBean> mInData = null;
    private boolean mIsShowAnswer = false;
    // 锁定状态
    private boolean mIsLocked = false;
    private Context mContext = null;
    /**
     * Only generateDataSet fills this list; the list-view methods below read mInData directly.
     */
    private ArrayList<Item> mMenuListData = null;// 用于绑定到ListView并可变的

    public ContentAdapter(Context context, ArrayList<MainItemBean> data) {
        this.mContext = context;
        this.mInData = data;
        mMenuListData = new ArrayList<Item>();
        mBaseActivity = (BaseActivity) context;
        mMarkGradeActivity = (MarkGradeActivity) context;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Flattens the input into one Item list: each level-1 bean becomes a type-1 section and each
     * of its children a type-2 item. Beans whose level is null or not 1 are skipped together with
     * their children. Without the clear flag, entries are appended, so a second call duplicates
     * everything. Example: two level-1 beans with 2 and 1 children give listPositions 0 (section
     * 0), 1 and 2 (its items), 3 (section 1) and 4 (its item).
     */
    public void generateDataSet(boolean isClearLocalData) {
        if (isClearLocalData && mMenuListData != null && !mMenuListData.isEmpty()) {
            mMenuListData.clear();
        }
        int sectionPosition = 0, listPosition = 0;
        // 第一层循环遍历
        for (int j = 0, jSize = mInData.size(); j < jSize; j++) {
            Integer level = mInData.get(j).getLevel();
            // 将第一层级的信息放到section里，这里是哪些Item的大标题
            if (level != null && level.intValue() == 1) {
                MainItemBean sectionItem = mInData.get(j);
                // 类型1：section
                Item section = new Item(1, sectionItem.getContent(), null);
                section.sectionPosition = sectionPosition++;
                section.listPosition = listPosition++;
                section.subItemBeanList = sectionItem.getSubItems();
                section.id = sectionItem.getId();
                mMenuListData.add(section);

                // 第二层里的Item次级大标题
                final int sectionSize = section.subItemBeanList.size();
                if (sectionSize > 0) {
                    final ArrayList<SubItemBean> childBeen = section.subItemBeanList;
                    // 第二层SubItem嵌套里的items 就是每一项每一步
                    for (int i = 0, size = sectionSize; i < size; i++) {
                        SubItemBean subItemBean = childBeen.get(i);
                        // 次级大标题，类型2：item
                        Item item = new Item(2, subItemBean.getContent(),
                                subItemBean.getRightOperation());
                        // 这一层的Item的参数都要重新赋值
                        item.sectionPosition = section.sectionPosition;
                        item.id = subItemBean.getId();
                        // 存储bean对象 封装了每一个item的数据
                        item.bean = subItemBean;
                        item.positionOfParent = i; // 子的position，不含section中的item
                        item.listPosition = listPosition++;
                        mMenuListData.add(item);
                    }
                }
            }
        }
    }

    @Override
    public Object getItem(int section, int position) {
        // Sections are indexed straight into mInData, so every bean counts as a section here,
        // whatever its level.
        return mInData.get(section).getSubItems().get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    @Override
    public int getSectionCount() {
        return mInData.size();
    }

    @Override
    public int getCountForSection(int section) {
        return mInData == null ? 0 : mInData.get(section).getSubItems().size();
    }

    @Override
    public View getItemView(final int section, final int position, View convertView,
                            ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false);
        } else {
            view = convertView;
        }

        final TextView stepText = (TextView) view.findViewById(R.id.txt_step);
        final TextView totalGradeText = (TextView) view.findViewById(R.id.total_grade);
        final TextView scoreText = (TextView) view.findViewById(R.id.txt_socre);
        final Button addButton = (Button) view.findViewById(R.id.btn_add);
        final Button reduceButton = (Button) view.findViewById(R.id.btn_reduce);
        ArrayList<SubItemBean> subItems = mInData.get(section).getSubItems();
        final int plusPosition = 1 + position;
        final SubItemBean itemValue = subItems.get(position);
        final Float totalScore = itemValue.getTotalScore(); // 总分数
        // Turns "<br>" tags in the step text into real line breaks.
        stepText.setText(itemValue.getContent().replaceAll("<br>", "\n"));
        totalGradeText.setText("总分：" + totalScore);
        // 每一项能够得到的分数
        Float didScore = itemValue.getOperationScore();
        // 添加加事件
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While locked, the click returns before the score time or the score is touched.
                if (mIsLocked) {
                    return;
                }
                // 记录每次加减操作开始时间，若为第一次则记录初始时间
                if (!itemValue.getIsScored()) {
                    itemValue
                            .setScoreTime(DateTimeUtils.getCurrentDateTimeMills() + mBaseActivity.getGlobalInfo().getSystemTimeDiff());
                    itemValue.setIsScored(true);
                }
                Float totalScore = itemValue.getTotalScore().floatValue();
                Float unit = itemValue.getUnitScore();
                if (unit == null) {
                    return;
                }
                // Operation score是记录本项 操作的分数，不论是加还是减，都是考生本次操作的分数
                Float score = Float.valueOf(scoreText.getText().toString()) + unit;
                // 如果大于总分 则点击无效设为总数
                if (score > totalScore) {
                    score = totalScore;
                }
                // The bean and the callback get the unrounded score; rounding below affects only
                // the text and the button checks.
                itemValue.setOperationScore(score);
                // 将操作的分数记录到bean对象上，这样list上面的数字会改变
                mInData.get(section).getSubItems().set(position, itemValue);
                mGetScoreInterface.afterClick(mInData); // 给主界面更新总成绩
                // 设置分数并控制按钮可用不可用
                BigDecimal bd = new BigDecimal(score);
                score = bd.setScale(scale, roundingMode).floatValue();
                scoreText.setText(score.toString());
                if (score >= itemValue.getTotalScore()) {
                    addButton.setEnabled(false);
                    addButton.setBackgroundResource(R.drawable.score_btn_add_normal);
                } else {
                    addButton.setEnabled(true);
                    addButton.setBackgroundResource(R.drawable.score_btn_add_pressed);
                }
                // Adding never lowers the score, so this only ever turns the minus button on.
                if (score > 0) {
                    reduceButton.setEnabled(true);
                    reduceButton.setBackgroundResource(R.drawable.score_btn_reduce_pressed);
                }

            }
        });
        // 添加减事件
        reduceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsLocked) {
                    return;
                }
                // 记录每次加减操作开始时间，若为第一次则记录初始时间
                if (!itemValue.getIsScored()) {
                    itemValue
                            .setScoreTime(DateTimeUtils.getCurrentDateTimeMills() + mBaseActivity.getGlobalInfo().getSystemTimeDiff());
                    itemValue.setIsScored(true);
                }
                Float unit = itemValue.getUnitScore();
                if (unit == null) {
                    return;
                }
                // Example: shown 0.3, unit 0.5 gives -0.2, which is set to 0.
                Float score = Float.valueOf(scoreText.getText().toString()) - unit;
                if (score < 0) {
                    score = 0f;
                }
                itemValue.setOperationScore(score);
                mInData.get(section).getSubItems().set(position, itemValue);
                mGetScoreInterface.afterClick(mInData); // 给主界面更新总成绩
                // 设置分数并控制按钮可用不可用
                BigDecimal bd = new BigDecimal(score);
                score = bd.setScale(scale, roundingMode).floatValue();
                scoreText.setText(score.toString());
                if (score < itemValue.getTotalScore()) {
                    addButton.setEnabled(true);
                    addButton.setBackgroundResource(R.drawable.score_btn_add_pressed);
                } else {
                    addButton.setEnabled(false);
                    addButton.setBackgroundResource(R.drawable.score_btn_add_normal);
                }
                // Subtracting never raises the score, so the minus button is only ever turned off
                // here.
                if (score <= 0) {
                    reduceButton.setEnabled(false);
                    reduceButton.setBackgroundResource(R.drawable.score_btn_reduce_normal);
                }
            }
        });
        // 若为已经达到最大分数，则禁用加按钮
        if (didScore >= itemValue.getTotalScore()) {
            addButton.setEnabled(false);
            addButton.setBackgroundResource(R.drawable.score_btn_add_normal);
        } else {
            addButton.setEnabled(true);
            addButton.setBackgroundResource(R.drawable.score_btn_add_pressed);
        }
        // 为0时禁用减按钮
        if (didScore <= 0) {
            reduceButton.setEnabled(false);
            reduceButton.setBackgroundResource(R.drawable.score_btn_reduce_normal);
        } else {
            reduceButton.setEnabled(true);
            reduceButton.setBackgroundResource(R.drawable.score_btn_reduce_pressed);
        }

        // This must come after setOnClickListener, which makes a view clickable again, so locked
        // rows stay unclickable.
        addButton.setClickable(!mIsLocked);
        reduceButton.setClickable(!mIsLocked);

        BigDecimal bd = new BigDecimal(didScore);
        scoreText.setText(Float.valueOf(bd.setScale(scale, roundingMode).floatValue()).toString());

        // 尚未评分时，以考核开始时间作为评分时间
        if (itemValue.getIsScored() == false) {
            itemValue.setScoreTime(mMarkGradeActivity.getStartTime());
        }

        return view;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolderTitle holderTitle = null;
        if (convertView == null) {
            holderTitle = new ViewHolderTitle();
            view = LayoutInflater.from(mContext).inflate(R.layout.list_title, parent, false);
            holderTitle.titleText = (TextView) view.findViewById(R.id.content_title);
            view.setTag(holderTitle);
        } else {
            view = convertView;
            holderTitle = (ViewHolderTitle) view.getTag();
        }
        holderTitle.titleText.setText(mInData.get(section).getContent());
        return view;
    }

    public void setDatas() {
    }

    private LayoutInflater mLayoutInflater;

    class ViewHolderTitle {
        private TextView titleText;
    }

    /** 设置锁定状态 */
    public void setLocked(boolean isLocked) {
        this.mIsLocked = isLocked;
        // Rebinds every row so the buttons pick up the new clickable state.
        notifyDataSetChanged();
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    public GetScoreInterface mGetScoreInterface = null;
    public int totalScore = 0;

    /**
     * Called after each plus or minus click with the whole input list, holding the updated
     * operation scores.
     */
    public interface GetScoreInterface {
        public void afterClick(ArrayList<MainItemBean> mInData);
    }

    public void setGetScoreInterface(GetScoreInterface getScoreInterface) {
        this.mGetScoreInterface = getScoreInterface;
    }
}
