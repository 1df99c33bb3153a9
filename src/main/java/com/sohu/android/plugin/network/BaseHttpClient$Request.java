package com.sohu.android.plugin.network;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class BaseHttpClient$Request {
		Map headers;
		String method;
		BaseHttpClient$HttpResponseMapper mapper;
		byte[] body;
		BaseHttpClient$HttpErrorCallBack errorCallBack;
		BaseHttpClient$HttpSuccessCallBack successCallBack;

		URL url;
		Map params;

		Set redirectUrls;
		final BaseHttpClient client;

		BaseHttpClient$Request(BaseHttpClient client, String url, String method,
				Map params, byte[] body, Map headers,
				BaseHttpClient$HttpResponseMapper mapper,
				BaseHttpClient$HttpSuccessCallBack successCallBack,
				BaseHttpClient$HttpErrorCallBack errorCallBack, Set redirectUrls) {
			this.client = client;
			this.method = "GET";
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
					throw new RuntimeException(e);
				}
				this.params = params;
				this.body = body;
			}

		}

		BaseHttpClient$Request(BaseHttpClient client, URL url, String method,
				Map params, byte[] body, Map headers,
				BaseHttpClient$HttpResponseMapper mapper,
				BaseHttpClient$HttpSuccessCallBack successCallBack,
				BaseHttpClient$HttpErrorCallBack errorCallBack, Set redirectUrls) {
			this.client = client;
			this.method = "GET";
			initialize(url, method, headers, mapper, successCallBack,
					errorCallBack, redirectUrls);

			this.params = params;
			this.body = body;
		}

		void initialize(URL url, String method, Map headers,
				BaseHttpClient$HttpResponseMapper mapper,
				BaseHttpClient$HttpSuccessCallBack successCallBack,
				BaseHttpClient$HttpErrorCallBack errorCallBack, Set redirectUrls) {
			this.url = url;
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
				BaseHttpClient$HttpErrorCallBack errorCallBack) {
			this.errorCallBack = errorCallBack;
		}

		public void setHeaders(Map headers) {
			this.headers = headers;
		}

		public void setMapper(BaseHttpClient$HttpResponseMapper mapper) {
			this.mapper = mapper;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public void setParams(Map params) {
			this.params = params;
		}

		public void setSuccessCallBack(
				BaseHttpClient$HttpSuccessCallBack successCallBack) {
			this.successCallBack = successCallBack;
		}
	}
