package com.sohu.android.plugin.app;

public class ProxyActivity extends BaseProxyActivity {
}
