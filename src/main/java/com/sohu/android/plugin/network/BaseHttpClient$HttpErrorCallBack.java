package com.sohu.android.plugin.network;

import java.net.URL;

public interface BaseHttpClient$HttpErrorCallBack {
	void onException(URL url, Exception e);
}
