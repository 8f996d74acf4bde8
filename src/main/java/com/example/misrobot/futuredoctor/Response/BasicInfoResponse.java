/*
 * Holds eleven string fields, each with a getter and setter, and lets them travel between Android
 * components as a Parcelable. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor reads them back in that same order. CREATOR is the entry point the platform uses to
 * run that constructor. The eleven-argument public constructor takes its values positionally in
 * the same order as the parcel, not the order in which the fields are declared.
 */
package com.example.misrobot.futuredoctor.Response;

import android.os.Parcel;
import android.os.Parcelable;

public class BasicInfoResponse implements Parcelable{
    /**
     * These three fields are declared first but are written and read last in the parcel, after
     * scoretype.
     */
    private String learnid;
    private String studentname;
    private String subject;

    private String examineeid;
    private String examid;
    private String placeid;
    private String placeroomnum;
    private String dispalyname;
    private String examinerid;
    private String scoresheetcode;
    private String scoretype;

    public String getLearnid(){
        return learnid;
    }
    public void setLearnid(String learnid){
        this.learnid=learnid;
    }
    public String getStudentname(){return studentname;}
    public void setStudentname(String studentname){this.studentname=studentname;}
    public String getSubject(){
        return subject;
    }
    public void setSubject(String subject){
        this.subject=subject;
    }
    //parcelable start
    protected BasicInfoResponse(Parcel in) {
        // Must read in exactly the order writeToParcel writes. Every entry is an untyped string,
        // so changing one order without the other silently moves values into the wrong fields
        // instead of failing.
        examineeid = in.readString();
        examid = in.readString();
        placeid = in.readString();
        placeroomnum = in.readString();
        dispalyname = in.readString();
        examinerid = in.readString();
        scoresheetcode = in.readString();
        scoretype = in.readString();
        learnid = in.readString();
        studentname = in.readString();
        subject = in.readString();
    }

    /**
     * Android finds the unmarshalling factory by looking up a public static field with exactly
     * this name, so renaming it or making it non-static breaks reading the object back from a
     * Parcel.
     */
    public static final Creator<BasicInfoResponse> CREATOR = new Creator<BasicInfoResponse>() {
        @Override
        public BasicInfoResponse createFromParcel(Parcel in) {
            return new BasicInfoResponse(in);
        }

        @Override
        public BasicInfoResponse[] newArray(int size) {
            // Returns an array of the requested length with every slot null; the platform fills it
            // when a typed array of these objects is unparceled.
            return new BasicInfoResponse[size];
        }
    };
    //parcelable end
    public String getExamineeid() {
        return examineeid;
    }

    public String getExamid() {
        return examid;
    }

    public String getPlaceid() {
        return placeid;
    }

    public String getPlaceroomnum() {
        return placeroomnum;
    }

    public String getDispalyname() {
        return dispalyname;
    }

    public String getExaminerid() {
        return examinerid;
    }

    public String getScoresheetcode() {
        return scoresheetcode;
    }

    public String getScoretype() {
        return scoretype;
    }
    public void setExamineeid(String examineeid) {
        this.examineeid = examineeid;
    }

    public void setExamid(String examid) {
        this.examid = examid;
    }

    public void setPlaceid(String placeid) {
        this.placeid = placeid;
    }

    public void setPlaceroomnum(String placeroomnum) {
        this.placeroomnum = placeroomnum;
    }

    public void setDispalyname(String dispalyname) {
        this.dispalyname = dispalyname;
    }

    public void setExaminerid(String examinerid) {
        this.examinerid = examinerid;
    }

    public void setScoresheetcode(String scoresheetcode) {
        this.scoresheetcode = scoresheetcode;
    }
    public void setScoretype(String scoretype) {
        this.scoretype = scoretype;
    }


    /**
     * All eleven parameters are Strings, so swapping two arguments still compiles but stores the
     * values in the wrong fields. The order here matches the parcel order, with the first eight
     * values followed by learnid, studentname and subject.
     */
    public BasicInfoResponse(String examineeid, String examid,
                             String placeid, String placeroomnum,
                             String dispalyname, String examinerid,
                             String scoresheetcode, String scoretype,
                             String learnid,String studentname,String subject) {
        this.examineeid = examineeid;
        this.examid = examid;
        this.placeid = placeid;
        this.placeroomnum = placeroomnum;
        this.dispalyname = dispalyname;
        this.examinerid = examinerid;
        this.scoresheetcode = scoresheetcode;
        this.scoretype = scoretype;
        this.learnid=learnid;
        this.studentname=studentname;
        this.subject=subject;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written and no file descriptors are included.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns it as null, so unset fields survive a
        // round trip as null rather than as empty strings.
        dest.writeString(examineeid);
        dest.writeString(examid);
        dest.writeString(placeid);
        dest.writeString(placeroomnum);
        dest.writeString(dispalyname);
        dest.writeString(examinerid);
        dest.writeString(scoresheetcode);
        dest.writeString(scoretype);
        dest.writeString(learnid);
        dest.writeString(studentname);
        dest.writeString(subject);
    }
}
