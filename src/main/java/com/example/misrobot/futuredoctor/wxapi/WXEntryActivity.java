/*
 * Handles the result that the WeChat SDK sends back to this app and, on a successful login, turns
 * it into a user profile. Each launch route (onCreate, onNewIntent, onActivityResult) passes its
 * intent to handleIntent, which calls back onReq or onResp. On ERR_OK, onResp trades the returned
 * code for an access token, and getUserInfo uses that token and openid to fetch the profile. The
 * profile is then posted on EventBus and the activity closes. Both requests build their URL from
 * getWeChatURL, and each failure shows a toast.
 */
package com.example.misrobot.futuredoctor.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import com.example.utils.ShareData;
import com.example.misrobot.futuredoctor.Activity.LoginActivity;
import com.example.misrobot.futuredoctor.Fragment.WebViewFragment;
import com.example.misrobot.futuredoctor.Response.WXBaseRespEntity;
import com.example.misrobot.futuredoctor.Response.WeChatInfoResponse;
import com.example.misrobot.futuredoctor.Response.WeChatTokenResponse;
import com.example.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import http.OkHttpUtils;
import http.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Call;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private IWXAPI api;
    private Gson mGson = new Gson();
    public static final String WECHAT_INFO_CMD = "WeChat";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK handle is created here and used by every later callback, so onNewIntent and
        // onActivityResult depend on onCreate having run first.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        try {
            // handleIntent returns false when the intent holds no SDK request or response; there
            // is then nothing to show, so the activity closes at once.
            boolean result = api.handleIntent(getIntent(), this);
            if (!result) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        api.handleIntent(data, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent rather than the one that
        // started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        mGson.toJson(baseReq).toString();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        WXBaseRespEntity res;
        try {
            Type type = new TypeToken<WXBaseRespEntity>() {
            }.getType();
            // Round-tripping through JSON copies the SDK object's fields by name onto
            // WXBaseRespEntity; that is how res gets the code sent in the token request below.
            res = mGson.fromJson((mGson.toJson(baseResp).toString()), type);
        } catch (Exception e) {
            showToast("Json解析出错! ErrorCode  = " + baseResp.errCode);
            return;
        }
        // Codes with no case here produce no toast and leave the activity open; ERR_BAN also shows
        // a toast without finishing.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_BAN:
                showToast("签名错误");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                showToast("发送取消");
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                showToast("发送被拒绝");
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                // First request: exchanges the login code for a token. The reply is parsed in
                // onResponse, and only a reply with an access token goes on to getUserInfo.
                OkHttpUtils.get().url(getWeChatURL() + "sns/oauth2/access_token")
                        .addParams("appid", "YOUR_WECHAT_APP_ID")
                        .addParams("secret", "YOUR_WECHAT_APP_SECRET")
                        .addParams("code", res.getCode())
                        .addParams("grant_type", "authorization_code")
                        .build().execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed request only shows a toast; the activity is not closed on this
                        // path.
                        showToast("请求错误..");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        WeChatTokenResponse res;
                        try {
                            Type type = new TypeToken<WeChatTokenResponse>() {
                            }.getType();
                            res = mGson.fromJson(response, type);
                        } catch (Exception e) {
                            showToast("Json解析出错!");
                            return;
                        }
                        // Gson returns null for an empty body, so null here means an empty reply,
                        // not a parse error. An error object (an expired or used code) has no token.
                        if (res != null && res.getAccess_token() != null) {
                            getUserInfo(res);
                        }else{
                            showToast("获取失败");
                        }
                    }
                });
                break;
        }
    }

    /**
     * WeChat API base: the setting WeChatURL overrides the WeChat address.
     */
    private String getWeChatURL() {
        String url = ShareData.getSharedPrefrences(this, "WeChatURL");
        return url != null ? url : "https://api.weixin.qq.com/";
    }

    /**
     * Second request: the access token and openid both come from the token reply. Only a reply
     * with an openid produces the events and closes the activity.
     */
    private void getUserInfo(WeChatTokenResponse token){
        OkHttpUtils.get().url(getWeChatURL() + "sns/userinfo")
                .addParams("access_token", token.getAccess_token())
                .addParams("openid", token.getOpenid())
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                showToast("获取错误...");
            }

            @Override
            public void onResponse(String response, int id) {
                WeChatInfoResponse res;
                try {
                    Type type = new TypeToken<WeChatInfoResponse>() {
                    }.getType();
                    res = mGson.fromJson(response, type);
                } catch (Exception e) {
                    showToast("Json解析出错!");
                    return;
                }
                // An empty reply or an error object carries no openid: no profile, no login.
                if (res == null || res.getOpenid() == null) {
                    showToast("获取失败");
                    return;
                }
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("openid",res.getOpenid());
                map.put("nickname",res.getNickname());
                // The map holds only strings, so sex is converted with String.valueOf.
                map.put("sex",String.valueOf(res.getSex()));
                map.put("language",res.getLanguage());
                map.put("city",res.getCity());
                map.put("province",res.getProvince());
                map.put("country",res.getCountry());
                map.put("headimgurl",res.getHeadimgurl());
                map.put("unionid",res.getUnionid());
                // Both events use the same command: WebViewFragment receives the whole profile
                // map, while LoginActivity receives only the unionid. Both are posted before
                // finish.
                EventBus.getDefault().post(new WebViewFragment.MessageEvent(WECHAT_INFO_CMD, map));
                EventBus.getDefault().post(new LoginActivity.MessageEvent(WECHAT_INFO_CMD, res.getUnionid()));
                finish();
            }
        });
    }

    private void showToast(String content) {
        // Null or empty text is skipped, so no blank toast appears.
        if (!StringUtils.nullOrEmpty(content))
            Toast.makeText(this, content, Toast.LENGTH_LONG).show();
    }
}
