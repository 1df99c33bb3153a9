package com.sohu.news.log;

import com.sohu.android.plugin.log.collector.api.ILogCollect;

import java.util.ArrayList;
import java.util.List;

/** STAND-IN for the log plugin's LogManager: keeps each entry with its priority instead of posting it. */
public class LogManager implements ILogCollect {
    public static final List<String> entries = new ArrayList<String>();

    @Override
    public void addLogAndPostNow(int priority, String log) {
        entries.add(priority + ":" + log);
    }
}
