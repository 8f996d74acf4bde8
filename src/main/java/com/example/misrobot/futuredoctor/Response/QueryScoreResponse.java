/*
 * Holds a score-query reply: a command, an error code and description, a total score, two further
 * score strings, and a list of T elements. ScoreBean is an element type holding an item number, a
 * score and a time. Every value is kept as a String, so any numeric parsing or comparison is left
 * to the callers.
 */
package com.example.misrobot.futuredoctor.Response;

import java.util.ArrayList;

public class QueryScoreResponse<T> {
    private String command;
    private String errcode;
    private String errdesc;
    private String totalscore;
    private String anotherscore;
    private String maxdifference;
    private ArrayList<T> scoreitems;
    public static class ScoreBean{
        private String itemno;
        private String score;
        private String scoretime;
        /**
         * ScoreBean declares only this all-arguments constructor, so it has no no-argument
         * constructor.
         */
        public ScoreBean(String itemno,String score,String scoretime){
            this.itemno=itemno;
            this.score=score;
            this.scoretime=scoretime;
        }
        public String getItemno() {
            return itemno;
        }
        public String getScore() {
            return score;
        }
        public String getScoretime() {
            return scoretime;
        }
        public void setItemno(String itemno) {
            this.itemno = itemno;
        }
        public void setScore(String score) {
            this.score = score;
        }
        public void setScoretime(String scoretime) {
            this.scoretime = scoretime;
        }
    }

    public String getCommand(){
        return command;
    }
    public String getErrcode(){
        return errcode;
    }
    public String getErrdesc(){
        return errdesc;
    }
    public String getTotalscore(){
        return totalscore;
    }
    /**
     * This accessor pair is named queryresult but reads and writes the scoreitems field, so both
     * names refer to the same list. The getter returns that list itself rather than a copy.
     */
    public ArrayList<T> getQueryresult(){
        return scoreitems;
    }
    public void setCommand(String command){
        this.command=command;
    }
    public void setErrcode(String errcode){
        this.errcode=errcode;
    }
    public void setErrdesc(String errdesc){
        this.errdesc=errdesc;
    }
    public void setTotalscore(String totalscore){
        this.totalscore=totalscore;
    }
    public void setQueryresult(ArrayList<T> queryresult){
        this.scoreitems=queryresult;
    }

    public String getAnotherscore() {
        return anotherscore;
    }

    public void setAnotherscore(String anotherscore) {
        this.anotherscore = anotherscore;
    }

    public String getMaxdifference() {
        return maxdifference;
    }

    public void setMaxdifference(String maxdifference) {
        this.maxdifference = maxdifference;
    }
}
