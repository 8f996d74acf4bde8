/*
 * Runs the course-assessment scoring screen. It fetches a score sheet from the
 * grade/getgradeitemlist service and groups the rows into main items by step content, with scored
 * sub items under each. It shows them in a pinned-header list through ContentAdapter. Network
 * callbacks pass their outcome to mMsgHandler as message codes, and handleMessage builds the list,
 * records the start time on MarkGradeActivity, or shows retry dialogs. Each score change the
 * adapter reports recomputes the total shown by the host activity. submitGrade later posts every
 * sub item's score to grade/submitckscore and finishes the activity on success.
 */
package com.example.misrobot.futuredoctor.Fragment;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import PinnedHeaderListView.PinnedHeaderListView_2;

import ShapeLoading.ShapeLoadingDialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.example.misrobot.futuredoctor.Activity.MarkGradeActivity;
import com.example.misrobot.futuredoctor.Adapter.ContentAdapter;
import com.example.misrobot.futuredoctor.Base.BaseFragment;
import com.example.misrobot.futuredoctor.Bean.MainItemBean;
import com.example.misrobot.futuredoctor.Bean.SubItemBean;
import com.example.misrobot.futuredoctor.R;
import com.example.misrobot.futuredoctor.Response.BasicInfoResponse;
import com.example.misrobot.futuredoctor.Response.GradeResponse;
import com.example.misrobot.futuredoctor.Response.QueryScoreResponse;
import com.example.misrobot.futuredoctor.Response.SubmitScoreResponse;
import com.example.utils.DateTimeUtils;
import com.example.utils.StringUtils;
import com.example.utils.UUIDGenerator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import http.OkHttpUtils;
import http.callback.StringCallback;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 课程考核评分
 */
@ContentView(R.layout.fragment_markgrade)
public class CourseGradeFragment extends BaseFragment {
    @ViewInject(R.id.lv_content)
    private PinnedHeaderListView_2 mPinnedSectionListView;

    /**
     * Host activity. It receives the full score, the running score and the start time, and its
     * getStartTime/getEndTime become the begintime and endtime of the submission. The cast in
     * onViewCreated requires this fragment to be hosted by MarkGradeActivity.
     */
    private MarkGradeActivity mMarkGradeActivity = null;
    private LayoutInflater mInflater = null;

    private String mScoreSheetCode = null;          // 评分表Code

    private ShapeLoadingDialog mShapeLoadingDialog = null;  // 进度对话框

    /**
     * The grouped score sheet, filled by the fetch callback. It holds one MainItemBean per
     * distinct step content, each created with a non-null sub-item list holding at least one
     * entry. The same list is handed to ContentAdapter and is read by getScore, getFullScore and
     * submitGrade.
     */
    private ArrayList<MainItemBean> mGradeItemDataList = new ArrayList<>();
    private ContentAdapter mContentAdapter = null;

    private String mTotalScore;

    /**
     * Rebuilt on every submitGrade call, with one ScoreBean per sub item in display order.
     */
    private ArrayList<QueryScoreResponse.ScoreBean> mScoreBeans = null;

    /**
     * Number of decimal places kept when individual scores and the full score are rounded, so 2
     * gives values like 3.75.
     */
    int scale = 2;            //设置位数
    /**
     * Rounds half up. getScore and getFullScore both use it with
     * scale.
     */
    int roundingMode= BigDecimal.ROUND_HALF_UP;    //表示四舍五入，可以选择其他舍值方式，例如去尾，等等.

    private Gson mGson = new Gson();

    private Float value = 0.0F;

    public CourseGradeFragment() {

    }

    /**
     * The argument is not stored. The score sheet code is taken only from the arguments bundle
     * read in onViewCreated.
     */
    @SuppressLint("ValidFragment")
    public CourseGradeFragment(String scoreSheetCodeTag) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reading the arguments must come before initData, because getGradeItemData sends
        // mScoreSheetCode and submitGrade later reads res.
        mMarkGradeActivity = (MarkGradeActivity)getActivity();
        mInflater = getLayoutInflater(savedInstanceState);

