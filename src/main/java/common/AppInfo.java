/*
 * Returns the package name that the given Context reports.
 */
package common;

import android.content.Context;

public abstract class AppInfo {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
