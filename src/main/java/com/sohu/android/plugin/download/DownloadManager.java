package com.sohu.android.plugin.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.sohu.android.plugin.network.BaseHttpClient;
import com.sohu.android.plugin.network.BaseHttpClient.FileHttpMapper;
import com.sohu.android.plugin.network.BaseHttpClient.HttpCodeException;
import com.sohu.android.plugin.network.BaseHttpClient.HttpErrorCallBack;
import com.sohu.android.plugin.network.BaseHttpClient.HttpProgressCallBack;
import com.sohu.android.plugin.network.BaseHttpClient.HttpSuccessCallBack;
import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.IOUtils;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.android.plugin.utils.NetWorkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs downloads one at a time on the stream thread. Tasks are kept in DownloadDbHelper, and each
 * file's progress in a ".downloadinfo" file beside it, so a cut download resumes with a Range.
 */
public class DownloadManager {
    private static DownloadManager instance;
    Context context;
    DownloadDbHelper taskStore;
    Map runningRequests = new ConcurrentHashMap();
    NotificationManager notificationManager;
    private BaseHttpClient client = new BaseHttpClient();

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
        this.taskStore = DownloadDbHelper.getInstance(this.context);
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    /**
     * Stores the task (a stored task of the same URL keeps its id), starts it and returns its id.
     */
    public long enqueue(DownloadRequest request) {
        DownloadTask stored = findTaskOfUrl(request.getUrl());
        if (stored != null) {
            request.task.id = stored.id;
            request.task.filePath = stored.filePath;
            request.task.realUrl = stored.realUrl;
        }
        taskStore.updateTask(request.task);
        download(request);
        return request.getTaskId();
    }

