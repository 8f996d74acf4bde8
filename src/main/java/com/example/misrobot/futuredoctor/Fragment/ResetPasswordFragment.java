/*
 * Screen for changing an account's password, built through newInstance, whose arguments are read
 * back in onCreate. onViewCreated captures the host activity, sets small-text hints and attaches
 * text watchers, and the watchers enable the submit button only while all three fields hold text.
 * The click handler checks the fields and disables the button against repeat taps. It then posts a
 * JSON command to the server. The response callback re-enables the button and maps the returned
 * error code to a toast. On success it also rewrites the stored history entry and finishes the
 * host with result 1. popDialogTips shows a centred tip dialog that closes itself after three
 * seconds.
 */
package com.example.misrobot.futuredoctor.Fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Activity.ResetPasswordModeActivity;
import com.example.misrobot.futuredoctor.Base.BaseFragment;
import com.example.misrobot.futuredoctor.R;
import com.example.misrobot.futuredoctor.Response.ResetPasswordResponse;
import com.example.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import http.OkHttpUtils;
import http.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 重置密码 Fragment
 */

//使用注解的形式关联布局文件
@ContentView(R.layout.fragment_reset_password)
public class ResetPasswordFragment extends BaseFragment {

    // Activity 引用
    private ResetPasswordModeActivity mActivity;

    //ViewInject 注入(关联 xml 控件)
    @ViewInject(R.id.edit_old_password) private EditText mEditOldPwd;
    @ViewInject(R.id.edit_new_password_one) private EditText mEditNewPwdOne;
    @ViewInject(R.id.edit_new_password_two) private EditText mEditNewPwdTwo;
    /**
     * Starts disabled in initView and is toggled by setBtnCompletIsClick as the fields change.
     */
    @ViewInject(R.id.btn_complet_reset) private Button mBtnCompletReset;

    //参数
    private String mErrorCode = "";//错误代码（修改密码...）
    /**
     * Sent as "accountname" in the change request; stays "" only when the fragment has no
     * arguments.
     */
    private String mUserAccountName = "";//账户名称
    private String mOldPassWord = "";
    private Gson mGson = new Gson();
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the fragment; it runs the dialog auto-dismiss and the post-success history
     * update.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the tip dialog while it is open; the dismiss listener resets it to null so the next
     * popDialogTips call builds a fresh dialog.
     */
    private Dialog mDialog = null;

