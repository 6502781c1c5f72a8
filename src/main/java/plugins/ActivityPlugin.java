/*
 * The hooks a plugin of this kind receives: activity creation, bridge URLs (true when taken),
 * pause, resume, destroy, settings, and activity and permission results.
 */
package plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public abstract class ActivityPlugin {
    /**
     * MainActivity passes isDebugBuild from the FLAG_DEBUGGABLE bit of the application flags.
     */
    public abstract void onActivityCreate(Activity activity, boolean isDebugBuild);

    /** Returns true when the plugin took the bridge URL. */
    public abstract boolean handleBridgeUrl(Activity activity, Uri uri, JSONObject data);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void applyConfig(PluginConfig config);

    public abstract void onActivityResult(Activity activity, int request, int result, Intent data);

    public abstract void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
