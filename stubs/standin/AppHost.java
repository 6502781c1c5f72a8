/*
 * Stand-in for the device that hosts the app: starts the main activity under Robolectric with the
 * other stand-ins in place (key store, an empty contacts provider), prints the page it shows, then
 * opens each bridge URL given in -Dopen (HOST/PATH?QUERY, separated by spaces) as the page would
 * and prints the script that comes back to the page. Run it with
 * mvn -q test -Dtest=AppHost -Dopen="contacts/getPermissionStatus?callback=show auth/status?callback=show"
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import core.MainActivity;
import core.Page;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() {
        AndroidKeyStoreStub.install();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        MainActivity activity = Page.start();
        System.out.println("Page: " + shadowOf(Page.webView(activity)).getLastLoadedUrl());
        for (String path : System.getProperty("open", "").trim().split("\\s+")) {
            if (path.isEmpty()) {
                continue;
            }
            boolean taken = Page.open(activity, path);
            String script = taken ? Page.script(activity) : null;
            System.out.println(path + " -> " + (taken ? script == null ? "(no script)" : script : "(not a bridge URL)"));
        }
    }
}
