/*
 * Static copies of two layout resource ids from the generated R class.
 */
package common;

public abstract class Layouts {
    public static final int activityDownloads = R.layout.activity_downloads;
    public static final int downloadItem = R.layout.download_item;
}
