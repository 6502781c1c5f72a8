/*
 * Hosts a JavaScript-enabled WebView that loads the settings' initialUrl and intercepts every
 * navigation. A URL whose scheme is in BRIDGE_SCHEMES becomes a JSONObject of its query parameters
 * and is offered to the contacts and location plugins, then to the fingerprint plugin and the
 * download manager, and is never loaded. Plugins send results back through runJavascript, which
 * evaluates the script on the UI thread. Lifecycle, activity-result and permission callbacks are
 * forwarded to the plugins that take them.
 */
package core;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.contacts.ContactsPlugin;
import app.location.BackgroundLocationPlugin;
import auth.FingerprintAuthPlugin;
import co.vellador.android.plugins.offlinedownloads.downloadmanager.DownloadManager;

/**
 * Shows the page named in the settings in a WebView. Each bridge URL that the page opens
 * (SCHEME://HOST/PATH?query) goes to the plugins, its query parameters as a JSONObject; the
 * scripts they send back run in the page.
 */
public class MainActivity extends AppCompatActivity implements JavascriptRunner {
    private static final String TAG = MainActivity.class.getName();
    /** The schemes that the plugins check. */
    public static final String[] BRIDGE_SCHEMES = {"median", "gonative"};

    /**
     * One plugin instance per activity instance, created with it.
     */
    private final ContactsPlugin contactsPlugin = new ContactsPlugin();
    private final BackgroundLocationPlugin locationPlugin = new BackgroundLocationPlugin();
    private final FingerprintAuthPlugin fingerprintPlugin = new FingerprintAuthPlugin();
    private DownloadManager downloadManager;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Each navigation goes through handleBridgeUrl; returning true stops the WebView from
        // loading that URL.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleBridgeUrl(url);
            }
        });
        setContentView(webView);

        // firstRun is true only when there is no saved state, so an activity recreated from saved
        // state passes false.
        boolean firstRun = savedInstanceState == null;
        contactsPlugin.onAttach(this, firstRun);
        // The location plugin gets true when the app is built debuggable, read from
        // FLAG_DEBUGGABLE in the application flags.
        locationPlugin.onActivityCreate(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        fingerprintPlugin.setUp(this, firstRun);
        downloadManager = new DownloadManager(this);
        // Paired with removeActivity in onDestroy.
        downloadManager.addActivity(this);

        webView.loadUrl(AppConfig.getInstance(this).initialUrl);
    }

    /** Returns false for a URL that is not a bridge URL, so the WebView loads it. */
    private boolean handleBridgeUrl(String url) {
        Uri uri = Uri.parse(url);
        // getScheme is null for a URL without a scheme, which the list does not contain, so such a
        // URL loads normally.
        if (!Arrays.asList(BRIDGE_SCHEMES).contains(uri.getScheme())) {
            return false;
        }
        JSONObject params = new JSONObject();
        try {
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad bridge URL " + url, e);
            // A URL that fails here is still consumed, so the WebView never tries to load a bridge
            // scheme.
            return true;
        }
        // The page's current URL, which the contacts and fingerprint plugins receive.
        String pageUrl = webView.getUrl();
        // The || stops at the first plugin that returns true, so the location plugin never sees a
        // URL that the contacts plugin took.
        if (contactsPlugin.handleUrl(this, uri, params, pageUrl) || locationPlugin.handleBridgeUrl(this, uri, params)) {
            return true;
        }
        // When neither took it, the fingerprint plugin and then the download manager both see the
        // URL; their results are not used and the URL is consumed either way.
        fingerprintPlugin.shouldHandleUrl(this, uri, params, pageUrl);
        downloadManager.handleUrl(uri, params, this);
        return true;
    }

    @Override
    public void runJavascript(String js) {
        // Posting to the UI thread makes this callable from any thread, as WebView calls must run
        // on the UI thread.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationPlugin.onResume(this);
        fingerprintPlugin.refreshKey(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationPlugin.onPause(this);
    }

    @Override
    protected void onDestroy() {
        locationPlugin.onDestroy(this);
        downloadManager.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        locationPlugin.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        locationPlugin.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
