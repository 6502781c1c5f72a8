package core;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

public abstract class ActivityPlugin {
    /** Runs when the activity is created. */
    public abstract void setUp(Activity activity, boolean firstRun);

    /** Runs when the activity resumes. */
    public abstract void refreshKey(Activity activity);

    /** Runs for each bridge URL; currentUrl is the page that opened it. */
    public abstract boolean shouldHandleUrl(Activity activity, Uri uri, JSONObject params, String currentUrl);
}
