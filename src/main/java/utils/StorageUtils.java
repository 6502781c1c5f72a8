package utils;

import android.content.Context;

import core.AppConfig;

public abstract class StorageUtils {
    /**
     * The folder inside the public Downloads folder that downloads go to, from the settings; empty
     * means none.
     */
    public static String getDownloadSubdirectory(Context context) {
        String subdirectory = AppConfig.getInstance(context).downloadSubdirectory;
        return subdirectory == null ? "" : subdirectory;
    }
}
