package com.sohu.android.plugin.log.collector.api;

/**
 * Used while the log plugin is absent: entries are dropped.
 */
public class LogCollectEmpty implements ILogCollect {
    @Override
    public void addLogAndPostNow(int priority, String log) {
    }
}
