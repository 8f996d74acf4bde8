/*
 * The reset button first runs the local checks in resetPassword, then disables itself and calls
 * sendResetPassword. That method wraps the account, SMS code and new password in a JSON envelope
 * under key "1" and posts it to the unit base URL plus the command path. The OkHttp callback
 * re-enables the button, reads entry "1" of the reply as a ResetPasswordResponse and picks a
 * toast. On errcode "0" it instead sets RESULT_OK and finishes. The account that is shown and sent
 * comes from the USER_ACCOUNT_KEY extra, read in onCreate.
 */
package com.example.misrobot.futuredoctor.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.misrobot.futuredoctor.Base.BaseActivity;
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
 * Second step of a password reset, started by GetMessageActivity after the server has sent the SMS
 * code: the user enters that code and the new password twice, and one usr/resetpassword command
 * sets it. On success the screen finishes with RESULT_OK, which GetMessageActivity passes on.
 */
@ContentView(R.layout.activity_reset_password)
public class ResetPasswordActivity extends BaseActivity {

    /**
     * Extra read by initData; if it is absent the account stays "" and is shown and sent as an
     * empty string.
     */
    public static final String USER_ACCOUNT_KEY = "user_account";
    /**
     * Used both as the URL suffix and as the command field, and the reply must echo this same
     * command to be accepted.
     */
    private static final String RESET_PASSWORD_COMMAND = "usr/resetpassword";

    @ViewInject(R.id.txt_reset_account)
    private TextView mTextAccount;
    @ViewInject(R.id.edit_reset_code)
    private EditText mEditCode;
    @ViewInject(R.id.edit_reset_new_password_one)
    private EditText mEditNewPwdOne;
    @ViewInject(R.id.edit_reset_new_password_two)
    private EditText mEditNewPwdTwo;
    @ViewInject(R.id.btn_reset_password)
    private Button mBtnResetPassword;

    private String mUserAccount = "";// 手机号（账户名称）
    private Gson mGson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData must run before initView, since initView displays mUserAccount, which initData
        // fills from the intent.
        initData();
        initView();
    }

    @Override
    protected void initView() {
        mTextAccount.setText(mUserAccount);
    }

    @Override
    protected void initData() {
        String account = getIntent().getStringExtra(USER_ACCOUNT_KEY);
        if (account != null) {
            mUserAccount = account;
        }
    }

    @Override
    protected void exceptionExitSave() {

    }

    @Event(value = R.id.btn_back)
    private void back(View view) {
        finish();
    }

    // 完成密码重置
    @Event(R.id.btn_reset_password)
    private void resetPassword(View view) {
        // Only the code is trimmed; the passwords are compared and sent exactly as typed, so
        // leading or trailing spaces count.
        String code = mEditCode.getText().toString().trim();
        String pwdOne = mEditNewPwdOne.getText().toString();
        String pwdTwo = mEditNewPwdTwo.getText().toString();

        // One message at a time, in field order: missing entries first, then a mismatch between
        // the two new passwords.
        if (StringUtils.nullOrEmpty(code)) {
            showToast("请输入验证码！");
        } else if (StringUtils.nullOrEmpty(pwdOne)) {
            showToast("请输入新密码！");
        } else if (StringUtils.nullOrEmpty(pwdTwo)) {
            showToast("请二次确认密码！");
        } else if (!pwdOne.equals(pwdTwo)) {
            showToast("两次输入的密码不一致！");
        } else {
            // Stays unclickable until the request fails to build or a server callback arrives;
            // each of those paths sets it clickable again.
            mBtnResetPassword.setClickable(false);//防止重复操作
            sendResetPassword(code, pwdOne);
        }
    }

    // 用短信验证码重置密码
    private void sendResetPassword(String code, String newPwd) {
        final String url = getUrl();
        JSONObject jsonFileObjectPack = new JSONObject();
        try {
            JSONObject jsonFileObject = new JSONObject();
            jsonFileObject.put("command", RESET_PASSWORD_COMMAND);
            jsonFileObject.put("accountname", mUserAccount);//账户名称（手机号）
            jsonFileObject.put("code", code);//短信验证码
            jsonFileObject.put("newpassword", newPwd);//新密码
            // The single command is stored under key "1", and onResponse looks up the reply under
            // that same key.
            jsonFileObjectPack.put("1", jsonFileObject);
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("初始化Json出错！" + e);
            mBtnResetPassword.setClickable(true);
            return;
        }

        // The Connection: close header asks the server not to keep the socket open after this one
        // request.
        OkHttpUtils
                .postString()
                .url(url + RESET_PASSWORD_COMMAND)
                .addHeader("Connection", "close")
                .content(jsonFileObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        mBtnResetPassword.setClickable(true);
                        showToast("连接服务器失败，请确认你当前所处的网络能否连接到服务器");
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        mBtnResetPassword.setClickable(true);

                        ResetPasswordResponse Response = null;
                        try {
                            // The reply is read as a map from key to response, e.g. a body whose
                            // "1" entry echoes usr/resetpassword with errcode "0" counts as
                            // success. An empty body makes fromJson return null, so the lookup
                            // below throws inside this try and ends in the parse-error toast.
                            Type Type = new TypeToken<HashMap<String, ResetPasswordResponse>>() {}.getType();
                            HashMap<String, ResetPasswordResponse> ResponseHash = mGson.fromJson(s, Type);
                            Response = ResponseHash.get("1");
                        } catch (Exception ex) {
                            showToast("Json解析出错!");
                            return;
                        }

                        // A missing "1" entry, or a reply for another command, is treated as a
                        // format error before errcode is looked at.
                        if (Response == null || !RESET_PASSWORD_COMMAND.equals(Response.getCommand())) {
                            showToast(getResources().getString(R.string.data_format_error));
                        } else if ("0".equals(Response.getErrcode())) {
                            showToast("密码重置成功！");
                            setResult(RESULT_OK);
                            finish();
                        } else if (!StringUtils.nullOrEmpty(Response.getErrdesc())) {
                            // The server says why (wrong or expired code, unknown account...).
                            showToast(Response.getErrdesc());
                        } else {
                            showToast("密码重置失败！");
                        }
                    }
                });
    }
}
