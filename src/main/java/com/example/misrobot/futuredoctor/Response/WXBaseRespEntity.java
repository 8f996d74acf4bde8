package com.example.misrobot.futuredoctor.Response;

/**
 * 微信 SDK 回调 BaseResp / SendAuth.Resp 经 Gson 转换后的内容
 */
public class WXBaseRespEntity {
    private int errCode;
    private String errStr;
    private String transaction;
    private String openId;
    private String code;      // 授权码
    private String state;
    private String url;
    private String lang;
    private String country;

    public String getCode() {
        return code;
    }
}
