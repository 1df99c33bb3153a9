package com.sohu.android.plugin.network;

import android.os.Handler;
import android.util.Log;

import com.sohu.android.plugin.FrameworkBuild;

import io.mikael.urlbuilder.UrlBuilder;
import io.mikael.urlbuilder.util.Encoder;
import io.mikael.urlbuilder.util.UrlParameterMultimap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseHttpClient {
	
	private static Executor httpExecutor;
	private static Executor streamExecutor;
	
	Handler handler;
	
	private Executor executor = httpExecutor;
	private Map commonParams;
	private String userAgent;

	public BaseHttpClient() {
		this.userAgent = System.getProperty("http.agent");
		this.userAgent = new StringBuilder()
				.append(this.userAgent == null ? "" : this.userAgent)
				.append(" SohuNewsSDK/").append(FrameworkBuild.FRAMEWORK_VERSION)
				.toString();

		commonParams = new HashMap();
		commonParams.put("rt", "json");
		commonParams.put("u", "8");
		
	}

	
	final Object executeRequest(BaseHttpClient$Request request) throws BaseHttpClient$HttpCodeException,
			IOException, JSONException {
		for (;;) {
			if (request.mapper != null) {
				Object obj = request.mapper.beforeRequest(request.url);
				if (obj != null)
					return obj;
			}

			HttpURLConnection url = (HttpURLConnection) request.url
					.openConnection();
			url.setRequestProperty("User-agent", userAgent);
			url.setInstanceFollowRedirects(false);
			if (request.headers != null) {
				Iterator iterator = request.headers.entrySet().iterator();
				while (iterator.hasNext()) {
					java.util.Map.Entry entry = (java.util.Map.Entry) iterator
							.next();
					url.setRequestProperty((String) entry.getKey(),
							(String) entry.getValue());
				}
			}

			url.setRequestMethod(request.method);
			boolean isGet = "GET".equalsIgnoreCase(request.method);
			if (!isGet) {
				url.setDoOutput(true);
				url.setDoInput(true);
			}

			if (request.mapper != null)
				request.mapper.beforeConnect(url);
			url.connect();

			if (!isGet) {
				byte[] lens = null;
				if (request.body != null) {
					lens = request.body;
				} else if (request.params != null) {
					Encoder encoder = new Encoder(Charset.defaultCharset());
					UrlParameterMultimap UrlParameterMultimap = io.mikael.urlbuilder.util.UrlParameterMultimap
							.newMultimap();
					for (Iterator iterator1 = request.params.entrySet()
							.iterator(); iterator1.hasNext();) {
						java.util.Map.Entry entry = (java.util.Map.Entry) iterator1
								.next();
						UrlParameterMultimap.add((String) entry.getKey(),
								(String) entry.getValue());
					}
					lens = encoder
							.encodeQueryParameters(UrlParameterMultimap)
							.getBytes();
				}

				if (lens != null) {
					OutputStream stream = url.getOutputStream();
					stream.write(lens);
					stream.flush();
					stream.close();
				}
			}

			int code = url.getResponseCode();
			if (code == 301 || code == 302) {
				String location = url.getHeaderField("Location");
				url.disconnect();
				if (request.redirectUrls == null)
					request.redirectUrls = new HashSet();

				if (request.redirectUrls.size() > 50) {
					throw new RuntimeException(
							"HttpResponse status error,too many redirect times");
				} else {
					request.redirectUrls.add(request.url);
					request.url = new URL(location);
					if (request.redirectUrls.contains(request.url)) {
						throw new RuntimeException(
								"HttpResponse status error,this is a loop redirectUrl");
					}
					continue;
				}
			}

			if (code != 200 && code != 206) {
				Log.e("SHPlugin", new StringBuilder()
						.append("HttpRespose status code:").append(code)
						.toString());
				url.disconnect();
				throw new BaseHttpClient$HttpCodeException(code);
			} else {
				Object obj;
				try {
					if (request.mapper != null) {
						obj = request.mapper.mapEntity(url);
					} else {
						obj = null;
					}
				} finally {
					url.disconnect();
				}
				return obj;
			}
		}

	}

	public void GET(String url, Map nameValuePairs,
			BaseHttpClient$HttpResponseMapper httpResponseMapper,
			BaseHttpClient$HttpSuccessCallBack httpSuccessCallBack,
			BaseHttpClient$HttpErrorCallBack httpErrorCallBack) {
		REQUEST(new BaseHttpClient$Request(this, url, "GET", nameValuePairs, null, null,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	public void GET(String url, Map nameValuePairs, Map headers,
			BaseHttpClient$HttpResponseMapper httpResponseMapper,
			BaseHttpClient$HttpSuccessCallBack httpSuccessCallBack,
			BaseHttpClient$HttpErrorCallBack httpErrorCallBack) {
		REQUEST(new BaseHttpClient$Request(this, url, "GET", nameValuePairs, null, headers,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	public void POST(String url, Map nameValuePairs,
			BaseHttpClient$HttpResponseMapper httpResponseMapper,
			BaseHttpClient$HttpSuccessCallBack httpSuccessCallBack,
			BaseHttpClient$HttpErrorCallBack httpErrorCallBack) {
		REQUEST(new BaseHttpClient$Request(this, url, "POST", nameValuePairs, null, null,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	public void POST(String url, Map nameValuePairs, Map headers,
			BaseHttpClient$HttpResponseMapper httpResponseMapper,
			BaseHttpClient$HttpSuccessCallBack httpSuccessCallBack,
			BaseHttpClient$HttpErrorCallBack httpErrorCallBack) {
		REQUEST(new BaseHttpClient$Request(this, url, "POST", nameValuePairs, null, headers,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	public void REQUEST(BaseHttpClient$Request request) {
		REQUEST(executor, request);
	}

	public void REQUEST(String url, String method, Map nameValuePairs,
			Map headers, 
			BaseHttpClient$HttpResponseMapper httpResponseMapper,
			BaseHttpClient$HttpSuccessCallBack httpSuccessCallBack,
			BaseHttpClient$HttpErrorCallBack httpErrorCallBack) {
		REQUEST(new BaseHttpClient$Request(this, url, method, nameValuePairs, null, headers,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	public void REQUEST(Executor executor, final BaseHttpClient$Request request) {
		executor.execute(new BaseHttpClient$3(this, request));
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}
	
	public void setHandler(Handler hander) {
		this.handler = hander;
	}

	public void STREAM(URL url, String method,
			BaseHttpClient$HttpResponseMapper httpResponseMapper,
			BaseHttpClient$HttpSuccessCallBack httpSuccessCallBack,
			BaseHttpClient$HttpErrorCallBack httpErrorCallBack) {
		REQUEST(streamExecutor, new BaseHttpClient$Request(this, url, "GET", null, null, null,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	public Map commonNameValuePairs() {
		return new HashMap(commonParams);
	}

	public void downloadFileToPath(URL url, String path,
			BaseHttpClient$HttpSuccessCallBack httpSuccessCallBack,
			BaseHttpClient$HttpErrorCallBack httpErrorCallBack) {
		STREAM(url, "GET", new BaseHttpClient$FileHttpMapper(path, null),
				httpSuccessCallBack, httpErrorCallBack);
	}

	public void getBitmap(URL url, BaseHttpClient$HttpSuccessCallBack httpSuccessCallBack,
			BaseHttpClient$HttpErrorCallBack httpErrorCallBack) {
		STREAM(url, "GET", new BaseHttpClient$4(this), httpSuccessCallBack,
				httpErrorCallBack);
	}

	public Handler getHandler() {
		return handler;
	}

	public JSONObject getJSONObject(URLConnection url) throws IOException,
			JSONException {
		return new JSONObject(getString(url));
	}

	public JSONArray getJsonArray(URLConnection url) throws IOException,
			JSONException {
		return new JSONArray(getString(url));
	}

	public String getString(URLConnection url) throws IOException {
		return getStringFromCon(url);
	}

	public static String getStringFromCon(URLConnection url) throws IOException {
		InputStream inputStream = url.getInputStream();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
				1024);
		byte buffer[] = new byte[8192];
		int count;
		try {
			while ((count = inputStream.read(buffer)) > 0)
				byteArrayOutputStream.write(buffer, 0, count);
		} finally {
			inputStream.close();
		}

		String s = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
		return s;
	}

	public BaseHttpClient$Request newGetRequest(String url, Map nameValuePairs) {
		return new BaseHttpClient$Request(this, url, "GET", nameValuePairs, null, null, null, null,
				null, null);
	}

	public BaseHttpClient$Request newPostRequest(String url, Map nameValuePairs) {
		return new BaseHttpClient$Request(this, url, "POST", nameValuePairs, null, null, null, null,
				null, null);
	}

	public BaseHttpClient$Request newPostRequest(String url, byte[] body) {
		return new BaseHttpClient$Request(this, url, "POST", null, body, null, null, null, null,
				null);
	}

	public BaseHttpClient$Request newRequest(String url, String method, Map nameValuePairs) {
		return new BaseHttpClient$Request(this, url, method, nameValuePairs, null, null, null, null,
				null, null);
	}

	public BaseHttpClient$Request newRequest(String url, String method, byte[] body) {
		return new BaseHttpClient$Request(this, url, method, null, body, null, null, null, null,
				null);
	}

	public URL newUrl(String url, String query) {
		UrlBuilder builder = UrlBuilder.fromString(url);
		if (query != null)
			builder = builder.withQuery(query);
		return builder.toUrl();
	}

	public URL newUrl(String url, Map paramas) {
		UrlBuilder builder = UrlBuilder
				.fromString(url);
		if (paramas != null) {
			String key;
			String value;
			for (Iterator iterator = paramas.entrySet().iterator(); iterator
					.hasNext(); builder = builder.addParameter(key, value)) {
				java.util.Map.Entry entry = (java.util.Map.Entry) iterator
						.next();
				key = (String) entry.getKey();
				value = (String) entry.getValue();
			}

		}
		return builder.toUrl();
	}
	
	static {
		int numCPU = Runtime.getRuntime().availableProcessors();
		httpExecutor = new java.util.concurrent.ThreadPoolExecutor(
				numCPU + 1, numCPU * 2 + 1, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue(Integer.MAX_VALUE),
				new ThreadFactory() {
					private final AtomicInteger counter;

					public final Thread newThread(Runnable r) {
						return new Thread(r,
								(new StringBuilder())
										.append("HttpClientThread.")
										.append(counter.getAndIncrement())
										.toString());
					}

					{
						counter = new AtomicInteger();
					}
				},
				new java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy());
		streamExecutor = new java.util.concurrent.ThreadPoolExecutor(
				1,
				1,
				60L,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue(Integer.MAX_VALUE),
				new ThreadFactory() {
					private final AtomicInteger counter;

					public final Thread newThread(Runnable r) {
						return new Thread(r,
								(new StringBuilder())
										.append("HttpClientStreamThread.")
										.append(counter.getAndIncrement())
										.toString());
					}

					{
						counter = new AtomicInteger();
					}
				},
				new java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy());
	}
}
