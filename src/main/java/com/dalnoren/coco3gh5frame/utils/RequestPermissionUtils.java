/*
 * Wraps one activity so it can request a single runtime permission when that permission is not yet
 * granted.
 */
package com.dalnoren.coco3gh5frame.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 申请权限
 */
public class RequestPermissionUtils {

    private Activity mActivity;

    public RequestPermissionUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * 没有该权限时 申请 (6.0 及以上)
     */
    public void aleraPermission(String permission, int requestCode) {
        // Below API 23 permissions are granted at install, so nothing is asked; the answer arrives
        // in the activity's onRequestPermissionsResult with the given requestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            mActivity.requestPermissions(new String[]{permission}, requestCode);
        }
    }
}
