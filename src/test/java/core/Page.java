package core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Drives the main activity as its page would: opens bridge URLs and reads the scripts run in it. */
public final class Page {
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Opens SCHEME://hostAndPath from the page; returns whether the app took it. */
    public static boolean open(MainActivity activity, String hostAndPath) {
        WebView webView = webView(activity);
        webView.evaluateJavascript(null, null); // forgets the last script, so script() waits for a new one
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, MainActivity.BRIDGE_SCHEMES[0] + "://" + hostAndPath);
    }

    /** The JSON object that a script "cb({...})" hands to the page's cb function. */
    public static JSONObject cbArgument(String script) throws JSONException {
        if (script == null || !script.startsWith("cb(")) {
            throw new AssertionError("not a call of cb: " + script);
        }
        return new JSONObject(script.substring(3, script.length() - 1));
    }

    /** Each script run in the page, in order, until one contains the given text (ten seconds at most). */
    public static List<String> scriptsUntil(MainActivity activity, String text) {
        List<String> scripts = new ArrayList<>();
        String last = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        for (int i = 0; i < 20000 && (scripts.isEmpty() || !scripts.get(scripts.size() - 1).contains(text)); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                pause();
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            if (script != last && script != null) {
                scripts.add(script);
            }
            last = script;
        }
        return scripts;
    }

    private static void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The last script run in the page, waiting up to five seconds for one to come from the background. */
    public static String script(MainActivity activity) {
        for (int i = 0; i < 5000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            if (script != null) {
                return script;
            }
            pause();
        }
        return null;
    }
}
