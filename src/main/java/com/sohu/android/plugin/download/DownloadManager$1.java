package com.sohu.android.plugin.download;

import android.text.TextUtils;

import com.sohu.android.plugin.network.BaseHttpClient$FileHttpMapper;
import com.sohu.android.plugin.network.BaseHttpClient$HttpProgressCallBack;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadManager$1 extends BaseHttpClient$FileHttpMapper {
    final DownloadManager manager;
    final DownloadManager$DownloadRequest request;

    DownloadManager$1(final DownloadManager downloadmanager, final String s, final BaseHttpClient$HttpProgressCallBack httpprogresscallback, final DownloadManager$DownloadRequest downloadRequest) {
        super(s, httpprogresscallback);
        this.manager = downloadmanager;
        this.request = downloadRequest;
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
