/*
 * Posts each fetch outcome to the caller's FontCallback as a task on the caller's executor, so the
 * callback runs where that executor runs it, not on the fetching thread.
 */
package font;

import android.graphics.Typeface;

import java.util.concurrent.Executor;

/**
 * Delivers a fetch's outcome to the caller's FontCallback through the caller's executor.
 */
public class CallbackWrapper {
    private final FontFetcher.FontCallback callback;
    private final Executor executor;

    public CallbackWrapper(FontFetcher.FontCallback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    public void onTypefaceRetrieved(Typeface typeface) {
        executor.execute(() -> callback.onFontRetrieved(typeface));
    }

    public void onTypefaceFailed(int reason) {
        executor.execute(() -> callback.onFontRetrievalFailed(reason));
    }
}
