/*
 * Runs a started Android service that collects fused-provider location updates in the foreground
 * and hands them to a JavaScript callback and, optionally, to an HTTP endpoint. Callers set the
 * current activity first and then send intents whose action strings onStartCommand routes to
 * start, stop, pause or resume. Starting parses a JSON config into the location request. It then
 * runs an asynchronous chain of permission requests and dialogs, and only at the end of that chain
 * registers for updates and posts the foreground notification. The running flag, the tracking flag
 * and the activity are static, so every instance of the class sees the same values.
 */
package co.vellador.android.plugins.backgroundlocation;

import app.location.NotificationChannels;
import app.location.PermissionCallback;
import app.location.PermissionHelper;
import app.location.PluginHooks;
import app.location.ResourceIds;
import common.StringIds;

import core.AppConfig;
import core.JavascriptRunner;
import core.JsCallbackUtils;
import core.MainActivity;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only as a started service: onBind throws, so all control arrives through onStartCommand
 * intents.
 */
public class LocationManager extends Service {

    private static final String TAG = "co.vellador.android.plugins.backgroundlocation."
            + LocationManager.class.getSimpleName();
    /**
     * Set true only after startForeground succeeds, and false on stop or on a config parse
     * failure; sendAction ignores every action while it is false.
     */
    private static boolean serviceRunning = false;
    /**
     * Decides only whether batches reach JavaScript or are held in pendingLocations; location
     * updates and POSTs continue while it is false.
     */
    private static boolean tracking = false;
    /**
     * Static so that the instance given setCurrentActivity and the instance the system creates for
     * onStartCommand share one activity; starting returns early while it is null.
     */
    private static Activity currentActivity;
    /**
     * Configured by startForegroundService before startLocationUpdates hands it to the client, so
     * the config must be parsed first.
     */
    private LocationRequest locationRequest = LocationRequest.create();
    /**
     * Holds locations received while tracking is paused; they are sent together with the first
     * batch after resume.
     */
    private ArrayList<Location> pendingLocations = new ArrayList<>();
    /**
     * Filled by optString, so a missing key gives an empty string, which turns off JavaScript
     * delivery and buffering.
     */
    private String callbackName;
    /**
     * An empty value turns off posting in the same way.
     */
    private String postUrl;
    private String notificationTitle;
    private String notificationText;
    private FusedLocationProviderClient locationClient;
    /**
     * Starts as the permission message resource text each time start runs; the dialogs append
     * their instructions to it.
     */
    private StringBuilder permissionMessage;
    private String[] permissions;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Location service onCreate().");
    }

    /**
     * Two independent paths: JavaScript delivery, which depends on callbackName and tracking, and
     * POSTing, which depends on postUrl and ignores tracking.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                if (!callbackName.isEmpty()) {
                    pendingLocations.addAll(locationResult.getLocations());
                    if (tracking) {
                        // Sends the whole buffer, not only this batch. For example, 3 locations
                        // held while paused plus 2 new ones give one callback carrying 5
                        // locations.
                        JSONObject locations = buildLocationJson(pendingLocations);
                        if (locations != null && currentActivity != null && currentActivity instanceof JavascriptRunner) {
                            String js = JsCallbackUtils.createCallbackJs(callbackName, locations);
                            ((JavascriptRunner) currentActivity).runJavascript(js);
                        }
                        // Cleared whether or not the script ran, so a batch that arrives while the
                        // activity is null or not a JavascriptRunner is not delivered later.
                        pendingLocations.clear();
                    }
                }
                if (!postUrl.isEmpty()) {
                    // Posts only this batch, never the buffer, on a background task that works on
                    // its own copy of the list.
                    new LocationManager.LocationPostTask(postUrl, locationResult.getLocations()).execute();
                }
            }
        }
    };

    public static JSONObject buildLocationJson(ArrayList<Location> locations) {
        return listToJson(locations);
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Relies on the static running flag, so actions sent before the service has reached the
     * foreground are dropped without notice.
     */
    public void sendAction(Context context, String action) {
        if (!serviceRunning) {
            return;
        }
        Intent intent = new Intent(context, LocationManager.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Unlike sendAction, this method does not check serviceRunning. The data string is the JSON
     * config read by startForegroundService.
     */
    public void startLocationService(Context context, String data) {
        Intent startIntent = new Intent(context, LocationManager.class);
        startIntent.setAction("ACTION_START_LOCATION_SERVICE");
        startIntent.putExtra("data", data);
        context.startService(startIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Unknown actions fall to default and do nothing. The service keeps whatever state it
            // already had.
            switch (action) {
                case "ACTION_START_LOCATION_SERVICE":
                    String data = intent.getStringExtra("data");
                    startForegroundService(data);
                    break;
                case "ACTION_STOP_LOCATION_SERVICE":
                    stopForegroundService();
                    break;
                case "ACTION_PAUSE_LOCATION_SERVICE":
                    pauseTracking();
                    break;
                case "ACTION_RESUME_LOCATION_SERVICE":
                    resumeTracking();
                    break;
                default:
                    break;
            }
        }
        // Returns the restart mode of the base Service class.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The channel name also serves as the channel id given to the notification builder. If no
     * NotificationManager is available, the service stops itself but still returns the id.
     */
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String name = "LOCATION_CHANNEL";
        String description = "LOCATION_CHANNEL";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        PluginHooks.noOp();
        NotificationChannel mChannel = NotificationChannels.createNotificationChannel(name, description, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            stopSelf();
        }
        return name;
    }

    /**
     * Requests updates before posting the notification. If permission is missing, the
     * SecurityException returns early, so the service never enters the foreground and the running
     * and tracking flags stay as they were.
     */
    private void startLocationUpdates() {
        try {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } catch (SecurityException ignore) {
            return;
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT lets a repeated start reuse request code 0.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, flags);

        // Channels exist only from Android O onward. Earlier versions ignore the channel id, so an
        // empty one is passed.
        String notificationChannel = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = createChannel();
        }
        Notification notification = new NotificationCompat.Builder(this, notificationChannel)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSmallIcon(ResourceIds.notificationIconRes)
                .setContentIntent(pendingIntent)
                .build();
        // Notification id 1 is removed again by stopForeground(true) in stopForegroundService.
        startForeground(1, notification);
        serviceRunning = true;
        tracking = true;
    }

    /**
     * Converts the millisecond time to seconds with a fraction, so 1234567 ms becomes 1234.567.
     * Any failure returns null for that location.
     */
    private static JSONObject locationToJson(Location location) {
        try {
            JSONObject json = new JSONObject();
            json.put("timestamp", (double) location.getTime() / 1000);
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("altitude", location.getAltitude());
            json.put("horizontalAccuracy", location.getAccuracy());
            json.put("speed", location.getSpeed());
            json.put("bearing", location.getBearing());
            // The strict greater-than means the three accuracy fields appear only on API 27 and
            // above.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                json.put("verticalAccuracy", location.getVerticalAccuracyMeters());
                json.put("speedAccuracy", location.getSpeedAccuracyMetersPerSecond());
                json.put("bearingAccuracy", location.getBearingAccuracyDegrees());
            }
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps the converted locations as {"locations": [...]}, so two locations give an array of two
     * objects. An empty list, or any exception, gives null, and both callers then skip sending.
     */
    private static JSONObject listToJson(ArrayList<Location> locations) {
        try {
            JSONArray array = new JSONArray();
            for (Location l : locations) {
                JSONObject locationJson = locationToJson(l);
                if (l != null) {
                    array.put(locationJson);
                }
            }
            if (array.length() == 0) {
                return null;
            }
            JSONObject json = new JSONObject();
            json.put("locations", array);
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only flips the flag. Updates, the notification and POSTs continue, and the callback buffers
     * locations until resumeTracking.
     */
    private void pauseTracking() {
        tracking = false;
    }


    private void resumeTracking() {
        tracking = true;
    }

    /**
     * Applies defaults for missing keys: intervals of 1000 ms, highAccuracy priority, zero
     * smallest displacement, the app name as the title and a fixed text. The method returns before
     * the permission callbacks run, and tracking begins only inside them.
     */
    private void startForegroundService(String json) {
        if (currentActivity == null) return;

        // The foreground-only setting from the app config chooses both the permission set and the
        // wording of the message.
        final boolean locationOnly = AppConfig.getInstance(currentActivity).foregroundLocationOnly;
        try {
            JSONObject argsJson = new JSONObject(json);
            callbackName = argsJson.optString("callback");
            postUrl = argsJson.optString("postUrl");
            locationRequest
                    .setInterval(argsJson.optInt("androidInterval", 1000));
            locationRequest
                    .setFastestInterval(argsJson.optInt("androidFastestInterval", 1000));
            String androidPriority = argsJson.optString("androidPriority", "highAccuracy");
            // Matching ignores case. A value matching none of the four names leaves the priority
            // the request already had.
            if (androidPriority.equalsIgnoreCase("highAccuracy")) {
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            } else if (androidPriority.equalsIgnoreCase("balanced")) {
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            } else if (androidPriority.equalsIgnoreCase("lowPower")) {
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            } else if (androidPriority.equalsIgnoreCase("noPower")) {
                locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
            }
            locationRequest
                    .setSmallestDisplacement((float) argsJson.optDouble("androidSmallestDisplacement", 0));
            notificationTitle = argsJson.optString("androidNotificationTitle",
                    PermissionHelper.getAppName(this));
            notificationText = argsJson.optString("androidNotificationText", "Tap to return to app");
        } catch (Exception e) {
            Log.e(TAG, "startForegroundService: exception - " + e.getMessage());
            serviceRunning = false;
            return;
        }
        // The background permission is asked in the first request only on Q or later, except API
        // 30. On API 30 only fine and coarse are asked first, and background is handled afterwards
        // in the callback.
        if (!locationOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT != Build.VERSION_CODES.R) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        int stringId = StringIds.backgroundPermissionMessage;
        if (locationOnly) {
            stringId = StringIds.locationPermissionMessage;
        }
        permissionMessage = new StringBuilder();
        permissionMessage.append(getResources().getString(stringId));
        PermissionHelper.requestPermissions(currentActivity, permissions, new PermissionCallback() {
            @Override
            public void onResult(String[] permissions, int[] grantResults) {
                // The activity may have been cleared while the system permission prompt was open.
                if (currentActivity == null) return;
                // Results follow the order of the permissions array, so index 0 is fine location
                // and index 1 is coarse location; denying either one counts as denied.
                if (grantResults.length >= 2 && (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                    // After a denial, a false rationale flag is read as "don't ask again", so the
                    // user is sent to the settings dialog instead of getting a denial callback.
                    boolean doNotAskAgainPressed =
                            !currentActivity.shouldShowRequestPermissionRationale(
                                    Manifest.permission.ACCESS_FINE_LOCATION);
                    if (doNotAskAgainPressed) {
                        openSettingsDialog(LocationManager.this);
                        return;
                    } else {
                        notifyPermissionDenied(LocationManager.this);
                        return;
                    }
                } else {
                    // From Q onward, background access may still be missing even though fine and
                    // coarse are granted, so it is checked separately here.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { // Android Q and above ask for background location separately
                        // When the system would show a rationale, an explanation dialog is shown
                        // that asks for background access alone.
                        if (!locationOnly && currentActivity.shouldShowRequestPermissionRationale(
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            String start = " Please select '";
                            String end = "' to enable background location access.";
                            String title = "Background Location Access";
                            if (locationOnly) {
                                start = " Please choose '";
                                end = "' to enable location access.";
                                title = "Location Access";
                            }
                            // Appends to the shared permissionMessage, which already holds the
                            // resource text.
                            getMessageBuilder(LocationManager.this).append(start);
                            // The system's own label for the "allow all the time" option is
                            // available from API 30. On Q the label comes from a string resource.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                getMessageBuilder(LocationManager.this)
                                        .append(currentActivity.getPackageManager().getBackgroundPermissionOptionLabel()
                                                .toString());
                            } else {
                                getMessageBuilder(LocationManager.this).append(getResources().getString(StringIds.backgroundOptionLabel));
                            }
                            getMessageBuilder(LocationManager.this).append(end);
                            AlertDialog.Builder alertDialogBuilder =
                                    new AlertDialog.Builder(currentActivity)
                                            .setTitle(title)
                                            .setMessage(getMessageBuilder(LocationManager.this).toString())
                                            .setPositiveButton(StringIds.settingsButton, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String[] permissions = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                                                    // The repeated request goes ahead only when the
                                                    // activity is a JavascriptRunner; otherwise the
                                                    // Settings button does nothing.
                                                    if (getCurrentActivity() instanceof JavascriptRunner) {
                                                        PermissionHelper.requestPermissions(getCurrentActivity(), permissions, new PermissionCallback() {
                                                            @Override
                                                            public void onResult(String[] permissions, int[] grantResults) {
                                                                // Tracking begins only when background access is
                                                                // granted here; anything else sends the
                                                                // permission-denied callback.
                                                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                                                    startTracking(LocationManager.this);
                                                                } else {
                                                                    notifyPermissionDenied(LocationManager.this);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            })
                                            .setNegativeButton(StringIds.cancelButton, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    notifyPermissionDenied(LocationManager.this);
                                                }
                                            })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    notifyPermissionDenied(LocationManager.this);
                                                }
                                            });
                            alertDialogBuilder.show();
                            return;
                        } else if (!locationOnly && ContextCompat.checkSelfPermission(currentActivity,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            openSettingsDialog(LocationManager.this);
                            return;
                        }
                    }
                    // Reached when location-only mode is on, when running below Q, or when
                    // background access is already granted.
                    startTracking(LocationManager.this);
                }
            }
        });
    }

    /**
     * Appends the settings instructions to permissionMessage and shows a dialog. The positive
     * button only opens the app details screen and does not start tracking, so a new start is
     * needed after the user grants access there.
     */
    private void showSettingsDialog() {
        if (currentActivity == null) return;
        boolean locationOnly = AppConfig.getInstance(currentActivity).foregroundLocationOnly;
        String end = "' to enable background location access.";
        String title = "Background Location Access";
        if (locationOnly) {
            end = "' to enable location access.";
            title = "Location Access";
        }
        permissionMessage.append(" Please go to Permissions -> Location and select '");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            permissionMessage
                    .append(currentActivity.getPackageManager().getBackgroundPermissionOptionLabel()
                            .toString());
        } else {
            permissionMessage.append(getResources().getString(StringIds.backgroundOptionLabel));
        }
        permissionMessage.append(end);
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(currentActivity)
                        .setTitle(title)
                        .setMessage(permissionMessage.toString())
                        .setPositiveButton(StringIds.settingsButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package",
                                        getCurrentActivity().getPackageName(), null));
                                getCurrentActivity().startActivity(intent);
                            }
                        })
                        .setNegativeButton(StringIds.cancelButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyPermissionDenied(LocationManager.this);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                notifyPermissionDenied(LocationManager.this);
                            }
                        });
        alertDialogBuilder.show();
    }

    /**
     * Reports denial through the same JavaScript callback as {"error":"permission-denied"}.
     * Nothing is sent when the activity is null or not a JavascriptRunner.
     */
    private void notifyPermissionDeniedToCallback() {
        if (currentActivity != null) {
            try {
                if (currentActivity instanceof JavascriptRunner) {
                    JSONObject json = new JSONObject();
                    json.put("error", "permission-denied");
                    String js = JsCallbackUtils.createCallbackJs(callbackName, json);
                    ((JavascriptRunner) currentActivity).runJavascript(js);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Nimbus JSON Exception. Caused by:- " + e.getMessage());
            }

        }
    }

    /**
     * Clears the running flag first, so further sendAction calls are ignored. The client is null
     * if updates never started, for example when permission was denied, and the
     * NullPointerException from that case is caught and logged.
     */
    private void stopForegroundService() {
        serviceRunning = false;
        try {
            locationClient.removeLocationUpdates(locationCallback);
        } catch (NullPointerException e) {
            Log.w(TAG, "stopForegroundService: ", e);
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Copies the locations when it is built, so later changes to the caller's list do not affect
     * what is posted. The batch is sent as a UTF-8 JSON body.
     */
    public static class LocationPostTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<Location> pendingLocations = new ArrayList<>();
        private String postUrl;

        public LocationPostTask(String url, List<Location> locations) {
            pendingLocations.addAll(locations);
            postUrl = url;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                JSONObject locations = buildLocationJson(pendingLocations);
                // An empty batch makes no connection at all.
                if (locations == null) return null;
                URL postUrlObj = new URL(postUrl);
                HttpURLConnection conn = (HttpURLConnection) postUrlObj.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                wr.write(locations.toString());
                wr.close();
                conn.connect();
                // Reading the response code completes the exchange. Its value is not used, so
                // non-2xx responses are not reported.
                conn.getResponseCode();
            } catch (Exception e) {
                Log.e(getTag(), "Error posting locations", e);
            }
            return null;
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isTracking() {
        return tracking;
    }

    /**
     * These static bridges give the anonymous permission and dialog callbacks access to a given
     * instance's private state and methods.
     */
    public static void notifyPermissionDenied(LocationManager locationManager) {
        locationManager.notifyPermissionDeniedToCallback();
    }

    public static void openSettingsDialog(LocationManager locationManager) {
        locationManager.showSettingsDialog();
    }

    public static String getCallbackName(LocationManager locationManager) {
        return locationManager.callbackName;
    }

    public static ArrayList<Location> getPendingLocations(LocationManager locationManager) {
        return locationManager.pendingLocations;
    }

    public static String getPostUrl(LocationManager locationManager) {
        return locationManager.postUrl;
    }

    public static String getTag() {
        return TAG;
    }

    public static StringBuilder getMessageBuilder(LocationManager locationManager) {
        return locationManager.permissionMessage;
    }

    /**
     * Called at the end of the permission chain; it registers for updates and enters the
     * foreground.
     */
    public static void startTracking(LocationManager locationManager) {
        locationManager.startLocationUpdates();
    }
}
