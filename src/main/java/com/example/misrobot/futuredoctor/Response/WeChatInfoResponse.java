/*
 * Holds a user profile from the WeChat user-info call: open id, union id, nickname, sex, language,
 * place and avatar address, all read-only.
 */
package com.example.misrobot.futuredoctor.Response;

/**
 * 微信 sns/userinfo 的回复
 */
public class WeChatInfoResponse {
    private String openid;
    private String nickname;
    private int sex;
    private String language;
    private String city;
    private String province;
    private String country;
    private String headimgurl;
    private String unionid;

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * An int field, so a reply without sex reads as 0 rather than null.
     */
    public int getSex() {
        return sex;
    }

    public String getLanguage() {
        return language;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Null when the reply has no avatar, so callers must check it before loading.
     */
    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getUnionid() {
        return unionid;
    }
}
