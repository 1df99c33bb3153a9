package com.sohu.newsclient.lite.api;

/**
 * Color resource ids. Keep them equal to the compiled resource table.
 */
public final class R$color {
	public static final int color_6e6e6e = 2131230874;
	public static final int text1 = 2131230875;
}
