/*
 * Static helpers shared across the app: they read the device (SDK level, Android id, network
 * state, and screen size into the static SCREEN_WIDTH and SCREEN_HEIGHT fields), show toasts,
 * clear WebView cookies, and keep Java-serialized objects in app-private files. getScreenWH must
 * run with an activity before anything reads the screen fields, which stay 0 until then;
 * MyDragImageView clamps its moves to them. The file named by TOKEN_NAME holds the saved login
 * token, and realeaseData deletes it.
 */
package com.dalnoren.coco3gh5frame.data;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 全局的 工具方法 和 变量
 */
public class Global {

    public static int SDK_VERSION; //当前 Android 版本号
    /**
     * Pixels, set by getScreenWH. While still 0, a drag clamp gives Math.max(0, Math.min(x, 0 -
     * width)) = 0 and so pins the dragged icon at the left edge.
     */
    public static int SCREEN_WIDTH; //屏幕宽
    public static int SCREEN_HEIGHT; //屏幕高

    public static final String TOKEN_NAME = "com_app_qiyibao_token";

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 得到屏幕的宽高
     */
    public static void getScreenWH(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        SCREEN_WIDTH = metrics.widthPixels;
        SCREEN_HEIGHT = metrics.heightPixels;
    }

    /**
     * 本app版本号
     */
    public static int getAppVersionCode(Context context) {
        try {
            // Reads versionCode from the installed package's info; any failure, such as the
            // package not being found, is printed and gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 机器码
     */
    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as unavailable; a network that is present but
        // not yet connected also counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void clearCookie(Context context) {
        // removeAllCookies with a null callback gives no notice when it completes; flush then
        // writes the cookie store to persistent storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * 把对象 序列化 保存到 app 的文件里
     */
    public static void serializeData(Context context, Object data, String name) {
        // MODE_PRIVATE replaces any existing file of that name; a failed write, such as one for an
        // object that is not serializable, is only printed.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取 序列化 保存的对象，没有则返回 null
     */
    public static Object readSerializeData(Context context, String name) {
        // The existence check keeps a missing file from reaching openFileInput, so no stack trace
        // is printed; a corrupt or incompatible file still ends in the catch and gives null.
        if (!context.getFileStreamPath(name).exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 释放 保存的登录数据 (token)
     */
    public static void realeaseData(Context context) {
        // deleteFile returns false rather than throwing when no such file exists.
        context.deleteFile(TOKEN_NAME);
    }
}
