/*
 * Hosts a grading screen that shows one of two fragments, picked by the "Tag" intent extra:
 * "course" gives CourseGradeFragment and "mark" gives MarkGradeFragment. The activity parses the
 * JSON in the "MarkGradeActivity" extra into a BasicInfoResponse. It shows the student name and
 * subject from that data, and hands the score sheet code and the whole response to the active
 * fragment as arguments. Public setters let the final score and full marks be shown here, and both
 * timestamps are exposed. Save opens a confirm dialog that passes the displayed score to the
 * fragment's submitGrade. Back opens a give-up dialog that finishes with a tag-specific result
 * code.
 */
package com.example.misrobot.futuredoctor.Activity;

import ShapeLoading.ShapeLoadingDialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.Base.BaseFragment;
import com.example.misrobot.futuredoctor.Fragment.CourseGradeFragment;
import com.example.misrobot.futuredoctor.Fragment.MarkGradeFragment;
import com.example.misrobot.futuredoctor.Fragment.WebViewFragment;
import com.example.misrobot.futuredoctor.R;
import com.example.misrobot.futuredoctor.Response.BasicInfoResponse;
import com.example.utils.DateTimeUtils;
import com.example.utils.StringUtils;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_markgrade)
public class MarkGradeActivity extends BaseActivity{
    /**
     * This hides Activity.RESULT_OK, which is -1, inside this class, so setResult(RESULT_OK) here
     * reports 3 for the "mark" give-up path. Callers must compare against
     * MarkGradeActivity.RESULT_OK.
     */
    public static int RESULT_OK = 3;
    /**
     * Result code for giving up on the "course" path.
     */
    public static  int RESULT_OK_COURSE = 2;
    /**
     * Passed to the MarkGradeFragment constructor, both in initView and, as the same literal, in
     * switchFragment.
     */
    public static final String GET_SCORE_SHEET_CODE_TAG = "GradeItemListTag";
    public static final String GET_COURSE_SHEET_CODE_TAG = "CourseItemListTag";
    @ViewInject(R.id.toobar_title)
    private TextView mTextViewTitle;
    @ViewInject(R.id.fragment_inflate_layout)
    private LinearLayout mLinearLayout;
    @ViewInject(R.id.Candidate_name)
    private TextView mTextViewCandidate_name;
    @ViewInject(R.id.Candidate_socre)
    private TextView mTextViewCandidate_score;
    @ViewInject(R.id.Full_marks_socre)
    public TextView mTextViewFull_marks_socre;
    //Fragment管理者
    private FragmentManager mFragmentManager = null;
    private FragmentTransaction mFragmentTransaction = null;
    //评分打分 fragment
    private MarkGradeFragment mMarkGradeFragment = null;
    //评分打分course fragment
    private CourseGradeFragment mCourseGradeFragment = null;
    //当前显示的fragment
    private BaseFragment mCurrentFragment = null;
    //webview fragment
    private WebViewFragment mWebViewFragment = null;

