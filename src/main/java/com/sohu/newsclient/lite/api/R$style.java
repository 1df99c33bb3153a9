package com.sohu.newsclient.lite.api;

/**
 * Style resource ids. Keep them equal to the compiled resource table.
 */
public final class R$style {
	public static final int ActivityAnimation = 2131492943;
	public static final int ActivityAnimation1 = 2131492944;
	public static final int BottonInTopOutAnimation = 2131492945;
	public static final int ChannelColumnsActivityAnimation = 2131492946;
	public static final int NewsSDKProxyTheme = 2131492947;
}
