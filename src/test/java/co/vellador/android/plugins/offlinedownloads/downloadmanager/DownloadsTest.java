/*
 * Tests the offline-downloads bridge, DownloadService and DownloadsActivity together against a
 * LocalServer. download opens init and downloadFile from the page, pumps the main looper until the
 * activity has started the service, runs that service by hand, and collects the page's scripts
 * until one contains the wanted event. The first two tests check progress, done and error events
 * and the files written to the public Downloads folder. The third opens the list screen and drives
 * search, hidden-row progress, opening, deleting and Up. The last checks that the screen closes
 * when a storage permission request comes back empty.
 */
package co.vellador.android.plugins.offlinedownloads.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import common.Ids;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import core.LocalServer;
import core.MainActivity;
import core.Page;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Every test serves these 40000 bytes; the array is static, so the byte set in the first test
     * stays set in later ones.
     */
    private static final byte[] FILE = new byte[40000];

    /** Opens downloadFile from the page and runs the DownloadService that it starts, as Android would. */
    private static List<String> download(MainActivity activity, String url, String identifier, String until) throws Exception {
        Page.open(activity, "downloads/init?callback=cb");
        // Uri.encode keeps the served URL's ':' and '/' from breaking the bridge query; the
        // identifier is also appended to searchText, giving "figures r1", "figures a" and so on,
        // which the filter test relies on.
        Page.open(activity, "downloads/downloadFile?url=" + Uri.encode(url) + "&title=Report&identifier=" + identifier
                + "&details=Third%20quarter&date=2026-12-01&searchText=figures%20" + identifier);
        Intent serviceIntent = null;
        // Up to 5000 rounds of about 1 ms; if the activity never starts the service, serviceIntent
        // stays null.
        for (int i = 0; i < 5000 && serviceIntent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            serviceIntent = shadowOf(activity).getNextStartedService();
            Thread.sleep(1);
        }
        // onStartCommand is called directly: the controller's startCommand would run the main
        // looper, and with it the task's results, before scriptsUntil starts reading them
        Robolectric.buildService(DownloadService.class, serviceIntent).create().get().onStartCommand(serviceIntent, 0, 1);
        return Page.scriptsUntil(activity, until);
    }

    @Test
    public void downloadsAFileAndReportsProgressThenDone() throws Exception {
        // One non-zero byte means the saved copy is compared against content that is not all
        // zeros.
        FILE[1234] = 7;
        MainActivity activity = Page.start();
        try (LocalServer server = new LocalServer(FILE)) {
            List<String> scripts = download(activity, server.url("/files/report.pdf"), "r1", "\"done\"");
            assertTrue(scripts.get(0), scripts.get(0).startsWith("cb({\"identifier\":\"r1\",\"event\":\"progress\""));
            assertEquals("cb({\"identifier\":\"r1\",\"event\":\"done\"})", scripts.get(scripts.size() - 1));
            // A second download to the same name must be saved as report1.pdf, as asserted below.
            download(activity, server.url("/files/report.pdf"), "r2", "\"done\"");
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(java.util.Arrays.equals(FILE, Files.readAllBytes(new File(downloads, "report.pdf").toPath())));
        assertTrue("a taken name gets a number", new File(downloads, "report1.pdf").exists());
    }

    @Test
    public void aFailedFetchIsReportedAsAnError() throws Exception {
        MainActivity activity = Page.start();
        try (LocalServer server = new LocalServer(FILE)) {
            List<String> scripts = download(activity, server.url("/missing.pdf"), "m1", "\"error\"");
            // LocalServer answers 404 with no body for any GET outside /files/, and the error
            // event carries that status as errorMessage.
            assertEquals("cb({\"identifier\":\"m1\",\"event\":\"error\",\"errorMessage\":\"404 Not Found\"})", scripts.get(scripts.size() - 1));
        }
    }

    @Test
    public void theScreenListsFiltersAndDeletes() throws Exception {
        MainActivity activity = Page.start();
        try (LocalServer server = new LocalServer(FILE)) {
            download(activity, server.url("/files/a.txt"), "a", "\"done\"");
            // Row a ends done and row b ends with an error, so the list below has two rows.
            download(activity, server.url("/nothing"), "b", "\"error\"");
        }
        Page.open(activity, "downloads/showUI");
        // showUI starts DownloadsActivity, and the test builds the screen from the intent that was
        // started.
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(Ids.downloadsList);
        // Rows load asynchronously, so the looper is idled for up to about five seconds until any
        // appear.
        for (int i = 0; i < 5000 && list.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        // The error row is at position 1, and its details view shows the error message.
        TextView errorRow = list.findViewHolderForAdapterPosition(1).itemView.findViewById(Ids.details);
        assertEquals("404 Not Found", errorRow.getText().toString());

        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(Ids.search).getActionView();
        // The filter ignores case: FIGURES matches both "figures a" and "figures b".
        search.setQuery("FIGURES", false);
        assertEquals(2, list.getAdapter().getItemCount());
        // "figures b" keeps only b's row, so position 0 now shows b.
        search.setQuery("figures b", false);
        assertEquals(1, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        DownloadItem hidden = new DownloadItem();
        hidden.rowId = 1L; // a, the first row
        // Row a is filtered out; its progress update must not land on b's bar at position 0.
        screen.onProgress(hidden, 500L, 1000L);
        ProgressBar shownBar = list.findViewHolderForAdapterPosition(0).itemView.findViewById(Ids.progress);
        assertEquals("a hidden row's progress is drawn on no other row", 0, shownBar.getProgress());
        // No search text contains "fourth", so the list empties; clearing the query brings both
        // rows back.
        search.setQuery("fourth", false);
        assertEquals(0, list.getAdapter().getItemCount());
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric keeps the Downloads folder outside its external storage folder; a device keeps it inside
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Clicking a, the finished row at position 0, must start ACTION_VIEW with a content URI.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.txt");
        // Each pass long-clicks the first row and picks the first dialog entry, which deletes it:
        // the count goes from 2 to 1, then from 1 to 0.
        for (int left = 1; left >= 0; left--) {
            list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left, list.getAdapter().getItemCount());
        }
        // Deleting a also removes its file, and the empty view shows once no rows are left.
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, screen.findViewById(Ids.emptyView).getVisibility());

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue("Up closes the screen", screen.isFinishing());
    }

    @Test
    public void anInterruptedStorageRequestClosesTheScreen() {
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // Request code 100 with empty permission and result arrays, as an interrupted request
        // returns.
        screen.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertTrue(screen.isFinishing());
    }
}
