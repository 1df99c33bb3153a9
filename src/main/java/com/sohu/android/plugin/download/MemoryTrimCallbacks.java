/*
 * Closes the shared download database on low memory and at every trim-memory level, whatever its
 * value; DownloadDbHelper reopens it lazily on its next query or write.
 */
package com.sohu.android.plugin.download;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

class MemoryTrimCallbacks implements ComponentCallbacks2 {

    final DownloadDbHelper owner;

    MemoryTrimCallbacks(DownloadDbHelper db) {
        owner = db;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onLowMemory() {
        owner.closeDatabase();
    }

    @Override
    public void onTrimMemory(int level) {
        owner.closeDatabase();
    }
}
