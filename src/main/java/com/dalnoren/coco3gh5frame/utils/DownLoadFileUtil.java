/*
 * Downloads an APK with the system DownloadManager and opens the package installer once the
 * download finishes. addDownLoadUrl shows a progress dialog, enqueues the download, keeps the task
 * id, and registers a receiver for the download-complete broadcast. Each broadcast makes
 * checkDownloadStatus query that task id. Success or failure cancels the dialog and unregisters
 * the receiver, and success passes the local file to installAPK through a FileProvider URI.
 */
package com.dalnoren.coco3gh5frame.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dalnoren.coco3gh5frame.view.MyProgressDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DownLoadFileUtil {

    private DownloadManager downloadManager;
    private SharedPreferences prefs;

    private static final String DL_ID = "downloadId";
    String mUrl;
    Context mContext;
    String apkFileName;

    IntentFilter filterComplete = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

    MyProgressDialog mProgress = null;

    public DownLoadFileUtil(Context context) {
        mContext = context;
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void addDownLoadUrl(String url) {
        mUrl = url;
        // The dialog stays up until checkDownloadStatus sees success or failure.
        mProgress = MyProgressDialog.show(mContext, "正在下载，请稍候...", false, false);
        startDownLoad();
    }

    /**
     * This is the id returned by enqueue. The receiver always queries this id, so a completion
     * broadcast for any other download also triggers a check.
     */
    private long mTaskId;

    private void startDownLoad() {

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mUrl));
        request.setAllowedOverRoaming(false);

        //设置文件类型
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The MIME type is inferred from the URL's file extension.
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mUrl));
        request.setMimeType(mimeString);

        //在通知栏中显示，默认就是显示的
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);

        //sdcard的目录下的download文件夹
        apkFileName = mContext.getPackageName() + ".apk";
        // Saves into the public Downloads folder under the package name plus .apk; for package a.b
        // the file is a.b.apk. Repeat downloads target that same name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFileName);
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mTaskId = downloadManager.enqueue(request);

        // The receiver is registered after enqueue and unregistered only once the task ends in
        // success or failure.
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();
        }
    };

    public String encodeGB(String string) {
        //转換中文编碼
        String split[] = string.split("/");
        for (int i = 1; i < split.length; i++) {
            try {
                split[i] = URLEncoder.encode(split[i], "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            split[0] = split[0] + "/" + split[i];
        }
        split[0] = split[0].replaceAll("\\+", "%20");//处理空格
        return split[0];
    }


    /**
     * Takes the id from the broadcast itself. On N and above it opens the file through a
     * FileProvider URI with read permission granted; below N it uses a plain file URI.
     */
    private void queryDownloadStatus(Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                //下载完成安装APK
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String str = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String apkName = str.contains("file:///") ? str.replace("file:///", "") : str;
                    Uri fileUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".FileProvider", new File(apkName));
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                    mContext.startActivity(installIntent);
                } else {
                    String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(new File(filename)), "application/vnd.android.package-archive");
                    mContext.startActivity(install);
                }
                mProgress.cancel();
            }
            c.close();
        }
    }


    /**
     * Acts on the stored task id. If the query returns no row, the method only closes the cursor.
     */
    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mTaskId);//筛选下载任务，传入任务ID，可变参数
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Log.e("state", ">>>下载暂停");
                case DownloadManager.STATUS_PENDING:
                    Log.e("state", ">>>下载延迟");
                // Paused and pending have no break and fall into this case, so all three states
                // only log and wait for another broadcast.
                case DownloadManager.STATUS_RUNNING:
                    Log.e("state", ">>>正在下载");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.e("state", ">>>下载完成");
                    //下载完成安装APK
                    String str = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String apkName = str.contains("file://") ? str.replace("file://", "") : str;
                    File apkFile = new File(apkName);
                    installAPK(apkFile);
                    break;
                case DownloadManager.STATUS_FAILED:
                    Log.e("state", ">>>下载失败");
                    break;

            }
            // Only terminal states end the wait. Once the receiver is unregistered here, later
            // broadcasts no longer reach this instance.
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                mProgress.cancel();
                mContext.unregisterReceiver(receiver);
            }
        }
        c.close();
    }

    /**
     * The FileProvider authority is the package name plus .FileProvider and must match a provider
     * declared for the app. The read grant lets the installer open the file.
     */
    protected void installAPK(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri fileUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".FileProvider", file);
        //添加这一句表示对目标应用临时授权该Uri所代表的文件
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }


}
