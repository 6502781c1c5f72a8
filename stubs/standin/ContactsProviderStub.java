/*
 * Stand-in for the device's contacts database (the com.android.contacts provider): an in-memory
 * SQLite database holding the rows that a test puts in, answering the queries that ContactsHelper
 * and ContactsReader make. Register it with Robolectric.setupContentProvider(ContactsProviderStub.class,
 * ContactsContract.AUTHORITY).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProviderStub extends ContentProvider {
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        return true;
    }

    public static void addContact(long id, String displayName) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("display_name", displayName);
        db.insert("contacts", null, values);
    }

    /** One data row: data1 is the main value (number, address, company, date), data2 the type or given name, data3 the family name. */
    public static void addData(long contactId, String mimetype, String data1, Object data2, String data3) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        values.put("data2", data2 == null ? null : data2.toString());
        values.put("data3", data3);
        db.insert("data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.get(0).equals("contacts")) {
            // The caller's selection and its arguments play no part for contact rows; only the id
            // from the path filters them, while the real provider applies the selection as well.
            return db.query("contacts", projection, "_id = ?", new String[]{segments.get(1)}, null, null, sortOrder);
        }
        List<String> args = new ArrayList<>(selectionArgs == null ? List.of() : Arrays.asList(selectionArgs));
        String where = selection;
        if (segments.size() > 1) {
            String mimetype = segments.get(1).equals("phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : segments.get(1).equals("emails") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    : ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
            where = "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")");
            args.add(0, mimetype);
        }
        return db.query("data", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Null here, while the real contacts provider reports a MIME type for its URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
