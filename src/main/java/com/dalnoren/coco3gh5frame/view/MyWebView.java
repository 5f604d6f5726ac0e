/*
 * A WebView with JavaScript and DOM storage on. It keeps every link inside itself, tells one
 * listener whenever a page finishes, and answers a page's file input by starting a picker or
 * camera activity. The page's callback goes into the public field uploadMessage or mUploadMessage,
 * and a photo's path into mCurrentPhotoPath. The context must be an Activity, since getContext is
 * cast to one, and the result comes back under request code 1000 (picker), 1001 (old picker) or
 * 1002 (camera).
 */
package com.dalnoren.coco3gh5frame.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;

/**
 * 加载 h5 的 web 控件，页面里选择文件 / 拍照 的结果由 DalnorenH5WebActivity.onActivityResult 回传
 */
public class MyWebView extends WebView {

    public ValueCallback<Uri[]> uploadMessage; //5.0 及以上 选择文件的回调
    public ValueCallback<Uri> mUploadMessage; //5.0 以下 选择文件的回调
    public String mCurrentPhotoPath; //拍照 图片的路径

    /**
     * One listener at most; a new call to setOnRefreshFinished replaces the old one.
     */
    private OnRefreshFinished mOnRefreshFinished;

    public interface OnRefreshFinished {
        void refreshFinished();
    }

    public MyWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url); //网页里的链接 在本控件里打开
                // Returning true tells WebView the app has handled the URL; the loadUrl above does
                // the loading, so links to any host open in this view.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every page finish the WebView reports, not only the first one.
                if (mOnRefreshFinished != null) mOnRefreshFinished.refreshFinished();
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Kept before any activity starts, so the result handler can answer the page with
                // the chosen file.
                uploadMessage = filePathCallback;
                Activity activity = (Activity) getContext();
                // Without capture, the page's own intent, built from its accept types, is started
                // under request code 1000.
                if (!fileChooserParams.isCaptureEnabled()) {
                    activity.startActivityForResult(fileChooserParams.createIntent(), 1000);
                    return true;
                }
                try { //拍照
                    File photo = File.createTempFile("IMG_", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                    mCurrentPhotoPath = photo.getAbsolutePath();
                    // The camera writes through a content Uri for authority packageName +
                    // ".FileProvider", which must match the provider in the manifest; the package
                    // com.dalnoren.coco3gh5frame gives com.dalnoren.coco3gh5frame.FileProvider.
                    Uri photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", photo);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // Lets the camera app write the photo to the Uri it was handed.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.startActivityForResult(intent, 1002);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning false means this method will not answer the callback, so the
                    // stored one is dropped.
                    uploadMessage = null;
                    return false;
                }
            }

            // 5.0 以下 选择文件
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // Not part of the public API, hence no @Override; WebViews before 5.0 find the
                // method by its name. The result comes back under request code 1001.
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // An empty accept type falls back to any file.
                intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
                ((Activity) getContext()).startActivityForResult(Intent.createChooser(intent, "选择文件"), 1001);
            }
        });
    }

    public void setOnRefreshFinished(OnRefreshFinished onRefreshFinished) {
        mOnRefreshFinished = onRefreshFinished;
    }

    public void reLoadUrl() {
        reload();
    }

    public boolean canBack() {
        return canGoBack();
    }

    public void clearCache() {
        // true also removes the cache files on disk, not only those in memory.
        clearCache(true);
    }
}
