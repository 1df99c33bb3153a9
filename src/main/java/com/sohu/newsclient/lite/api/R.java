package com.sohu.newsclient.lite.api;

/**
 * Resource ids of the compiled resource table, one nested class per resource type.
 */
public final class R {
	/**
	 * Animation resource ids. They must equal the ids in the compiled resource table, so change them
	 * only by regenerating.
	 */
	public static final class anim {
		public static final int sohu_activity_close_enter = 2130968640;
		public static final int sohu_activity_close_exit = 2130968641;
		public static final int sohu_activity_open_enter = 2130968642;
		public static final int sohu_activity_open_exit = 2130968643;
		public static final int sohu_anim_activity_alpha_in = 2130968644;
		public static final int sohu_anim_activity_alpha_out = 2130968645;
		public static final int sohu_bottom_in = 2130968646;
		public static final int sohu_bottom_out = 2130968647;
		public static final int sohu_pic_channel_drop_down_hot_area = 2130968648;
		public static final int sohu_pic_channel_drop_up_hot_area = 2130968649;
		public static final int sohu_top_in = 2130968650;
	}

	/**
	 * Color resource ids. Keep them equal to the compiled resource table.
	 */
	public static final class color {
		public static final int color_6e6e6e = 2131230874;
		public static final int text1 = 2131230875;
	}

	/**
	 * Dimension resource ids. Keep them equal to the compiled resource table.
	 */
	public static final class dimen {
		public static final int splash_logo_height = 2131296425;
		public static final int splash_logo_margin_bottom = 2131296426;
		public static final int splash_logo_margin_left = 2131296427;
		public static final int splash_logo_width = 2131296428;
	}

	/**
	 * Drawable resource ids. These values are not in name order, so copy them from the compiled
	 * resource table rather than renumbering.
	 */
	public static final class drawable {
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

	/**
	 * View ids from the compiled resource table. NewsSDKScreenFragment casts sohu_message_label and
	 * sohu_process_info to TextView, so those views must stay TextViews. message_label and
	 * sohu_message_label are separate ids.
	 */
	public static final class id {
		public static final int btn_setting = 2131165399;
		public static final int content = 2131165333;
		public static final int iconPic = 2131166883;
		public static final int load_data_failed = 2131166475;
		public static final int loading_container = 2131166869;
		public static final int loading_layout = 2131166865;
		public static final int logo = 2131166875;
		public static final int mainPic = 2131166881;
		public static final int message_label = 2131166477;
		public static final int netstate_icon = 2131166476;
		public static final int notiTime = 2131166877;
		public static final int pic = 2131166872;
		public static final int pic_part = 2131166871;
		public static final int pushContent = 2131166884;
		public static final int pushNofity = 2131166879;
		public static final int pushTime = 2131166874;
		public static final int push_left = 2131166880;
		public static final int push_right = 2131166882;
		public static final int sohuLogo = 2131166870;
		public static final int sohu_message_label = 2131166866;
		public static final int sohu_placeholder_logo = 2131166868;
		public static final int sohu_process_info = 2131166867;
		public static final int title = 2131165393;
		public static final int txtNotifyTitle = 2131166876;
		public static final int txtPaperContent = 2131166878;
		public static final int video_icon = 2131166873;
	}

	/**
	 * Layout ids from the compiled resource table. NewsSDKScreenFragment inflates
	 * sohu_newssdk_loading_layout as its loading view.
	 */
	public static final class layout {
	    public static final int newssdk_loading_layout = 2130903268;
	    public static final int sohu_newssdk_loading_layout = 2130903386;
	    public static final int sohu_plugin_default_loading = 2130903388;
	    public static final int sohu_push_item_imagetext = 2130903389;
	    public static final int sohu_push_item_imagetext_boss = 2130903390;
	    public static final int sohu_push_item_text = 2130903391;
	    public static final int sohu_push_item_text_boss = 2130903392;
	    public static final int sohu_push_notify = 2130903393;
	    public static final int sohuplugin_default_loading = 2130903394;
	}

	/**
	 * String resource ids. Keep them equal to the compiled resource table.
	 */
	public static final class string {
		public static final int newssdk_client = 2131362842;
		public static final int newssdk_loading_text = 2131362843;
		public static final int newssdk_name = 2131362844;
	}

	/**
	 * Style resource ids. Keep them equal to the compiled resource table.
	 */
	public static final class style {
		public static final int ActivityAnimation = 2131492943;
		public static final int ActivityAnimation1 = 2131492944;
		public static final int BottonInTopOutAnimation = 2131492945;
		public static final int ChannelColumnsActivityAnimation = 2131492946;
		public static final int NewsSDKProxyTheme = 2131492947;
	}
}
