package core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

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

    /** The last script run in the page, waiting up to five seconds for one to come from the background. */
    public static String script(MainActivity activity) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            if (script != null) {
                return script;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }
}
