/*
 * Exercises the download task database. A saved task gets an id and reads back with its fields,
 * and a second save of the same URL is refused. An update replaces a stored field, and
 * deleteExpiredTasks removes a task whose expTime has passed. The task helper builds unsaved rows
 * whose file path is derived from the URL.
 */
package com.sohu.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sohu.android.plugin.download.DownloadDbHelper;
import com.sohu.android.plugin.download.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest extends PluginTestSupport {
    /**
     * Builds an unsaved task. filePath uses the URL's hashCode, so two tasks for one URL share the
     * same path.
     */
    static DownloadTask task(String url, long expTime) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.expTime = expTime;
        task.filePath = "/tmp/" + url.hashCode();
        task.allowedNetType = 2;
        task.showInNotification = 1;
        return task;
    }

    @Test
    public void insertReplaceAndExpiryPurge() {
        DownloadDbHelper store = DownloadDbHelper.getInstance(app);
        // Long.MAX_VALUE as expTime keeps this task from counting as expired when the purge runs
        // below.
        DownloadTask first = task("http://a.example/1", Long.MAX_VALUE);
        store.saveTask(first);
        DownloadTask stored = store.findTask(first.id);
        assertEquals(first.filePath, stored.filePath);
        assertEquals(2, stored.allowedNetType);
        assertEquals(1, stored.showInNotification);
        DownloadTask duplicate = task("http://a.example/1", Long.MAX_VALUE);
        store.saveTask(duplicate);
        // The duplicate save for the same URL leaves id at -1, so no second row is stored.
        assertEquals(-1L, (long) duplicate.id);
        stored.filePath = "/tmp/replaced";
        store.updateTask(stored);
        assertEquals("/tmp/replaced", store.findTask(stored.id).filePath);
        // An expTime of 1 is long past, so the purge drops this task and getAllTasks is left with
        // only the first.
        DownloadTask old = task("http://a.example/2", 1);
        store.saveTask(old);
        store.deleteExpiredTasks();
        assertNull(store.findTask(old.id));
        assertEquals(1, store.getAllTasks().size());
    }
}
