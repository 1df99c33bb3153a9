package com.sohu.android.plugin.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.sohu.android.plugin.network.BaseHttpClient$HttpCodeException;
import com.sohu.android.plugin.network.BaseHttpClient$HttpErrorCallBack;
import com.sohu.android.plugin.network.BaseHttpClient$HttpProgressCallBack;
import com.sohu.android.plugin.network.BaseHttpClient$HttpSuccessCallBack;
import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.MD5Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager$DownloadRequest implements BaseHttpClient$HttpErrorCallBack, BaseHttpClient$HttpProgressCallBack, BaseHttpClient$HttpSuccessCallBack {
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;
    public static final int STORAGE_AUTO = 3;
    public static final int STORAGE_EXTERNAL = 1;
    public static final int STORAGE_INTERNAL = 2;
    HttpURLConnection connection;
    private DownloadManager manager;
    DownloadManager$DownloadProgressInfo progressInfo;
    private long fileSize;
    private Notification.Builder notificationBuilder;
    private int progressCounter;
    int storageType;
    private String title;
    private boolean downloading;
    DownloadTask task;
    
    public DownloadManager$DownloadRequest(final Bundle bundle) {
        this.notificationBuilder = null;
        this.storageType = STORAGE_AUTO;
        this.task = new DownloadTask(bundle);
        this.storageType = bundle.getInt("STORAGE_TYPE");
        if (this.storageType == 0) {
            this.storageType = STORAGE_AUTO;
        }
    }
    
    DownloadManager$DownloadRequest(final DownloadTask task) {
        this.notificationBuilder = null;
        this.storageType = STORAGE_AUTO;
        this.task = task;
    }
    
    public DownloadManager$DownloadRequest(final String url) {
        this.notificationBuilder = null;
        this.storageType = STORAGE_AUTO;
        (this.task = new DownloadTask()).url = url;
        this.task.createTime = System.currentTimeMillis();
    }
    
    private int notificationId() {
        return (int)(this.task.id + 300000000L);
    }
    
    DownloadManager$DownloadRequest bindManager(final DownloadManager manager) {
        this.manager = manager;
        return this;
    }
    
    void notifySuccess(final DownloadManager downloadManager, final File file) {
        final Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_SUCCESS");
        intent.putExtra("extra_local_file", file.getAbsolutePath());
        intent.putExtra("extra_download_url", task.url);
        intent.putExtra("extra_download_taskid", task.id);
        intent.putExtra("extra_download_fileid", task.fileId);
        intent.setPackage(manager.context.getPackageName());
        if (!TextUtils.isEmpty(task.tag)) {
            intent.setData(Uri.parse(task.tag));
        }
        manager.context.sendBroadcast(intent);
        if (this.isShowingNotification()) {
            final Intent intent2 = new Intent("android.intent.action.VIEW");
            intent2.setFlags(268435456);
            if (!TextUtils.isEmpty(this.progressInfo.contentType) && !this.progressInfo.contentType.equalsIgnoreCase("application/octet-stream")) {
                intent2.setDataAndType(Uri.fromFile(file), this.progressInfo.contentType);
            }
            else if (file.getAbsolutePath().endsWith(".apk")) {
                intent2.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            else {
                intent2.setDataAndType(Uri.fromFile(file), "*/*");
            }
            final PendingIntent activity = PendingIntent.getActivity(manager.context, 0, intent2, 0);
            this.notificationBuilder.setContentTitle(file.getName());
            this.notificationBuilder.setContentText("下载已完成");
            this.notificationBuilder.setContentIntent(activity);
            this.notificationBuilder.setAutoCancel(true);
            this.notificationBuilder.setSmallIcon(17301634);
            manager.notificationManager.notify(this.notificationId(), this.notificationBuilder.getNotification());
            this.notificationBuilder = null;
        }
        manager.runningRequests.remove(this.getUrl());
    }
    
    void notifyFailure(final DownloadManager downloadManager, final String s) {
        final Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_FAILED");
        intent.putExtra("extra_local_file", s);
        intent.putExtra("extra_download_url", task.url);
        intent.putExtra("extra_download_taskid", task.id);
        intent.putExtra("extra_download_fileid", task.fileId);
        intent.setPackage(manager.context.getPackageName());
        if (!TextUtils.isEmpty(task.tag)) {
            intent.setData(Uri.parse(task.tag));
        }
        manager.context.sendBroadcast(intent);
    }
    
    public void abort() {
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }
    
    @Override
    public boolean equals(final Object o) {
        return o != null && o instanceof DownloadManager$DownloadRequest && this.task.url.equals(((DownloadManager$DownloadRequest)o).getUrl());
    }
    
    public int getAllowedNetType() {
        return this.task.allowedNetType;
    }
    
    public String getContentType() {
        if (this.progressInfo == null) {
            return null;
        }
        return this.progressInfo.contentType;
    }
    
    public long getExpTime() {
        return this.task.expTime;
    }
    
    public long getFileSize() {
        return this.fileSize;
    }
    
    public String getMd5() {
        return this.task.md5;
    }
    
    public DownloadManager$DownloadProgressInfo getProgressInfo() {
        if (this.progressInfo == null) {
            this.progressInfo = DownloadManager.getFileDownloadProgress(new File(this.getStorageFilePath()));
        }
        return this.progressInfo;
    }
    
    public URL getRealURL() {
        URL url = null;
        try {
            String s;
            if (!TextUtils.isEmpty(this.task.realUrl)) {
                s = this.task.realUrl;
            }
            else {
                s = this.task.url;
            }
            url = new URL(s);
            return url;
        }
        catch (MalformedURLException ex) {
            url = null;
            return url;
        }
    }
    
    public String getStorageDir() {
        if ((0x1 & this.storageType) != 0x0 && "mounted".equals(Environment.getExternalStorageState()) && FileUtils.getExternalAvailableSpace() > 0L) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".SohuPluginCache";
        }
        return this.manager.context.getCacheDir().getAbsolutePath() + File.separator + ".SohuPluginCache";
    }
    
    public String getStorageFilePath() {
        final URL realURL = this.getRealURL();
        return this.getStorageDir() + File.separator + resolveRelativePath(realURL.getHost() + File.separator + realURL.getPath());
    }

    private static String resolveRelativePath(final String path) {
        final List<String> segments = new ArrayList<String>();
        for (final String segment : path.split("/", -1)) {
            if (".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                if (!segments.isEmpty()) {
                    segments.remove(segments.size() - 1);
                }
                continue;
            }
            segments.add(segment);
        }
        return TextUtils.join(File.separator, segments);
    }
    
    public int getStorageType() {
        return this.storageType;
    }
    
    public String getTag() {
        return this.task.tag;
    }
    
    public long getTaskId() {
        return this.task.id;
    }
    
    public String getUrl() {
        return this.task.url;
    }
    
    @Override
    public int hashCode() {
        return this.task.url.hashCode();
    }
    
    public void initNotification() {
        if (this.notificationBuilder == null && this.shouldShowInNotification()) {
            this.notificationBuilder = new Notification.Builder(this.manager.context);
            this.notificationBuilder.setContentText(this.getRealURL().getHost());
            if (this.downloading) {
                this.notificationBuilder.setContentTitle(this.title);
                this.notificationBuilder.setProgress(100, (int)(this.progressInfo.downloadedSize * 1.0 / this.progressInfo.totalSize * 100.0), false);
                this.notificationBuilder.setSmallIcon(17301633);
            }
            else {
                this.notificationBuilder.setContentTitle("准备下载");
                this.notificationBuilder.setSmallIcon(17301634);
            }
            final Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_CLICK");
            intent.putExtra("extra_download_url", this.task.url);
            intent.putExtra("extra_download_taskid", this.task.fileId);
            this.notificationBuilder.setContentIntent(PendingIntent.getBroadcast(this.manager.context, this.notificationId(), intent, 134217728));
            this.manager.notificationManager.notify(this.notificationId(), this.notificationBuilder.getNotification());
        }
    }
    
    public boolean isShowingNotification() {
        return this.notificationBuilder != null;
    }
    
    @Override
    public void onBegin(final URL url, final File file, final String contentType) {
        this.progressInfo.contentType = contentType;
        this.downloading = true;
        final String absolutePath = file.getAbsolutePath();
        final String string = url.toString();
        if (!absolutePath.equals(this.task.filePath) || !string.equals(this.task.realUrl)) {
            this.task.filePath = absolutePath;
            this.task.realUrl = string;
            this.manager.taskStore.updateTask(this.task);
        }
        this.title = file.getName();
        if (this.isShowingNotification()) {
            this.notificationBuilder.setContentTitle(this.title);
            this.notificationBuilder.setContentText(url.getHost());
            this.notificationBuilder.setSmallIcon(17301633);
            if (Build.VERSION.SDK_INT >= 14) {
                this.notificationBuilder.setProgress(100, 0, false);
            }
            this.manager.notificationManager.notify(this.notificationId(), this.notificationBuilder.getNotification());
        }
        final Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_START");
        intent.putExtra("extra_download_url", this.task.url);
        intent.putExtra("extra_download_taskid", this.task.id);
        intent.putExtra("extra_download_fileid", this.task.fileId);
        intent.setPackage(this.manager.context.getPackageName());
        if (!TextUtils.isEmpty(this.task.tag)) {
            intent.setData(Uri.parse(this.task.tag));
        }
        this.manager.context.sendBroadcast(intent);
    }
    
    @Override
    public void onException(final URL url, final Exception ex) {
        if (ex != null) {
            ex.printStackTrace();
        }
        final String filePath;
        if (ex instanceof BaseHttpClient$HttpCodeException && !TextUtils.isEmpty(filePath = this.task.filePath)) {
            new File(filePath).delete();
            new File(filePath + ".downloadinfo").delete();
            this.progressInfo = new DownloadManager$DownloadProgressInfo();
        }
        this.connection = null;
        this.downloading = false;
        if (this.isShowingNotification()) {
            this.notificationBuilder.setContentText("下载已暂停");
            this.notificationBuilder.setSmallIcon(17301634);
            this.manager.notificationManager.notify(this.notificationId(), this.notificationBuilder.getNotification());
        }
        DownloadManager.setFileDownloadProgress(this.task.filePath, this.progressInfo);
        this.manager.runningRequests.remove(this.getUrl());
        this.notifyFailure(this.manager, this.task.filePath);
    }
    
    @Override
    public void onProgress(final long totalSize, final long downloadedSize) {
        this.progressInfo.downloadedSize = downloadedSize;
        this.progressInfo.totalSize = totalSize;
        ++this.progressCounter;
        // persist the progress every tenth callback
        if (this.progressCounter == 10) {
            this.progressCounter = 0;
            DownloadManager.setFileDownloadProgress(this.task.filePath, this.progressInfo);
        }
        if (this.isShowingNotification()) {
            this.notificationBuilder.setContentTitle(this.title);
            this.notificationBuilder.setProgress(100, (int)(downloadedSize * 1.0 / totalSize * 100.0), false);
            this.notificationBuilder.setSmallIcon(17301633);
            this.manager.notificationManager.notify(this.notificationId(), this.notificationBuilder.getNotification());
        }
        final Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_PROGRESS");
        intent.putExtra("extra_download_url", this.task.url);
        intent.putExtra("extra_download_progress", (int)(downloadedSize * 1.0 / totalSize * 100.0));
        intent.putExtra("extra_download_taskid", this.task.id);
        intent.putExtra("extra_download_fileid", this.task.fileId);
        intent.setPackage(this.manager.context.getPackageName());
        if (!TextUtils.isEmpty(this.task.tag)) {
            intent.setData(Uri.parse(this.task.tag));
        }
        this.manager.context.sendBroadcast(intent);
    }
    
    public void onResponse(final URL url, final File file) {
        this.connection = null;
        this.downloading = false;
        if (file == null) {
            this.manager.runningRequests.remove(this.getUrl());
            this.notifyFailure(this.manager, null);
            return;
        }
        if (!TextUtils.isEmpty(this.task.md5)) {
            String md5File = null;
            try {
                md5File = MD5Utils.MD5File(file);
            }
            catch (Exception ex) {}
            if (!this.task.md5.equalsIgnoreCase(md5File)) {
                this.notifyFailure(this.manager, file.getAbsolutePath());
                this.progressInfo.downloadedSize = 0L;
                this.progressInfo.totalSize = 0L;
                this.progressInfo.contentType = "";
                DownloadManager.setFileDownloadProgress(this.task.filePath, this.progressInfo);
                this.manager.runningRequests.remove(this.getUrl());
                file.delete();
                return;
            }
        }
        if (TextUtils.isEmpty(this.task.filePath)) {
            this.task.filePath = file.getAbsolutePath();
            this.manager.taskStore.updateTask(this.task);
        }
        this.title = file.getName();
        DownloadManager.setFileDownloadProgress(this.task.filePath, this.progressInfo);
        this.notifySuccess(this.manager, file);
    }
    
    @Override
    public void onResponse(final URL url, final Object o) {
        onResponse(url, (File) o);
    }
    
    public DownloadManager$DownloadProgressInfo resetProgressInfo() {
        this.progressInfo = DownloadManager.getFileDownloadProgress(new File(this.getStorageFilePath()));
        return this.progressInfo;
    }
    
    public DownloadManager$DownloadRequest setAllowedNetType(final int n) {
        this.task.allowedNetType = n;
        return this;
    }
    
    public DownloadManager$DownloadRequest setExpTime(long n) {
        if (n <= 0L) {
            n = 2592000000L;
        }
        this.task.expTime = n + System.currentTimeMillis();
        return this;
    }
    
    public DownloadManager$DownloadRequest setFileSize(final long fileSize) {
        this.fileSize = fileSize;
        return this;
    }
    
    public DownloadManager$DownloadRequest setMd5(final String md5) {
        this.task.md5 = md5;
        return this;
    }
    
    public DownloadManager$DownloadRequest setShowInNotification(final boolean b) {
        int h;
        if (b) {
            h = 1;
        }
        else {
            h = 0;
        }
        this.task.showInNotification = h;
        return this;
    }
    
    public DownloadManager$DownloadRequest setStorageType(final int storageType) {
        this.storageType = storageType;
        return this;
    }
    
    public DownloadManager$DownloadRequest setTag(final String tag) {
        this.task.tag = tag;
        return this;
    }
    
    public DownloadManager$DownloadRequest setTaskId(final long b) {
        this.task.fileId = b;
        return this;
    }
    
    public DownloadManager$DownloadRequest setUrl(final String url) {
        this.task.url = url;
        return this;
    }
    
    public boolean shouldShowInNotification() {
        return this.task.showInNotification != 0;
    }
}