    /**
     * Starts the request unless it is running already or the network doesn't allow it: none at
     * all, or a mobile one for a wifi-only request.
     */
    public void download(DownloadRequest request) {
        request.bindManager(this);
        int netType = NetWorkUtils.getNetWorkType((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (netType <= 0 || (netType != 1 && request.getAllowedNetType() == DownloadRequest.NETWORK_WIFI)) {
            return;
        }
        if (runningRequests.containsKey(request.getUrl())) {
            return;
        }
        if (request.task.id == -1L) {
            taskStore.updateTask(request.task);
        }
        runningRequests.put(request.getUrl(), request);
        request.initNotification();
        client.STREAM(request.getRealURL(), "GET", new ResumableFileMapper(this, request.getStorageDir(), request, request), request, request);
    }

    private DownloadTask findTaskOfUrl(String url) {
        for (Object o : taskStore.getAllTasks()) {
            if (((DownloadTask) o).url.equals(url)) {
                return (DownloadTask) o;
            }
        }
        return null;
    }

    public DownloadRequest getDownloadRequestOfUrl(String url) {
        DownloadRequest request = (DownloadRequest) runningRequests.get(url);
        if (request == null) {
            DownloadTask task = findTaskOfUrl(url);
            if (task != null) {
                request = new DownloadRequest(task).bindManager(this);
            }
        }
        return request;
    }

    /**
     * The file of a finished download, or null.
     */
    public Uri getUriForDownloadedFile(long id) {
        DownloadTask task = taskStore.findTask(id);
        if (task == null || TextUtils.isEmpty(task.filePath)) {
            return null;
        }
        File file = new File(task.filePath);
        if (!file.isFile() || !getFileDownloadProgress(file).isComplete()) {
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * Starts again each stored task whose file is not complete.
     */
    public void resumeAllTask() {
        for (Object o : taskStore.getAllTasks()) {
            DownloadRequest request = new DownloadRequest((DownloadTask) o).bindManager(this);
            if (!request.getProgressInfo().isComplete()) {
                download(request);
            }
        }
    }

    public static DownloadProgressInfo getFileDownloadProgress(File file) {
        DownloadProgressInfo info = new DownloadProgressInfo();
        File infoFile = new File(file.getPath() + ".downloadinfo");
        if (file.isFile() && infoFile.isFile()) {
            Properties properties = new Properties();
            FileInputStream in = null;
            try {
                in = new FileInputStream(infoFile);
                properties.load(in);
                info.downloadedSize = Long.parseLong(properties.getProperty("downloadedSize", "0"));
                info.totalSize = Long.parseLong(properties.getProperty("totalSize", "0"));
                info.contentType = properties.getProperty("contentType");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        return info;
    }

    public static void setFileDownloadProgress(String path, DownloadProgressInfo info) {
        if (TextUtils.isEmpty(path) || info == null) {
            return;
        }
        Properties properties = new Properties();
        properties.setProperty("downloadedSize", String.valueOf(info.downloadedSize));
        properties.setProperty("totalSize", String.valueOf(info.totalSize));
        if (info.contentType != null) {
            properties.setProperty("contentType", info.contentType);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path + ".downloadinfo");
            properties.store(out, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static class DownloadRequest implements HttpErrorCallBack, HttpProgressCallBack, HttpSuccessCallBack {
        public static final int NETWORK_MOBILE = 1;
        public static final int NETWORK_WIFI = 2;
        public static final int STORAGE_AUTO = 3;
        public static final int STORAGE_EXTERNAL = 1;
        public static final int STORAGE_INTERNAL = 2;
        HttpURLConnection connection;
        private DownloadManager manager;
        DownloadProgressInfo progressInfo;
        private long fileSize;
        private Notification.Builder notificationBuilder;
        private int progressCounter;
        int storageType;
        private String title;
        private boolean downloading;
        DownloadTask task;
    
        public DownloadRequest(final Bundle bundle) {
            this.notificationBuilder = null;
            this.storageType = STORAGE_AUTO;
            this.task = new DownloadTask(bundle);
            this.storageType = bundle.getInt("STORAGE_TYPE");
            if (this.storageType == 0) {
                this.storageType = STORAGE_AUTO;
            }
        }
    
        DownloadRequest(final DownloadTask task) {
            this.notificationBuilder = null;
            this.storageType = STORAGE_AUTO;
            this.task = task;
        }
    
        public DownloadRequest(final String url) {
            this.notificationBuilder = null;
            this.storageType = STORAGE_AUTO;
            this.task = new DownloadTask();
            this.task.url = url;
            this.task.createTime = System.currentTimeMillis();
        }
    
        private int notificationId() {
            return (int)(this.task.id + 300000000L);
        }
    
        DownloadRequest bindManager(final DownloadManager manager) {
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
                final Intent viewIntent = new Intent("android.intent.action.VIEW");
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!TextUtils.isEmpty(this.progressInfo.contentType) && !this.progressInfo.contentType.equalsIgnoreCase("application/octet-stream")) {
                    viewIntent.setDataAndType(Uri.fromFile(file), this.progressInfo.contentType);
                }
                else if (file.getAbsolutePath().endsWith(".apk")) {
                    viewIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                else {
                    viewIntent.setDataAndType(Uri.fromFile(file), "*/*");
                }
                final PendingIntent contentIntent = PendingIntent.getActivity(manager.context, 0, viewIntent, 0);
                this.notificationBuilder.setContentTitle(file.getName());
                this.notificationBuilder.setContentText("下载已完成");
                this.notificationBuilder.setContentIntent(contentIntent);
                this.notificationBuilder.setAutoCancel(true);
                this.notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                manager.notificationManager.notify(this.notificationId(), this.notificationBuilder.getNotification());
                this.notificationBuilder = null;
            }
            manager.runningRequests.remove(this.getUrl());
        }
    
        void notifyFailure(final DownloadManager downloadManager, final String filePath) {
            final Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_FAILED");
            intent.putExtra("extra_local_file", filePath);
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
            return o != null && o instanceof DownloadRequest && this.task.url.equals(((DownloadRequest)o).getUrl());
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
    
        public DownloadProgressInfo getProgressInfo() {
            if (this.progressInfo == null) {
                this.progressInfo = DownloadManager.getFileDownloadProgress(new File(this.getStorageFilePath()));
            }
            return this.progressInfo;
        }
    
        public URL getRealURL() {
            try {
                String s;
                if (!TextUtils.isEmpty(this.task.realUrl)) {
                    s = this.task.realUrl;
                }
                else {
                    s = this.task.url;
                }
                return new URL(s);
            }
            catch (MalformedURLException ex) {
                return null;
            }
        }
    
        public String getStorageDir() {
            if ((STORAGE_EXTERNAL & this.storageType) != 0 && "mounted".equals(Environment.getExternalStorageState()) && FileUtils.getExternalAvailableSpace() > 0L) {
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
                    this.notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                }
                else {
                    this.notificationBuilder.setContentTitle("准备下载");
                    this.notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                }
                final Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_CLICK");
                intent.putExtra("extra_download_url", this.task.url);
                intent.putExtra("extra_download_taskid", this.task.fileId);
                this.notificationBuilder.setContentIntent(PendingIntent.getBroadcast(this.manager.context, this.notificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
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
            final String realUrl = url.toString();
            if (!absolutePath.equals(this.task.filePath) || !realUrl.equals(this.task.realUrl)) {
                this.task.filePath = absolutePath;
                this.task.realUrl = realUrl;
                this.manager.taskStore.updateTask(this.task);
            }
            this.title = file.getName();
            if (this.isShowingNotification()) {
                this.notificationBuilder.setContentTitle(this.title);
                this.notificationBuilder.setContentText(url.getHost());
                this.notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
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
            if (ex instanceof HttpCodeException && !TextUtils.isEmpty(filePath = this.task.filePath)) {
                new File(filePath).delete();
                new File(filePath + ".downloadinfo").delete();
                this.progressInfo = new DownloadProgressInfo();
            }
            this.connection = null;
            this.downloading = false;
            if (this.isShowingNotification()) {
                this.notificationBuilder.setContentText("下载已暂停");
                this.notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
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
                this.notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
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
    
        public DownloadProgressInfo resetProgressInfo() {
            this.progressInfo = DownloadManager.getFileDownloadProgress(new File(this.getStorageFilePath()));
            return this.progressInfo;
        }
    
        public DownloadRequest setAllowedNetType(final int netType) {
            this.task.allowedNetType = netType;
            return this;
        }
    
        public DownloadRequest setExpTime(long expTime) {
            if (expTime <= 0L) {
                expTime = 2592000000L;
            }
            this.task.expTime = expTime + System.currentTimeMillis();
            return this;
        }
    
        public DownloadRequest setFileSize(final long fileSize) {
            this.fileSize = fileSize;
            return this;
        }
    
        public DownloadRequest setMd5(final String md5) {
            this.task.md5 = md5;
            return this;
        }
    
        public DownloadRequest setShowInNotification(final boolean show) {
            this.task.showInNotification = show ? 1 : 0;
            return this;
        }
    
        public DownloadRequest setStorageType(final int storageType) {
            this.storageType = storageType;
            return this;
        }
    
        public DownloadRequest setTag(final String tag) {
            this.task.tag = tag;
            return this;
        }
    
        public DownloadRequest setTaskId(final long taskId) {
            this.task.fileId = taskId;
            return this;
        }
    
        public DownloadRequest setUrl(final String url) {
            this.task.url = url;
            return this;
        }
    
        public boolean shouldShowInNotification() {
            return this.task.showInNotification != 0;
        }
    }

    public static class DownloadProgressInfo {
        public long downloadedSize;
        public long totalSize;
        public String contentType;

        public boolean isComplete() {
            return totalSize > 0 && downloadedSize >= totalSize;
        }
    }

    static class ResumableFileMapper extends FileHttpMapper {
        final DownloadManager manager;
        final DownloadRequest request;

        ResumableFileMapper(final DownloadManager manager, final String baseDir, final HttpProgressCallBack progressCallBack, final DownloadRequest request) {
            super(baseDir, progressCallBack);
            this.manager = manager;
            this.request = request;
        }
    
        @Override
        public void beforeConnect(final HttpURLConnection connection) {
            this.request.connection = connection;
            if (this.request.progressInfo.downloadedSize > 0L) {
                final String filePath = this.request.task.filePath;
                final File file = new File(this.buildFilePath(connection.getURL()));
                // a partial file stored under another path cannot be resumed, so it is dropped
                if (!TextUtils.isEmpty(filePath) && !file.getAbsolutePath().equals(filePath)) {
                    new File(filePath).delete();
                    new File(filePath + ".downloadinfo").delete();
                } else {
                    connection.addRequestProperty("RANGE", "bytes=" + this.request.progressInfo.downloadedSize + "-");
                }
            }
        }
    
        @Override
        public File beforeRequest(final URL url) {
            if (this.request.resetProgressInfo().isComplete()) {
                return new File(this.request.getStorageFilePath());
            }
            return null;
        }
    }
}
