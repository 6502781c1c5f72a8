package plugin;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

public abstract class ActivityPlugin {
    /** Runs while the activity is being created, before it is started. */
    public abstract void onAttach(Activity activity, boolean isInitial);

    /** Returns true when the plugin took the bridge URL; argument is the page's URL. */
    public abstract boolean handleUrl(Activity activity, Uri uri, JSONObject params, String argument);
}
