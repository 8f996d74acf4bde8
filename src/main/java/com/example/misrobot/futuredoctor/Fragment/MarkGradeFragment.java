/*
 * Shows an exam score sheet, lets the examiner score it, and submits the result to a remote
 * grading service. When the view is created, initData reads the sheet code and exam info from the
 * fragment arguments, builds a main-thread Handler and posts a getgradeitemlist request. The reply
 * is grouped into main items, one per operation step, with scoring sub-items under each, and shown
 * in a pinned-header list. Every score change updates the host MarkGradeActivity's totals through
 * updateScore. submitGrade posts each sub-item score to grade/submitckscore, and the Handler's
 * MSG_* cases either close the activity or show a retry dialog.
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
 * The layout is bound through the xUtils ContentView annotation, and the list view below is filled
 * in by xUtils view injection.
 */
@ContentView(R.layout.fragment_markgrade)
public class MarkGradeFragment extends BaseFragment {

    // 获取考试评分项数据成功
    private static final int MSG_GET_DATA_SUCCESS = 1;
    // 获取考试评分项数据失败
    private static final int MSG_GET_DATA_FAIL = 2;
    // 提交成绩成功
    private static final int MSG_SUBMIT_SCORE_SUCCESS = 3;
    // 提交成绩失败
    private static final int MSG_SUBMIT_SCORE_FAIL = 4;

    /**
     * The host activity, cast in onViewCreated, so this fragment only works inside a
     * MarkGradeActivity. It receives the full score, the scored total and the start time, and it
     * supplies the start and end times when scores are submitted.
     */
    private MarkGradeActivity mMarkGradeActivity = null;

    /**
     * Layout Inflater
     */
    private LayoutInflater mInflater = null;

    /**
     * The score sheet code read from the arguments bundle and sent as "scoresheetcode" in the
     * grade item request.
     */
    private String mScoreSheetCode = null;

    /**
     * Exists only while a submit is in flight; every path that dismisses it also sets it to null,
     * which lets the Handler cases and error paths safely check it before dismissing.
     */
    private ShapeLoadingDialog mShapeLoadingDialog = null;

    /**
     * The list is filled by injection and gets its adapter only in initNormalGradeView, after the
     * grade items have loaded.
     */
    @ViewInject(R.id.lv_content)
    private PinnedHeaderListView_2 mPinnedSectionListView;

    /**
     * The grouped sheet: one MainItemBean per distinct step content, each holding its
     * SubItemBeans. The adapter, the score totals and the submit payload all read this same list,
     * so the adapter's edits to sub-item scores are what get summed and submitted.
     */
    private ArrayList<MainItemBean> mGradeItemDataList = new ArrayList<>() ;

    /**
     * 普通评分适配器
     */
    private ContentAdapter mContentAdapter = null;

    /**
     * Rebuilt on each submit with one ScoreBean per submitted sub-item, in payload order.
     */
    private ArrayList<QueryScoreResponse.ScoreBean> mScoreBeans = null;

    /**
     * 精度
     */
    int scale = 2;
    /**
     * 精度模式
     */
    int roundingMode = BigDecimal.ROUND_HALF_UP;

    /**
     * Parses both server replies into maps keyed by the same "1" key that the requests use to wrap
     * their bodies.
     */
    private Gson mGson = new Gson();

    /**
     * Exam identity from the arguments bundle. submitGrade reads the examinee, exam, place,
     * examiner, sheet code and score type from it.
     */
    private BasicInfoResponse res = null;

    public MarkGradeFragment() {
    }

    /**
     * The argument is not stored. initData reads the sheet code from the arguments bundle instead.
     */
    @SuppressLint("ValidFragment")
    public MarkGradeFragment(String scoreSheetCodeTag) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The cast must come before initData, because the Handler cases and the score updates call
        // into mMarkGradeActivity.
        mMarkGradeActivity = (MarkGradeActivity)getActivity();
        mInflater = this.getLayoutInflater(savedInstanceState);

