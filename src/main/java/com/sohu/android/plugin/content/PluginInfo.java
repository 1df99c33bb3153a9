package com.sohu.android.plugin.content;

/**
 * Where a plugin lives: its APK in use, its data, native library and deploy dirs.
 */
public class PluginInfo {
    public String pluginName;
    public int buildInVersion;
    public String pluginFile;
    public String dataDir;
    public String libraryDir;
    public String deployDir;
}
