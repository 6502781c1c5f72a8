/*
 * Shows the stored downloads as a searchable list, where a tap opens a file and a long press
 * deletes an item. onCreate builds a DownloadManager and registers this activity as a
 * DownloadListener. The DownloadsAdapter then loads every row from the database asynchronously. A
 * list-change event reloads everything, an item update replaces the matching entry, and progress
 * goes straight to the bound ViewHolder, found by rowId in viewHolders. The adapter keeps allItems
 * plus a filtered visibleItems list, and a data observer switches between the list and the empty
 * view. On API 29 and below it asks for storage permission and closes if that is refused.
 */
package co.vellador.android.plugins.offlinedownloads.downloadmanager;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.AppInfo;
import common.Ids;
import common.Layouts;
import common.Menus;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class DownloadsActivity extends AppCompatActivity implements DownloadManager.DownloadListener {
    private DownloadManager downloadManager;
    private DownloadsAdapter adapter;
    /**
     * Maps each rowId to the holder currently showing that item. onBindViewHolder fills it,
     * onViewRecycled clears it, and onProgress reads from it.
     */
    private HashMap<Long, DownloadsAdapter.DownloadViewHolder> viewHolders;
    private RecyclerView downloadsList;
    private TextView emptyView;
    /**
     * The FileProvider authority, the package name followed by ".fileprovider". getUriForFile
     * fails unless a provider is declared under exactly this authority.
     */
    private String fileProviderAuthority;


    public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadViewHolder> {
        /**
         * Null until the first load finishes. After that it holds every stored item, and
         * visibleItems is either this same list or a filtered copy.
         */
        private ArrayList<DownloadItem> allItems;
        private ArrayList<DownloadItem> visibleItems = new ArrayList<>();
        /**
         * Dates are shown in the device locale's short format.
         */
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        /**
         * A null or empty term shows allItems itself, the same list object. Any other term keeps
         * items whose title, details or searchText contains it, ignoring case. For example, "rep"
         * matches the title "Q3 Report".
         */
        public void filter(String term) {
            if (term == null || term.isEmpty()) {
                visibleItems = allItems;
            } else {
                // The term is lowercased the same way as the fields it is compared with, so the
                // match ignores case on both sides.
                term = term.toLowerCase();
                visibleItems = new ArrayList<>();
                for (DownloadItem item : allItems) {
                    if ((item.title != null && item.title.toLowerCase().contains(term)) ||
                        (item.details != null && item.details.toLowerCase().contains(term)) ||
                        (item.searchText != null && item.searchText.toLowerCase().contains(term))) {
                        visibleItems.add(item);
                    }
                }
            }
            // A full refresh reaches the observer's onChanged, which updates the empty view.
            notifyDataSetChanged();
        }

        public class DownloadViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView detailsView;
            public TextView dateView;
            public ProgressBar progressBar;

            public DownloadViewHolder(View view) {
                super(view);
                titleView = view.findViewById(Ids.title);
                detailsView = view.findViewById(Ids.details);
                dateView = view.findViewById(Ids.date);
                progressBar = view.findViewById(Ids.progress);
            }
        }

        @Override
        public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(Layouts.downloadItem, parent, false);
            return new DownloadViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DownloadViewHolder h, int position) {
            // item.status must not be null, because equals is called on it below.
            final DownloadItem item = visibleItems.get(position);

            h.titleView.setText(item.title);
            // An error row shows a red title, puts the error message in the details line, and
            // hides both the progress bar and the date.
            if (item.status.equals("error")) {
                h.titleView.setTextColor(Color.RED);
                h.progressBar.setVisibility(View.GONE);

                h.detailsView.setText(item.errorMessage);
                h.detailsView.setVisibility(View.VISIBLE);

                h.dateView.setText("");
                h.dateView.setVisibility(View.GONE);
            } else {
                if (item.status.equals("downloading")) {
                    h.progressBar.setVisibility(View.VISIBLE);
                    // Progress starts out indeterminate, and onProgress switches it to a
                    // determinate bar once the total size is known.
                    h.progressBar.setIndeterminate(true);
                } else {
                    h.progressBar.setVisibility(View.GONE);
                }

                if (item.details != null && !item.details.isEmpty()) {
                    h.detailsView.setText(item.details);
                    h.detailsView.setVisibility(View.VISIBLE);
                } else {
                    h.detailsView.setText("");
                    h.detailsView.setVisibility(View.GONE);
                }

                if (item.date != null) {
                    h.dateView.setText(dateFormat.format(item.date));
                    h.dateView.setVisibility(View.VISIBLE);
                } else {
                    h.dateView.setText("");
                    h.dateView.setVisibility(View.GONE);
                }
            }

            // A listener is set only when a file path exists. Otherwise null is set, which also
            // clears any listener left on a recycled holder.
            h.itemView.setOnClickListener(item.filePath != null ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(item.filePath);

                    String mimeType = item.mimeType;
                    if (mimeType == null) {
                        int dotPos = item.filePath.lastIndexOf('.');
                        if (dotPos > -1) {
                            String ext = item.filePath.substring(dotPos + 1);
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        }
                    }
                    if (mimeType == null) {
                        mimeType = "*/*";
                    }


                    // The file is shared as a content URI, and the read-grant flag lets the app
                    // that opens it read that URI.
                    Uri uri = FileProvider.getUriForFile(DownloadsActivity.this, fileProviderAuthority, file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(DownloadsActivity.this, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                    }
                }
            } : null);

            // A long press is offered on every row, whatever its status or file path.
            h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DownloadsActivity.this);
                    builder
                        .setTitle("Actions")
                        .setItems(new String[]{"Delete"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) { // Delete
                                    if (item.filePath != null) {
                                        try {
                                            // The file is deleted before the record. File.delete
                                            // returns false rather than throwing on failure, and
                                            // that result is not checked.
                                            new File(item.filePath).delete();
                                        } catch (Exception e) {
                                            // deletion errors are ignored
                                        }
                                    }
                                    // The row is removed from the database in the background,
                                    // while the list below is updated right away.
                                    downloadManager.deleteItem(item);
                                    // The holder's current position is read at click time, not the
                                    // position from binding, because earlier removals may have
                                    // shifted the rows.
                                    int position = h.getAdapterPosition();
                                    // With no filter active, visibleItems is allItems, so this
                                    // also removes the item from the full list.
                                    visibleItems.remove(position);

                                    // The observer's onItemRangeRemoved runs after this and shows
                                    // the empty view once the last row is gone.
                                    notifyItemRemoved(position);
                                }
                            }
                        });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    return true;
                }
            });

            // If two holders are bound to the same rowId, the most recently bound one replaces the
            // earlier entry.
            viewHolders.put(item.rowId, h);
        }



        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        public void onViewRecycled(DownloadViewHolder h) {
            super.onViewRecycled(h);

            // Removed by holder, not by position: after a filter or reload the position is gone
            // and visibleItems may already hold other items.
            viewHolders.values().remove(h);
        }

        /**
         * Both lists are replaced with a fresh copy from the database, which drops any filter that
         * was active. The listener runs on the main thread.
         */
        public void loadItems() {
            downloadManager.loadItems(new DownloadDatabase.OnLoadedListener() {
                @Override
                public void onLoaded(ArrayList<DownloadItem> items) {
                    allItems = items;
                    visibleItems = allItems;
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Compares entries by rowId and puts the new object in place of the matching entry in
         * visibleItems.
         */
        public void updateItem(DownloadItem item) {
            for (int i = 0; i < visibleItems.size(); i++) {
                if (Objects.equals(visibleItems.get(i).rowId, item.rowId)) {
                    visibleItems.set(i, item);
                }
                notifyItemChanged(i);
            }
        }


        /**
         * Loading starts as soon as the adapter is built, so the list stays empty until the
         * database callback arrives.
         */
        public DownloadsAdapter() {
            super();
            loadItems();
        }
    }


    /**
     * Shows the empty view instead of the list whenever nothing is visible, including when a
     * filter matches nothing.
     */
    private void updateEmptyState() {
        if (adapter.visibleItems.isEmpty()) {
            downloadsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            downloadsList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }


    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Request code 100 is the value that onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    }


    //region Callbacks from DownloadManager

    @Override
    public void onListChanged() {
        // Reloads everything from the database, which resets the search filter.
        adapter.loadItems();
    }

    @Override
    public void onProgress(DownloadItem item, final Long bytesWritten, final Long totalBytes) {
        // Only an item with a bound holder gets its bar updated. Rows that are off screen skip the
        // update and show an indeterminate bar again when they are bound.
        DownloadsAdapter.DownloadViewHolder h = viewHolders.get(item.rowId);
        if (h != null) {
            // An unknown total (-1) or a written count above the total switches the bar to
            // indeterminate.
            if (totalBytes == -1 || bytesWritten > totalBytes) {
                h.progressBar.setIndeterminate(true);
            } else {
                h.progressBar.setIndeterminate(false);
                h.progressBar.setMax(1000);
                // The bar runs on a 0–1000 scale. For example, 250 of 1000 bytes gives
                // 1000*250/1000 = 250, which is 25%. The product is computed as a long, so large
                // byte counts do not overflow before the division.
                h.progressBar.setProgress((int)(1000 * bytesWritten / totalBytes));
            }
        }
    }

    @Override
    public void onItemUpdated(DownloadItem item) {
        // Swaps the fresh item into the adapter so its row is drawn again with the new status.
        adapter.updateItem(item);
    }

    //endregion





    //region Activity Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityDownloads);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This must be set before any tap on a row, because the click handler uses it to build the
        // file URI.
        fileProviderAuthority = AppInfo.getPackageName(this) + ".fileprovider";

        downloadsList = findViewById(Ids.downloadsList);
        emptyView = findViewById(Ids.emptyView);

        downloadsList.setLayoutManager(new LinearLayoutManager(this));
        downloadsList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        // This instance is separate, but the listener list is static, so events from any
        // DownloadManager instance reach this screen.
        downloadManager = new DownloadManager(this);
        downloadManager.addListener(this);
        adapter = new DownloadsAdapter();
        downloadsList.setAdapter(adapter);
        // Created after the adapter. This still works because items arrive asynchronously, so no
        // binding happens before onCreate returns.
        viewHolders = new HashMap<>();

        // Keeps the empty view in step with full refreshes and with deletions.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState();
            }
        });

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) { // storage permission is only requested up to API 29
            requestStoragePermission();
        }
    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(Menus.downloads, menu);

        // Each keystroke filters the list, while submitting only hides the keyboard.
        final SearchView searchView = (SearchView) menu.findItem(Ids.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                adapter.filter(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();
                return true;
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes this screen from the static listener list, so the destroyed activity stops
        // receiving events.
        downloadManager.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);

        // Responds only to the storage request made by requestStoragePermission.
        if (code == 100) {
            // Declining storage access, or an interrupted request, closes the downloads screen.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    //endregion
}
