/*
 * Stand-in for the device that hosts the app: starts the main activity under Robolectric with the
 * other stand-ins in place (key store, an empty contacts provider), prints the page it shows, then
 * opens each bridge URL given in -Dopen (HOST/PATH?QUERY, separated by spaces) as the page would
 * and prints the script that comes back to the page. Run it with
 * mvn -q test -Dtest=AppHost -Dopen="contacts/getPermissionStatus?callback=show auth/status?callback=show"
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import core.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws InterruptedException {
        AndroidKeyStoreStub.install();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
        for (String path : System.getProperty("open", "").trim().split("\\s+")) {
            if (path.isEmpty()) {
                continue;
            }
            webView.evaluateJavascript(null, null);
            boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, MainActivity.BRIDGE_SCHEMES[0] + "://" + path);
            String script = null;
            for (int i = 0; i < 300 && taken && script == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                script = shadowOf(webView).getLastEvaluatedJavascript();
                Thread.sleep(10);
            }
            System.out.println(path + " -> " + (taken ? script == null ? "(no script)" : script : "(not a bridge URL)"));
        }
    }
}
