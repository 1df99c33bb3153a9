package com.sohu.android.plugin.app;

/**
 * Proxy for translucent plugin activities; the host manifest gives it a translucent theme.
 */
public class ProxyTransparentActivity extends BaseProxyActivity {
}
