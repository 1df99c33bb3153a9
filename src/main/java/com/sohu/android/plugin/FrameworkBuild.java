package com.sohu.android.plugin;

/**
 * Version of this plugin framework, sent to the update and log servers.
 */
public class FrameworkBuild {
    public static final int FRAMEWORK_VERSION = 1;
}
