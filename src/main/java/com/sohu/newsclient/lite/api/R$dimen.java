package com.sohu.newsclient.lite.api;

/**
 * Dimension resource ids. Keep them equal to the compiled resource table.
 */
public final class R$dimen {
	public static final int splash_logo_height = 2131296425;
	public static final int splash_logo_margin_bottom = 2131296426;
	public static final int splash_logo_margin_left = 2131296427;
	public static final int splash_logo_width = 2131296428;
}
