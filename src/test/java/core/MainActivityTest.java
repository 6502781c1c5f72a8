/*
 * Checks MainActivity's start-up and URL routing. After start the web view has loaded the asset
 * index page, and a URL using the first bridge scheme is taken by the app and answered with a cb
 * script. An https link with the same host and path is left to the web view.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheConfiguredPageAndAnswersABridgeUrl() {
        MainActivity activity = Page.start();
        assertEquals("file:///android_asset/index.html", shadowOf(Page.webView(activity)).getLastLoadedUrl());

        assertTrue(Page.open(activity, "contacts/getPermissionStatus?callback=cb"));
        // No contacts permission is granted in this test, so the status is denied.
        assertEquals("cb({\"status\":\"denied\"})", Page.script(activity));
    }

    @Test
    public void leavesOrdinaryLinksToTheWebView() {
        MainActivity activity = Page.start();
        // Only bridge-scheme URLs are intercepted; a matching host and path alone is not enough.
        assertFalse(shadowOf(Page.webView(activity)).getWebViewClient()
                .shouldOverrideUrlLoading(Page.webView(activity), "https://example.com/contacts/getAll?callback=cb"));
    }
}
