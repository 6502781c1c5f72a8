/*
 * Stores download records in the "downloadItems" SQLite table. Each insert, load, update and
 * delete runs its query in an AsyncTask's background step, then calls the caller's listener from
 * onPostExecute. A single writable handle, opened in the constructor, is shared by all four
 * operations. Rows are keyed by the downloadId column, which the item carries in rowId. A
 * successful insert fills rowId, and update and delete depend on it already holding the stored id.
 */
package co.vellador.android.plugins.offlinedownloads.downloadmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import util.DownloadsDbHelper;

import java.util.ArrayList;

public class DownloadDatabase {
    /**
     * Opened once by the constructor and reused by every background task that this class starts.
     */
    private SQLiteDatabase db;

    /**
     * Fired after a write has run, whatever its outcome, so it carries no success flag and no
     * result.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Receives the complete list that loadAll builds, including an empty list when the table has
     * no rows.
     */
    public interface OnLoadedListener {
        void onLoaded(ArrayList<DownloadItem> items);
    }



    public DownloadDatabase(Context context) {
        DownloadsDbHelper dbHelper = new DownloadsDbHelper(context);
        // getWritableDatabase runs synchronously on the constructing thread, so opening the
        // database happens here and not inside the background tasks.
        db = dbHelper.getWritableDatabase();
    }


    public void insert(final DownloadItem item, final OnCompleteListener callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // SQLiteDatabase.insert returns the new row id, or -1 on failure. Only a real id
                // is copied into rowId, so after a failed insert rowId keeps its earlier value and
                // the callback still fires.
                long id = db.insert("downloadItems", null, item.toContentValues());
                if (id != -1) {
                    // This sets a field on the caller's own item from the background thread, so
                    // callers should read rowId only after onComplete has run.
                    item.rowId = id;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A null callback is allowed, for writes whose completion nobody waits on.
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }.execute();
    }

    public void loadAll(final OnLoadedListener callback) {
        new AsyncTask<Void, Void, ArrayList<DownloadItem>>() {
            @Override
            protected ArrayList<DownloadItem> doInBackground(Void... voids) {
                ArrayList<DownloadItem> items = new ArrayList<>();

                // Every column is selected, and the loop below ignores any column name it does not
                // recognise.
                Cursor cursor = db.rawQuery("select * from downloadItems", null);
                while (cursor.moveToNext()) {
                    DownloadItem item = new DownloadItem();
                    // Columns are matched by name rather than position, so the table's column
                    // order does not matter. NULL cells are skipped and leave the field at its
                    // DownloadItem default.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        if (cursor.isNull(i)) {
                            continue;
                        }

                        String columnName = cursor.getColumnName(i);
                        if (columnName.equals("downloadId")) {
                            item.rowId = cursor.getLong(i);
                        } else if (columnName.equals("identifier")) {
                            item.identifier = cursor.getString(i);
                        } else if (columnName.equals("status")) {
                            item.status = cursor.getString(i);
                        } else if (columnName.equals("errorMessage")) {
                            item.errorMessage = cursor.getString(i);
                        } else if (columnName.equals("url")) {
                            item.url = cursor.getString(i);
                        } else if (columnName.equals("title")) {
                            item.title = cursor.getString(i);
                        } else if (columnName.equals("details")) {
                            item.details = cursor.getString(i);
                        } else if (columnName.equals("date")) {
                            // Both date columns are read as text and handed to the item's setters,
                            // which do the parsing.
                            item.setDate(cursor.getString(i));
                        } else if (columnName.equals("searchText")) {
                            item.searchText = cursor.getString(i);
                        } else if (columnName.equals("size")) {
                            item.size = cursor.getLong(i);
                        } else if (columnName.equals("dateDownloaded")) {
                            item.setDateDownloaded(cursor.getString(i));
                        } else if (columnName.equals("mimeType")) {
                            item.mimeType = cursor.getString(i);
                        } else if (columnName.equals("filePath")) {
                            item.filePath = cursor.getString(i);
                        } else if (columnName.equals("thumbnailPath")) {
                            item.thumbnailPath = cursor.getString(i);
                        }
                    }
                    items.add(item);
                }
                cursor.close();

                return items;
            }

            @Override
            protected void onPostExecute(ArrayList<DownloadItem> items) {
                // Unlike the write methods, this does not check for null, so loadAll needs a
                // non-null listener.
                callback.onLoaded(items);
            }
        }.execute();
    }

    public void update(final DownloadItem item, final OnCompleteListener callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // All values from toContentValues overwrite the row whose downloadId equals
                // item.rowId. If no row matches, nothing changes and no error is raised.
                db.update("downloadItems", item.toContentValues(), " downloadId = " + item.rowId, null);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }.execute();
    }

    public void delete(final DownloadItem item, final OnCompleteListener callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // This removes only the row whose downloadId equals item.rowId. If no row matches,
                // nothing is removed.
                db.delete("downloadItems", "downloadId = " + item.rowId, null);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }.execute();
    }
}
