package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the downloads database and creates the downloadItems table that DownloadDatabase reads.
 */
public class DownloadsDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "downloads.db";
    private static final int DATABASE_VERSION = 1;

    public DownloadsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloadItems (downloadId INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT, "
                + "status TEXT, errorMessage TEXT, url TEXT, title TEXT, details TEXT, date TEXT, searchText TEXT, "
                + "size INTEGER, dateDownloaded TEXT, mimeType TEXT, filePath TEXT, thumbnailPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so there is nothing to migrate.
    }
}
