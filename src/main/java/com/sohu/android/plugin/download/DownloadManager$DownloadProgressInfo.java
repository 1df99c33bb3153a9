package com.sohu.android.plugin.download;

public class DownloadManager$DownloadProgressInfo {
    public long downloadedSize;
    public long totalSize;
    public String contentType;

    public boolean isComplete() {
        return totalSize > 0 && downloadedSize >= totalSize;
    }
}
