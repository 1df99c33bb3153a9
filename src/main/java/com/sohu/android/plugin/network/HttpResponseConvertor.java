/*
 * Subclasses turn a response's whole body text into T; mapEntity reads the connection as a string
 * through BaseHttpClient and wraps it before converting.
 */
package com.sohu.android.plugin.network;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Maps a response through its text.
 */
public abstract class HttpResponseConvertor<T> extends BaseHttpClient.HttpResponseMapper {
	public abstract T convertResponse(PluginHttpResponse response);

	@Override
	public Object mapEntity(HttpURLConnection conn) throws IOException {
		return convertResponse(new PluginHttpResponse(BaseHttpClient.getStringFromCon(conn)));
	}
}
