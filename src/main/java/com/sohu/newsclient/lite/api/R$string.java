package com.sohu.newsclient.lite.api;

/**
 * String resource ids. Keep them equal to the compiled resource table.
 */
public final class R$string {
	public static final int newssdk_client = 2131362842;
	public static final int newssdk_loading_text = 2131362843;
	public static final int newssdk_name = 2131362844;
}