        Bundle bundle = getArguments();
        // When the bundle is reported absent, res and mScoreSheetCode stay null. The fetch then
        // carries no usable score sheet code, and submitGrade cannot read the exam identifiers
        // from res.
        if (!StringUtils.nullOrEmpty(bundle)) {
            res = bundle.getParcelable("res");
            mScoreSheetCode = bundle.getString("mScoreSheetCode");
        }

        initData();
        initView();
        initListener();
    }

    private void initListener() {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        getGradeItemData();
    }

    @Override
    protected void exceptionExitSave() {

    }

    /**
     * Runs only after a successful fetch, on the handler. It wires the adapter's afterClick
     * callback so that every score change recomputes the running total. It then computes the full
     * score and shows the initial running total, in which deduction items already count at their
     * full value.
     */
    private void initNormalGradeView() {
        if (mGradeItemDataList != null) {
            mContentAdapter = new ContentAdapter(getContext(), mGradeItemDataList);
            mPinnedSectionListView.setAdapter(mContentAdapter);
            mContentAdapter.setGetScoreInterface(new ContentAdapter.GetScoreInterface() {
                @Override
                public void afterClick(ArrayList<MainItemBean> data) {
                    updateScore(data);
                }
            });
            getFullScore();
            updateScore(mGradeItemDataList);
        }
    }

    /**
     * Message codes posted by the network callbacks and dispatched by mMsgHandler. Codes 1 and 2
     * answer the score-sheet fetch, and codes 3 and 4 answer the score submission.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1;
    private static final int MSG_GET_DATA_FAIL = 2;
    private static final int MSG_SUBMIT_SCORE_SUCCESS = 3;
    private static final int MSG_SUBMIT_SCORE_FAIL = 4;

    /**
     * Created without an explicit Looper, so it dispatches on the looper of the thread that
     * constructs the fragment. The view, dialog and activity work triggered by the network replies
     * happens here rather than in the callbacks.
     */
    public Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    // The start time is set only once the sheet has been built. submitGrade
                    // reports it, shifted by the global time difference, as begintime.
                    initNormalGradeView();
                    mMarkGradeActivity.setStartTime(getCurrentDateTimeMills());
                    break;
                case MSG_GET_DATA_FAIL:
                    getGradeItemListFail();
                    break;
                case MSG_SUBMIT_SCORE_SUCCESS:
                    if (mShapeLoadingDialog != null) {
                        mShapeLoadingDialog.dismiss();
                        mShapeLoadingDialog = null;
                    }
                    Intent intent = new Intent();
                    // A successful submission ends the screen with RESULT_OK_COURSE. The
                    // fetch-failure dialog's "否" button uses the same code.
                    getActivity().setResult(MarkGradeActivity.RESULT_OK_COURSE, intent);
                    getActivity().finish();
                    break;
                case MSG_SUBMIT_SCORE_FAIL:
                    if (mShapeLoadingDialog != null) {
                        mShapeLoadingDialog.dismiss();
                        mShapeLoadingDialog = null;
                    }
                    showSubmitScoreFail();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获取评分表Json数据
     */
    private void getGradeItemData() {
        String url = getUrl();
        String command = "grade/getgradeitemlist";
        JSONObject jsonObjectPack = new JSONObject();
        try {
            JSONObject json = new JSONObject();
            json.put("command", command);
            json.put("accountname","");
            json.put("sessionid", "");
            json.put("trainitemno", "");
            json.put("learntype", "");
            json.put("scoresheetcode", mScoreSheetCode);
            json.put("examid", "");
            json.put("stationid", "");
            jsonObjectPack.put("1", json);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON build failure only shows a toast and returns without posting a message, so no
            // retry dialog appears in that case.
            showToast("初始化Json出错！" + e);
            return;
        }

        OkHttpUtils
                .postString()
                .url(url+"misrobot-service/"+command)
                .addHeader("Connection", "close")
                .content(jsonObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback()
                {
                    @Override
                    public void onError(Call call, Exception e, int id)
                    {
                        mMsgHandler.obtainMessage(MSG_GET_DATA_FAIL).sendToTarget();
                    }

                    @Override
                    public void onResponse(String json, int id)
                    {
                        if (json == null) {
                            mMsgHandler.obtainMessage(MSG_GET_DATA_FAIL).sendToTarget();
                            return;
                        }
                        // A TypeToken is needed because Gson cannot recover the nested generic
                        // parameters of the map value from a plain Class.
                        Type gradeResponseType = new TypeToken<HashMap<String, GradeResponse<GradeResponse.GradeItem, GradeResponse.SubAttachment>>>(){}.getType();      // 解析评分表数据对象
                        GradeResponse<GradeResponse.GradeItem, GradeResponse.SubAttachment> gradeResponse = null;
                        try {
                            gradeResponse = ((HashMap<String, GradeResponse<GradeResponse.GradeItem, GradeResponse.SubAttachment>>) mGson.fromJson(json, gradeResponseType)).get("1");
                        } catch (Exception e) {
                            showToast("Json解析出错！" + e);
                            Log.i("Error json data", json);
                            mMsgHandler.obtainMessage(MSG_GET_DATA_FAIL).sendToTarget();
                            return;
                        }

                        // A reply without the entry under key "1" is a failure.
                        String tag = gradeResponse == null ? null : gradeResponse.getErrCode();
                        // Only errCode "0" counts as success. Any other code, or a missing "1"
                        // entry, posts MSG_GET_DATA_FAIL.
                        if ("0".equals(tag)){
                            ArrayList<GradeResponse.GradeItem> tempList = gradeResponse.getQueryresult();
                            // An empty or missing result list adds nothing, so the empty-list
                            // check below turns it into a failure with a toast.
                            if (tempList == null || tempList.size() <= 0)
                            {

                            }else {
                                // Rows are grouped by exact equality of opstepcontent with an
                                // existing main item. A group's id is the index of its first row,
                                // and sort numbers sub items within the current group. For
                                // contents A, A, B, group A gets id "0" with sorts 1 and 2, and
                                // group B gets id "2" with sort 1.
                                int sort = 0;
                                for (int i = 0; i<tempList.size(); i++){
                                    if (i == 0)
                                    {
                                        sort++;
                                        MainItemBean mainItemBean = new MainItemBean();
                                        mainItemBean.setId(i+"");
                                        mainItemBean.setLevel(1);
                                        mainItemBean.setContent(tempList.get(i).getOpstepcontent());
                                        SubItemBean subItemBean;
                                        ArrayList<SubItemBean> subItemBeanList = new ArrayList<>();
                                        subItemBean = new SubItemBean();
                                        subItemBean.setSubAttachments(tempList.get(i).getSubattachment());
                                        subItemBean.setContent(tempList.get(i).getGradeItemContent());
                                        subItemBean.setId(tempList.get(i).getItemno());
                                        subItemBean.setLevel(2);
                                        subItemBean.setDeducting(tempList.get(i).getDeducting());
                                        subItemBean.setIsInput(tempList.get(i).getIsInput());
                                        subItemBean.setSort(sort);
                                        subItemBean.setRightOperation(tempList.get(i).getRightOperation());
                                        subItemBean.setTotalScore(tempList.get(i).getSubItemScore());
                                        subItemBean.setUnitScore(tempList.get(i).getAdjuststepunit());
                                        // Deduction items start at their full sub-item score and
                                        // are marked down from there. Other items start at 0 and
                                        // are marked up.
                                        if (tempList.get(i).getDeducting()){
                                            subItemBean.setOperationScore(tempList.get(i).getSubItemScore());
                                        }else {
                                            subItemBean.setOperationScore(0f);
                                        }

                                        subItemBean.setMainItemID(i+"");
                                        subItemBeanList.add(subItemBean);
                                        mainItemBean.setSubItems(subItemBeanList);
                                        mGradeItemDataList.add(mainItemBean);
                                    }else {
                                        boolean ifFind = false;
                                        MainItemBean mainItemBean;
                                        SubItemBean subItemBean;
                                        for (int j = 0; j<mGradeItemDataList.size(); j++){
                                            // The sub-item list is fetched by reference, so the
                                            // add below appends to the stored group without a
                                            // setSubItems call.
                                            if (mGradeItemDataList.get(j).getContent().equals(tempList.get(i).getOpstepcontent())){
                                                ArrayList<SubItemBean> subItemBeanList = new ArrayList<>();
                                                if (mGradeItemDataList.get(j).getSubItems() != null){
                                                    subItemBeanList = mGradeItemDataList.get(j).getSubItems();
                                                }
                                                // sort is not reset when a row joins an existing
                                                // group, so the number keeps counting from the last
                                                // value assigned.
                                                sort++;
                                                subItemBean = new SubItemBean();
                                                subItemBean.setSubAttachments(tempList.get(i).getSubattachment());
                                                subItemBean.setContent(tempList.get(i).getGradeItemContent());
                                                subItemBean.setId(tempList.get(i).getItemno());
                                                subItemBean.setLevel(2);
                                                subItemBean.setDeducting(tempList.get(i).getDeducting());
                                                subItemBean.setIsInput(tempList.get(i).getIsInput());
                                                subItemBean.setSort(sort);
                                                subItemBean.setRightOperation(tempList.get(i).getRightOperation());
                                                subItemBean.setTotalScore(tempList.get(i).getSubItemScore());
                                                subItemBean.setUnitScore(tempList.get(i).getAdjuststepunit());
                                                if (tempList.get(i).getDeducting()){
                                                    subItemBean.setOperationScore(tempList.get(i).getSubItemScore());
                                                }else {
                                                    subItemBean.setOperationScore(0f);
                                                }
                                                subItemBean.setMainItemID(""+mGradeItemDataList.get(j).getId());
                                                subItemBeanList.add(subItemBean);
                                                ifFind = true;
                                                break;
                                            }
                                        }
                                        // No existing group matched, so a new main item is opened
                                        // and sort restarts at 1 for it.
                                        if (!ifFind){
                                            sort = 0;
                                            sort++;
                                            mainItemBean = new MainItemBean();
                                            mainItemBean.setId(i+"");
                                            mainItemBean.setLevel(1);
                                            mainItemBean.setContent(tempList.get(i).getOpstepcontent());
                                            ArrayList<SubItemBean> subItemBeanList = new ArrayList<>();
                                            subItemBean = new SubItemBean();
                                            subItemBean.setSubAttachments(tempList.get(i).getSubattachment());
                                            subItemBean.setContent(tempList.get(i).getGradeItemContent());
                                            subItemBean.setId(tempList.get(i).getItemno());
                                            subItemBean.setLevel(2);
                                            subItemBean.setDeducting(tempList.get(i).getDeducting());
                                            subItemBean.setIsInput(tempList.get(i).getIsInput());
                                            subItemBean.setSort(sort);
                                            subItemBean.setRightOperation(tempList.get(i).getRightOperation());
                                            subItemBean.setTotalScore(tempList.get(i).getSubItemScore());
                                            subItemBean.setUnitScore(tempList.get(i).getAdjuststepunit());
                                            if (tempList.get(i).getDeducting()){
                                                subItemBean.setOperationScore(tempList.get(i).getSubItemScore());
                                            }else {
                                                subItemBean.setOperationScore(0f);
                                            }
                                            subItemBean.setMainItemID(i+"");
                                            subItemBeanList.add(subItemBean);
                                            mainItemBean.setSubItems(subItemBeanList);
                                            mGradeItemDataList.add(mainItemBean);
                                        }
                                    }
                                }
                            }

                            // A success code with no usable rows is still treated as a failure, so
                            // the retry dialog appears.
                            if (mGradeItemDataList == null || mGradeItemDataList.isEmpty()) {
                                showToast("没有评分内容！");
                                mMsgHandler.obtainMessage(MSG_GET_DATA_FAIL).sendToTarget();

                            } else {
                                // 获取评分表数据成功
                                mMsgHandler.obtainMessage(MSG_GET_DATA_SUCCESS).sendToTarget();
                            }
                        }else {
                            mMsgHandler.obtainMessage(MSG_GET_DATA_FAIL).sendToTarget();
                        }
                    }
                });
    }

    /**
     * 获取评分表失败对话框
     */
    private void getGradeItemListFail() {
        // Non-cancelable dialog. "是" re-runs the fetch. "否" finishes the host activity with
        // RESULT_OK_COURSE without scoring.
        final NiftyDialogBuilder dialogBuilder_fail = NiftyDialogBuilder.getInstance(getActivity());
        dialogBuilder_fail
                .withTitle("获取评分表失败")
                .withTitleColor("#3DAADF")
                .withDividerColor("#11000000")
                .withMessage("获取评分表失败，是否需要继续？")
                .withMessageColor("#FF3DAADF")
                .withDialogColor("#FFFFFFFF")
                .isCancelableOnTouchOutside(false)
                .isCancelable(false)
                .withDuration(700)
                .withEffect(Effectstype.Shake)
                .withButton1Text("是")
                .withButton2Text("否")

                .setButton1Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The fetch appends to mGradeItemDataList without clearing it.
                        getGradeItemData();
                        dialogBuilder_fail.dismiss();
                    }
                })
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent finishIntent = new Intent();
                        getActivity().setResult(MarkGradeActivity.RESULT_OK_COURSE, finishIntent);
                        getActivity().finish();
                        dialogBuilder_fail.dismiss();
                    }
                })
                .show();
    }

    /**
     * @param data 列表数据对象
     * @return 总分
     * 获取考核成绩
     */
    public Float getScore(ArrayList<MainItemBean> data) {
        BigDecimal score = new BigDecimal(0);
        if (data == null || data.isEmpty()) {
            data = mGradeItemDataList;
        }
        if (data != null && !data.isEmpty()) {
            for (MainItemBean mainBean : data) {
                ArrayList<SubItemBean> subBeans = mainBean.getSubItems();
                if (subBeans != null && !subBeans.isEmpty()) {
                    for (SubItemBean subBean : subBeans) {
                        Float opScore = subBean.getOperationScore();
                        if (opScore < 0) {
                            continue;
                        }
                        Float allScore = subBean.getTotalScore();
                        Boolean deducing = subBean.getDeducting();
                        // BigDecimal is built from the float's exact binary value and then
                        // rounded, so 0.333f contributes exactly 0.33.
                        score = score.add(new BigDecimal(opScore).setScale(scale,roundingMode));
                    }
                }
            }
            return score.floatValue();
        }
        return score.floatValue();
    }

    /**
     * 获取总分
     */
    private void getFullScore() {
        BigDecimal fullScore = new BigDecimal(0);
        for (int i = 0; i < mGradeItemDataList.size(); i++) {
            ArrayList<SubItemBean> subItems = mGradeItemDataList.get(i).getSubItems();
            for (int j = 0; j < subItems.size(); j++) {
                BigDecimal miniScore = new BigDecimal(subItems.get(j).getTotalScore().floatValue());
                // BigDecimal is immutable and this result is not assigned, so the values are only
                // rounded once, at the end, after summing.
                miniScore.setScale(scale, roundingMode);
                fullScore = fullScore.add(miniScore);
            }
        }
        fullScore = fullScore.setScale(scale, roundingMode);
        mMarkGradeActivity.setFullScore(String.valueOf(fullScore));
    }

    /**
     * Publishes getScore through Float's string form, so 3.75 is shown as "3.75" and 15 as "15.0".
     */
    private void updateScore(ArrayList<MainItemBean> data) {
        mMarkGradeActivity.setScored(String.valueOf(getScore(data)));
    }

    /**
     * Basic exam information taken from the "res" argument. submitGrade reads the examinee, exam,
     * place, examiner, score sheet code and score type from it, so it must be non-null before
     * submission.
     */
    private BasicInfoResponse res = null;

    /**
     * 判断评分是否完成
     */
    private boolean isFinishScore() {
        for (int i = 0; i < mGradeItemDataList.size(); i++) {
            ArrayList<SubItemBean> subItems = mGradeItemDataList.get(i).getSubItems();
            for (int j = 0; j < subItems.size(); j++) {
                if (!subItems.get(j).getIsScored()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取系统日期和时间（时间毫秒数）
     */
    public static long getCurrentDateTimeMills() {
        return System.currentTimeMillis();
    }

    /**
     * 提交成绩
     *
     * @param totalscore 成绩
     */
    public void submitGrade(String totalscore) {

        mTotalScore = String.valueOf(getScore(mGradeItemDataList));
        // 显示加载对话框
        mShapeLoadingDialog = new ShapeLoadingDialog(getActivity());
        mShapeLoadingDialog.setCanceledOnTouchOutside(false);
        mShapeLoadingDialog.setLoadingText("正在提交成绩...");
        mShapeLoadingDialog.show();

        // Reset before the rebuild so that a retry does not keep the entries from a previous
        // attempt.
        if(mScoreBeans == null){
            mScoreBeans = new ArrayList<>();
        }else {
            mScoreBeans.clear();
        }

        String url = getUrl();
        String command = "grade/submitckscore";
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectPack = new JSONObject();
        try {
            jsonObject.put("command",command);
            jsonObject.put("uniqueid",UUIDGenerator.getUUID());
            jsonObject.put("examineeid",res.getExamineeid());
            jsonObject.put("examid",res.getExamid());
            jsonObject.put("placeid",res.getPlaceid());
            jsonObject.put("examinerid",res.getExaminerid());
            jsonObject.put("questionid","");
            jsonObject.put("totalscore", mTotalScore);
            // Both timestamps are the activity's recorded times plus the global system time
            // difference, formatted by DateTimeUtils.
            long begintime = mMarkGradeActivity.getStartTime()+getGlobalInfo().getSystemTimeDiff();
            long endtime = mMarkGradeActivity.getEndTime()+getGlobalInfo().getSystemTimeDiff();
            jsonObject.put("begintime", DateTimeUtils.DateTimeToString(begintime));
            jsonObject.put("endtime",DateTimeUtils.DateTimeToString(endtime));
            jsonObject.put("scoresheetcode",res.getScoresheetcode());
            jsonObject.put("scoretype",res.getScoretype());
            jsonObject.put("status","2");

            int mainItemCount = mGradeItemDataList.size();  // 大条目数量
            JSONArray scoreitemArray = new JSONArray();

            for (int i = 0; i < mainItemCount; i++){ // 循环大条目列表

                ArrayList<SubItemBean> subItemsList = mGradeItemDataList.get(i).getSubItems();
                int subItemCount = subItemsList.size();
                for (int j = 0; j < subItemCount; j++)
                {
                    SubItemBean tempSubItem = subItemsList.get(j);
                    // The score time goes through String.valueOf and is then parsed back with
                    // Long.valueOf below. Its string form must therefore parse as a long, so each
                    // sub item needs a score time before submission.
                    QueryScoreResponse.ScoreBean scoreBean = new QueryScoreResponse.ScoreBean(tempSubItem.getId(), String.valueOf(tempSubItem.getOperationScore()), String.valueOf(tempSubItem.getScoreTime()));

                    JSONObject jsonObjectTemp = new JSONObject();
                    jsonObjectTemp.put("itemno",scoreBean.getItemno());
                    jsonObjectTemp.put("score",scoreBean.getScore());
                    jsonObjectTemp.put("scoretime",DateTimeUtils.DateTimeToString(Long.valueOf(scoreBean.getScoretime())));
                    scoreitemArray.put(jsonObjectTemp);

                    mScoreBeans.add(scoreBean);
                }
            }
            jsonObject.put("scoreitems",scoreitemArray);
            jsonObjectPack.put("1",jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
            if (mShapeLoadingDialog != null) {
                mShapeLoadingDialog.dismiss();
                mShapeLoadingDialog = null;
            }
            showToast("初始化Json出错！" + e);
            return;
        }

        OkHttpUtils
                .postString()
                .url(url + "misrobot-service/" + command)
                .addHeader("Connection", "close")
                .content(jsonObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback()
                {
                    @Override
                    public void onError(Call call, Exception e, int id)
                    {
                        System.out.print(e.getMessage());
                        showToast(getActivity().getResources().getString(R.string.net_connect_error));

                        // A network error leads to the resubmit dialog through
                        // MSG_SUBMIT_SCORE_FAIL.
                        mMsgHandler.obtainMessage(MSG_SUBMIT_SCORE_FAIL).sendToTarget();
                    }

                    @Override
                    public void onResponse(String json, int id)
                    {
                        System.out.print(json);
                        Type submitScoreType = new TypeToken<HashMap<String, SubmitScoreResponse>>() {}.getType();      // 解析提交成绩返回对象
                        SubmitScoreResponse Response = null;
                        try {
                            Response = ((HashMap<String, SubmitScoreResponse>) mGson.fromJson(json, submitScoreType)).get("1");
                        } catch (Exception e){
                            showToast("Json解析出错！" + e);
                            if (mShapeLoadingDialog != null) {
                                mShapeLoadingDialog.dismiss();
                                mShapeLoadingDialog = null;
                            }
                            return;
                        }

                        if (Response != null)
                        {
                            // Success requires the echoed command to match and errCode "0". Only
                            // then does the activity finish with RESULT_OK_COURSE; any other
                            // reply is a failure.
                            if ("grade/submitckscore".equals(Response.getCommand()))
                            {
                                if (Response.getErrCode().equals("0"))    // 成绩提交成功
                                {
                                    String scoreID = Response.getScoreID();
                                    mMsgHandler.obtainMessage(MSG_SUBMIT_SCORE_SUCCESS).sendToTarget();
                                }
                                else    // 成绩提交失败
                                {
                                    String errMsg = Response.getErrdesc();
                                    Log.e("SubmitScoreFail", errMsg);
                                    mMsgHandler.obtainMessage(MSG_SUBMIT_SCORE_FAIL).sendToTarget();
                                }
                            }
                            else
                            {
                                mMsgHandler.obtainMessage(MSG_SUBMIT_SCORE_FAIL).sendToTarget();
                            }
                        }
                        else
                        {
                            // A parsed reply without a "1" entry is reported as a data format
                            // error and treated as a failed submission.
                            showToast(getActivity().getResources().getString(R.string.data_format_error));
                            mMsgHandler.obtainMessage(MSG_SUBMIT_SCORE_FAIL).sendToTarget();
                        }
                    }
                });
    }

    /**
     * 提交成绩失败对话框
     */
    private void showSubmitScoreFail() {
        // Non-cancelable dialog. "重新提交" calls submitGrade again, which shows a new loading dialog
        // and recomputes the total. "稍后提交" only dismisses, leaving the scoring screen open.
        final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(getActivity());
        dialogBuilder
                .withTitle("失败")
                .withTitleColor("#3DAADF")
                .withDividerColor("#11000000")
                .withMessage("提交成绩失败!")
                .withMessageColor("#FF3DAADF")
                .withDialogColor("#FFFFFFFF")
                .isCancelableOnTouchOutside(false)
                .isCancelable(false)
                .withDuration(500)
                .withEffect(Effectstype.Shake)
                .withButton1Text("重新提交")
                .withButton2Text("稍后提交")
                .setButton1Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitGrade(mTotalScore);
                        dialogBuilder.dismiss();
                    }
                }).setButton2Click(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogBuilder.dismiss();
            }
        }).show();
    }

    /**
     * 返回是否漏考(true表示漏考,false表示非漏考)
     */
    private boolean missExam() {
        int missed = 1;
        int total = 1;
        for (int i = 0; i < mGradeItemDataList.size(); i++) {
            ArrayList<SubItemBean> subItems = mGradeItemDataList.get(i).getSubItems();
            for (int j = 0; j < subItems.size(); j++) {
                if (!subItems.get(j).getIsScored()) {
                    missed++;
                }
                total++;
            }
        }
        return missed == total;
    }


}
