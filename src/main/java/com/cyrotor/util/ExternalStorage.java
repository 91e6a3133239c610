/*
 * Judges writability by FilePathProvider's SD-card check; the directory returned is the platform's
 * primary external storage root.
 */
package com.cyrotor.util;

import android.os.Environment;

import java.io.File;

public class ExternalStorage {

    public static boolean isExternalStorageWritable() {
        return FilePathProvider.isSDCardAvailable();
    }

    public static File getExternalDir() {
        return Environment.getExternalStorageDirectory();
    }
}
