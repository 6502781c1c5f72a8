/*
 * Resolves each FontQuery's provider authority through the PackageManager, checks that it belongs
 * to the package the query names, and queries the provider with the query string. Each returned
 * row becomes a FontRequest whose URI points at a font file, and the result holds one array per
 * query.
 */
package font;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks a font provider (a ContentProvider of another app) for the fonts of each query.
 */
public abstract class FontProviderClient {
    /**
     * STATUS_OK is the only code that comes with fonts; the other two come with a null array.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_PROVIDER_NOT_FOUND = 1;
    public static final int STATUS_WRONG_PACKAGE = 2;

    /**
     * The projection asked of the provider; a column the provider leaves out falls back to a
     * default through intColumn.
     */
    private static final String[] COLUMNS = {"_id", "file_id", "font_ttc_index", "font_weight", "font_italic", "result_code"};

    /**
     * One FontRequest array per query, in the order given. A provider that is not installed, or
     * not from the package that the query names, gives a status and no fonts.
     */
    public static FontFetcher.FontResult getFontFamily(Context context, List queries, CancellationSignal cancellationSignal) {
        List<FontFetcher.FontRequest[]> families = new ArrayList<>();
        for (Object item : queries) {
            FontQuery query = (FontQuery) item;
            ProviderInfo provider = context.getPackageManager().resolveContentProvider(query.getProviderAuthority(), 0);
            if (provider == null) {
                // The first failing query ends the loop, and the families already gathered for
                // earlier queries are dropped.
                return FontFetcher.FontResult.createFromArray(STATUS_PROVIDER_NOT_FOUND, null);
            }
            if (!provider.packageName.equals(query.getProviderPackage())) {
                return FontFetcher.FontResult.createFromArray(STATUS_WRONG_PACKAGE, null);
            }
            families.add(queryFonts(context, query, cancellationSignal));
        }
        return FontFetcher.FontResult.createFromList(STATUS_OK, families);
    }

    private static FontFetcher.FontRequest[] queryFonts(Context context, FontQuery query, CancellationSignal cancellationSignal) {
        Uri base = new Uri.Builder().scheme("content").authority(query.getProviderAuthority()).build();
        Uri files = new Uri.Builder().scheme("content").authority(query.getProviderAuthority()).appendPath("file").build();
        List<FontFetcher.FontRequest> fonts = new ArrayList<>();
        // The selection binds the query string, such as "name=Sans"; the signal lets the caller
        // cancel the lookup.
        try (Cursor cursor = context.getContentResolver().query(base, COLUMNS, "query = ?",
                new String[]{query.getQuery()}, null, cancellationSignal)) {
            // A null cursor gives an empty array, not an error.
            while (cursor != null && cursor.moveToNext()) {
                int fileColumn = cursor.getColumnIndex("file_id");
                Uri uri = fileColumn == -1
                        ? ContentUris.withAppendedId(base, cursor.getLong(cursor.getColumnIndex("_id")))
                        : ContentUris.withAppendedId(files, cursor.getLong(fileColumn));
                // Defaults for absent columns: TTC index 0, weight 400, result code 0, and not
                // italic; italic only when the column holds exactly 1.
                fonts.add(FontFetcher.FontRequest.create(uri, intColumn(cursor, "font_ttc_index", 0),
                        intColumn(cursor, "font_weight", 400), intColumn(cursor, "font_italic", 0) == 1,
                        intColumn(cursor, "result_code", 0)));
            }
        }
        return fonts.toArray(new FontFetcher.FontRequest[0]);
    }

    private static int intColumn(Cursor cursor, String name, int missing) {
        int column = cursor.getColumnIndex(name);
        return column == -1 ? missing : cursor.getInt(column);
    }
}
