package com.sohu.android.plugin.network;

/**
 * Runs one request on the client's executor and reports the result or the failure to the
 * request's callbacks, through the client's handler when one is set.
 */
class BaseHttpClient$3 implements Runnable {
	final BaseHttpClient client;
	final BaseHttpClient$Request request;

	BaseHttpClient$3(BaseHttpClient client, BaseHttpClient$Request request) {
		this.client = client;
		this.request = request;
	}

	@Override
	public void run() {
		Runnable report;
		try {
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
		if (client.handler != null) {
			client.handler.post(report);
		} else {
			report.run();
		}
	}
}
