/*
 * Static int copies of view ids from the generated R class, for a list, its empty view, row fields
 * and search.
 */
package common;

public abstract class Ids {
    public static final int downloadsList = R.id.downloadsList;
    public static final int emptyView = R.id.emptyView;
    public static final int title = R.id.title;
    public static final int details = R.id.details;
    public static final int date = R.id.date;
    public static final int progress = R.id.progress;
    public static final int search = R.id.search;
}
