/*
 * Serializable holder of a WeChat login's access token, openid and basic profile fields.
 */
package com.dalnoren.coco3gh5frame.bean;

import java.io.Serializable;

public class WeiXinLoginReturnBean implements Serializable {
    public String access_token;
    public String openid;

    public String nickname;//名字
    public String sex;
    public String headimgurl;//头像
}
