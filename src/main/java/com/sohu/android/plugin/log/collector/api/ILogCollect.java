package com.sohu.android.plugin.log.collector.api;

/**
 * Implemented by the log plugin's com.sohu.news.log.LogManager.
 */
public interface ILogCollect {
    void addLogAndPostNow(int priority, String log);
}
