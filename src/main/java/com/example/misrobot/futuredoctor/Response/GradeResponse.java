/*
 * Generic container for a reply that carries a command, an error code and description, a
 * scoresheet code, an operation time, and a list of caller-chosen T1 elements. GradeItem describes
 * one graded entry with text, scores and a list of T2 attachments. SubAttachment is a plain
 * url/title pair that can serve as that attachment type, although nothing in the class enforces
 * this pairing. Several GradeItem getters replace null with a default value: the two content texts
 * become NULL_CONTENT, and the two boolean flags become false.
 */
package com.example.misrobot.futuredoctor.Response;

import java.util.ArrayList;

public class GradeResponse <T1, T2>{
    private String command;
    private String errcode;
    private String errdesc;
    private String scoresheetcode;
    private String operatetime;
    private ArrayList<T1> queryresult;
    /**
     * Placeholder text that getOpstepcontent and getGradeItemContent return whenever their fields
     * are null.
     */
    private static final String NULL_CONTENT = "无内容";
    /**
     * Because this nested class is static, it cannot use the outer class's type parameters. Its T2
     * is therefore a separate parameter that the caller binds independently.
     */
    public static class GradeItem <T2>{
        private String itemno;
        private String opstepcontent;
        private String rightoperation;
        private String gradeitemcontent;
        private String gradeitemscore;
        private String subitemcontent;
        private Float subitemscore;
        private String deducting;
        private ArrayList<T2> subattachment;
        private Float adjuststepunit;
        private Boolean isinput;
        public Boolean getIsInput(){

            // A missing value reads as false, so callers never have to unbox a null.
            return isinput==null?false:isinput;

        }
        public void setIsInput(Boolean isinput){
            this.isinput=isinput;
        }
        public String getItemno() {
            return itemno;
        }

        public void setItemNo(String itemno) {
            this.itemno = itemno;
        }

        public String getOpstepcontent() {
            // The getter writes the placeholder into the field itself, so after the first read the
            // field is no longer null, and any later code that reads the object's state sees the
            // placeholder.
            if(opstepcontent==null){
                opstepcontent=NULL_CONTENT;
            }
            return opstepcontent;
        }

        public void setOpstepContent(String opstepcontent) {
            this.opstepcontent = opstepcontent;
        }

        public String getRightOperation() {
            return rightoperation;
        }

        public void setRightOperation(String rightoperation) {
            this.rightoperation = rightoperation;
        }

        public String getGradeItemContent() {
            if(gradeitemcontent==null){
                gradeitemcontent=NULL_CONTENT;
            }
            return gradeitemcontent;
        }

        public void setGradeItemContent(String gradeitemcontent) {
            this.gradeitemcontent = gradeitemcontent;
        }

        public String getGradeItemScore() {
            return gradeitemscore;
        }

        public void setGradeItemScore(String gradeitemscore) {
            this.gradeitemscore = gradeitemscore;
        }

        public String getSubItemContent() {
            return subitemcontent;
        }

        public void setSubItemContent(String subitemcontent) {
            this.subitemcontent = subitemcontent;
        }

        public Float getSubItemScore() {
            return subitemscore;
        }

        public void setSubItemScore(Float subitemscore) {
            this.subitemscore = subitemscore;
        }

        public Boolean getDeducting() {
            // The flag is stored as text. Only "1" maps to true; null, "0" and any other string
            // map to false. For example, a stored "true" reads as false.
            if(deducting==null){
                return false;
            }
            if("0".equals(deducting)){
                return false;
            }else if("1".equals(deducting)){
                return true;
            }else{
                return false;
            }
        }

        public void setDeducting(Boolean deducting) {
            // The argument must not be null, because comparing it with false unboxes it. A true
            // value is stored as "1" and a false value as "0", so getDeducting returns the same
            // value.
            if(deducting==false){
                this.deducting = "0";
            }else{
                this.deducting = "1";
            }

        }
        /**
         * Stores the raw text without any checks; getDeducting interprets it later.
         */
        public void setDeducting(String deducting) {
            this.deducting = deducting;
        }

        public ArrayList<T2> getSubattachment() {
            return subattachment;
        }

        public void setSubattachment(ArrayList<T2> subattachment) {
            this.subattachment = subattachment;
        }

        public Float getAdjuststepunit() {
            return adjuststepunit;
        }

        public void setAdjuststepunit(Float adjuststepunit) {
            this.adjuststepunit = adjuststepunit;
        }
    }

    public static class SubAttachment{
        private String url;
        private String title;
        public String getTitle(){
            return title;
        }
        public String getUrl(){
            return url;
        }
        public void setTitle(String title){
            this.title=title;
        }
        public void setUrl(String url){
            this.url=url;
        }
    }

    /**
     * Returns the stored list reference itself, so changes made by the caller also change this
     * response.
     */
    public ArrayList<T1> getQueryresult() {
        return queryresult;
    }

    public void setQueryResult(ArrayList<T1> queryresult) {
        this.queryresult = queryresult;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getErrCode() {
        return errcode;
    }

    public void setErrCode(String errcode) {
        this.errcode = errcode;
    }

    public String getErrdesc() {
        return errdesc;
    }

    public void setErrdesc(String errdesc) {
        this.errdesc = errdesc;
    }

    public String getScoresheetCode() {
        return scoresheetcode;
    }

    public void setScoresheetCode(String scoresheetcode) {
        this.scoresheetcode = scoresheetcode;
    }

    public String getOperateTime() {
        return operatetime;
    }

    public void setOperateTime(String operatetime) {
        this.operatetime = operatetime;
    }

}
