package com.sohu.android.plugin.download;

import android.os.Bundle;

/**
 * One stored download. id stays -1 until the task store saves it. A Bundle carries the same
 * values under the task store's column names.
 */
public class DownloadTask {
    public Long id = -1L;
    public long fileId;
    public String url;
    public String realUrl;
    public String md5;
    public String filePath;
    public int allowedNetType;
    public int showInNotification;
    public long expTime;
    public long createTime;
    public String tag;

    public DownloadTask() {
    }

    public DownloadTask(Bundle bundle) {
        fileId = bundle.getLong("FILEID");
        url = bundle.getString("URL");
        md5 = bundle.getString("MD5");
        allowedNetType = bundle.getInt("ALLOWED_NET");
        showInNotification = bundle.getInt("SHOW_PROCESS");
        expTime = bundle.getLong("EXP_TIME");
        tag = bundle.getString("TAG");
        createTime = System.currentTimeMillis();
    }
}
