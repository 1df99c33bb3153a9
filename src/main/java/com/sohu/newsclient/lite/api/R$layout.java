package com.sohu.newsclient.lite.api;

/**
 * Layout ids from the compiled resource table. NewsSDKScreenFragment inflates
 * sohu_newssdk_loading_layout as its loading view.
 */
public final class R$layout {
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
