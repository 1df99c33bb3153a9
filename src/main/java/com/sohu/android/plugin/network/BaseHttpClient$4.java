package com.sohu.android.plugin.network;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Maps a response stream to a Bitmap.
 */
class BaseHttpClient$4 extends BaseHttpClient$HttpResponseMapper {
	final BaseHttpClient client;

	BaseHttpClient$4(BaseHttpClient client) {
		this.client = client;
	}

	@Override
	public Object mapEntity(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
