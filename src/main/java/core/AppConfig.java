/*
 * Loads the settings from appConfig.json in the assets once, and getInstance hands that one
 * instance to every caller. The constructor parses the file as UTF-8 JSON and copies the known
 * keys into public fields. Any read, parse or pattern error is logged; fields set before it keep
 * their values and the rest stay at Java defaults.
 */
package core;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's settings, read once from the JSON file that ships in the app's assets.
 */
public class AppConfig {
    private static final String TAG = AppConfig.class.getName();
    public static final String FILE_NAME = "appConfig.json";
    private static AppConfig instance;

    public String initialUrl;
    public String appName;
    /** When not empty, only a page whose URL matches one of these may use the fingerprint plugin. */
    public List<Pattern> fingerprintUrls = new ArrayList<>();
    public boolean foregroundLocationOnly;
    public String downloadSubdirectory;

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            // The application context is used, not the caller's, so an activity passed in is not
            // kept by the singleton.
            instance = new AppConfig(context.getApplicationContext());
        }
        return instance;
    }

    private AppConfig(Context context) {
        try (InputStream in = context.getAssets().open(FILE_NAME)) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            initialUrl = json.optString("initialUrl", null);
            appName = json.optString("appName", null);
            JSONArray urls = json.optJSONArray("fingerprintUrls");
            // A missing fingerprintUrls array adds no patterns; each entry is compiled as a
            // regular expression.
            for (int i = 0; urls != null && i < urls.length(); i++) {
                fingerprintUrls.add(Pattern.compile(urls.getString(i)));
            }
            foregroundLocationOnly = json.optBoolean("foregroundLocationOnly", false);
            downloadSubdirectory = json.optString("downloadSubdirectory", "");
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + FILE_NAME, e);
        }
    }
}
