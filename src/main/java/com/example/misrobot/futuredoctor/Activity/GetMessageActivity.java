/*
 * Starts a password reset for a phone number. Pressing next validates the number locally, then
 * asks the server whether a user owns it. A positive reply is passed through mMsgHandler to
 * sendMessageToPhone, which sends the reset request and opens ResetPasswordActivity for a result.
 * When that screen returns RESULT_OK, this activity reports CHANGE_PWD_SUCCESS to its own caller
 * and finishes. Both requests wrap their payload under the key "1" and read the reply back from
 * that same key.
 */
package com.example.misrobot.futuredoctor.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.example.misrobot.futuredoctor.Base.BaseActivity;
import com.example.misrobot.futuredoctor.R;
import com.example.misrobot.futuredoctor.Response.CheckUserIsExistResponse;
import com.example.misrobot.futuredoctor.Response.ResetPasswordResponse;
import com.example.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import http.OkHttpUtils;
import http.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_get_message)
public class GetMessageActivity extends BaseActivity
{
    /**
     * Message codes for mMsgHandler; handleMessage acts only on GET_THE_PHONE_IS_EXIST.
     */
    private final int GET_THE_PHONE_IS_EXIST = 1;
    private final int GET_THE_PHONE_NOT_EXIST = 2;
    /**
     * Request code for the ResetPasswordActivity launch, checked again in onActivityResult.
     */
    public final static int START_ACTIVITY_REQUEST_CODE = 1;

    /**
     * Result codes handed back to this activity's caller through setResult; CHANGE_PWD_SUCCESS is
     * set after the reset screen reports success.
     */
    public static final int CHANGE_PWD_SUCCESS = 5;
    public static final int CHANGE_PWD_FAIL = 6;

    @ViewInject(R.id.edit_user_name)
    private EditText mEditTextUserName;
    private Gson mGson = new Gson();
    /**
     * Created in initData, which onCreate runs before any request can start; posting through it
     * defers the reset request to the thread that created the handler.
     */
    private Handler mMsgHandler = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the reset screen closes this one; any other result leaves it open
        // so the user can try again.
        if(requestCode == START_ACTIVITY_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                Intent finishIntent = new Intent();
                setResult(CHANGE_PWD_SUCCESS, finishIntent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initData();
        initView();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void initView()
    {

    }

    @Override
    protected void initData()
    {
        mMsgHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                switch (msg.what)
                {
                    // The phone number arrives as msg.obj from the existence check, and an empty
                    // value is ignored.
                    case GET_THE_PHONE_IS_EXIST:
                    {
                        String phoneNo = (String) msg.obj;
                        if(!StringUtils.nullOrEmpty(phoneNo)) {
                            sendMessageToPhone(phoneNo);
                        }
                        break;
                    }
                }
            }
        };
    }

    @Override
    protected void exceptionExitSave()
    {

    }
    @Event(value = R.id.btn_back)
    private void back(View view)
    {
        finish();
    }

