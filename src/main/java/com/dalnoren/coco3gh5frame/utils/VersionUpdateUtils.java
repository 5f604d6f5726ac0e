/*
 * Shows a dialog offering the new apk when Constants.FORCE_UPDATE is "1" and Constants.APK_URL is
 * not empty; its only button hands the URL to DownLoadFileUtil to download.
 */
package com.dalnoren.coco3gh5frame.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.dalnoren.coco3gh5frame.data.Constants;

/**
 * 版本更新：获取域名时 服务器说要升级 (FORCE_UPDATE 为 "1") 就弹窗 下载新的 apk
 */
public class VersionUpdateUtils {

    private Context mContext;

    public VersionUpdateUtils(Context context) {
        mContext = context;
    }

    public void checkUpdate() {
        // Both conditions must hold: a flag other than "1", or a null or empty URL, returns with
        // no dialog, so the method can be called on every launch.
        if (!"1".equals(Constants.FORCE_UPDATE) || TextUtils.isEmpty(Constants.APK_URL)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        builder.setMessage("发现新版本，请更新后使用");
        // With cancelable off, neither back nor a touch outside dismisses the dialog; the update
        // button is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DownLoadFileUtil(mContext).addDownLoadUrl(Constants.APK_URL);
            }
        });
        builder.create().show();
    }
}