        // 初始化数据
        initData();

        // 初始化View
        initView();
    }

    @Override
    protected void initData() {

        Bundle bundle = getArguments();
        // When the bundle passes the check, both values are read. Otherwise res and
        // mScoreSheetCode stay null, and the request goes out with a null sheet code.
        if(!StringUtils.nullOrEmpty(bundle)) {
            res = bundle.getParcelable("res");
            mScoreSheetCode = bundle.getString("mScoreSheetCode");
        }


        // The Handler is created while onViewCreated runs on the main thread, so handleMessage
        // runs there too. The network callbacks only post MSG_* codes to it, and all view and
        // dialog work happens inside handleMessage.
        mMsgHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // 获取评分项数据成功
                    case MSG_GET_DATA_SUCCESS:
                        // The adapter is attached only after the grouped list is built, so the
                        // list never shows a partial sheet.
                        initNormalGradeView();
                        // 设置开始评分时间
                        mMarkGradeActivity.setStartTime(getCurrentDateTimeMills());
                        break;


                    case MSG_GET_DATA_FAIL:
                        getGradeItemListFail();
                        break;

                    case MSG_SUBMIT_SCORE_SUCCESS:

                        if(mShapeLoadingDialog != null ) {
                            mShapeLoadingDialog.dismiss();
                            mShapeLoadingDialog = null;
                        }

                        Intent finishIntent = new Intent();
                        // The same RESULT_OK is returned when the examiner declines to retry a
                        // failed sheet load, so the caller cannot tell these two exits apart by
                        // the result code.
                        getActivity().setResult(MarkGradeActivity.RESULT_OK, finishIntent);
                        getActivity().finish();
                        break;

                    case MSG_SUBMIT_SCORE_FAIL:
                        if(mShapeLoadingDialog != null ) {
                            mShapeLoadingDialog.dismiss();
                            mShapeLoadingDialog = null;
                        }

                        showSubmitScoreFail();
                        break;
                }
            }
        };

        // The request is sent only after mMsgHandler is assigned, because every callback path
        // posts to it.
        getGradeItemData();
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void exceptionExitSave() {

    }

    /**
     * Stays null until initData runs. All messages come from request callbacks started after that
     * point.
     */
    public Handler mMsgHandler = null;

    /**
     * 初始化普通评分界面
     */
    private void initNormalGradeView() {

        if(mGradeItemDataList != null) {
            // Skipped only if the list were null. The success message is posted only when the list
            // is non-empty, so this path always has items.
            mContentAdapter = new ContentAdapter(getContext(), mGradeItemDataList);
            mPinnedSectionListView.setAdapter(mContentAdapter);
            // The adapter passes back its data after every score click, and the scored total is
            // recomputed from that data.
            mContentAdapter.setGetScoreInterface(new ContentAdapter.GetScoreInterface() {
                @Override
                public void afterClick(ArrayList<MainItemBean> data) {
                    updateScore(data);
                }
            });

            // The full score is pushed first, then the scored total from the starting sub-item
            // scores. Deducting items start at their full value, so a sheet with one deducting
            // 5-point item and one 3-point item shows "8.00" as full and "5.0" as scored.
            getFullScore();
            updateScore(mGradeItemDataList);
        }
    }

    /**
     * 获取评分项
     */
    private void getGradeItemData() {

        // Both requests go to getUrl() + "misrobot-service/" + the command, with the command also
        // repeated inside the body.
        final String mainUrl = getUrl();
        String secondUrl = "grade/getgradeitemlist";

        final JSONObject jsonObjectPack = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("command" ,secondUrl);
            jsonObject.put("accountname" ,"");
            jsonObject.put("sessionid","");
            jsonObject.put("trainitemno","");
            jsonObject.put("learntype" ,"");
            jsonObject.put("scoresheetcode" ,mScoreSheetCode);
            jsonObject.put("examid","");
            jsonObject.put("stationid" ,"");
            // The server expects the command object wrapped under key "1", and the reply is read
            // back from the same key.
            jsonObjectPack.put("1", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("初始化Json出错！" + e);
            return;
        }

        // Sent as a JSON string body with "Connection: close", so each request uses its own
        // connection.
        OkHttpUtils
                .postString()
                .url(mainUrl + "misrobot-service/" + secondUrl)
                .addHeader("Connection", "close")
                .content(jsonObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                        mMsgHandler.obtainMessage(MSG_GET_DATA_FAIL).sendToTarget();
                         }

                    @Override
                    public void onResponse(String response, int id) {

                        // A null body is handled like a network error: the load-failure dialog is
                        // shown.
                        if (response == null) {
                            // 跳到获取评分项失败对话框
                            mMsgHandler.obtainMessage(MSG_GET_DATA_FAIL).sendToTarget();
                        } else {
                            // A TypeToken is needed because Gson cannot recover the generic map
                            // and response type arguments from a plain class literal.
                            Type type = new TypeToken<HashMap<String, GradeResponse<GradeResponse.GradeItem, GradeResponse.SubAttachment>>>() {
                            }.getType();

                            GradeResponse<GradeResponse.GradeItem, GradeResponse.SubAttachment> gradeResponse;

                            try {
                                HashMap<String, GradeResponse<GradeResponse.GradeItem, GradeResponse.SubAttachment>> map = mGson.fromJson(response, type);
                                // A parse failure shows a toast and, like any other failure,
                                // the retry dialog.
                                gradeResponse = map.get("1");
                            } catch (Exception e) {

                                showToast("Json解析出错！"+ e);
                                Log.i("Error json data", response);
                                mMsgHandler.obtainMessage(MSG_GET_DATA_FAIL).sendToTarget();
                                return;
                            }

                            // A reply without the entry under key "1" is a failure.
                            String tag = gradeResponse == null ? null : gradeResponse.getErrCode();

                            // Only error code "0" counts as success. Any other code, including a
                            // null one from a missing entry, goes to the load-failure path.
                            if("0".equals(tag)) {
                                ArrayList<GradeResponse.GradeItem> gradeItemList = gradeResponse.getQueryresult();

                                // A null or empty result adds nothing, and the non-empty check
                                // further down then decides between success and failure.
                                if(gradeItemList != null && gradeItemList.size() > 0) {
                                    int subItemIndex = 0;
                                    MainItemBean mainItemBean ;
                                    // Items are grouped by exact opstepcontent string. The first
                                    // item, or an item whose step matches no existing group,
                                    // starts a new MainItemBean whose id is that item's index i.
                                    // An item whose step matches a group is appended to it. For
                                    // steps A, A, B, the groups are A with id "0" holding items 0
                                    // and 1 (sort 1 and 2), and B with id "2" holding item 2 (sort
                                    // 1).
                                    for(int i = 0; i < gradeItemList.size(); i++) {
                                        // The first item always opens a group, because the list
                                        // has nothing to match against yet.
                                        if(i == 0) {

                                            subItemIndex++;
                                            mainItemBean = new MainItemBean();
                                            mainItemBean.setId("" + i);
                                            mainItemBean.setLevel(1);
                                            mainItemBean.setContent(gradeItemList.get(i).getOpstepcontent());

                                            ArrayList<SubItemBean> subItemBeanList = new ArrayList<>();

                                            SubItemBean subItemBean = new SubItemBean();
                                            subItemBean.setSubAttachments(gradeItemList.get(i).getSubattachment());
                                            subItemBean.setContent(gradeItemList.get(i).getGradeItemContent());
                                            subItemBean.setId(gradeItemList.get(i).getItemno());
                                            subItemBean.setLevel(2);
                                            subItemBean.setDeducting(gradeItemList.get(i).getDeducting());
                                            subItemBean.setIsInput(gradeItemList.get(i).getIsInput());
                                            subItemBean.setSort(subItemIndex);
                                            subItemBean.setRightOperation(gradeItemList.get(i).getRightOperation());
                                            subItemBean.setTotalScore(gradeItemList.get(i).getSubItemScore());
                                            subItemBean.setUnitScore(gradeItemList.get(i).getAdjuststepunit());

                                            // A deducting item starts at its full score and loses
                                            // points as it is marked. Any other item starts at 0
                                            // and earns points.
                                            if(gradeItemList.get(i).getDeducting()) {
                                                subItemBean.setOperationScore(gradeItemList.get(i).getSubItemScore());
                                            }else {
                                                subItemBean.setOperationScore(0f);
                                            }

                                            subItemBean.setMainItemID(""+i);
                                            subItemBeanList.add(subItemBean);
                                            mainItemBean.setSubItems(subItemBeanList);
                                            mGradeItemDataList.add(mainItemBean);

                                        }else {
                                            boolean isFind = false;

                                            // This is a linear search over the groups built so
                                            // far, comparing full content strings, so it costs
                                            // O(groups) for each item.
                                            for(int j = 0; j < mGradeItemDataList.size(); j++) {
                                                if(mGradeItemDataList.get(j).getContent().equals(gradeItemList.get(i).getOpstepcontent())) {

                                                    ArrayList<SubItemBean> subItemBeanList = new ArrayList<>();
                                                    if(mGradeItemDataList.get(j).getSubItems() != null) {
                                                        subItemBeanList = mGradeItemDataList.get(j).getSubItems();
                                                    }

                                                    // The counter is not reset when an item joins an
                                                    // existing group. The running sort value continues
                                                    // from the last item added.
                                                    subItemIndex ++;
                                                    SubItemBean subItemBean = new SubItemBean();
                                                    subItemBean.setSubAttachments(gradeItemList.get(i).getSubattachment());
                                                    subItemBean.setContent(gradeItemList.get(i).getGradeItemContent());
                                                    subItemBean.setId(gradeItemList.get(i).getItemno());
                                                    subItemBean.setLevel(2);
                                                    subItemBean.setDeducting(gradeItemList.get(i).getDeducting());
                                                    subItemBean.setIsInput(gradeItemList.get(i).getIsInput());
                                                    subItemBean.setSort(subItemIndex);
                                                    subItemBean.setRightOperation(gradeItemList.get(i).getRightOperation());
                                                    subItemBean.setTotalScore(gradeItemList.get(i).getSubItemScore());
                                                    subItemBean.setUnitScore(gradeItemList.get(i).getAdjuststepunit());

                                                    if(gradeItemList.get(i).getDeducting()) {
                                                        subItemBean.setOperationScore(gradeItemList.get(i).getSubItemScore());
                                                    }else {
                                                        subItemBean.setOperationScore(0f);
                                                    }

                                                    // The sub-item points back to its group through the
                                                    // group's id, which is the index of the item that
                                                    // opened the group.
                                                    subItemBean.setMainItemID(""+ mGradeItemDataList.get(j).getId());
                                                    subItemBeanList.add(subItemBean);
                                                    isFind = true;
                                                    break;
                                                }
                                            }

                                            // A new group restarts the sort counter, so its first
                                            // sub-item gets sort 1.
                                            if(!isFind) {
                                                subItemIndex = 0;
                                                subItemIndex++;
                                                mainItemBean = new MainItemBean();
                                                mainItemBean.setId("" + i);
                                                mainItemBean.setLevel(1);
                                                mainItemBean.setContent(gradeItemList.get(i).getOpstepcontent());

                                                ArrayList<SubItemBean> subItemBeanList = new ArrayList<>();

                                                SubItemBean subItemBean = new SubItemBean();
                                                subItemBean.setSubAttachments(gradeItemList.get(i).getSubattachment());
                                                subItemBean.setContent(gradeItemList.get(i).getGradeItemContent());
                                                subItemBean.setId(gradeItemList.get(i).getItemno());
                                                subItemBean.setLevel(2);
                                                subItemBean.setDeducting(gradeItemList.get(i).getDeducting());
                                                subItemBean.setIsInput(gradeItemList.get(i).getIsInput());
                                                subItemBean.setSort(subItemIndex);
                                                subItemBean.setRightOperation(gradeItemList.get(i).getRightOperation());
                                                subItemBean.setTotalScore(gradeItemList.get(i).getSubItemScore());
                                                subItemBean.setUnitScore(gradeItemList.get(i).getAdjuststepunit());

                                                if(gradeItemList.get(i).getDeducting()) {
                                                    subItemBean.setOperationScore(gradeItemList.get(i).getSubItemScore());
                                                }else {
                                                    subItemBean.setOperationScore(0f);
                                                }

                                                subItemBean.setMainItemID(""+i);
                                                subItemBeanList.add(subItemBean);
                                                mainItemBean.setSubItems(subItemBeanList);

                                                mGradeItemDataList.add(mainItemBean);
                                            }
                                        }
                                    }
                                }

                                // Success is posted only when the grouped list holds something. An
                                // empty result shows a toast and then the same retry dialog as any
                                // other failure.
                                if(mGradeItemDataList != null && !mGradeItemDataList.isEmpty()) {
                                    // 评分项基础数据获取成功，则跳转到评分页面
                                    mMsgHandler.obtainMessage(MSG_GET_DATA_SUCCESS).sendToTarget();
                                    return;

                                }else {
                                    // 没有评分内容
                                    showToast("没有评分内容！");
                                    mMsgHandler.obtainMessage(MSG_GET_DATA_FAIL).sendToTarget();
                                    return;
                                }
                            }else {
                                // 获取评分项失败对话框
                                mMsgHandler.obtainMessage(MSG_GET_DATA_FAIL).sendToTarget();
                                return;
                            }
                        }
                     }
                });
    }

    /**
     * 获取评分项数据失败对话框
     */
    private void getGradeItemListFail() {

        // The dialog cannot be cancelled by touching outside or pressing back, so the examiner
        // must choose to retry or leave.
        final NiftyDialogBuilder dialogBuilder_fail	 			= NiftyDialogBuilder.getInstance(getActivity());

        // 弹出获取评分项数据失败对话框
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
                    public void onClick(View v) {

                      // A retry sends the same request again, and its result comes back through
                      // the Handler like the first attempt.
                      getGradeItemData();
                        dialogBuilder_fail.dismiss();
                    }
                })
                .setButton2Click(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 退出
                        Intent finishIntent = new Intent();
                        // Declining the retry closes the activity with RESULT_OK.
                        getActivity().setResult(MarkGradeActivity.RESULT_OK, finishIntent);
                        getActivity().finish();

                        dialogBuilder_fail.dismiss();
                    }
                })
                .show();
    }

    /**
     * 获取已评分数据评分总分
     */
    public Float getScore(ArrayList<MainItemBean> data) {

        // Sums the current operation score of each sub-item. Each score is rounded to 2 decimals,
        // half up, before it is added. Given data that is null or empty falls back to the
        // fragment's list, and if both are empty the result is 0.
        BigDecimal score = new BigDecimal(0);

        if (data == null || data.isEmpty()) {
            data = mGradeItemDataList;
        }

        if (data == null || data.isEmpty())
            return score.floatValue();

        for (MainItemBean mainBean : data) {

            ArrayList<SubItemBean> subBeans = mainBean.getSubItems();

            // Main items without sub-items add nothing.
            if (subBeans == null || subBeans.isEmpty())
                continue;

            for (SubItemBean subBean : subBeans) {

                Float opScore = subBean.getOperationScore();

                // A negative operation score adds nothing to the total.
                if(opScore < 0) {
                    continue;
                }

                Float unitScore = subBean.getTotalScore();
                boolean deduc = subBean.getDeducting();

                // Rounding each item before adding keeps the sum at 2 decimals. For example, 2.5
                // and 1.25 give 2.50 + 1.25 = 3.75, returned as a float.
                BigDecimal itemScore = new BigDecimal(opScore)
                        .setScale(scale, roundingMode);

                score = score.add(itemScore);
            }
        }

        return score.floatValue();
    }

    /**
     * 获取需要评分的总分
     */
    private void getFullScore() {

        // Adds up every sub-item's total score and sends the result to the activity as text.
        // Sub-items of 4 and 6 give "10.00". The loop reads getSubItems() without a null check, so
        // every main item must carry a sub-item list, which the grouping code provides.
        BigDecimal score = new BigDecimal(0);

        for (int i = 0; i < mGradeItemDataList.size(); i++) {

            ArrayList<SubItemBean> subItems = mGradeItemDataList.get(i).getSubItems();

            for (int j = 0; j < subItems.size(); j++) {
                BigDecimal fullScore = new BigDecimal(subItems.get(j).getTotalScore());
                fullScore.setScale(scale, roundingMode);
                score = score.add(fullScore);
            }
        }

        // The final setScale decides the 2-decimal string passed to the activity.
        score = score.setScale(scale, roundingMode);
        mMarkGradeActivity.setFullScore(String.valueOf(score));
    }

    /**
     * 更新本次考试已评的总分
     */
    private void updateScore(ArrayList<MainItemBean> data) {

        // String.valueOf on a Float shows 3.75 as "3.75" and 5 as "5.0". This scale differs from
        // the "10.00" style used for the full score.
        mMarkGradeActivity.setScored(String.valueOf(getScore(data)));
    }

    /**
     * 是否所有已评分数据都已评分
     * @return true - 全部评分完毕
     */
    private boolean isFinishScore() {

        // Returns false at the first sub-item not yet marked as scored. An empty sheet returns
        // true.
        for(int i = 0; i < mGradeItemDataList.size(); i++) {
            ArrayList<SubItemBean> subItems =mGradeItemDataList.get(i).getSubItems();


            for(int j = 0; j < subItems.size(); j++) {
                if(!subItems.get(j).getIsScored()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 获取当前时间的mills数
     * @return mills
     */
    public static long getCurrentDateTimeMills() {

        // Wall-clock milliseconds, used as the scoring start time and adjusted by the system time
        // offset before it is sent.
        return System.currentTimeMillis();
    }

    /**
     * 提交成绩，本地计算成绩
     */
    private String mTotalScore = "";
    /**
     * The totalscore argument is not used. The submitted total is always recomputed from the
     * current list through getScore, and it is kept in mTotalScore so the retry dialog can
     * resubmit. A loading dialog stays up until the Handler or an error path dismisses it.
     */
    public void submitGrade(String totalscore) {

        mTotalScore = String.valueOf(getScore(mGradeItemDataList));

        // 初始化提交成绩对话框
        mShapeLoadingDialog = new ShapeLoadingDialog(getActivity());
        mShapeLoadingDialog.setCanceledOnTouchOutside(false);
        mShapeLoadingDialog.setLoadingText("正在提交成绩...");
        mShapeLoadingDialog.show();

        // 成绩详细列表
        if(mScoreBeans == null) {
            // The list is cleared rather than replaced on resubmit, so it only ever holds the
            // latest attempt's items.
            mScoreBeans = new ArrayList<>();
        }else {
            mScoreBeans.clear();
        }

        final String mainUrl = getUrl();
        String secondUrl = "grade/submitckscore";

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectPack = new JSONObject();

        try {
            jsonObject.put("command", secondUrl);
            jsonObject.put("uniqueid", UUIDGenerator.getUUID());
            // res comes from the arguments bundle and must be set here, or these calls fail before
            // any request is built.
            jsonObject.put("examineeid", res.getExamineeid());
            jsonObject.put("examid", res.getExamid());
            jsonObject.put("placeid", res.getPlaceid());
            jsonObject.put("examinerid", res.getExaminerid());
            jsonObject.put("questionid", "");
            jsonObject.put("totalscore", mTotalScore);


            // 开始时间
            long startTime = mMarkGradeActivity.getStartTime()
                    + getGlobalInfo().getSystemTimeDiff();

            // 结束时间
            long endTime = mMarkGradeActivity.getEndTime()
                    + getGlobalInfo().getSystemTimeDiff();

            // Both times are the activity's values plus the offset from
            // getGlobalInfo().getSystemTimeDiff(), then formatted by DateTimeUtils.
            jsonObject.put("begintime", DateTimeUtils.DateTimeToString(startTime));
            jsonObject.put("endtime", DateTimeUtils.DateTimeToString(endTime));
            jsonObject.put("scoresheetcode", res.getScoresheetcode());
            jsonObject.put("scoretype", res.getScoretype());
            jsonObject.put("status", "1");


            // Flattens the groups into one "scoreitems" array, with one entry per sub-item, in
            // group order and then sub-item order.
            int count = mGradeItemDataList.size();
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObjectTemp ;

            for (int i = 0; i < count; i++) {

                ArrayList<SubItemBean> subItemBeanList = mGradeItemDataList.get(i).getSubItems();
                int subCount = subItemBeanList.size();
                for(int j = 0; j <subCount; j++) {
                    SubItemBean subItemBean = subItemBeanList.get(j);

                    // The ScoreBean holds text values. The score is String.valueOf of the float
                    // operation score, and the score time is turned into text here and parsed back
                    // to a long below so it can be formatted.
                    QueryScoreResponse.ScoreBean scoreBean = new QueryScoreResponse.ScoreBean(subItemBean.getId()
                            , String.valueOf(subItemBean.getOperationScore())
                            , String.valueOf(subItemBean.getScoreTime()));


                    jsonObjectTemp = new JSONObject();

                    jsonObjectTemp.put("itemno", scoreBean.getItemno());
                    jsonObjectTemp.put("score", scoreBean.getScore());
                    jsonObjectTemp.put("scoretime", DateTimeUtils.DateTimeToString(
                            Long.valueOf(scoreBean.getScoretime()).longValue()));

                    jsonArray.put(jsonObjectTemp);
                    // Each bean is recorded only after its JSON entry is added, so mScoreBeans
                    // matches the array built so far.
                    mScoreBeans.add(scoreBean);
                }
            }

            jsonObject.put("scoreitems", jsonArray);
            jsonObjectPack.put("1", jsonObject);
        } catch (JSONException e) {
            // A JSON build error sends no request. It closes the loading dialog and shows a toast,
            // but not the submit-failure dialog.
            e.printStackTrace();

            // 关闭提交成绩对话框
            if(mShapeLoadingDialog != null ) {
                mShapeLoadingDialog.dismiss();
                mShapeLoadingDialog = null;
            }

            showToast("初始化Json出错！" + e);
            return;
        }

        OkHttpUtils
                .postString()
                .url(mainUrl + "misrobot-service/" + secondUrl)
                .addHeader("Connection", "close")
                .content(jsonObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network error shows a connection toast, then the failure message
                        // closes the loading dialog and offers a resubmit.
                        System.out.print(e.getMessage());
                        showToast(getActivity().getResources().getString(R.string.net_connect_error));
                        mMsgHandler.obtainMessage(MSG_SUBMIT_SCORE_FAIL).sendToTarget();
                     }

                    @Override
                    public void onResponse(String response, int id) {
                        System.out.print(response);
                        Type type = new TypeToken<HashMap<String, SubmitScoreResponse>>() {
                        }.getType();

                        SubmitScoreResponse Response;
                        // 错误检验
                        try {
                            // The reply is expected as a map whose "1" entry is the submit result,
                            // matching how the request was wrapped.
                            HashMap<String, SubmitScoreResponse> map = mGson.fromJson(response, type);
                            Response = map.get("1");

                        } catch (Exception e) {
                            // A parse error closes the loading dialog and shows a toast but posts
                            // no failure message, so no resubmit dialog appears.
                            showToast("Json解析出错！" + e);

                            // 关闭提交成绩对话框
                            if(mShapeLoadingDialog != null) {
                                mShapeLoadingDialog.dismiss();
                                mShapeLoadingDialog = null;
                            }
                            return;
                        }

                        if (Response != null) {
                            // A reply counts as success only when it echoes the submit command and
                            // its error code is "0". Any other reply is a failure.
                            if("grade/submitckscore".equals(Response.getCommand())) {
                                if (Response.getErrCode().equals("0")) {
                                    Response.getScoreID();
                                    // Success is handled in the Handler, which closes the dialog
                                    // and finishes the activity with RESULT_OK.
                                    mMsgHandler.obtainMessage(MSG_SUBMIT_SCORE_SUCCESS).sendToTarget();

                                } else {

                                    // The server's error description is logged before the failure
                                    // dialog is shown.
                                    String errMsg = Response.getErrdesc();
                                    Log.e("SubmitScoreFail", errMsg);
                                    // 提交成绩失败
                                    mMsgHandler.obtainMessage(MSG_SUBMIT_SCORE_FAIL).sendToTarget();
                                }
                            } else {
                                mMsgHandler.obtainMessage(MSG_SUBMIT_SCORE_FAIL).sendToTarget();
                            }

                        } else {
                            // A reply without a "1" entry is reported as a data format error, then
                            // handled like any other submit failure.
                            showToast(getActivity().getResources().getString(R.string.data_format_error));
                            mMsgHandler.obtainMessage(MSG_SUBMIT_SCORE_FAIL).sendToTarget();
                        }
                    }
                });
    }

    /**
     * 显示提交成绩失败对话框
     */
    private void showSubmitScoreFail() {
        // The dialog cannot be cancelled, so the examiner must choose resubmit or later.
        final NiftyDialogBuilder dialogBuilder	 			= NiftyDialogBuilder.getInstance(getActivity());

        // 弹出提交成绩失败对话框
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
                    public void onClick(View v) {

                        // 重新提交
                        submitGrade(mTotalScore);

                        dialogBuilder.dismiss();
                    }
                })
                .setButton2Click(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // "Later" only closes the dialog. The fragment and its scores stay on
                        // screen, so a later submitGrade call sends them again.
                        dialogBuilder.dismiss();
                   }
                })
                .show();
    }

    /**
     * 是否错过全部考试
     */
    private boolean missExam() {

        // Both counters start at 1. allCount grows by one per sub-item and missCount by one per
        // unscored sub-item, so they are equal only when no sub-item is scored. With 3 sub-items
        // all unscored, both reach 4 and the result is true. If one is scored, it is 3 against 4
        // and the result is false. An empty sheet leaves both at 1 and returns true.
        int count = mGradeItemDataList.size();
        int missCount = 1;
        int allCount =1;
        for (int i = 0; i < count; i++) {

            ArrayList<SubItemBean> subItemBeanList = mGradeItemDataList.get(i).getSubItems();
            int subCount = subItemBeanList.size();
            for(int j = 0; j <subCount; j++, allCount ++) {
                SubItemBean subItemBean = subItemBeanList.get(j);

                if(!subItemBean.getIsScored()) {
                    missCount ++;
                }
            }
        }

        // 错过全部考试
        return missCount == allCount ;
    }
}
