/*
 * Holds the metadata of one download and moves it between storage and components. toContentValues
 * turns the non-null fields into column values, with dates written as UTC text. setDate and
 * setDateDownloaded read that text back using the same pattern. The Parcelable methods pack every
 * field, including rowId, so the item can travel in an intent extra; DownloadService reads it that
 * way.
 */
package co.vellador.android.plugins.offlinedownloads.downloadmanager;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DownloadItem implements Parcelable {
    public Long rowId;
    public String identifier;
    public String status;
    public String errorMessage;
    public String url;
    public String title;
    public String details;
    public Date date;
    public String searchText;
    public Long size;
    public Date dateDownloaded;
    public String mimeType;
    public String filePath;
    public String thumbnailPath;

    /**
     * Each instance builds its own formatter in the constructor, which keeps the non-thread-safe
     * SimpleDateFormat from being shared. Because it uses UTC and a fixed US locale, text written
     * by toContentValues parses back to the same instant.
     */
    private DateFormat dateFormat;

    public DownloadItem() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * A null field adds no key, so its column is left out of the write instead of being set to
     * NULL. rowId is never included.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (identifier != null) {
            values.put("identifier", identifier);
        }
        if (status != null) {
            values.put("status", status);
        }
        if (errorMessage != null) {
            values.put("errorMessage", errorMessage);
        }
        if (url != null) {
            values.put("url", url);
        }
        if (title != null) {
            values.put("title", title);
        }
        if (details != null) {
            values.put("details", details);
        }
        // Dates are stored as UTC text in the pattern year-month-day hours:minutes:seconds, so
        // milliseconds are dropped.
        if (date != null) {
            values.put("date", dateFormat.format(date));
        }
        if (searchText != null) {
            values.put("searchText", searchText);
        }
        if (size != null) {
            values.put("size", size);
        }
        if (dateDownloaded != null) {
            values.put("dateDownloaded", dateFormat.format(dateDownloaded));
        }
        if (mimeType != null) {
            values.put("mimeType", mimeType);
        }
        if (filePath != null) {
            values.put("filePath", filePath);
        }
        if (thumbnailPath != null) {
            values.put("thumbnailPath", thumbnailPath);
        }
        return values;
    }

    /**
     * A null argument clears the date. A string that does not match the pattern throws a
     * ParseException, which is swallowed, so the previous value stays as it was.
     */
    public void setDate(String val) {
        if (val == null) {
            date = null;
            return;
        }
        try {
            date = dateFormat.parse(val);
        } catch (ParseException e) {
        }
    }

    /**
     * Follows the same rules as setDate: null clears the value, and unparsable text leaves it
     * unchanged.
     */
    public void setDateDownloaded(String val) {
        if (val == null) {
            dateDownloaded = null;
            return;
        }
        try {
            dateDownloaded = dateFormat.parse(val);
        } catch (ParseException e) {
        }
    }

    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A Parcel cannot hold a null long, so null is written as the Long.MIN_VALUE sentinel. As
        // a result, a real value of Long.MIN_VALUE reads back as null.
        out.writeLong(rowId != null ? rowId : Long.MIN_VALUE);
        out.writeString(identifier);
        out.writeString(status);
        out.writeString(errorMessage);
        out.writeString(url);
        out.writeString(title);
        out.writeString(details);
        // Dates travel as epoch milliseconds, so unlike the database text their milliseconds
        // survive and no time zone is involved.
        out.writeLong(date != null ? date.getTime() : Long.MIN_VALUE);
        out.writeString(searchText);
        out.writeLong(size != null ? size : Long.MIN_VALUE);
        out.writeLong(dateDownloaded != null ? dateDownloaded.getTime() : Long.MIN_VALUE);
        out.writeString(mimeType);
        out.writeString(filePath);
        out.writeString(thumbnailPath);
    }

    /**
     * createFromParcel must read the same types in exactly the order writeToParcel writes them.
     * Moving any single read would shift every later field.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {

                @Override
                public DownloadItem createFromParcel(Parcel in) {
                    // The no-argument constructor also builds the date formatter, so an item read
                    // from a parcel can still format and parse dates.
                    DownloadItem ret = new DownloadItem();

                    long val;

                    val = in.readLong();
                    ret.rowId = val == Long.MIN_VALUE ? null : val;

                    ret.identifier = in.readString();
                    ret.status = in.readString();
                    ret.errorMessage = in.readString();
                    ret.url = in.readString();
                    ret.title = in.readString();
                    ret.details = in.readString();

                    val = in.readLong();
                    ret.date = val == Long.MIN_VALUE ? null : new Date(val);
                    ret.searchText = in.readString();

                    val = in.readLong();
                    ret.size = val == Long.MIN_VALUE ? null : val;

                    val = in.readLong();
                    ret.dateDownloaded = val == Long.MIN_VALUE ? null : new Date(val);

                    ret.mimeType = in.readString();
                    ret.filePath = in.readString();
                    ret.thumbnailPath = in.readString();

                    return ret;
                }

                @Override
                public DownloadItem[] newArray(int size) {
                    return new DownloadItem[size];
                }
            };
}
