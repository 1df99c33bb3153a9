package com.sohu.android.plugin.network;

import java.io.File;
import java.net.URL;

public interface BaseHttpClient$HttpProgressCallBack {
	void onBegin(URL url, File file, String contentType);

	void onProgress(long totalSize, long downloadedSize);
}
