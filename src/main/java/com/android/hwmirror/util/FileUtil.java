/*
 * Static helpers to create and check directories, close streams quietly and delete files.
 */
package com.android.hwmirror.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileUtil {
    /**
     * Creates the folder and its parents if needed; true when it is a writable directory.
     */
    public static boolean makeAndCheckDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Checked afresh, so a failed mkdirs or an existing plain file gives false.
        return dir.isDirectory() && dir.canWrite();
    }

    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        // A null argument does nothing, and an IOException from close is dropped.
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
