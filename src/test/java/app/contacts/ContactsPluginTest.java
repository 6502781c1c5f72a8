/*
 * Drives the contacts plugin through MainActivity under Robolectric. Bridge URLs are opened in the
 * page with Page.open, permission prompts are answered by hand, and the script sent back is read
 * with Page.script and parsed with Page.cbArgument. The provider registered in setUp holds two
 * contacts, so getAll, pickContact, a refusal and a cancellation can each be checked against known
 * fields.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import core.MainActivity;
import core.Page;
import standin.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class ContactsPluginTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Registered under ContactsContract.AUTHORITY before the activity starts, so the contact
        // queries that the plugin makes reach it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // Contact 7 gets one row of each kind the tests read, with a mobile phone, a work email
        // and a home address, so each label can be checked.
        ContactsProviderStub.addContact(7, "Ada Lovelace");
        ContactsProviderStub.addData(7, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ada Lovelace", "Ada", "Lovelace");
        ContactsProviderStub.addData(7, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-0100", CommonDataKinds.Phone.TYPE_MOBILE, null);
        ContactsProviderStub.addData(7, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ada@example.com", CommonDataKinds.Email.TYPE_WORK, null);
        ContactsProviderStub.addData(7, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "12 St James's Sq", CommonDataKinds.StructuredPostal.TYPE_HOME, null);
        // Two event rows: the birthday field must come from the birthday type, not from the
        // anniversary row below.
        ContactsProviderStub.addData(7, CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1815-12-10", CommonDataKinds.Event.TYPE_BIRTHDAY, null);
        ContactsProviderStub.addData(7, CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1835-07-08", CommonDataKinds.Event.TYPE_ANNIVERSARY, null);
        ContactsProviderStub.addData(7, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Analytical Engines", null, null);
        // Contact 9 has only a name row and is the second, sparser entry in getAll.
        ContactsProviderStub.addData(9, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Charles Babbage", "Charles", "Babbage");
        activity = Page.start();
    }

    /**
     * Checks that the last request was for READ_CONTACTS and answers it through the activity with
     * that request's code, as the system would.
     */
    private void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void getAllReadsEveryContactOnceGranted() throws Exception {
        // Granted up front, so no prompt appears and the status call reports granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Page.open(activity, "contacts/getPermissionStatus?callback=cb");
        // The script is the callback name wrapped around the JSON result.
        assertEquals("cb({\"status\":\"granted\"})", Page.script(activity));

        Page.open(activity, "contacts/getAll?callback=cb");
        JSONObject result = Page.cbArgument(Page.script(activity));
        assertEquals(true, result.getBoolean("success"));
        // Both contacts come back, contact 7 first.
        assertEquals(2, result.getJSONArray("contacts").length());
        JSONObject ada = result.getJSONArray("contacts").getJSONObject(0);
        assertEquals("Ada", ada.getString("givenName"));
        assertEquals("Lovelace", ada.getString("familyName"));
        assertEquals("1815-12-10", ada.getString("birthday"));
        assertEquals("Analytical Engines", ada.getString("companyName"));
        // Compared as exact strings, so the key order in each entry matters, and it differs
        // between entry kinds.
        assertEquals("{\"label\":\"MOBILE\",\"phoneNumber\":\"555-0100\"}", ada.getJSONArray("phoneNumbers").get(0).toString());
        assertEquals("{\"label\":\"WORK\",\"emailAddress\":\"ada@example.com\"}", ada.getJSONArray("emailAddresses").get(0).toString());
        assertEquals("{\"postalAddress\":\"12 St James's Sq\",\"label\":\"HOME\"}", ada.getJSONArray("postalAddresses").get(0).toString());
        assertEquals("Charles", result.getJSONArray("contacts").getJSONObject(1).getString("givenName"));
    }

    @Test
    public void getAllAsksForThePermissionAndReportsARefusal() throws Exception {
        Page.open(activity, "contacts/getAll?callback=cb");
        answerPermission(false);
        assertEquals("cb({\"success\":false,\"error\":\"Contacts permission not granted.\"})", Page.script(activity));

        // With an empty callback name the permission is still requested, but no script reaches the
        // page, so Page.script gives null.
        Page.open(activity, "contacts/getAll?callback=");
        answerPermission(false);
        assertNull("an empty callback sends nothing", Page.script(activity));
    }

    @Test
    public void pickContactReturnsThePickedContact() throws Exception {
        // No permission yet, so the pick prompts first; granting it lets the system picker start.
        Page.open(activity, "contacts/pickContact?callback=cb");
        answerPermission(true);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The picker answers with contact 7's content URI, and the plugin reads that contact's
        // rows.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

        JSONObject contact = Page.cbArgument(Page.script(activity)).getJSONObject("contact");
        assertEquals("Ada", contact.getString("givenName"));
        assertEquals("1815-12-10", contact.getString("birthday"));
        assertEquals("Analytical Engines", contact.getString("companyName"));
        assertEquals("MOBILE", contact.getJSONArray("phoneNumbers").getJSONObject(0).getString("label"));
        assertEquals("ada@example.com", contact.getJSONArray("emailAddresses").getJSONObject(0).getString("emailAddress"));
        assertEquals("HOME", contact.getJSONArray("postalAddresses").getJSONObject(0).getString("label"));
    }

    @Test
    public void aCancelledPickIsReported() {
        // With the permission already granted the picker starts at once, with no request to
        // answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Page.open(activity, "contacts/pickContact?callback=cb");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick carries no data intent.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("cb({\"success\":false,\"error\":\"Cancelled by the user.\"})", Page.script(activity));
    }
}
