package com.sohu.android.plugin.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public abstract class BaseHttpClient$HttpResponseMapper {

	public void beforeConnect(HttpURLConnection url) {

	}

	public Object beforeRequest(URL url) {
		return null;
	}

	public abstract Object mapEntity(HttpURLConnection httpurlconnection) throws IOException, JSONException;
}
