package com.sohu.android.plugin.network;

import java.net.URL;

public interface BaseHttpClient$HttpSuccessCallBack {
	void onResponse(URL url, Object result);
}
