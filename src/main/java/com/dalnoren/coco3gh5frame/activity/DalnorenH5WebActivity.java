/*
 * Shows a launch cover with a four-second countdown while it asks a server for the base web
 * address. It builds the web view and loads that address only when both the countdown has ended
 * and the address has arrived. The two flags isUrlGetted and isCountDownFinished are the shared
 * state joining these paths: whichever finishes second starts the load, and the cover is hidden
 * once the web view reports that loading has finished. A draggable floating icon opens a five-item
 * circular menu, and activity results are routed back to the web view's pending file-upload
 * callbacks. Subclasses supply the cover image.
 */
package com.dalnoren.coco3gh5frame.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnoren.coco3gh5frame.R;
import com.dalnoren.coco3gh5frame.data.BaseDataBean;
import com.dalnoren.coco3gh5frame.data.Constants;
import com.dalnoren.coco3gh5frame.data.DataUrl;
import com.dalnoren.coco3gh5frame.data.Global;
import com.dalnoren.coco3gh5frame.retrofit.utils.BaseListener;
import com.dalnoren.coco3gh5frame.retrofit.utils.MyBasePresenter;
import com.dalnoren.coco3gh5frame.utils.RequestPermissionUtils;
import com.dalnoren.coco3gh5frame.utils.VersionUpdateUtils;
import com.dalnoren.coco3gh5frame.view.MyDragImageView;
import com.dalnoren.coco3gh5frame.view.MyWebView;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * h5页面加载
 */

public abstract class DalnorenH5WebActivity extends Activity {

    private FrameLayout mFrameContent; //web 包裹容器
    private RelativeLayout mRelativeCover; //主界面覆盖 web 直到页面加载完毕的 封面
    private ImageView mImageStartBG;//启动封面图片背景
    private TextView mTxtimer;  //启动封面上计时 文本
    private MyWebView mWebView; //加载web的控件

    /**
     * The action for each button is picked by its position (index i gets tag i+1), so the order
     * must stay back, clear cache, home, refresh, forward to match the switch in setImagesList.
     */
    private int[] mImageSubMenus = new int[]{R.mipmap.pic_back, R.mipmap.pic_clear, R.mipmap.pic_home, R.mipmap.pic_refresh, R.mipmap.pic_forward}; //放置子菜单图片 资源的数组
    private SubActionButton[] mSubMenusBtn;//子菜单数组
    private FloatingActionMenu mFloatingActionMenu;//浮动菜单
    private FloatingActionMenu.Builder mFloatingBuilder;//用于设置浮动菜单 并设置子菜单 布局位置 半径阴影等
    private ImageView mImageShadow;//当浮动菜单展开后 点击 屏幕其他地方 需要关闭浮动菜单 ，在浮动菜单下面放置一个 这样的 覆盖全屏幕的 view
    private MyDragImageView mImageMenu;//上面浮动的 icon ，可以点击拉开菜单 和 拖拽位置

    /**
     * Set only by a successful getDomain response; together with isCountDownFinished it gates
     * initWebView.
     */
    private boolean isUrlGetted;//是否 已经获取到 域名
    /**
     * Set when the countdown ends; each of the two completion paths checks both flags so the web
     * view starts after the later one.
     */
    private boolean isCountDownFinished;//启动时的计时 是否结束了

    /**
     * Static, so the flag belongs to the process rather than to one activity instance; a Timer
     * task resets it to false 2000 ms after the first back press.
     */
    private static Boolean isExit = false;//判断是在短时间内是否点击过返回，第一次设为false，点击返回后设置为true2秒时间后再设置回false

    /**
     * Returns a drawable resource id that onCreate passes to setImageResource on the cover image.
     */
    abstract public int configStartPic();//提供启动封面图片

