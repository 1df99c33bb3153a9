/*
 * Immutable holder for a response body as text, set once in the constructor.
 */
package com.sohu.android.plugin.network;

public class PluginHttpResponse {
	private final String responseString;

	public PluginHttpResponse(String responseString) {
		this.responseString = responseString;
	}

	public String getResponseString() {
		return responseString;
	}
}
