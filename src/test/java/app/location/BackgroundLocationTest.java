/*
 * Runs the background location plugin through MainActivity and the LocationManager service under
 * Robolectric. Started-service intents are fed to the service by hand, location fixes are
 * delivered through ShadowLocationServices, and results are read from the page's last script and
 * from a LocalServer that records posted bodies. One test covers tracking, posting, pausing,
 * resuming and stopping; the other covers a refusal with and without the permission rationale.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import co.vellador.android.plugins.backgroundlocation.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import core.LocalServer;
import core.MainActivity;
import core.Page;
import standin.ShadowLocationServices;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {
    /**
     * Fine, coarse and background location: granted at once in the first test and given as the
     * request's permissions in the second.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    /**
     * Built on the first started intent and reused, so later intents reach the same service
     * instance.
     */
    private ServiceController<LocationManager> service;

    /** Hands the service the intents that the app started it with, as Android would. */
    private void runStartedServices(MainActivity activity) {
        // Takes started-service intents from the activity's shadow until none are left, creating
        // the service once and running startCommand for each.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(LocationManager.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A fixed timestamp keeps the fixes identical apart from their coordinates.
        location.setTime(1_700_000_000_000L);
        return location;
    }

    @Test
    public void trackingSendsFixesToThePageAndThePostUrlAndPausesWithTheActivity() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try (LocalServer server = new LocalServer(new byte[0])) {
            // The parameters give the callback, the URL to post fixes to, a 5000 ms interval,
            // balanced priority and the notification texts; %20 decodes to a space.
            Page.open(activity, "backgroundLocation/start?callback=cb&postUrl=" + server.url("/fixes")
                    + "&androidInterval=5000&androidPriority=balanced&androidNotificationTitle=Tracking&androidNotificationText=On%20the%20move");
            runStartedServices(activity);
            // A location callback is registered once the service handles the start intent.
            assertTrue(ShadowLocationServices.hasCallback());
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("On the move", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(ResourceIds.notificationIconRes, notification.getSmallIcon().getResId());
            // Tapping the notification opens MainActivity.
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

            ShadowLocationServices.deliver(fix(51.5, -0.12));
            JSONObject first = Page.cbArgument(Page.script(activity)).getJSONArray("locations").getJSONObject(0);
            assertEquals(51.5, first.getDouble("latitude"), 0);
            assertEquals(-0.12, first.getDouble("longitude"), 0);
            // Posting happens off the test thread, so the test waits in 1 ms sleeps, up to 5000 of
            // them, for the first body.
            for (int i = 0; i < 5000 && server.posted.isEmpty(); i++) {
                Thread.sleep(1);
            }
            assertEquals(51.5, new JSONObject(server.posted.get(0)).getJSONArray("locations").getJSONObject(0).getDouble("latitude"), 0);

            controller.pause();
            // Intents sent on pause reach the service before the next fix arrives.
            runStartedServices(activity);
            Page.open(activity, "nothing"); // forgets the last script
            ShadowLocationServices.deliver(fix(48.85, 2.35));
            // Runs queued main-thread tasks, so any script the fix caused would already be
            // evaluated at the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("a paused page gets nothing", null, shadowOf(Page.webView(activity)).getLastEvaluatedJavascript());

            controller.resume();
            runStartedServices(activity);
            ShadowLocationServices.deliver(fix(40.71, -74.0));
            // A count of two shows that nothing was lost during the pause.
            assertEquals("the held fix comes with the next", 2, Page.cbArgument(Page.script(activity)).getJSONArray("locations").length());

            Page.open(activity, "backgroundLocation/stop");
            runStartedServices(activity);
            // Stopping removes the location callback and the service stops itself.
            assertFalse(ShadowLocationServices.hasCallback());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        }
    }

    @Test
    public void aRefusalIsReportedOrSendsTheUserToTheSettings() throws Exception {
        MainActivity activity = Page.start();
        // With the rationale shown for fine location, a denial goes straight back to the page as
        // an error.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Here the callback arrives inside a data parameter holding URI-encoded JSON, not as a
        // plain query parameter.
        Page.open(activity, "backgroundLocation/start?data=" + android.net.Uri.encode("{\"callback\":\"cb\"}"));
        runStartedServices(activity);
        assertEquals(PermissionHelper.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, PERMISSIONS, denied);
        assertEquals("cb({\"error\":\"permission-denied\"})", Page.script(activity));

        // Without the rationale, a denial opens a dialog that leads to the settings; its negative
        // button gives the same error.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        Page.open(activity, "backgroundLocation/start?callback=cb");
        runStartedServices(activity);
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, PERMISSIONS, denied);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("cb({\"error\":\"permission-denied\"})", Page.script(activity));
    }
}