    //创建新实例
    public static ResetPasswordFragment newInstance(String errorcode, String account, String oldPwd) {

        // The keys here must match the ones read in onCreate, or the fields keep their ""
        // defaults.
        Bundle args = new Bundle();
        args.putString("errorcode", errorcode);
        args.putString("useraccount", account);
        args.putString("oldpassword", oldPwd);

        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If a caller passed null for any value, getString returns null and replaces the ""
        // default, so later code may see a null account name.
        if (getArguments() != null) {
            mErrorCode = getArguments().getString("errorcode");
            mUserAccountName = getArguments().getString("useraccount");
            mOldPassWord = getArguments().getString("oldpassword");
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Context
        mActivity = (ResetPasswordModeActivity)getActivity();

        //初始化控件 data
        initView();
        initData();
    }

    @Override
    protected void initView() {

        SpannableString oldPwd = new SpannableString("请输入旧密码");
        // The true flag makes 13 a dip value, so the hint size scales with screen density.
        AbsoluteSizeSpan oldPwdSize = new AbsoluteSizeSpan(13, true);
        // The span runs from 0 to the full length, so the whole hint text gets the smaller size.
        oldPwd.setSpan(oldPwdSize, 0, oldPwd.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEditOldPwd.setHint(oldPwd);

        SpannableString newPwdOne = new SpannableString("请设置新密码");
        AbsoluteSizeSpan newPwdOneSize = new AbsoluteSizeSpan(13, true);
        newPwdOne.setSpan(newPwdOneSize, 0, newPwdOne.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEditNewPwdOne.setHint(newPwdOne);

        SpannableString newPwdTwo = new SpannableString("请再次输入新密码");
        AbsoluteSizeSpan newPwdTwoSize = new AbsoluteSizeSpan(13, true);
        newPwdTwo.setSpan(newPwdTwoSize, 0, newPwdTwo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEditNewPwdTwo.setHint(newPwdTwo);

        // Both flags are cleared so the button cannot fire before any text is typed.
        mBtnCompletReset.setClickable(false);
        mBtnCompletReset.setEnabled(false);

        //设置监听
        mEditOldPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit in any of the three fields re-runs the same check, so the button
                // state follows the current contents.
                setBtnCompletIsClick();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditNewPwdOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                setBtnCompletIsClick();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditNewPwdTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                setBtnCompletIsClick();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



    }

    @Override
    protected void initData() {

    }

    // 初始化判断提交按钮是否可点击
    private void setBtnCompletIsClick(){

        String oldPwd = mEditOldPwd.getText().toString();
        String pwdOne = mEditNewPwdOne.getText().toString();
        String pwdTwo = mEditNewPwdTwo.getText().toString();

        // Example: old "a", first new "b", second new "" gives a disabled button with the gray
        // background; typing into the third field then turns it on.
        if(StringUtils.nullOrEmpty(oldPwd) || StringUtils.nullOrEmpty(pwdOne) || StringUtils.nullOrEmpty(pwdTwo)){

            mBtnCompletReset.setClickable(false);
            mBtnCompletReset.setEnabled(false);
            mBtnCompletReset.setBackgroundResource(R.drawable.btn_gray_selector);

        }else {

            mBtnCompletReset.setEnabled(true);
            mBtnCompletReset.setClickable(true);
            mBtnCompletReset.setBackgroundResource(R.drawable.bg_reset_pwd_button);
        }
    }

    // 完成密码重置
    @Event(R.id.btn_complet_reset)
    private void btnCompletReset(View view){

        // The fields are read again at click time, and the checks below run in a fixed order, so
        // only the first failing rule is reported. Example: old "abc" and new "abc" gives the
        // "same as old password" toast before the two new entries are compared.
        String oldPwd = mEditOldPwd.getText().toString();
        String pwdOne = mEditNewPwdOne.getText().toString();
        String pwdTwo = mEditNewPwdTwo.getText().toString();

        if(StringUtils.nullOrEmpty(oldPwd)){
            showToast("请输入旧密码！");
        }else if(StringUtils.nullOrEmpty(pwdOne)){
            showToast("请输入新密码！");
        }else if(StringUtils.nullOrEmpty(pwdTwo)){
            showToast("请二次确认密码！");
        }else if(pwdOne.equals(oldPwd)){
            showToast("和旧密码重复！");
        }else if(!pwdOne.equals(pwdTwo)){
            showToast("两次输入的密码不一致！");
        }else {

            // Only clickable is cleared; enabled stays true. Both network callbacks set clickable
            // back to true.
            mBtnCompletReset.setClickable(false);//防止重复操作
            changeUserPwd(pwdOne,oldPwd);
        }
    }

    @Override
    protected void exceptionExitSave() {

    }


    // 提示框
    private void popDialogTips(String tips){

        // A new dialog is built only when none is showing; a tip requested while one is open is
        // dropped.
        if(mDialog == null || !mDialog.isShowing()) {

            mDialog = new Dialog(getActivity());
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reset_pwd_tips, null);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(dialogView);

            mDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_dialog);
            mDialog.show();
            // Clearing mDialog on dismiss is what lets the delayed runnable below detect a dialog
            // that was already closed.
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog = null;
                }
            });
            Window window = mDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.getDecorView().setPadding(0, 0, 0, 0);


            WindowManager.LayoutParams lp = window.getAttributes();
            WindowManager m = getActivity().getWindowManager();
            Display d = m.getDefaultDisplay();
            // The size is a fraction of the default display. Example: a 1080x1920 display gives a
            // height of 384 and a width of 540.
            lp.height = (int) (d.getHeight() * 0.2);
            lp.width = (int) (d.getWidth() * 0.5);
            window.setAttributes(lp);

            TextView mTextTips = (TextView) dialogView.findViewById(R.id.txt_dialog_content);
            mTextTips.setText(tips);

            // Closes the dialog after 3000 ms; the null check covers a dialog the user has already
            // dismissed.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 对话框可能已被手动关闭
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            }, 3000);
        }
    }


    //修改密码（重置密码）
    private void changeUserPwd(String newPwd, String oldPwd){

        // getUrl supplies the base address, and the command path is appended to it in the request
        // below.
        String url = getUrl();

        // 初始化Json对象
        JSONObject jsonFileObjectPack = new JSONObject();
        JSONObject jsonFileObject;
        try {

            jsonFileObject = new JSONObject();
            jsonFileObject.put("command", "usr/changepassword");//修改密码
            jsonFileObject.put("accountname",mUserAccountName);//账户名称
            jsonFileObject.put("oldpassword",oldPwd);//旧密码
            jsonFileObject.put("newpassword",newPwd);//新密码
            // The command is wrapped under key "1", and the response is read back from the same
            // key. The body looks like {"1":{"command":"usr/changepassword","accountname":...}}.
            jsonFileObjectPack.put("1", jsonFileObject);

        } catch (JSONException e) {
            e.printStackTrace();
            showToast("初始化Json出错！" + e);
            return;
        }
        // The body is sent as a JSON string with a "Connection: close" header, so the connection
        // is not kept alive after the reply.
        OkHttpUtils.postString().url(url + "usr/changepassword").addHeader("Connection", "close").content(jsonFileObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                showToast("连接服务器失败，请确认你当前所处的网络能否连接到服务器");
                // Restores clicking so the user can retry after a network failure.
                mBtnCompletReset.setClickable(true);
            }

            @Override
            public void onResponse(String s, int id) {
                //修改密码
                mBtnCompletReset.setClickable(true);

                ResetPasswordResponse Response = null;
                try {
                    Type hashMapType = new TypeToken<HashMap<String, ResetPasswordResponse>>() {
                    }.getType();
                    // If the body parses to null, for example an empty string, the chained get
                    // throws and the catch shows the parse-error toast. A missing "1" key instead
                    // yields null and falls through to the data-format branch.
                    Response = ((HashMap<String, ResetPasswordResponse>) mGson.fromJson(s, hashMapType)).get("1");
                } catch (Exception e) {
                    showToast("Json解析出错!");
                    return;
                }
                if (Response != null) {
                    // A reply for any other command is ignored with no message.
                    if (Response.getCommand().equals("usr/changepassword")){

                        // "0" means success, "2734" shows the server's own description, "1" means
                        // the old password was wrong, and any other code gives a generic failure
                        // toast.
                        if(Response.getErrcode().equals("0")){

                            showToast("密码重置成功！");
                            // The history update is posted to mHandler rather than run inline. It
                            // rewrites element 1 as "" and keeps elements 0 and 2, so the stored
                            // array needs at least three entries.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String[] historyUserInfo = getHistoryUserInfo();
                                    setHistoryUserInfo(new String[]{historyUserInfo[0],"",historyUserInfo[2]});
                                }
                            });

                            Intent finishIntent = new Intent();
                            // Result code 1 tells the launching screen that the reset succeeded
                            // before the host activity closes.
                            mActivity.setResult(1,finishIntent);
                            mActivity.finish();

                        }else if(Response.getErrcode().equals("2734")){
                            showToast(Response.getErrdesc());
                        }else if(Response.getErrcode().equals("1")){
                            showToast("原始密码错误！");
                        }else {
                            showToast("密码重置失败！");
                        }
                    }
                }else{
                    showToast(mActivity.getResources().getString(R.string.data_format_error));
                }
            }
        });

    }
}
