/*
 * Static helpers for the download screen: the app's file folder, and byte counts shown as
 * megabytes.
 */
package org.garranix.garranix.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Utils {

    // the app's own files folder on external storage, or its internal one when that is not mounted
    public static String getRootDirPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = context.getApplicationContext().getExternalFilesDir(null);
            // getExternalFilesDir can still give null when shared storage is unavailable, so the
            // method then falls through to internal storage.
            if (file != null) {
                return file.getAbsolutePath();
            }
        }
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    // line shown under the progress bar: downloaded and total size in MB
    public static String getProgressDisplayLine(long currentBytes, long totalBytes) {
        return toMB(currentBytes) + "/" + toMB(totalBytes);
    }

    private static String toMB(long bytes) {
        // Divides by 1,048,576 and keeps two decimals with an English locale, so the separator is
        // always a dot: 65,536 bytes become 0.06MB.
        return String.format(Locale.ENGLISH, "%.2fMB", bytes / (1024.0 * 1024.0));
    }
}
