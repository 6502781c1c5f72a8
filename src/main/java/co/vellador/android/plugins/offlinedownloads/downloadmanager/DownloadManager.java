/*
 * Turns "downloads" command URLs into downloads and sends progress and status changes back out.
 * For downloadFile, handleUrl builds a DownloadItem from the JSON params and checks the storage
 * permission where needed. It then inserts the item into DownloadDatabase, and only after the
 * insert finishes does it start DownloadService with the item. The showUI command opens the
 * downloads screen, and init records the JavaScript callback name. notifyProgress and
 * notifyStatusChanged pass events to the registered DownloadListener objects and, as JavaScript
 * callbacks, to registered JavascriptRunner activities. The listeners, the activities and the
 * callback name are static, so every instance shares them, while each instance opens its own
 * DownloadDatabase.
 */
package co.vellador.android.plugins.offlinedownloads.downloadmanager;

import app.location.PermissionHelper;
import core.JavascriptRunner;
import core.JsCallbackUtils;

import common.ActivityUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
    /**
     * Log tag made of the package name, a dot, and the simple class name.
     */
    private static final String TAG = DownloadManager.class.getPackage().getName() + "." + DownloadManager.class.getSimpleName();

    private Context context;
    private DownloadDatabase database;
    /**
     * Parses the optional "date" param as a UTC calendar day, so a "yyyy-MM-dd" value becomes
     * midnight UTC whatever the device's time zone is.
     */
    private DateFormat dateFormat;

    /**
     * These static lists are shared by all instances. Adding does not check for duplicates, so a
     * listener added twice gets each event twice, and each remove takes out one occurrence.
     */
    private static ArrayList<DownloadListener> listeners = new ArrayList<>();
    private static ArrayList<Activity> activities = new ArrayList<>();

    /**
     * Null until an init command sets it. While it is null, no JavaScript callbacks are sent.
     */
    private static String callbackName;

    public interface DownloadListener {
        void onListChanged();
        void onProgress(DownloadItem item, Long bytesWritten, Long totalBytes);
        void onItemUpdated(DownloadItem item);
    }




    /**
     * Each instance opens its own database handle, while the listener, activity and callback state
     * stays shared.
     */
    public DownloadManager(Context context) {
        this.context = context;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        database = new DownloadDatabase(context);
    }


    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void loadItems(DownloadDatabase.OnLoadedListener callback) {
        database.loadAll(callback);
    }

    public void deleteItem(DownloadItem item) {
        database.delete(item,null);
    }

    private void startDownload(final DownloadItem item, final Activity activity) {
        // The status is set before the insert, so the stored row already says "downloading".
        item.status = "downloading";
        database.insert(item, new DownloadDatabase.OnCompleteListener() {
            @Override
            public void onComplete() {
                // The service is started only once the insert has finished, so the item passed
                // along carries the rowId that a successful insert gave it. Passing the item
                // through putExtra requires DownloadItem to be Serializable or Parcelable.
                Intent serviceIntent = new Intent(activity, DownloadService.class);
                serviceIntent.putExtra("downloadItem", item);
                context.startService(serviceIntent);

                // Listeners are told only after the insert, so a reload triggered by onListChanged
                // already includes the new row.
                for (DownloadListener listener : DownloadManager.listeners) {
                    listener.onListChanged();
                }
            }
        });
    }

    private void startDownloadWithPermission(final DownloadItem item, final Activity activity) {
        // Only JavascriptRunner activities can start downloads; any other activity is ignored.
        if (!(activity instanceof JavascriptRunner)) {
            return;
        }

        // On API 29 and above, no WRITE_EXTERNAL_STORAGE request is made and the download starts
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startDownload(item, activity);
            return;
        }


        // Below API 29, the download starts only from the permission result. grantResults[0]
        // refers to the single permission requested here.
        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, (permissions, grantResults) -> {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                return; // startDownload must not be executed
            }

            startDownload(item, activity);
        });
    }



    public void handleUrl(Uri url, JSONObject params, Activity activity) {
        Log.d(TAG, "handleUrl: handling url = " + url.toString());

        // Only the two accepted schemes combined with the host "downloads" get through. Any other
        // URL is ignored silently.
        if (!("gonative".equals(url.getScheme()) || "median".equals(url.getScheme()))
            || !"downloads".equals(url.getHost())) {
            return;
        }

        if ("/downloadFile".equals(url.getPath())) {
            Log.d(TAG, "handleUrl: downloading file");
            DownloadItem item = new DownloadItem();

            // url and title default to null so the check further down can see that they are
            // missing. identifier, details and searchText fall back to optString's empty-string
            // default.
            item.url = params.optString("url", null);
            item.title = params.optString("title", null);
            item.identifier = params.optString("identifier");
            item.details = params.optString("details");
            // The date is optional. An unparseable date is logged and leaves item.date at its
            // default, and the download still goes ahead.
            if (params.has("date")) {
                try {
                    item.date = dateFormat.parse(params.optString("date"));
                } catch (ParseException e) {
                    Log.e(TAG, "Invalid date " + params.optString("date"), e);
                }
            }
            item.searchText = params.optString("searchText");

            // If url or title is missing, nothing is downloaded and nothing is reported back to
            // the caller.
            if (item.url != null && item.title != null) {
                startDownloadWithPermission(item, activity);
            }

        } else if ("/showUI".equals(url.getPath()) && activity != null) {
            Intent intent = new Intent(activity, DownloadsActivity.class);

            // From API 30 the activity starts the screen itself; on older versions the
            // ActivityUtils helper does it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.startActivity(intent);
            } else {
                ActivityUtils.startActivity(activity, intent);
            }

        } else if ("/init".equals(url.getPath())) {
            if (activity != null) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) { // storage permission is only requested up to API 29
                    Log.d(TAG, "handleUrl: Requesting permission");
                    // Passing a null result callback means the outcome of this request is not
                    // acted on here.
                    PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, null);
                }
            }

            // Recorded even when activity is null, and replaced by each later init. If the
            // "callback" param is absent, optString stores an empty string, not null.
            callbackName = params.optString("callback");
        }
    }

    /**
     * Every listener gets each progress event. The JavaScript event needs three things: at least
     * one registered activity, an item identifier, and a callbackName set by init.
     */
    public void notifyProgress(DownloadItem item, final long bytesWritten, final long totalBytes) {
        for (DownloadListener listener : listeners) {
            listener.onProgress(item, bytesWritten, totalBytes);
        }

        if (!activities.isEmpty() && item.identifier != null && callbackName != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("identifier", item.identifier);
                params.put("event", "progress");
                params.put("bytesWritten", bytesWritten);
                // totalBytes is passed through unchanged, including -1 when the size is unknown.
                params.put("expectedBytes", totalBytes);
                // The script is built once and run in every registered JavascriptRunner activity.
                String script = JsCallbackUtils.createCallbackJs(callbackName, params);

                for (Activity activity : activities) {
                    if (activity instanceof JavascriptRunner) {
                        ((JavascriptRunner) activity).runJavascript(script);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyStatusChanged(DownloadItem item) {
        // The database write runs in the background with no callback, so listeners and scripts are
        // notified before the row has actually been updated.
        database.update(item, null);
        for (DownloadListener listener : listeners) {
            listener.onItemUpdated(item);
        }

        if (!activities.isEmpty() && item.identifier != null && callbackName != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("identifier", item.identifier);

                // Only "done" and "error" add an "event" key. Any other status sends a payload
                // holding just the identifier. item.status must not be null here.
                if (item.status.equals("done")) {
                    params.put("event", "done");
                } else if (item.status.equals("error")) {
                    params.put("event", "error");
                    // With org.json, putting a null errorMessage removes the key instead of
                    // storing null.
                    params.put("errorMessage", item.errorMessage);
                }
                String script = JsCallbackUtils.createCallbackJs(callbackName, params);

                for (Activity activity : activities) {
                    if (activity instanceof JavascriptRunner) {
                        ((JavascriptRunner) activity).runJavascript(script);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
