/*
 * Runs HTTP requests asynchronously over HttpURLConnection and hands each result to callbacks.
 * Callers build a Request (URL, method, params or raw body, headers, response mapper, callbacks)
 * and submit it through GET, POST, REQUEST or STREAM. A RequestRunnable on an executor calls
 * executeRequest, then reports success or error, posted through the client's Handler when one is
 * set. executeRequest follows 301/302 itself, accepts only 200 and 206, and lets the mapper
 * short-circuit, adjust the connection and turn the response into the result. Every client shares
 * two static pools: a general one and a one-thread pool for downloads and bitmaps.
 */
package com.sohu.android.plugin.network;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.FrameworkBuild;

import io.mikael.urlbuilder.UrlBuilder;
import io.mikael.urlbuilder.util.Encoder;
import io.mikael.urlbuilder.util.UrlParameterMultimap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseHttpClient {
	
	/**
	 * Both pools are built in the static block at the end of the class, which runs at class
	 * initialization, before any constructor reads httpExecutor.
	 */
	private static Executor httpExecutor;
	private static Executor streamExecutor;
	
	/**
	 * Read by RequestRunnable; when it is null, callbacks run on the worker thread.
	 */
	Handler handler;
	
	private Executor executor = httpExecutor;
	/**
	 * Holds the defaults rt=json and u=8; only commonNameValuePairs reads them, and it hands out a
	 * copy.
	 */
	private Map commonParams;
	private String userAgent;

	public BaseHttpClient() {
		this.userAgent = System.getProperty("http.agent");
		// The agent is the platform http.agent property (or an empty string) followed by an SDK
		// token and the framework version, and it is sent on every connection.
		this.userAgent = new StringBuilder()
				.append(this.userAgent == null ? "" : this.userAgent)
				.append(" SohuNewsSDK/").append(FrameworkBuild.FRAMEWORK_VERSION)
				.toString();

		commonParams = new HashMap();
		commonParams.put("rt", "json");
		commonParams.put("u", "8");
		
	}

	
	/**
	 * Each loop pass is one hop: a redirect updates request.url and loops again, while any other
	 * outcome returns or throws. The mapper's beforeRequest runs at the start of every pass with
	 * the current URL, and a non-null answer is returned without touching the network.
	 */
	final Object executeRequest(Request request) throws HttpCodeException,
			IOException, JSONException {
		for (;;) {
			if (request.mapper != null) {
				Object obj = request.mapper.beforeRequest(request.url);
				if (obj != null)
					return obj;
			}

			HttpURLConnection connection = (HttpURLConnection) request.url
					.openConnection();
			connection.setRequestProperty("User-agent", userAgent);
			// Automatic redirects are off so the loop can record visited URLs and stop loops and
			// long chains.
			connection.setInstanceFollowRedirects(false);
			if (request.headers != null) {
				Iterator iterator = request.headers.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					connection.setRequestProperty((String) entry.getKey(),
							(String) entry.getValue());
				}
			}

			connection.setRequestMethod(request.method);
			boolean isGet = "GET".equalsIgnoreCase(request.method);
			if (!isGet) {
				// Only non-GET requests open an output stream, so the params and body of a GET are
				// never written.
				connection.setDoOutput(true);
				connection.setDoInput(true);
			}

			if (request.mapper != null)
				request.mapper.beforeConnect(connection);
			connection.connect();

			if (!isGet) {
				byte[] content = null;
				// A raw body wins over params; params are encoded as a query string in the
				// platform default charset.
				if (request.body != null) {
					content = request.body;
				} else if (request.params != null) {
					Encoder encoder = new Encoder(Charset.defaultCharset());
					UrlParameterMultimap parameters = UrlParameterMultimap.newMultimap();
					for (Iterator iterator1 = request.params.entrySet()
							.iterator(); iterator1.hasNext();) {
						Map.Entry entry = (Map.Entry) iterator1.next();
						parameters.add((String) entry.getKey(),
								(String) entry.getValue());
					}
					content = encoder
							.encodeQueryParameters(parameters)
							.getBytes();
				}

				if (content != null) {
					OutputStream stream = connection.getOutputStream();
					stream.write(content);
					stream.flush();
					stream.close();
				}
			}

			int code = connection.getResponseCode();
			// Only 301 and 302 are followed; other 3xx codes fall to the error branch below.
			if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) {
				String location = connection.getHeaderField("Location");
				connection.disconnect();
				if (request.redirectUrls == null)
					request.redirectUrls = new HashSet();

				// The size check runs before adding, so 51 distinct hops are followed and the 52nd
				// throws. A RuntimeException thrown here reaches the error callback through
				// RequestRunnable.
				if (request.redirectUrls.size() > 50) {
					throw new RuntimeException(
							"HttpResponse status error,too many redirect times");
				} else {
					request.redirectUrls.add(request.url);
					request.url = new URL(location);
					// The set holds every URL already requested, so returning to any of them
					// throws instead of looping.
					if (request.redirectUrls.contains(request.url)) {
						throw new RuntimeException(
								"HttpResponse status error,this is a loop redirectUrl");
					}
					continue;
				}
			}

			// 206 is accepted for ranged downloads, whose Content-Range header FileHttpMapper
			// reads.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				Log.e("SHPlugin", new StringBuilder()
						.append("HttpRespose status code:").append(code)
						.toString());
				connection.disconnect();
				throw new HttpCodeException(code);
			} else {
				// Without a mapper the result is null; the connection is disconnected even when
				// mapEntity throws.
				Object obj;
				try {
					if (request.mapper != null) {
						obj = request.mapper.mapEntity(connection);
					} else {
						obj = null;
					}
				} finally {
					connection.disconnect();
				}
				return obj;
			}
		}

	}

	public void GET(String url, Map nameValuePairs,
			HttpResponseMapper httpResponseMapper,
			HttpSuccessCallBack httpSuccessCallBack,
			HttpErrorCallBack httpErrorCallBack) {
		REQUEST(new Request(this, url, "GET", nameValuePairs, null, null,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	public void GET(String url, Map nameValuePairs, Map headers,
			HttpResponseMapper httpResponseMapper,
			HttpSuccessCallBack httpSuccessCallBack,
			HttpErrorCallBack httpErrorCallBack) {
		REQUEST(new Request(this, url, "GET", nameValuePairs, null, headers,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	public void POST(String url, Map nameValuePairs,
			HttpResponseMapper httpResponseMapper,
			HttpSuccessCallBack httpSuccessCallBack,
			HttpErrorCallBack httpErrorCallBack) {
		REQUEST(new Request(this, url, "POST", nameValuePairs, null, null,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	public void POST(String url, Map nameValuePairs, Map headers,
			HttpResponseMapper httpResponseMapper,
			HttpSuccessCallBack httpSuccessCallBack,
			HttpErrorCallBack httpErrorCallBack) {
		REQUEST(new Request(this, url, "POST", nameValuePairs, null, headers,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	/**
	 * Every convenience overload ends here and runs on this client's executor, which is the shared
	 * pool unless setExecutor replaced it.
	 */
	public void REQUEST(Request request) {
		REQUEST(executor, request);
	}

	public void REQUEST(String url, String method, Map nameValuePairs,
			Map headers, 
			HttpResponseMapper httpResponseMapper,
			HttpSuccessCallBack httpSuccessCallBack,
			HttpErrorCallBack httpErrorCallBack) {
		REQUEST(new Request(this, url, method, nameValuePairs, null, headers,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	public void REQUEST(Executor executor, final Request request) {
		executor.execute(new RequestRunnable(this, request));
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void STREAM(URL url, String method,
			HttpResponseMapper httpResponseMapper,
			HttpSuccessCallBack httpSuccessCallBack,
			HttpErrorCallBack httpErrorCallBack) {
		// Stream work goes to the one-thread pool, so downloads and bitmap fetches run one at a
		// time in submission order; the URL is used as given, without params.
		REQUEST(streamExecutor, new Request(this, url, "GET", null, null, null,
				httpResponseMapper, httpSuccessCallBack, httpErrorCallBack, null));
	}

	public Map commonNameValuePairs() {
		return new HashMap(commonParams);
	}

	public void downloadFileToPath(URL url, String path,
			HttpSuccessCallBack httpSuccessCallBack,
			HttpErrorCallBack httpErrorCallBack) {
		// The file lands at path/host/urlpath with no progress callback, and the success result is
		// the File.
		STREAM(url, "GET", new FileHttpMapper(path, null),
				httpSuccessCallBack, httpErrorCallBack);
	}

	public void getBitmap(URL url, HttpSuccessCallBack httpSuccessCallBack,
			HttpErrorCallBack httpErrorCallBack) {
		STREAM(url, "GET", new BitmapMapper(this), httpSuccessCallBack,
				httpErrorCallBack);
	}

	public Handler getHandler() {
		return handler;
	}

	public JSONObject getJSONObject(URLConnection connection) throws IOException,
			JSONException {
		return new JSONObject(getString(connection));
	}

	public JSONArray getJsonArray(URLConnection connection) throws IOException,
			JSONException {
		return new JSONArray(getString(connection));
	}

	public String getString(URLConnection connection) throws IOException {
		return getStringFromCon(connection);
	}

	/**
	 * Reads the whole body into memory and decodes it as UTF-8 regardless of any charset the
	 * server declares. The input stream is closed even when reading fails.
	 */
	public static String getStringFromCon(URLConnection connection) throws IOException {
		InputStream inputStream = connection.getInputStream();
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

		return new String(byteArrayOutputStream.toByteArray(), "UTF-8");
	}

	/**
	 * The new* factories build a Request with no mapper or callbacks; set those before passing it
	 * to REQUEST.
	 */
	public Request newGetRequest(String url, Map nameValuePairs) {
		return new Request(this, url, "GET", nameValuePairs, null, null, null, null,
				null, null);
	}

	public Request newPostRequest(String url, Map nameValuePairs) {
		return new Request(this, url, "POST", nameValuePairs, null, null, null, null,
				null, null);
	}

	public Request newPostRequest(String url, byte[] body) {
		return new Request(this, url, "POST", null, body, null, null, null, null,
				null);
	}

	public Request newRequest(String url, String method, Map nameValuePairs) {
		return new Request(this, url, method, nameValuePairs, null, null, null, null,
				null, null);
	}

	public Request newRequest(String url, String method, byte[] body) {
		return new Request(this, url, method, null, body, null, null, null, null,
				null);
	}

	/**
	 * A non-null query is applied with withQuery; null keeps the URL's own query.
	 */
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
			for (Iterator iterator = paramas.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				builder = builder.addParameter((String) entry.getKey(), (String) entry.getValue());
			}

		}
		return builder.toUrl();
	}
	
	static {
		int numCPU = Runtime.getRuntime().availableProcessors();
		// Because the queue's capacity is Integer.MAX_VALUE, the pool only grows past its core
		// size when the queue is full, so in practice it stays at numCPU + 1 threads (5 on a
		// 4-core device). CallerRunsPolicy runs a rejected task on the submitting thread unless
		// the pool is shut down.
		httpExecutor = new java.util.concurrent.ThreadPoolExecutor(
				numCPU + 1, numCPU * 2 + 1, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue(Integer.MAX_VALUE),
				new ThreadFactory() {
					// Names the threads HttpClientThread.0, HttpClientThread.1 and so on.
					private final AtomicInteger counter = new AtomicInteger();

					public final Thread newThread(Runnable r) {
						return new Thread(r,
								(new StringBuilder())
										.append("HttpClientThread.")
										.append(counter.getAndIncrement())
										.toString());
					}
				},
				new java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy());
		// A single thread with an unbounded queue runs all stream requests one after another in
		// FIFO order.
		streamExecutor = new java.util.concurrent.ThreadPoolExecutor(
				1,
				1,
				60L,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue(Integer.MAX_VALUE),
				new ThreadFactory() {
					private final AtomicInteger counter = new AtomicInteger();

					public final Thread newThread(Runnable r) {
						return new Thread(r,
								(new StringBuilder())
										.append("HttpClientStreamThread.")
										.append(counter.getAndIncrement())
										.toString());
					}
				},
				new java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy());
	}

	/**
	 * Fields are package-private and read directly by executeRequest, which also rewrites url and
	 * fills redirectUrls while following redirects. After execution, a Request therefore carries
	 * its final URL.
	 */
	public static class Request {
		Map headers;
		String method;
		HttpResponseMapper mapper;
		byte[] body;
		HttpErrorCallBack errorCallBack;
		HttpSuccessCallBack successCallBack;

		URL url;
		Map params;

		Set redirectUrls;
		final BaseHttpClient client;

		Request(BaseHttpClient client, String url, String method,
				Map params, byte[] body, Map headers,
				HttpResponseMapper mapper,
				HttpSuccessCallBack successCallBack,
				HttpErrorCallBack errorCallBack, Set redirectUrls) {
			this.client = client;
			this.method = "GET";
			// initialize receives this.url before it is assigned, so url stays null until the
			// branch below sets it; an empty method becomes GET.
			initialize(this.url, method, headers, mapper, successCallBack,
					errorCallBack, redirectUrls);

			if ("GET".equalsIgnoreCase(this.method)) {
				if (body != null) {
					this.url = client.newUrl(url, new String(body));
				} else {
					this.url = client.newUrl(url, params);
				}
			} else {
				try {
					this.url = new URL(url);
				} catch (MalformedURLException e) {
					// A malformed URL fails here, on the caller's thread, rather than in the error
					// callback.
					throw new RuntimeException(e);
				}
				this.params = params;
				this.body = body;
			}

		}

		/**
		 * Takes the URL as given and stores params and body whatever the method; for GET,
		 * executeRequest writes neither.
		 */
		Request(BaseHttpClient client, URL url, String method,
				Map params, byte[] body, Map headers,
				HttpResponseMapper mapper,
				HttpSuccessCallBack successCallBack,
				HttpErrorCallBack errorCallBack, Set redirectUrls) {
			this.client = client;
			this.method = "GET";
			initialize(url, method, headers, mapper, successCallBack,
					errorCallBack, redirectUrls);

			this.params = params;
			this.body = body;
		}

		void initialize(URL url, String method, Map headers,
				HttpResponseMapper mapper,
				HttpSuccessCallBack successCallBack,
				HttpErrorCallBack errorCallBack, Set redirectUrls) {
			this.url = url;
			// A null or empty method falls back to GET, whereas setMethod later stores its
			// argument without this check.
			this.method = TextUtils.isEmpty(method) ? "GET" : method;
			this.headers = headers;
			this.mapper = mapper;
			this.redirectUrls = redirectUrls;
			this.successCallBack = successCallBack;
			this.errorCallBack = errorCallBack;
		}

		public void setBody(byte[] body) {
			this.body = body;
		}

		public void setErrorCallBack(
				HttpErrorCallBack errorCallBack) {
			this.errorCallBack = errorCallBack;
		}

		public void setHeaders(Map headers) {
			this.headers = headers;
		}

		public void setMapper(HttpResponseMapper mapper) {
			this.mapper = mapper;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		/**
		 * On a GET built from a String URL, the query was fixed in the constructor, so setting
		 * params afterwards changes nothing that is sent.
		 */
		public void setParams(Map params) {
			this.params = params;
		}

		public void setSuccessCallBack(
				HttpSuccessCallBack successCallBack) {
			this.successCallBack = successCallBack;
		}
	}

	/**
	 * Hooks for one request. beforeRequest may answer without any network call, and beforeConnect
	 * adjusts the connection after headers and method are set and before connect. mapEntity turns
	 * a 200 or 206 response into the success result.
	 */
	public static abstract class HttpResponseMapper {

		public void beforeConnect(HttpURLConnection connection) {

		}

		public Object beforeRequest(URL url) {
			return null;
		}

		public abstract Object mapEntity(HttpURLConnection connection) throws IOException, JSONException;
	}

	public static class FileHttpMapper extends HttpResponseMapper {

		HttpProgressCallBack progressCallBack;
		String baseDir;

		public FileHttpMapper(String path, HttpProgressCallBack httpProgressCallBack) {
			baseDir = path;
			progressCallBack = httpProgressCallBack;
		}

	
		protected String buildFilePath(URL url) {
			StringBuilder builder = new StringBuilder()
					.append(baseDir)
					.append(File.separator)
					.append(url.getHost())
					.append(File.separator)
					.append(url.getPath());
			return builder.toString();
		}

		/**
		 * Returns true when the host, or any segment of the path split on / or \, is exactly "..".
		 * This is checked before the path is built from the URL.
		 */
		private static boolean hasParentSegment(URL url) {
			if ("..".equals(url.getHost())) {
				return true;
			}
			for (String segment : url.getPath().split("[/\\\\]")) {
				if ("..".equals(segment)) {
					return true;
				}
			}
			return false;
		}
	
		@Override
		public File mapEntity(HttpURLConnection conn) throws IOException {
				File file = null;
				RandomAccessFile randomAccessFile = null;
				// Without Content-Range the write starts at 0, and totalSize is Content-Length,
				// which is -1 when unknown.
				long totalSize = conn.getContentLength();
				long currentLocation = 0 ;
				String contentRange = conn.getHeaderField("Content-Range");
				if(!TextUtils.isEmpty(contentRange)) {
					// For Content-Range "bytes 100-199/1000" the splits give currentLocation 100
					// and totalSize 1000; a header not in that shape throws before the file is
					// opened.
					String[] result = contentRange.trim().split("bytes ");
					String[] bytes = result[1].split("-");
					currentLocation = Long.valueOf(bytes[0]);
					String[] sizes = bytes[1].split("/");
					totalSize = Long.valueOf(sizes[1]);
				}

				try {

					InputStream inputStream = conn.getInputStream();

					// Since redirects are handled manually, conn.getURL() is the final request
					// URL.
					if (hasParentSegment(conn.getURL())) {
						throw new IOException("Invalid download path: " + conn.getURL());
					}
					file = new File(buildFilePath(conn.getURL()));
					File parentDir = file.getParentFile();
					if (!parentDir.isDirectory()) {
						//如果存在这个文件，则删除
						parentDir.delete();
						parentDir.mkdirs();
					}
					// Mode rws writes content and metadata synchronously on every write.
					randomAccessFile = new RandomAccessFile(file, "rws");
					// An unknown length (-1) leaves the file at the part before currentLocation.
					randomAccessFile.setLength(totalSize < 0 ? currentLocation : totalSize);
					randomAccessFile.seek(currentLocation);


					byte buf[] = new byte[1024 * 4];
					// onBegin is followed by a first progress call carrying the resume offset,
					// then by one call per chunk read.
					if (progressCallBack != null) {
						progressCallBack.onBegin(conn.getURL(), file, conn.getContentType());
						progressCallBack.onProgress(totalSize, currentLocation);
					}
					do {
						int numread = inputStream.read(buf);
						if (numread < 0)
							break;

						randomAccessFile.write(buf, 0, numread);
						currentLocation += numread;
						if (progressCallBack != null) {
							progressCallBack.onProgress(totalSize, currentLocation);
						}
					} while (true);
					// When the size was unknown, a final call reports the downloaded count as both
					// total and progress.
					if (totalSize < 0 && progressCallBack != null) {
						progressCallBack.onProgress(currentLocation, currentLocation);
					}
				} catch (IOException e) {
					throw e;
				} finally {

					// The file is closed on every exit; after a failure it keeps the bytes written
					// so far.
					if (randomAccessFile != null) {
						try {
							randomAccessFile.close();
						} catch (Exception ex) {
						}
					}
				}
				return file;
		}
	}

	/**
	 * An HTTP status other than 200 or 206.
	 */
	public static class HttpCodeException extends Exception {
		/**
		 * The HTTP status that failed, such as 404.
		 */
		public final int code;

		public HttpCodeException(int code) {
			super("HTTP status " + code);
			this.code = code;
		}
	}

	/**
	 * The URL passed to either callback is request.url after any redirects.
	 */
	public interface HttpSuccessCallBack {
		void onResponse(URL url, Object result);
	}

	public interface HttpErrorCallBack {
		void onException(URL url, Exception e);
	}

	/**
	 * Used only by FileHttpMapper; downloadedSize counts from byte 0, including any resumed
	 * offset.
	 */
	public interface HttpProgressCallBack {
		void onBegin(URL url, File file, String contentType);

		void onProgress(long totalSize, long downloadedSize);
	}

	/**
	 * Runs one request on the client's executor and reports the result or the failure to the
	 * request's callbacks, through the client's handler when one is set.
	 */
	static class RequestRunnable implements Runnable {
		final BaseHttpClient client;
		final Request request;

		RequestRunnable(BaseHttpClient client, Request request) {
			this.client = client;
			this.request = request;
		}

		@Override
		public void run() {
			Runnable report;
			try {
				// Any Exception, including the RuntimeExceptions thrown for redirect limits,
				// becomes an error report; a null callback silently drops its report.
				final Object result = client.executeRequest(request);
				report = new Runnable() {
					public void run() {
						if (request.successCallBack != null)
							request.successCallBack.onResponse(request.url, result);
					}
				};
			} catch (final Exception e) {
				report = new Runnable() {
					public void run() {
						if (request.errorCallBack != null)
							request.errorCallBack.onException(request.url, e);
					}
				};
			}
			// The report is posted to the Handler's thread when one is set; otherwise it runs here
			// on the worker thread.
			if (client.handler != null) {
				client.handler.post(report);
			} else {
				report.run();
			}
		}
	}

	/**
	 * Maps a response stream to a Bitmap.
	 */
	static class BitmapMapper extends HttpResponseMapper {
		final BaseHttpClient client;

		BitmapMapper(BaseHttpClient client) {
			this.client = client;
		}

		@Override
		public Object mapEntity(HttpURLConnection conn) throws IOException {
			// The stream is closed after decoding; BitmapFactory returns null for data it cannot
			// decode, and that null becomes the success result.
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		}
	}
}