    @Event(value = R.id.btn_next)
    private void checkPhoneNoIsExist(View view)
    {
        // The checks run in order and stop at the first failure. For example, "1381234567" (10
        // digits) fails the length check, while "12012345678" passes the length check but fails
        // isPhoneNO.
        final String userName = mEditTextUserName.getText().toString();

        if(StringUtils.nullOrEmpty(userName)) {
            showToast("手机号不能为空,请先完善手机号!");
        } else if (userName.length() != 11) {
            showToast("手机号输入有误!");
        } else if(!isPhoneNO(userName)) {
            showToast("手机号输入有误!");
        } else {
            final String url = getUrl();
            JSONObject jsonFileObjectPack = new JSONObject();
            try {
                JSONObject jsonFileObject = new JSONObject();
                // The request body is {"1":{"command":"user/checkuserisexist","mobile":<number>}},
                // and the reply is read back under the same key "1".
                jsonFileObject.put("command", "user/checkuserisexist");
                jsonFileObject.put("mobile", userName);
                jsonFileObjectPack.put("1", jsonFileObject);
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("初始化Json出错！" + e);
                return;
            }

            OkHttpUtils
                    .postString()
                    .url(url + "misrobot-service/user/checkuserisexist")
                    .addHeader("Connection", "close")
                    .content(jsonFileObjectPack.toString())
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            showToast("连接服务器失败，请确认你当前所处的网络能否连接到服务器");
                        }

                        @Override
                        public void onResponse(String s, int id) {
                            CheckUserIsExistResponse Response = null;
                            try {
                                // The TypeToken keeps the generic map type so Gson can build
                                // CheckUserIsExistResponse values. Any exception while parsing or
                                // reading the map ends in a parse-error toast and nothing else.
                                Type Type = new TypeToken<HashMap<String, CheckUserIsExistResponse>>() {}.getType();
                                HashMap<String, CheckUserIsExistResponse> ResponseHash = mGson.fromJson(s, Type);
                                Response = ResponseHash.get("1");
                            } catch (Exception ex) {
                                showToast("Json解析出错!");
                                return;
                            }
                            if (Response != null) {
                                // A reply for a different command is ignored without a message.
                                // Errcode "0" means the query ran, and getIsexist then decides
                                // between moving on and reporting that no user is bound to the
                                // number.
                                if ("user/checkuserisexist".equals(Response.getCommand())) {
                                    if (Response.getErrcode().equals("0")) {
                                        if(Response.getIsexist()) {
                                            // userName is final so the callback can capture it; it
                                            // reaches the handler case above as msg.obj.
                                            mMsgHandler.obtainMessage(GET_THE_PHONE_IS_EXIST, userName).sendToTarget();
                                        } else {
                                            showToast("该手机号没有用户绑定！");
                                            mMsgHandler.obtainMessage(GET_THE_PHONE_NOT_EXIST).sendToTarget();
                                        }
                                    } else {
                                        showToast("数据库异常！");
                                        mMsgHandler.obtainMessage(GET_THE_PHONE_NOT_EXIST).sendToTarget();
                                    }
                                }
                            } else {
                                showToast(getResources().getString(R.string.data_format_error));
                            }
                        }
                    });
        }
    }

    /**
     * Sends the reset request for a number already confirmed to exist. Errcode "0" opens
     * ResetPasswordActivity with the number in "user_account", "61" reports that the account may
     * not log in, and any other code reports a failed SMS.
     */
    private void sendMessageToPhone(final String phoneNo) {

        final String url = getUrl();
        JSONObject jsonFileObjectPack = new JSONObject();
        try {
            JSONObject jsonFileObject = new JSONObject();
            jsonFileObject.put("command", "usr/resetpasswordrequest");
            jsonFileObject.put("accountname", phoneNo);
            jsonFileObject.put("sessionid", "");
            jsonFileObjectPack.put("1", jsonFileObject);
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("初始化Json出错！" + e);
            return;
        }

        OkHttpUtils
                .postString()
                .url(url + "usr/resetpasswordrequest")
                .addHeader("Connection", "close")
                .content(jsonFileObjectPack.toString())
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        showToast("连接服务器失败，请确认你当前所处的网络能否连接到服务器");
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        ResetPasswordResponse Response = null;
                        try {
                            Type Type = new TypeToken<HashMap<String, ResetPasswordResponse>>() {}.getType();
                            HashMap<String, ResetPasswordResponse> ResponseHash = mGson.fromJson(s, Type);
                            Response = ResponseHash.get("1");
                        } catch (Exception ex) {
                            showToast("Json解析出错!");
                            return;
                        }
                        if (Response != null) {
                            if (Response.getCommand().equals("usr/resetpasswordrequest")) {
                                if (Response.getErrcode().equals("0")) {
                                    //跳转新界面
                                    Intent intent = new Intent(GetMessageActivity.this,
                                            ResetPasswordActivity.class);
                                    intent.putExtra("user_account", phoneNo);
                                    // The outcome comes back through onActivityResult under
                                    // START_ACTIVITY_REQUEST_CODE.
                                    startActivityForResult(intent, START_ACTIVITY_REQUEST_CODE);
                                } else if (Response.getErrcode().equals("61")) {
                                    showToast("该账号无权限登录，请联系管理员！");
                                } else {
                                    showToast("短信发送失败！");
                                }
                            }
                        } else {
                            showToast(getResources().getString(R.string.data_format_error));
                        }
                    }
                });
    }

    /**
     * Returns true only when the whole string is an allowed three-digit prefix followed by exactly
     * eight digits, 11 digits in total. For example, "13812345678" matches 13[0-9] followed by
     * eight digits and passes, while "14012345678" fails because 14 is allowed only before 4, 5, 7
     * or 9. The pattern is compiled again on every call.
     */
    public boolean isPhoneNO(String mobileNums) throws PatternSyntaxException
    {

        // ^ 匹配输入字符串的开始位置
        // \d 匹配一个数字，其中 \ 要转义，所以是 \\d
        // $ 匹配输入字符串的结尾位置

        String telRegex = "^((13[0-9])|(14[4579])|(15[0-35-9])|(18[0-9])|(17[0135678])|(166)|(19[01789]))\\d{8}$";

        Pattern pattern = Pattern.compile(telRegex);

        Matcher matcher = pattern.matcher(mobileNums);

        return matcher.matches();

    }

}
