/*
 * Reads one contact's details from the Android contacts provider and reports results to a web page
 * as JavaScript callbacks. The add methods put single fields into a caller's JSONObject, the get
 * methods return an array with one object per matching row, and the send methods turn a JSONObject
 * into callback script run on the activity. Each query filters by contact id, and the reader keeps
 * no state, so the single INSTANCE is shared by all callers.
 */
package app.contacts;

import core.JavascriptRunner;
import core.JsCallbackUtils;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactsReader {

    /**
     * The only instance, since the constructor is private.
     */
    public static final ContactsReader INSTANCE = new ContactsReader();

    private ContactsReader() {
    }

    public final void addBirthday(String contactId, ContentResolver contentResolver, JSONObject contactObject) throws JSONException {
        Intrinsics.checkNotNullParameter(contactId, "contactId");
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
        Intrinsics.checkNotNullParameter(contactObject, "contactObject");

        // Rows are filtered on contact id, mimetype and data2 = 3; only the first matching row is
        // used, and with no match "birthday" is not added.
        Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                null,
                "contact_id = ? AND mimetype = ? AND data2 = 3",
                new String[]{contactId, "vnd.android.cursor.item/contact_event"},
                null
        );
        if (cursor != null && cursor.moveToFirst()) {
            // If data1 is null, JSONObject.put removes the key instead of storing a null value.
            contactObject.put("birthday", cursor.getString(cursor.getColumnIndex("data1")));
        }
        if (cursor != null) {
            // The cursor is closed whether or not a row was found; query may return null, hence
            // the checks.
            cursor.close();
        }
    }

    public final JSONArray getEmailAddresses(Activity activity, String contactId, ContentResolver contentResolver) throws JSONException {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(contactId, "contactId");
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");

        JSONArray emailAddresses = new JSONArray();
        // Every email row of the contact becomes one array entry, so a contact with two addresses
        // yields two objects and one with none yields an empty array.
        Cursor cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                "contact_id = ?",
                new String[]{contactId},
                null
        );
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String emailAddress = cursor.getString(cursor.getColumnIndex("data1"));
                int rawType = cursor.getInt(cursor.getColumnIndex("data2"));

                // getTypeLabel maps the data2 type code to a localized label, and for the custom
                // type it returns the passed "Custom" text.
                String label = ContactsContract.CommonDataKinds.Email.getTypeLabel(activity.getResources(), rawType, "Custom").toString();

                JSONObject emailObject = new JSONObject();
                // Locale.ROOT keeps the result independent of the device locale; under a Turkish
                // default locale "Mobile" would otherwise become "MOBİLE" rather than "MOBILE".
                String upperCase = label.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                emailObject.put("label", upperCase);
                emailObject.put("emailAddress", emailAddress);
                emailAddresses.put(emailObject);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return emailAddresses;
    }

    public final void addName(String contactId, ContentResolver contentResolver, JSONObject contactObject) throws JSONException {
        Intrinsics.checkNotNullParameter(contactId, "contactId");
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
        Intrinsics.checkNotNullParameter(contactObject, "contactObject");

        Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                null,
                "contact_id = ? AND mimetype = ?",
                new String[]{contactId, "vnd.android.cursor.item/name"},
                null
        );
        // Only the first name row is read: givenName from data2 and familyName from data3, and a
        // null part is left out by put.
        if (cursor != null && cursor.moveToFirst()) {
            String givenName = cursor.getString(cursor.getColumnIndex("data2"));
            String familyName = cursor.getString(cursor.getColumnIndex("data3"));
            contactObject.put("givenName", givenName);
            contactObject.put("familyName", familyName);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public final void addCompanyName(String contactId, ContentResolver contentResolver, JSONObject contactObject) throws JSONException {
        Intrinsics.checkNotNullParameter(contactId, "contactId");
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
        Intrinsics.checkNotNullParameter(contactObject, "contactObject");

        Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                null,
                "contact_id = ? AND mimetype = ?",
                new String[]{contactId, "vnd.android.cursor.item/organization"},
                null
        );
        // The first organization row's data1 becomes companyName; with no such row the key is not
        // added.
        if (cursor != null && cursor.moveToFirst()) {
            String companyName = cursor.getString(cursor.getColumnIndex("data1"));
            contactObject.put("companyName", companyName);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public final JSONArray getPhoneNumbers(Activity activity, String contactId, ContentResolver contentResolver) throws JSONException {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(contactId, "contactId");
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");

        JSONArray phoneNumbers = new JSONArray();
        // Same shape as getEmailAddresses: each phone row becomes {"label", "phoneNumber"} with
        // the label upper-cased.
        Cursor cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                "contact_id = ?",
                new String[]{contactId},
                null
        );
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
                int rawType = cursor.getInt(cursor.getColumnIndex("data2"));

                String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), rawType, "Custom").toString();

                JSONObject phoneObject = new JSONObject();
                String upperCase = label.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                phoneObject.put("label", upperCase);
                phoneObject.put("phoneNumber", phoneNumber);
                phoneNumbers.put(phoneObject);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return phoneNumbers;
    }

    public final JSONArray getPostalAddresses(Activity activity, String contactId, ContentResolver contentResolver) throws JSONException {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(contactId, "contactId");
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");

        JSONArray postalAddresses = new JSONArray();
        // Each postal row becomes {"postalAddress", "label"}; the address is the single data1
        // string, not split into parts.
        Cursor cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                null,
                "contact_id = ?",
                new String[]{contactId},
                null
        );
        if (cursor != null) {
            while (cursor.moveToNext()) {
                JSONObject addressObject = new JSONObject();
                String address = cursor.getString(cursor.getColumnIndex("data1"));
                int rawType = cursor.getInt(cursor.getColumnIndex("data2"));

                String label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(activity.getResources(), rawType, "Custom").toString();

                addressObject.put("postalAddress", address);
                String upperCase = label.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                addressObject.put("label", upperCase);

                postalAddresses.put(addressObject);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return postalAddresses;
    }

    public final void sendCallbackResult(Activity activity, String callbackId, JSONObject data) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callbackId, "callback");
        Intrinsics.checkNotNullParameter(data, "data");

        // TextUtils.isEmpty treats null and "" alike, so a request without a callback id gets no
        // reply and no script is built.
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }

        // The data object is sent as given; unlike the error and value senders, no "success" key
        // is added.
        String script = JsCallbackUtils.createCallbackJs(callbackId, data);

        // Activities that are not a JavascriptRunner receive nothing, although the script is still
        // built.
        if (activity instanceof JavascriptRunner) {
            ((JavascriptRunner) activity).runJavascript(script);
        }
    }

    public final void sendCallbackError(Activity activity, String callbackId, String errorMsg) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callbackId, "callback");
        Intrinsics.checkNotNullParameter(errorMsg, "error");

        if (TextUtils.isEmpty(callbackId)) {
            return;
        }

        // When put throws JSONException, the method returns without sending anything.
        try {
            JSONObject result = new JSONObject();
            // For example, errorMsg "denied" gives {"success":false,"error":"denied"}, while an
            // empty message gives just {"success":false}.
            result.put("success", false);
            if (!TextUtils.isEmpty(errorMsg)) {
                result.put("error", errorMsg);
            }
            String script = JsCallbackUtils.createCallbackJs(callbackId, result);
            if (activity instanceof JavascriptRunner) {
                ((JavascriptRunner) activity).runJavascript(script);
            }
        } catch (JSONException ignored) {
        }
    }

    public final void sendCallbackValue(Activity activity, String callbackId, String key, Object value) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callbackId, "callback");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");

        if (TextUtils.isEmpty(callbackId)) {
            return;
        }

        try {
            JSONObject result = new JSONObject();
            // An empty key leaves only {"success":true}.
            if (!TextUtils.isEmpty(key)) {
                result.put(key, value);
            }
            // Put after the caller's key, so a key named "success" is overwritten with true.
            result.put("success", true);

            String script = JsCallbackUtils.createCallbackJs(callbackId, result);
            if (activity instanceof JavascriptRunner) {
                ((JavascriptRunner) activity).runJavascript(script);
            }
        } catch (JSONException ignored) {
        }
    }
}
