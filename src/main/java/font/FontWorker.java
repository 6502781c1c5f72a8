package font;

import android.content.Context;
import android.graphics.Typeface;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import typeface.RequestLists;
import typeface.TypefaceFactory;

/**
 * Fetches fonts from their provider and builds the Typeface, waiting for it or in the background.
 */
public abstract class FontWorker {
    public static final int FAIL_REASON_PROVIDER_NOT_FOUND = -1;
    public static final int FAIL_REASON_FONT_LOAD_ERROR = -3;
    public static final int FAIL_REASON_TIMEOUT = -4;
    public static final int FAIL_REASON_FONT_NOT_FOUND = 1;

    /**
     * Waits up to timeoutInMs for the typeface; the callback hears the outcome either way, and null
     * is returned on failure.
     */
    public static Typeface requestSync(Context context, FontQuery query, CallbackWrapper callback, int timeoutInMs, int style) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Object> future = executor.submit(() -> fetch(context, RequestLists.of(query), style));
        try {
            return deliver(future.get(timeoutInMs, TimeUnit.MILLISECONDS), callback);
        } catch (TimeoutException e) {
            future.cancel(true);
            return deliver(FAIL_REASON_TIMEOUT, callback);
        } catch (Exception e) {
            return deliver(FAIL_REASON_FONT_LOAD_ERROR, callback);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Fetches on the executor (a new thread when null) and hands the outcome to the callback; the
     * typeface is not returned here, so this returns null.
     */
    public static Typeface requestAsync(Context context, List queries, int timeoutInMs, Executor executor, CallbackWrapper callback) {
        Runnable task = () -> deliver(fetch(context, queries, Typeface.NORMAL), callback);
        if (executor == null) {
            new Thread(task, "FontWorker").start();
        } else {
            executor.execute(task);
        }
        return null;
    }

    /** The Typeface, or the reason it could not be had. */
    private static Object fetch(Context context, List queries, int style) {
        FontFetcher.FontResult result = FontProviderClient.getFontFamily(context, queries, null);
        if (result.getStatusCode() != FontProviderClient.STATUS_OK) {
            return FAIL_REASON_PROVIDER_NOT_FOUND;
        }
        FontFetcher.FontRequest[] fonts = result.getFonts();
        if (fonts.length == 0) {
            return FAIL_REASON_FONT_NOT_FOUND;
        }
        if (fonts[0].getResultCode() != 0) {
            return fonts[0].getResultCode();
        }
        Typeface typeface = TypefaceFactory.createFromFonts(context, null, fonts, style);
        return typeface != null ? typeface : FAIL_REASON_FONT_LOAD_ERROR;
    }

    private static Typeface deliver(Object outcome, CallbackWrapper callback) {
        if (outcome instanceof Typeface) {
            callback.onTypefaceRetrieved((Typeface) outcome);
            return (Typeface) outcome;
        }
        callback.onTypefaceFailed((Integer) outcome);
        return null;
    }
}
