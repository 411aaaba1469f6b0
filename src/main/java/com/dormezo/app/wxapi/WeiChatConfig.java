/*
 * Holds the WeChat payment AppID as a public constant.
 */
package com.dormezo.app.wxapi;

public class WeiChatConfig {

    //  微信支付平台分配的AppID
    public final static String App_ID = "WECHAT_APP_ID_PLACEHOLDER";
}
