package com.sohu.android.plugin.download;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;

import com.sohu.android.plugin.network.BaseHttpClient;
import com.sohu.android.plugin.utils.IOUtils;
import com.sohu.android.plugin.utils.NetWorkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
    public long enqueue(DownloadManager$DownloadRequest request) {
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
    public void download(DownloadManager$DownloadRequest request) {
        request.bindManager(this);
        int netType = NetWorkUtils.getNetWorkType((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (netType <= 0 || (netType != 1 && request.getAllowedNetType() == DownloadManager$DownloadRequest.NETWORK_WIFI)) {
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
        client.STREAM(request.getRealURL(), "GET", new DownloadManager$1(this, request.getStorageDir(), request, request), request, request);
    }

    private DownloadTask findTaskOfUrl(String url) {
        for (Object o : taskStore.getAllTasks()) {
            if (((DownloadTask) o).url.equals(url)) {
                return (DownloadTask) o;
            }
        }
        return null;
    }

    public DownloadManager$DownloadRequest getDownloadRequestOfUrl(String url) {
        DownloadManager$DownloadRequest request = (DownloadManager$DownloadRequest) runningRequests.get(url);
        if (request == null) {
            DownloadTask task = findTaskOfUrl(url);
            if (task != null) {
                request = new DownloadManager$DownloadRequest(task).bindManager(this);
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
            DownloadManager$DownloadRequest request = new DownloadManager$DownloadRequest((DownloadTask) o).bindManager(this);
            if (!request.getProgressInfo().isComplete()) {
                download(request);
            }
        }
    }

    public static DownloadManager$DownloadProgressInfo getFileDownloadProgress(File file) {
        DownloadManager$DownloadProgressInfo info = new DownloadManager$DownloadProgressInfo();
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

    public static void setFileDownloadProgress(String path, DownloadManager$DownloadProgressInfo info) {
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
}
