package com.sohu.newsclient.lite.api;

/**
 * View ids from the compiled resource table. NewsSDKScreenFragment casts sohu_message_label and
 * sohu_process_info to TextView, so those views must stay TextViews. message_label and
 * sohu_message_label are separate ids.
 */
public final class R$id {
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
