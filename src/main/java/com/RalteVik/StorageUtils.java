/*
 * Reports whether external storage is mounted by comparing the environment's storage state.
 */
package com.RalteVik;

import android.os.Environment;

final class StorageUtils {

    private StorageUtils() {
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
