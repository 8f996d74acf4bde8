/*
 * Holds one scorable item of a scoring sheet. It keeps both the item's definition (text, full
 * score, step per press, whether it deducts or takes typed input) and the state of scoring it
 * (current score, whether scored, and when). The getters for the text and the two Boolean flags
 * turn a missing value into an empty string or false, so callers need no null checks there; the
 * Float scores get no such default.
 */
package com.example.misrobot.futuredoctor.Bean;

import java.util.ArrayList;

/**
 * 评分表中的一个可评分小项
 */
public class SubItemBean {
    /**
     * A raw list, so the type of its elements is not checked here.
     */
    private ArrayList subAttachments;   // 附件（评分表原样传入）
    private String content;             // 评分内容
    private String id;                  // 评分项编号(itemno)
    private int level;
    private Boolean deducting;          // 是否为扣分项
    private Boolean isInput;            // 是否需要输入分数
    private int sort;                   // 序号
    private String rightOperation;      // 正确操作
    private Float totalScore;           // 满分
    private Float unitScore;            // 每次加减的分值
    private Float operationScore;       // 当前得分
    private String mainItemID;          // 所属大项ID
    private boolean isScored = false;   // 是否已评分
    private long scoreTime;             // 评分时间（毫秒）

    public ArrayList getSubAttachments() {
        return subAttachments;
    }

    public void setSubAttachments(ArrayList subAttachments) {
        this.subAttachments = subAttachments;
    }

    /**
     * Gives "" instead of null, so the text can be shown or compared without a null check.
     */
    public String getContent() {
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Null and false both read as false; only an explicit true makes this a deducting item.
     */
    public Boolean getDeducting() {
        return deducting != null && deducting;
    }

    public void setDeducting(Boolean deducting) {
        this.deducting = deducting;
    }

    /**
     * Follows the same rule as getDeducting: an unset flag means the score is not typed in.
     */
    public Boolean getIsInput() {
        return isInput != null && isInput;
    }

    public void setIsInput(Boolean isInput) {
        this.isInput = isInput;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getRightOperation() {
        return rightOperation;
    }

    public void setRightOperation(String rightOperation) {
        this.rightOperation = rightOperation;
    }

    public Float getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(Float totalScore) {
        this.totalScore = totalScore;
    }

    public Float getUnitScore() {
        return unitScore;
    }

    public void setUnitScore(Float unitScore) {
        this.unitScore = unitScore;
    }

    /**
     * Stays null until a score is set, unlike isScored, which starts as false, and scoreTime,
     * which starts at 0.
     */
    public Float getOperationScore() {
        return operationScore;
    }

    public void setOperationScore(Float operationScore) {
        this.operationScore = operationScore;
    }

    public String getMainItemID() {
        return mainItemID;
    }

    public void setMainItemID(String mainItemID) {
        this.mainItemID = mainItemID;
    }

    public boolean getIsScored() {
        return isScored;
    }

    public void setIsScored(boolean isScored) {
        this.isScored = isScored;
    }

    public long getScoreTime() {
        return scoreTime;
    }

    public void setScoreTime(long scoreTime) {
        this.scoreTime = scoreTime;
    }
}
