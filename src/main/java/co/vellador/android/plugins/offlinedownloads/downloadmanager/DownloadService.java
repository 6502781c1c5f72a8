/*
 * A started, unbound service that downloads each DownloadItem sent in the "downloadItem" intent
 * extra. Every start command launches a DownloadTask on the shared AsyncTask thread pool. The task
 * does an HTTP GET into the public Downloads directory, or into a subdirectory of it, picking a
 * file name that does not collide with an existing file. While downloading it sends throttled
 * progress to the DownloadManager created in onCreate. When it finishes, the task reports the
 * final status on the main thread and calls stopSelf with its start id.
 */
package co.vellador.android.plugins.offlinedownloads.downloadmanager;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import utils.StorageUtils;

public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getName();
    /**
     * Static and set in onCreate, which runs before any onStartCommand, so tasks on background
     * threads read it only after it is filled.
     */
    private static String downloadSubdirectory;

    private DownloadManager downloader;

    public static String getDownloadSubdirectory() {
        return downloadSubdirectory;
    }

    public static String getTag() {
        return TAG;
    }

    public static DownloadManager getDownloader(DownloadService instance) {
        return instance.downloader;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        downloader = new DownloadManager(this);
        downloadSubdirectory = StorageUtils.getDownloadSubdirectory(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadItem item = intent.getParcelableExtra("downloadItem");

        DownloadTask task = new DownloadTask();
        task.startId = startId;
        // The thread-pool executor lets several downloads run at once, whereas AsyncTask's default
        // executor would run them one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);

        // START_NOT_STICKY: if the process is killed, the service is not recreated to resume the
        // downloads.
        return START_NOT_STICKY;
    }

    public class DownloadTask extends AsyncTask<DownloadItem, Long, DownloadItem> {
        public int startId;
        /**
         * Remains -1 until the response arrives, and stays -1 when the server gives no
         * Content-Length; that value is passed on to notifyProgress.
         */
        public long totalBytes = -1;
        private DownloadItem item;
        /**
         * Starting at -1 lets the first progress update pass the throttle check.
         */
        private long lastProgressTime = -1;

        private DownloadTask() {
        }

        public DownloadItem doDownload(DownloadItem... itemArr){
            item = itemArr[0];

            HttpURLConnection connection = null;
            InputStream is = null;
            OutputStream os = null;

            try {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // An empty subdirectory setting puts files directly in Downloads.
                if (!DownloadService.getDownloadSubdirectory().isEmpty()) {
                    dir = new File(dir, DownloadService.getDownloadSubdirectory());
                }
                // The return value of mkdirs is not checked. If the directory is missing, opening
                // the FileOutputStream throws, and the item ends with status "error".
                dir.mkdirs();

                connection = (HttpURLConnection) (new URL(item.url).openConnection());
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                int response = connection.getResponseCode();
                // Only 200 counts as success. A 404 becomes an errorMessage such as "404 Not
                // Found".
                if (response != HttpURLConnection.HTTP_OK) {
                    throw new Exception(response + " " + connection.getResponseMessage());
                }

                if (connection.getContentType() != null) {
                    item.mimeType = connection.getContentType();
                }

                totalBytes = connection.getContentLength();

                String fileName = URLUtil.guessFileName(item.url, connection.getHeaderField("Content-Disposition"), connection.getContentType());
                if (fileName == null || fileName.isEmpty()) {
                    fileName = "download";
                }
                File file = new File(dir, fileName);
                // Each retry is built from the base name: if "report.pdf" exists, the next try is
                // "report1.pdf", then "report2.pdf"; a name without a dot, such as "download",
                // becomes "download1".
                int i = 0;
                while (file.exists()) {
                    i++;
                    int dotPos = fileName.lastIndexOf('.');
                    if (dotPos > -1) {
                        file = new File(dir, fileName.substring(0, dotPos) + i + fileName.substring(dotPos));
                    } else {
                        file = new File(dir, fileName + i);
                    }
                }

                is = connection.getInputStream();
                os = new BufferedOutputStream(new FileOutputStream(file));

                int bytesRead;
                long totalRead = 0;
                byte[] buffer = new byte[16384];
                while ((bytesRead = is.read(buffer)) != -1) {
                    // Cancellation is checked once per chunk. Returning here makes AsyncTask call
                    // onCancelled instead of onPostExecute, so finish does not run for this item;
                    // the finally block still releases the streams and the connection.
                    if (isCancelled()) {
                        is.close();
                        return null;
                    }

                    os.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    // Progress is published for every chunk; reportProgress thins these updates
                    // out on the main thread.
                    publishProgress(totalRead);
                }
                // Flushes the last bytes here, so a failed write is reported as an error.
                os.close();

                item.filePath = file.getAbsolutePath();
                // The size comes from the bytes actually read, not from the Content-Length header.
                item.size = totalRead;
                item.status = "done";
            } catch (Exception e) {
                // Any failure, including a non-200 response, becomes status "error" with the
                // exception's message. The item is returned either way, so finish reports it.
                Log.e(getTag(), "Error downloading " + item.url, e);
                item.status = "error";
                item.errorMessage = e.getLocalizedMessage();
            } finally {
                // Exceptions thrown while closing are ignored, so they cannot replace the status
                // already recorded.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                }
            }
            return item;
        }

        /**
         * Runs on the main thread. stopSelf(startId) stops the service only if no later start
         * command has arrived.
         */
        public void finish(DownloadItem item) {
            getDownloader(DownloadService.this).notifyStatusChanged(item);

            stopSelf(startId);
        }

        public void reportProgress(Long... valueArr) {
            // report progress at most every 17 ms
            if (SystemClock.uptimeMillis() - lastProgressTime >= 17) {
                getDownloader(DownloadService.this).notifyProgress(item, valueArr[0], totalBytes);
                lastProgressTime = SystemClock.uptimeMillis();
            }
        }

        // AsyncTask methods
        @Override
        public DownloadItem doInBackground(DownloadItem... itemArr){
            return doDownload(itemArr);
        }

        @Override
        public void onProgressUpdate(Long... valueArr) {
            reportProgress(valueArr);
        }

        @Override
        public void onPostExecute(DownloadItem item) {
            finish(item);
        }
    }
}
