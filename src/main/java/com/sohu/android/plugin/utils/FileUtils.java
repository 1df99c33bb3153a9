/*
 * File helpers for copying streams into files, deleting directory trees, creating directories and
 * measuring free space on internal or external storage. copyFile opens the source and delegates to
 * copyToFile, which prepares the destination with mkdirs before writing. The space queries all go
 * through getAvailableSpace(File), which returns 0 when it cannot measure.
 */
package com.sohu.android.plugin.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * 复制文件
     * 
     * @param src
     * @param dst
     * @return 是否复制成功
     */
    public static boolean copyFile(File src, File dst) {
        // Any IOException from opening, copying or closing is reported as false.
        boolean result = true;
        try {
            InputStream stream = new FileInputStream(src);
            try {
                copyToFile(stream, dst);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * 输入流写入文件
     * 
     * @param src
     * @param dst
     * @throws IOException
     */
    public static void copyToFile(InputStream src, File dst) throws IOException {
        copyToFile(src, dst, false);
    }

    /**
     * 输入流写入文件
     * 
     * @param src
     * @param dst
     * @throws IOException
     */
    public static void copyToFile(InputStream src, File dst, boolean append) throws IOException {
        // Without append, an existing file is deleted first so the copy starts empty. Then the
        // missing parent directories and the file are created.
        if (!append)
            if (dst.exists())
                dst.delete();
        if (!dst.exists()) {
            mkdirs(dst.getParentFile());
            dst.createNewFile();
        }
        // The input stream is only read here and not closed, so the caller keeps ownership of it.
        FileOutputStream out = new FileOutputStream(dst, append);
        try {
            byte[] buf = new byte[4096];
            int count;
            while ((count = src.read(buf)) >= 0)
                out.write(buf, 0, count);
        } finally {
            // Flushes and asks the file system to sync to disk before closing. A failed sync is
            // ignored so that close still runs.
            out.flush();
            try {
                out.getFD().sync();
            } catch (IOException e) {
            }
            out.close();
        }
    }

    public static void deleteRecyle(File file) {
        if (file == null)
            return;
        // Children are deleted first because File.delete cannot remove a non-empty directory.
        if (file.isDirectory())
            for (File inner : file.listFiles())
                deleteRecyle(inner);
        file.delete();
    }

    public static long getAvailableSpace(File file) {
        try {
            StatFs statfs = new StatFs(file.getAbsolutePath());
            // getAvailableBytes exists from API 18. Older versions multiply the block count by the
            // block size as longs, so large volumes do not overflow an int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return statfs.getAvailableBytes();
            } else {
                long blocksize = statfs.getBlockSize();
                long availableblocks = statfs.getAvailableBlocks();
                return availableblocks * blocksize;
            }
        } catch (NoSuchMethodError e) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    return file.getFreeSpace();
            } catch (Exception e2) {
            }
        } catch (Exception e) {
            // 什么也不能做
        }
        return 0; // 不知道该算什么

    }

    /**
     * 得到文件夹的可用空间
     * 
     * @param path
     * @return
     */
    public static long getAvailableSpace(String path) {
        return getAvailableSpace(new File(path));
    }

    public static long getExternalAvailableSpace() {
        // Unmounted external storage reports 0 bytes rather than failing.
        if (!isExternalMediaMounted())
            return 0;
        return getAvailableSpace(Environment.getExternalStorageDirectory());
    }

    public static long getInternalAvailableSpace() {
        return getAvailableSpace(Environment.getDataDirectory());
    }

    /**
     * 外存SDCARD是否可用
     * 
     * @return
     */
    public static boolean isExternalMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A plain file at the path is deleted so the directories can be created. Returns false when
     * the directory already exists, so false alone does not mean failure.
     */
    public static boolean mkdirs(File file) {
        if (!file.isDirectory()) {
            file.delete();
            return file.mkdirs();
        }
        return false;
    }

    public static boolean mkdirs(String dir) {
        return mkdirs(new File(dir));
    }

}
