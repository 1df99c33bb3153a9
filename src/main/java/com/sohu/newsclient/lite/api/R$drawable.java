package com.sohu.newsclient.lite.api;

/**
 * Drawable resource ids. These values are not in name order, so copy them from the compiled
 * resource table rather than renumbering.
 */
public final class R$drawable {
	public static final int pc_background_drawable = 2130839694;
	public static final int sohu_advice_default = 2130839025;
	public static final int sohu_icohome_videosmall_v5 = 2130839027;
	public static final int sohu_newloading_logo = 2130839028;
	public static final int sohu_newssdk_launcher = 2130839029;
	public static final int sohu_placeholder_logo = 2130839030;
	public static final int sohu_push_notify_setting = 2130839031;
	public static final int sohu_push_notify_setting_normal = 2130839032;
	public static final int sohu_push_notify_setting_pressed = 2130839033;
}
