/*
 * Routes bridge URLs whose host is "backgroundLocation" to one shared location manager: "/start"
 * starts the location service with a payload, and "/stop" sends a stop action. Activity pause and
 * resume send pause and resume actions to the same manager. Permission results are forwarded to
 * PermissionHelper so that queued permission callbacks can fire.
 */
package app.location;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import co.vellador.android.plugins.backgroundlocation.LocationManager;

import plugins.ActivityPlugin;
import plugins.PluginConfig;

import org.json.JSONObject;

public class BackgroundLocationPlugin extends ActivityPlugin {
   /**
    * Static, so every plugin instance and activity shares one manager once it has been created.
    */
   private static LocationManager locationManager;

    @Override
    public void onActivityResult(Activity activity, int request, int result, Intent data) {}

    @Override
    public boolean handleBridgeUrl(Activity activity, Uri uri, JSONObject data) {
        // Returning false for any other host or path leaves the URL unhandled for other plugins.
        if (!"backgroundLocation".equals(uri.getHost())) {
            return false;
        }
        if ("/start".equalsIgnoreCase(uri.getPath())) {
            // The payload is the "data" field when it is non-empty, otherwise the whole JSON
            // object as text; for example {"data":"abc"} sends "abc", while {"interval":5} sends
            // "{\"interval\":5}".
            startService(activity, !data.optString("data").isEmpty() ? data.optString("data") : data.toString());
            return true;
        }
        if ("/stop".equalsIgnoreCase(uri.getPath())) {
            stopService(activity);
            return true;
        }
        return false;
    }

    @Override
    public void onPause(Activity activity) {
        pauseService(activity);
    }
    @Override
    public void onResume(Activity activity) {
        resumeService(activity);
    }
    @Override
    public void onDestroy(Activity activity) {}
    @Override
    public void applyConfig(PluginConfig config) {}
    @Override
    public void onActivityCreate(Activity activity, boolean isDebugBuild) {}

    private void pauseService(Activity activity) {
        getManager(activity).sendAction(activity, "ACTION_PAUSE_LOCATION_SERVICE");
    }

    private void resumeService(Activity activity) {
        getManager(activity).sendAction(activity, "ACTION_RESUME_LOCATION_SERVICE");
    }

    private void startService(Activity activity, String data) {
        getManager(activity).startLocationService(activity, data);
    }
    private void stopService(Activity activity) {
        getManager(activity).sendAction(activity, "ACTION_STOP_LOCATION_SERVICE");
    }

    /**
     * Creates the manager lazily and rebinds it to the caller's activity on every call, so actions
     * always target the latest activity.
     */
    private LocationManager getManager(Activity activity){
        if (locationManager == null){
            locationManager = new LocationManager();
        }
        locationManager.setCurrentActivity(activity);
        return locationManager;
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
