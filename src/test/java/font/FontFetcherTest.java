/*
 * Tests FontFetcher against FontProviderStub, registered as a content provider under AUTHORITY.
 * setUp creates the provider and registers the same info with the shadow package manager so that
 * lookups by authority reach it. The callback records each outcome, a Typeface or an int failure
 * reason, in outcomes in arrival order. The tests read outcomes after idling the main looper and
 * cover a direct fetch, blocking and non-blocking fetchFonts, and two kinds of failure.
 */
package font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FontProviderStub;

@RunWith(RobolectricTestRunner.class)
public class FontFetcherTest {
    private static final String AUTHORITY = "com.example.fonts";
    private static final FontQuery SANS = new FontQuery(AUTHORITY, "com.example", FontProviderStub.QUERY);
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> outcomes = new ArrayList<>();
    private final FontFetcher.FontCallback callback = new FontFetcher.FontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            outcomes.add(reason);
        }

        @Override
        public void onFontRetrieved(Typeface font) {
            outcomes.add(font);
        }
    };

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = "com.example";
        info.name = FontProviderStub.class.getName();
        // The provider is created with the same info the package manager is given below, so
        // resolving AUTHORITY finds this instance.
        Robolectric.buildContentProvider(FontProviderStub.class).create(info);
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
    }

    @Test
    public void fetchFontListsTheProvidersFonts() throws Exception {
        FontFetcher.FontResult result = FontFetcher.fetchFont(context, null, SANS);
        // A status code of 0 is success, and the first listed font is expected at file/1 with
        // weight 400 and no italic.
        assertEquals(0, result.getStatusCode());
        FontFetcher.FontRequest font = result.getFonts()[0];
        assertEquals("content://com.example.fonts/file/1", font.getUri().toString());
        assertEquals(400, font.getWeight());
        assertFalse(font.isItalic());
        assertEquals(0, font.getResultCode());
        assertNotNull(FontFetcher.fetchTypeface(context, null, result.getFonts()));
    }

    @Test
    public void aBlockingFetchReturnsTheTypefaceAndCallsBack() throws Exception {
        // The blocking fetch returns the typeface directly, but the callback is posted to the
        // handler, so outcomes stays empty until the main looper is idled.
        Typeface typeface = FontFetcher.fetchFonts(context, Collections.singletonList(SANS), 5000, true,
                Typeface.NORMAL, new Handler(Looper.getMainLooper()), callback);
        assertNotNull(typeface);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, outcomes.size());
        assertSame(typeface, outcomes.get(0));

        // A query list with two entries is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FontFetcher.fetchFonts(context, Arrays.asList(SANS, SANS), 5000, true,
                Typeface.NORMAL, null, callback));
    }

    @Test
    public void aMissingProviderOrUnknownFontIsReportedAsAFailure() throws Exception {
        // A non-blocking fetch with no handler reports later, so the loop sleeps and idles up to
        // 1000 times until an outcome arrives.
        FontFetcher.fetchFonts(context, Collections.singletonList(new FontQuery("com.example.none", "com.example", "name=X")),
                5000, false, Typeface.NORMAL, null, callback);
        for (int i = 0; i < 1000 && outcomes.isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An authority that no provider serves fails with FAIL_REASON_PROVIDER_NOT_FOUND.
        assertEquals(FontWorker.FAIL_REASON_PROVIDER_NOT_FOUND, outcomes.get(0));

        // A known provider asked for a name it doesn't have fails with FAIL_REASON_FONT_NOT_FOUND,
        // recorded second.
        FontFetcher.fetchFonts(context, Collections.singletonList(new FontQuery(AUTHORITY, "com.example", "name=Unknown")),
                5000, true, Typeface.NORMAL, null, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FontWorker.FAIL_REASON_FONT_NOT_FOUND, outcomes.get(1));
    }
}
