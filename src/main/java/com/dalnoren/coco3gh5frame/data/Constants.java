/*
 * Mutable static values for forced update, the update download address and a push registration id.
 */
package com.dalnoren.coco3gh5frame.data;

public class Constants {

    /**
     * 版本更新
     */
    public static String FORCE_UPDATE = "0";
    public static String APK_URL = "";// 更新地址
    public static String JPUSH_REGISTERID = "";// 极光推送注册的id
}
