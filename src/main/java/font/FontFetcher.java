/*
 * Static entry points for loading fonts, delegating to TypefaceFactory, FontProviderClient and
 * FontWorker, plus the value types passed between them. FontRequest describes one font file,
 * FontResult groups requests with a status code, and FontCallback receives the outcome of
 * fetchFonts. fetchFonts chooses a blocking or asynchronous path and delivers callbacks through an
 * executor built from the given Handler.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import typeface.RequestLists;
import typeface.TypefaceFactory;

public abstract class FontFetcher {

    public static Typeface fetchTypeface(Context context, CancellationSignal cancellationSignal, FontRequest[] fontRequestArray) {
        return TypefaceFactory.createFromFonts(context, cancellationSignal, fontRequestArray, 0);
    }

    public static FontResult fetchFont(Context context, CancellationSignal cancellationSignal, FontQuery fontQuery) throws IOException {
        return FontProviderClient.getFontFamily(context, RequestLists.of(fontQuery), cancellationSignal);
    }

    public static Typeface fetchFonts(Context context, List fontRequests, int timeoutInMs, boolean blocking, int style, Handler handler, FontCallback callback) throws IOException {
        // The callback is wrapped once so both paths report through the handler's executor.
        CallbackWrapper callbackWrapper = new CallbackWrapper(callback, HandlerExecutors.forHandler(handler));
        if (blocking) {
            // The blocking path takes exactly one query: more throws IllegalArgumentException, an
            // empty list throws IndexOutOfBoundsException at get(0), and a non-FontQuery element
            // fails the cast.
            if (fontRequests.size() > 1) {
                throw new IllegalArgumentException("Fallbacks with blocking fetches are not supported for performance reasons");
            }
            return FontWorker.requestSync(context, (FontQuery) fontRequests.get(0), callbackWrapper, timeoutInMs, style);
        }
        return FontWorker.requestAsync(context, fontRequests, timeoutInMs, null, callbackWrapper);
    }

    /**
     * Immutable description of one font file; only the uri is checked for null, the numeric fields
     * are stored as given.
     */
    public static class FontRequest {
        private final boolean italic;
        private final int resultCode;
        private final int ttcIndex;
        private final Uri uri;
        private final int weight;

        public FontRequest(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            this.uri = Objects.requireNonNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        static FontRequest create(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            return new FontRequest(uri, ttcIndex, weight, italic, resultCode);
        }

        public int getResultCode() {
            return this.resultCode;
        }

        public int getTtcIndex() {
            return this.ttcIndex;
        }

        public Uri getUri() {
            return this.uri;
        }

        public int getWeight() {
            return this.weight;
        }

        public boolean isItalic() {
            return this.italic;
        }
    }

    public static class FontResult {
        private final List fonts;
        private final int statusCode;

        /**
         * The array is stored as the single element of a list, so getFonts returns it and
         * hasFallbacks is false.
         */
        public FontResult(int statusCode, FontRequest[] fontArray) {
            this.statusCode = statusCode;
            this.fonts = Collections.singletonList(fontArray);
        }

        static FontResult createFromList(int statusCode, List fonts) {
            return new FontResult(statusCode, fonts);
        }

        static FontResult createFromArray(int statusCode, FontRequest[] fontArray) {
            return new FontResult(statusCode, fontArray);
        }

        /**
         * Works only when entry 0 is a FontRequest[]; a list-built result with another element
         * type throws ClassCastException, and an empty list throws IndexOutOfBoundsException.
         */
        public FontRequest[] getFonts() {
            return (FontRequest[]) this.fonts.get(0);
        }

        public List getFontList() {
            return this.fonts;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        /**
         * True only for list-built results holding two or more entries.
         */
        boolean hasFallbacks() {
            return this.fonts.size() > 1;
        }

        FontResult(int statusCode, List fonts) {
            this.statusCode = statusCode;
            this.fonts = fonts;
        }
    }

    public abstract static class FontCallback {
        public abstract void onFontRetrievalFailed(int reason);

        public abstract void onFontRetrieved(Typeface font);
    }
}
