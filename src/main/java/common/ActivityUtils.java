/*
 * Starts the given intent from the given activity through one static call.
 */
package common;

import android.app.Activity;
import android.content.Intent;

public abstract class ActivityUtils {
    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