    abstract public String configUrl();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dalnoren_h5web);
        Global.SDK_VERSION = Global.getAndroidSDKVersion(); //获取 当前Android 版本号

        Global.getScreenWH(this); //得到屏幕的宽高

        // Starts the address request before the views are looked up, so the network call overlaps
        // with the countdown instead of following it.
        getDomain();//获取域名
        mRelativeCover = findViewById(R.id.relative_dalnoren_h5web_cover);
        mFrameContent = findViewById(R.id.framelayout_content);
        mTxtimer = findViewById(R.id.tv_dalnoren_h5web_timer);
        mImageMenu = findViewById(R.id.image_dalnoren_h5web_menu);
        mImageShadow = findViewById(R.id.image_dalnoren_h5web_shandow);
        mImageStartBG = findViewById(R.id.image_dalnoren_h5web_startbg);
        mImageStartBG.setImageResource(configStartPic());

        // The icon is sized from a dimension resource, pinned to the right edge and centred
        // vertically; rightMargin is in raw pixels, not dp.
        int floatBtnSize = getResources().getDimensionPixelSize(R.dimen.menu_button_size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(floatBtnSize, floatBtnSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.rightMargin = 10;
        mImageMenu.setLayoutParams(params); //设置浮动 icon 的 参数

        // Must run after mImageMenu is found, because the menu builder attaches to that view.
        setImagesList();  //设置浮动菜单


        // The shadow covers the screen only while the menu is open, so any tap outside the menu
        // lands here and closes it.
        mImageShadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mFloatingActionMenu.close(true);  //当点击屏幕任意位置的时候  ，则 关闭浮动菜单
                mImageShadow.setVisibility(View.GONE);
            }
        });


        //消息队列开始
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The thread only posts message 0; mHandler was created on the main thread, so
                // handleMessage and the countdown it starts run on the main thread.
                mHandler.sendEmptyMessage(0);
            }
        }.start();//消息队列开始


        // The update check runs 10000 ms, that is 10 seconds, after creation, well after the
        // countdown has finished.
        new Handler().postDelayed(new Runnable() {// 检查更新
            @Override
            public void run() {
                new VersionUpdateUtils(DalnorenH5WebActivity.this).checkUpdate();
            }
        }, 10000);


    }

    /**
     * 初始化 加载web的控件 MyWebview
     */
    private void initWebView() {
        // Each call makes a new web view; clearing the container first ensures only one web view
        // is ever attached.
        mWebView = new MyWebView(DalnorenH5WebActivity.this);
        mFrameContent.removeAllViews();
        mFrameContent.addView(mWebView); //将web 加入到 放web的布局里面,必须先 addview进去了，当 加载html的时候 控件才不会为null

        mWebView.setOnRefreshFinished(new MyWebView.OnRefreshFinished() {
            @Override
            public void refreshFinished() {
                // The cover stays over the screen until the page reports completion, so the user
                // never sees a half-loaded page.
                mRelativeCover.setVisibility(View.GONE); //隐藏 启动封面
            }
        }); //监听结束的时候  的接口回调

        // Uses the address stored by the getDomain callback, which already ends with a slash.
        mWebView.loadUrl(DataUrl.BASE_URL);

    }

    /**
     * 获取域名
     */
    private void getDomain() {
        HashMap<String, String> paramJson = new HashMap<>();
        // The tag, app version code and device id are sent as request parameters so the server can
        // choose which address to return.
        paramJson.put("tag", "qitoubao"); //tag 标识  默认qitoubao
        paramJson.put("code", String.valueOf(Global.getAppVersionCode(DalnorenH5WebActivity.this))); //本app版本号
        paramJson.put("osno", Global.getUniqueId(DalnorenH5WebActivity.this)); //获取机器码
        MyBasePresenter.getInstance(this)
                .progressShow(false, "请稍等...")
                .addRequestParams(paramJson)
                .getDomain(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean dataBean) {
                        // Any exception here, such as a missing domain key (which makes endsWith
                        // throw) or a response of the wrong type, falls through to the
                        // network-error dialog.
                        try {
                            Map data = (Map) dataBean.response;
                            String domain = (String) data.get("domain");
                            // Normalises to a trailing slash, for example "host/app" becomes
                            // "host/app/" while "host/app/" is kept as is.
                            DataUrl.BASE_URL = domain.endsWith("/") ? domain : domain + "/";

                            // The upgrade flag and download address are kept in shared static
                            // fields for later use elsewhere.
                            Constants.FORCE_UPDATE = (String) data.get("upgrade");
                            Constants.APK_URL = (String) data.get("upgrade_url_android");

                            Log.e("日志获取域名", "域名：" + DataUrl.BASE_URL);
                            isUrlGetted = true;
                            // isUrlGetted was just set, so this reduces to whether the countdown
                            // has already ended; if not, onFinish will start the web view instead.
                            if (isCountDownFinished && isUrlGetted) {

                                initWebView(); //初始化mWebView
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showRemindDialog();
                        }
                    }

                    @Override
                    public void onFailure(BaseDataBean dataBean) {
                        showRemindDialog();
                    }

                    @Override
                    public void onError(String message) {

                        showRemindDialog(); //检查网络
                    }
                });

    }

    /**
     * 弹出提示框
     */
    private void showRemindDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("网络错误，请检查网路设置后重新打开！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                finish();
                // finish alone would close only this activity; killing the process ends the whole
                // app.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        builder.create().show();
    }

    /**
     * @param hasFocus 是否有焦点
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost, so a permission request with request code 1
        // is posted 3000 ms after each change.
        super.onWindowFocusChanged(hasFocus);
        //延迟申请存储权限
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new RequestPermissionUtils(DalnorenH5WebActivity.this).aleraPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            }
        }, 3000);
    }


    //启动页面 消息机制
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Counts down 4000 ms in steps of 1000 ms, updating the cover's timer text on each
            // tick.
            CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    // The cast applies before the division, giving whole seconds rounded down; for
                    // example 3999 remaining shows "3".
                    mTxtimer.setText((int) millisUntilFinished / 1000 + "");
                }

                @Override
                public void onFinish() {

                    // The counterpart of the check in getDomain's onSuccess; if the address has
                    // not arrived yet, the web view is started there instead.
                    isCountDownFinished = true; //倒计时4秒结束
                    if (isUrlGetted && isCountDownFinished) {
                        initWebView(); //初始化mWebView
                    }
                }
            };
            countDownTimer.start();
        }
    };

    /**
     * 专门设置 浮动菜单的 方法
     */
    private void setImagesList() {
        // One button for each image, five in all.
        mSubMenusBtn = new SubActionButton[mImageSubMenus.length];
        if (mSubMenusBtn != null && mSubMenusBtn.length > 0) {
            for (int i = 0; i < mSubMenusBtn.length; i++) { //子菜单上的图片
                //Sub-menu buttons
                SubActionButton.Builder builder = new SubActionButton.Builder(this);
                ImageView image = new ImageView(this);
                image.setImageResource(mImageSubMenus[i]);
                SubActionButton btn = builder.setContentView(image).build();
                // Tags run from 1 to 5 so the shared listener can tell which button was tapped
                // without keeping separate listeners.
                btn.setTag(i + 1); //设置子菜单tag 方面点击通过tag 来判断 是哪个按钮
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch ((int) v.getTag()) {
                            case 1://web 左按钮 后退

                                mWebView.goBack();
                                break;
                            case 2://web 中间按钮 清除缓存
                                AlertDialog.Builder builder = new AlertDialog.Builder(DalnorenH5WebActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                builder.setMessage("你确定要清除缓存吗？");
                                builder.setTitle("提示");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cache is cleared only after the user confirms; the
                                        // cancel button just dismisses the dialog.
                                        clearWebViewCache();
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                builder.create().show();

                                break;
                            case 3://web 中间按钮 返回首页

                                mWebView.loadUrl(DataUrl.BASE_URL);
                                break;
                            case 4://web 中间按钮 刷新
                                mWebView.reLoadUrl();
                                break;
                            case 5://web 右按钮 前进
                                mWebView.goForward();
                                break;
                        }
                        // Whatever item was tapped, the menu closes and the shadow is removed, so
                        // the next tap on the page reaches the web view.
                        mImageShadow.setVisibility(View.GONE);
                        mFloatingActionMenu.close(true);
                    }
                });

                mSubMenusBtn[i] = btn;
            }
        }

        mFloatingBuilder = new FloatingActionMenu.Builder(this);
        if (mSubMenusBtn != null && mSubMenusBtn.length > 0) {
            for (int k = 0; k < mSubMenusBtn.length; k++) {
                mFloatingBuilder.addSubActionView(mSubMenusBtn[k]); //给 floatbuilder 添加子菜单
            }
        }
        // The sweep from -90 to -270 degrees spreads the buttons over a half circle rather than a
        // full ring around the icon.
        mFloatingBuilder.setStartAngle(-90).setEndAngle(-270);//菜单环绕浮动图标的角度
        mFloatingBuilder.attachTo(mImageMenu);
        mFloatingBuilder.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() { //浮动主菜单的 展开 合拢的事件
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                // While open, the icon cannot be dragged and is fully opaque; on close, dragging
                // is re-enabled and it drops back to half transparency.
                mImageMenu.setDragable(false); //主菜单打开
                mImageMenu.setAlpha(1.0f);
                // The 200 ms delay lets the sub-button animation finish before the shadow is
                // shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mImageShadow.setVisibility(View.VISIBLE);
                    }
                }, 200); //延迟是为了 子菜单旋转完毕后 来设置背景是否可见
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {


                mImageMenu.setDragable(true); //主菜单关闭
                mImageMenu.setAlpha(0.5f);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mImageShadow.setVisibility(View.GONE);
                    }
                }, 200); //延迟是为了 子菜单旋转完毕后 来设置背景是否可见


            }
        });


        // Built last so that the sub-buttons, angles, anchor view and state listener set above are
        // all applied to the menu.
        mFloatingActionMenu = mFloatingBuilder.build();
    }

    /**
     * 重写这个方法  是为了 方便选择文件 直接回传  粗暴的给 mWebView  赋值
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Before initWebView has run there are no upload callbacks to answer, so results are
        // ignored.
        if (mWebView == null) {
            return;
        }

        // Request code 1002 is the camera path: the photo is read from the file path the web view
        // recorded, not from the returned intent.
        if (requestCode == 1002) {//选择文件
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //如果安卓版本 大于等于 5.0 （21=5.0）

                    if (mWebView.uploadMessage == null) {
                        return;
                    }

                    // Only on API 21 and above is the captured file handed to the page; an OK
                    // result on older versions delivers nothing here.
                    Uri uri = Uri.fromFile(new File(mWebView.mCurrentPhotoPath));//拍照会将 图片 赋值给  mCurrentPhotoPath
                    mWebView.uploadMessage.onReceiveValue(new Uri[]{uri});
                    // Each callback is cleared after one use so a later result cannot be delivered
                    // twice.
                    mWebView.uploadMessage = null;
                }
            } else {
                // A cancelled or failed capture still answers the callback with null, so the
                // page's file chooser can be opened again.
                if (mWebView.uploadMessage != null) {
                    mWebView.uploadMessage.onReceiveValue(null);
                    mWebView.uploadMessage = null;
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requestCode == 1000) { //版本号 5.0 及以上 且 请求码 =1000

            if (mWebView.uploadMessage == null) {
                return;
            }

            // parseResult turns the result code and intent into a Uri array, or null when nothing
            // was chosen.
            mWebView.uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mWebView.uploadMessage = null;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && requestCode == 1001) {

            if (mWebView.mUploadMessage == null) {
                return;
            }

            // The pre-21 callback takes a single Uri; a null intent or any non-OK result sends
            // null.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mWebView.mUploadMessage.onReceiveValue(result);
            mWebView.mUploadMessage = null;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mWebView.uploadMessage != null) {
                mWebView.uploadMessage.onReceiveValue(null);
                mWebView.uploadMessage = null;
            }

            if (mWebView.mUploadMessage != null) {
                mWebView.mUploadMessage.onReceiveValue(null);
                mWebView.mUploadMessage = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the press, not the release, is handled; returning true stops the default back
        // behaviour that would close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back walks the web history first; only when no earlier page remains does it fall
            // through to the exit check.
            if (mWebView != null && mWebView.canBack())//当网页能后退的时候  就让web 退回上一页
            {
                mWebView.goBack();
            } else {
                exitAPPFromBack();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 当 在首页 点击返回时
     */
    private void exitAPPFromBack() {

        // A second press within 2000 ms of the first exits; otherwise the first press only shows
        // the toast and arms the flag.
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, "双击退出应用", Toast.LENGTH_SHORT).show();
            // 利用 Timer 延迟更改状态
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                    // Cancelling the timer ends its background thread after this single run.
                    timer.cancel();
                }
            }, 2000);
        } else {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 清除 web 缓存  还有 app 一些 无用的 缓存文件 这里采用 删除包名文件夹解决
     */
    private void clearWebViewCache() {
        try {
            // Cookies, the web view cache, web storage and the two web view database files are
            // cleared together; a failure in any of them skips the rest of this block but not the
            // file deletion below.
            Global.clearCookie(this);
            mWebView.clearCache();
            WebStorage.getInstance().deleteAllData();
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //清除内部存储 internalCache
        File internalCacheFile = new File(getFilesDir().getParent());
        Log.e("日志", "清除内部存储 internalCache：" + internalCacheFile.getAbsolutePath());
        if (internalCacheFile.exists()) deleteFile(internalCacheFile);

        //清除外部存储 externalCache （外部存储不可用时 getExternalCacheDir 为 null）
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir == null) return;
        // getExternalCacheDir returns null when external storage is unavailable, which is why it
        // is checked before taking its parent, the app's external directory.
        File externalCacheFile = new File(externalCacheDir.getParent());
        Log.e("日志", "清除外部存储 externalCache：" + externalCacheFile.getAbsolutePath());
        if (externalCacheFile.exists()) deleteFile(externalCacheFile);
    }

    /**
     * 循环删除文件
     */
    private void deleteFile(File file) {

        Log.i("日志", "删除路径；delete file path=  " + file.getAbsolutePath());

        try {
            // Deletes depth-first: children go before their directory, because a directory must be
            // empty before it can be deleted.
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {

                    File files[] = file.listFiles();

                    for (int i = 0; i < files.length; i++) {

                        // Each recursive call catches its own exceptions, so failing to delete one
                        // child does not stop its siblings from being deleted.
                        deleteFile(files[i]);
                    }
                }
                // Removes the path itself after its contents are gone.
                file.delete();
            } else {
                Log.e("日志", "删除路径不存在 " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
