/*
 * Holds the WeChat OAuth token reply; only the access token and the open id have getters, while
 * expiry, refresh token, scope and union id are kept but not exposed.
 */
package com.example.misrobot.futuredoctor.Response;

/**
 * 微信 sns/oauth2/access_token 的回复
 */
public class WeChatTokenResponse {
    private String access_token;
    private long expires_in;
    private String refresh_token;
    private String openid;
    private String scope;
    private String unionid;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }
}
