/*
 * Stand-in for a font provider, which is another app's ContentProvider: it answers the query
 * "name=Stand-in Sans" with one regular font, a copy of DejaVu Sans (fonts/StandInSans.ttf), and
 * any other query with a row whose result code is 1 (font not found).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FontProviderStub extends ContentProvider {
    public static final String QUERY = "name=Stand-in Sans";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "file_id", "font_ttc_index", "font_weight", "font_italic", "result_code"});
        // Only the first selection argument decides the answer; the URI, projection and sort order
        // play no part.
        boolean known = QUERY.equals(selectionArgs[0]);
        cursor.addRow(new Object[]{1, 1, 0, 400, 0, known ? 0 : 1});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!uri.getPath().equals("/file/1")) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(getContext().getCacheDir(), "StandInSans.ttf");
        try (InputStream in = FontProviderStub.class.getResourceAsStream("fonts/StandInSans.ttf")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "font/ttf";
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