    private ShapeLoadingDialog mShapeLoadingDialog = null;
    /**
     * Holds "mark" or "course" for a working screen; any other value leaves both fragments and
     * mFragmentManager unset.
     */
    private String mTag ;
    /**
     * Stays null until setBasicInfoResponseData parses every required key.
     */
    BasicInfoResponse res = null;
    /**
     * Both times are milliseconds from DateTimeUtils.getCurrentDateTimeMills.
     */
    private long mStartTime = 0;
    private long mEndTime = 0;
    private String mJsonContent = null;
    /**
     * One slot shared by the back and submit dialogs, so onKeyDown can tell whether a dialog is
     * open.
     */
    private  Dialog mDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView() ;
        initData();
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    protected void initView() {
        Intent intent = getIntent();
        mTag = intent.getStringExtra("Tag");
        // Exactly one of the two branches can run, since mTag equals at most one of the strings.
        if(mTag != null && mTag.equals("course")){
            mJsonContent = intent.getStringExtra("MarkGradeActivity");
            /**
             * 获取片段管理器
             */
            mFragmentManager = getSupportFragmentManager();//增强的FragmentActivity方法,不然不支持事务
            /**
             * 获取片段事务开始改变
             */
            mFragmentTransaction = mFragmentManager.beginTransaction();  //不可重复利用
            mCourseGradeFragment = new CourseGradeFragment(GET_COURSE_SHEET_CODE_TAG);
            // The fragment was built on the line above, so isAdded is false and it is always added
            // and made current.
            if (!mCourseGradeFragment.isAdded()) {
                mFragmentTransaction.add(R.id.fragment_inflate_layout, mCourseGradeFragment, "CourseGradeFragment").commit();
                mCurrentFragment = mCourseGradeFragment; //更换当前页面为 mCourseGradeFragment
            }

            // An absent or empty extra skips the parse, leaving res null and the name and title
            // views at their layout text.
            if (!StringUtils.nullOrEmpty(mJsonContent)) {
                setBasicInfoResponseData(mJsonContent);
            }
        }

        if(mTag != null && mTag.equals("mark")){
            mJsonContent = intent.getStringExtra("MarkGradeActivity");
            /**
             * 获取片段管理器
             */
            mFragmentManager = getSupportFragmentManager();//增强的FragmentActivity方法,不然不支持事务
            /**
             * 获取片段事务开始改变
             */
            mFragmentTransaction = mFragmentManager.beginTransaction();  //不可重复利用
            mMarkGradeFragment = new MarkGradeFragment(GET_SCORE_SHEET_CODE_TAG);
            if (!mMarkGradeFragment.isAdded()) {
                mFragmentTransaction.add(R.id.fragment_inflate_layout, mMarkGradeFragment, "MarkGradeFragment").commit();
                mCurrentFragment = mMarkGradeFragment; //更换当前页面为 mMarkGradeFragment
            }

            if (!StringUtils.nullOrEmpty(mJsonContent)) {
                setBasicInfoResponseData(mJsonContent);
            }
        }

        /**当前开始批改的时间*/
        this.setStartTime(DateTimeUtils.getCurrentDateTimeMills());
    }

    @Override
    protected void initData() {

    }

