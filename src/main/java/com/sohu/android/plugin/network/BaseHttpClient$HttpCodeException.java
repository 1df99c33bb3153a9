package com.sohu.android.plugin.network;

/**
 * An HTTP status other than 200 or 206.
 */
public class BaseHttpClient$HttpCodeException extends Exception {
	public final int code;

	public BaseHttpClient$HttpCodeException(int code) {
		super("HTTP status " + code);
		this.code = code;
	}
}
