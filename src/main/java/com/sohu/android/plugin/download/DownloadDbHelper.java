/*
 * Stores download tasks in one SQLite table, TB_DOWNLOAD_TASK, and maps each row to and from a
 * DownloadTask. A shared instance from getInstance opens the writable database lazily through
 * getDatabase and caches it. closeDatabase drops that cache, so the next call reopens the
 * database. Public methods are synchronized on the helper and do nothing, or return an empty
 * result, when the database cannot be opened. Building the helper deletes expired rows at once and
 * registers MemoryTrimCallbacks to close the database under memory pressure.
 */
package com.sohu.android.plugin.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class DownloadDbHelper extends SQLiteOpenHelper {

    /**
     * Cached writable database: null before first use, after a failed open, and after
     * closeDatabase.
     */
    private SQLiteDatabase database;
    private static DownloadDbHelper instance;

    public DownloadDbHelper(Context context) {
        // Schema version 6; onUpgrade drops and recreates any older table, so stored tasks do not
        // survive that step.
        super(context, "com.sohu.plugin.download.db", null, 6);
        // Runs inside the constructor, so the first getInstance call already opens the database
        // and purges expired rows.
        deleteExpiredTasks();
        // The callbacks are registered only above ICE_CREAM_SANDWICH; on older devices the
        // database stays open until closeDatabase is called directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            context.getApplicationContext()
                    .registerComponentCallbacks(new MemoryTrimCallbacks(this));
    }

    public static synchronized DownloadDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs a query over a fixed eleven-column projection and builds one DownloadTask per row; the
     * cursor indices below follow the projection order, so a column change has to update both
     * together.
     */
    private List queryTasks(String selection,
                            String[] selectionArgs,
                            String groupBy,
                            String having,
                            String orderBy) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return new ArrayList(0);
        }
        Cursor cursor = db.query("TB_DOWNLOAD_TASK",
                new String[]{"FILEID",
                        "URL",
                        "REAL_URL",
                        "MD5",
                        "LOCAL_PATH",
                        "ALLOWED_NET",
                        "SHOW_PROCESS",
                        "EXP_TIME",
                        "CREATE_TIME",
                        "ID",
                        "TAG"},
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);
        List tasks = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            DownloadTask task = new DownloadTask();
            task.fileId = cursor.getLong(0);
            task.url = cursor.getString(1);
            task.realUrl = cursor.getString(2);
            task.md5 = cursor.getString(3);
            task.filePath = cursor.getString(4);
            task.allowedNetType = cursor.getInt(5);
            task.showInNotification = cursor.getInt(6);
            task.expTime = cursor.getLong(7);
            task.createTime = cursor.getLong(8);
            task.id = cursor.getLong(9);
            task.tag = cursor.getString(10);
            tasks.add(task);
        }
        cursor.close();
        return tasks;
    }

    private void insertTask(SQLiteDatabase db, DownloadTask task) {
        // SQLiteDatabase.insert returns -1 when the row is rejected, for example a second task
        // with the same URL, which the UNIQUE column forbids; the task's id then becomes -1.
        long id = db.insert("TB_DOWNLOAD_TASK", null, toContentValues(task));
        task.id = id;
    }

    private void deleteTask(SQLiteDatabase db, DownloadTask task) {
        db.delete("TB_DOWNLOAD_TASK", "ID=?", new String[]{task.id + ""});
    }

    private ContentValues toContentValues(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("FILEID", task.fileId);
        values.put("URL", task.url);
        values.put("REAL_URL", task.realUrl);
        values.put("MD5", task.md5);
        values.put("LOCAL_PATH", task.filePath);
        values.put("ALLOWED_NET", task.allowedNetType);
        values.put("SHOW_PROCESS", task.showInNotification);
        // A createTime of 0 counts as unset and becomes the current time; a task read back from
        // the table carries its stored time, so rewriting it keeps the original stamp.
        long cTime = task.createTime == 0L ? System.currentTimeMillis() : task.createTime;
        values.put("CREATE_TIME", cTime);
        values.put("EXP_TIME", task.expTime);
        values.put("TAG", task.tag);
        // With ID left out, SQLite assigns a new row id because ID is the INTEGER PRIMARY KEY; a
        // real id is written so that replace targets that row.
        if (task.id != -1L)
            values.put("ID", task.id);
        return values;
    }

    /**
     * The outer test skips locking once a database is cached, and the inner test stops two threads
     * from both opening it. A failed open is printed and leaves null, so the next call tries
     * again.
     */
    private SQLiteDatabase getDatabase() {
        if (database == null) {
            synchronized (this) {
                if (database == null) {
                    try {
                        database = getWritableDatabase();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return database;
    }

    public synchronized DownloadTask findTask(long id) {
        List tasks = queryTasks("ID=?", new String[]{String.valueOf(id)}, null, null, null);
        if (tasks.size() > 0)
            return (DownloadTask) tasks.get(0);
        return null;
    }

    public void closeDatabase() {
        if (database != null) {
            synchronized (this) {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared even when close throws, so getDatabase opens a fresh instance next
                    // time.
                    database = null;
                }
            }
        }
    }

    public synchronized void saveTask(DownloadTask task) {
        SQLiteDatabase db = getDatabase();
        if (db != null)
            insertTask(db, task);
    }

    public synchronized List getAllTasks() {
        return queryTasks(null, null, null, null, "ID");
    }

    public synchronized void updateTask(DownloadTask task) {
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            // replace acts as INSERT OR REPLACE: a row clashing on ID or on the unique URL is
            // deleted, the new row is inserted, and the new row id, or -1 on failure, goes back
            // into the task.
            long id = db.replace("TB_DOWNLOAD_TASK", null, toContentValues(task));
            task.id = id;
        }
    }

    public synchronized void deleteExpiredTasks() {
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            try {
                // Removes every row whose EXP_TIME is earlier than now in milliseconds, so a task
                // saved with expTime 0 goes at the next purge; errors are swallowed so
                // construction cannot fail here.
                db.delete("TB_DOWNLOAD_TASK", "EXP_TIME<?", new String[]{String.valueOf(System.currentTimeMillis())});
            } catch (Throwable throwable) {
            }
        }
    }

    public synchronized void removeTask(DownloadTask task) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;
        deleteTask(db, task);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // URL is UNIQUE NOT NULL, so two tasks cannot share a URL and a task without one is
        // rejected.
        database.execSQL("CREATE TABLE IF NOT EXISTS TB_DOWNLOAD_TASK(ID INTEGER PRIMARY KEY,FILEID LONG,URL TEXT UNIQUE NOT NULL,REAL_URL TEXT,MD5 TEXT,LOCAL_PATH TEXT,ALLOWED_NET INT,SHOW_PROCESS INT,EXP_TIME LONG,CREATE_TIME LONG,TAG TEXT)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS TB_DOWNLOAD_TASK");
        onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Versions before 6 are rebuilt rather than migrated, which discards their rows.
        if (oldVersion < 6) {
            database.execSQL("DROP TABLE IF EXISTS TB_DOWNLOAD_TASK");
            onCreate(database);
        }
    }
}