    /**
     *  获取上报的一些信息
     */
    private void setBasicInfoResponseData(String jsonContent){
        if (jsonContent != null){
            JSONObject jsonObject  = null;
            try {
                jsonObject = new JSONObject(jsonContent);
                // The JSON keys "stuname" and "learnname" fill studentname and subject, and
                // "dispalyname" must be spelled that way in the payload.
                final String examineeid,examid,placeid,placeroomnum,dispalyname,examinerid,scoresheetcode,scoretype,learnid,studentname,subject;
                // getString throws JSONException on any missing key. The whole parse is then
                // abandoned: res stays null, the name and title views keep their layout text and
                // a toast says the data is wrong.
                examineeid = jsonObject.getString("examineeid");
                examid = jsonObject.getString("examid");
                placeid = jsonObject.getString("placeid");
                placeroomnum = jsonObject.getString("placeroomnum");
                dispalyname = jsonObject.getString("dispalyname");
                examinerid = jsonObject.getString("examinerid");
                scoresheetcode = jsonObject.getString("scoresheetcode");
                scoretype = jsonObject.getString("scoretype");
                learnid = jsonObject.getString("learnid");
                studentname = jsonObject.getString("stuname");
                subject = jsonObject.getString("learnname");
                res = new BasicInfoResponse(examineeid,examid,placeid, placeroomnum,dispalyname,examinerid,
                        scoresheetcode,scoretype ,learnid,studentname,subject);
                mTextViewCandidate_name.setText(studentname);
                mTextViewTitle.setText(subject);
                // Only the fragment matching the tag gets arguments: "mScoreSheetCode" for the
                // sheet lookup and "res" as the full parcelable response.
                if(mMarkGradeFragment != null && mTag.equals("mark")){
                    Bundle bundle = new Bundle();
                    if(res != null){
                        bundle.putString("mScoreSheetCode", res.getScoresheetcode());
                        bundle.putParcelable("res", res);
                        mMarkGradeFragment.setArguments(bundle);
                    }
                }

                if( mCourseGradeFragment != null && mTag.equals("course")){
                    Bundle bundle = new Bundle();
                    if(res != null){
                        bundle.putString("mScoreSheetCode", res.getScoresheetcode());
                        bundle.putParcelable("res", res);
                        mCourseGradeFragment.setArguments(bundle);
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
                showToast("数据有误");
            }
        }else {
            showToast("数据有误");
        }
    }
    @Override
    protected void exceptionExitSave() {

    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Back never reaches super.onKeyDown; it either closes the open dialog or asks for
     * confirmation. All other keys go through the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
                // Clearing the slot makes the next Back press open the give-up dialog instead of
                // trying to dismiss again.
                mDialog = null;
            }else {
                back(null);
            }
            ret =  false;//不返回，自己处理
        } else {
            ret =  super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Event(value = R.id.btn_save)
    private void submitScore(View view){
        //提交评分
        popSubmitDialog();
    }
    @Event(value = R.id.button_back)
    private void back(View view){
        //返回页面
        popBackDialog();
    }

    /**
     * Lazily builds a MarkGradeFragment from res, then hides the current fragment and adds or
     * shows the target, so hidden fragments keep their state. Only the "MarkGradeFragment" tag
     * selects a fragment. mFragmentManager must already be set, which needs initView to have seen
     * a known tag.
     */
    public synchronized void switchFragment(String fragmentTag) {
        BaseFragment addFragment = null;
        switch (fragmentTag) {
            case "MarkGradeFragment":
                if (mMarkGradeFragment == null) {
                    Bundle bundle = new Bundle();
                    if (!StringUtils.nullOrEmpty(res)) {
                        mMarkGradeFragment = new MarkGradeFragment("GradeItemListTag");
                        bundle.putString("mScoreSheetCode", res.getScoresheetcode());
                        bundle.putParcelable("res", res);
                        mMarkGradeFragment.setArguments(bundle);
                    }
                }
                addFragment = mMarkGradeFragment;
                break;
            default:
                break;
        }
        if(mCurrentFragment != addFragment) {
            // A committed transaction cannot be reused, so each switch begins a fresh one.
            mFragmentTransaction = mFragmentManager.beginTransaction(); //一定要写在内部才能变换
            // The first switch adds the fragment under fragmentTag, and later switches just show
            // it again.
            if (!addFragment.isAdded()) {
                mFragmentTransaction.hide(mCurrentFragment).add(R.id.fragment_inflate_layout, addFragment, fragmentTag).commit();
            } else {
                mFragmentTransaction.hide(mCurrentFragment).show(addFragment).commit();
            }
            mCurrentFragment = addFragment;
        }
    }



    public BaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Builds the give-up confirmation as a centred, untitled dialog, 30% of the display height
     * tall and as wide as its content. For example, an 800 px tall display gives a height of 240.
     */
    public void popBackDialog(){
        mDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_back,null);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题栏
        mDialog.setContentView(dialogView);
        mDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_dialog);
        mDialog.show();
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0,0,0,0);
        WindowManager.LayoutParams lp = window.getAttributes();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); //为获取屏幕宽、高
        lp.height = (int)(d.getHeight() * 0.3); //高度设置 30%
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT; //宽度设置为内容宽度
        window.setAttributes(lp);

        final Button mButtonMissExam = (Button)dialogView.findViewById(R.id.btn_give_up);
        final Button mButtonCancel = (Button)dialogView.findViewById(R.id.btn_cancle);

        mButtonMissExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Give-up finishes with an empty result Intent: 3 for "mark" or 2 for "course".
                // With neither fragment matching, only the dialog closes.
                mDialog.dismiss();

                if(mMarkGradeFragment != null && mTag.equals("mark")){
                    Intent intent = new Intent();
                    setResult(RESULT_OK,intent);
                    finish();
                }

                if (mCourseGradeFragment != null && mTag.equals("course")) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK_COURSE, intent);
                    finish();
                }
            }
        });
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }

    /**
     * Stamps the end time each time the dialog opens, so cancelling and reopening moves it
     * forward. The dialog has the same geometry as the back dialog and echoes the name, subject
     * and score already on screen.
     */
    public void popSubmitDialog(){
        this.setEndTime(DateTimeUtils.getCurrentDateTimeMills());
        mDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_submit,null);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题栏
        mDialog.setContentView(dialogView);
        mDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_dialog);
        mDialog.show();
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0,0,0,0);
        WindowManager.LayoutParams lp = window.getAttributes();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); //为获取屏幕宽、高
        lp.height = (int)(d.getHeight() * 0.3); //高度设置 30%
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT; //宽度设置为内容宽度
        window.setAttributes(lp);
        final Button mButtonSubmit = (Button)dialogView.findViewById(R.id.btn_submit_submit);
        final Button mButtonSubmitCancel = (Button)dialogView.findViewById(R.id.btn_submit_cancle);
        final TextView mTextViewDialog_name = (TextView)dialogView.findViewById(R.id.txt_dialog_name);
        final TextView mTextViewDialog_Subject = (TextView)dialogView.findViewById(R.id.txt_dialog_Subject);
        final TextView mTextViewDialog_Socre = (TextView)dialogView.findViewById(R.id.txt_dialog_Socre);
        mTextViewDialog_name.setText(mTextViewCandidate_name.getText());
        mTextViewDialog_Subject.setText(mTextViewTitle.getText());
        // The dialog score gets the "分" unit suffix, for example "85" shows as "85分".
        mTextViewDialog_Socre.setText(mTextViewCandidate_score.getText() + "分");
        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                //提交分数
                if( mMarkGradeFragment != null && mTag.equals("mark")){
                    // The "" + CharSequence turns the displayed score text into a String, so what
                    // is submitted is exactly what the header shows.
                    mMarkGradeFragment.submitGrade("" + mTextViewCandidate_score.getText() );
                }

                if( mCourseGradeFragment != null && mTag.equals("course")){
                    mCourseGradeFragment.submitGrade("" + mTextViewCandidate_score.getText() );
                }
            }

        });
        mButtonSubmitCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }

        });
    }

    /**
     * 设置最终得分
     */
    public void setScored(String scored){

        // This text is both shown in the header and later copied into the submit dialog and passed
        // to submitGrade.
        mTextViewCandidate_score.setText(scored);
    }

    /***
     * 获取子fragment的分数
     */

    public Float getScored(){
        // Delegates to the active fragment with a null argument, and returns 0f when no fragment
        // matches the tag.
        if(mMarkGradeFragment != null&& mTag.equals("mark")){
            return mMarkGradeFragment.getScore(null);
        }

        if(mCourseGradeFragment != null && mTag.equals("course")){
            return mCourseGradeFragment.getScore(null);
        }
       return 0f;
    }

    /***
     * 设置满分的分数！
     * @param fullScore
     */

    public void setFullScore(String fullScore){
        // Rounds half-up to a whole number, for example "99.5" becomes "100" and "87.4" becomes
        // "87", giving "/满分100分". A non-numeric string throws NumberFormatException.
        String s = new BigDecimal(fullScore).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
        mTextViewFull_marks_socre.setText("/满分"+s+"分");

    }

    /**
     *设置得分项目开始批改的时间
     */
    public void  setStartTime(long mStartTime){
        this.mStartTime = mStartTime;
    }

    /*
    *设置得分项目最后批改的结束时间
    */
    public void setEndTime(long endTime){
        this.mEndTime = endTime;
    }

    public long getEndTime(){
       // mEndTime stays 0 until the submit dialog first opens.
       return StringUtils.nullOrEmpty(mEndTime) ? 0 : Long.valueOf(mEndTime);
    }

    public long getStartTime(){
        return this.mStartTime;
    }

}
