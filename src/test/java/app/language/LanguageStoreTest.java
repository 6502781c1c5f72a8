/*
 * Checks that LanguageStore, backed by a PropertiesModelStore over preferences that keep nothing,
 * reports the default locale's language until a language is set, and the set one afterwards.
 */
package app.language;

import static org.junit.Assert.assertEquals;

import com.onesignal.core.internal.preferences.IPreferencesService;
import com.onesignal.user.internal.properties.PropertiesModelStore;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageStoreTest {
    /** Preferences that hold nothing: every read gives its default, every save is dropped. */
    private static IPreferencesService emptyPreferences() {
        // The dynamic proxy answers every method whose name starts with get with args[2], the
        // default value it was passed, and every other method with null.
        return (IPreferencesService) Proxy.newProxyInstance(IPreferencesService.class.getClassLoader(),
                new Class<?>[]{IPreferencesService.class}, (proxy, method, args) -> method.getName().startsWith("get") ? args[2] : null);
    }

    @Test
    public void fallsBackToTheDeviceLanguageUntilOneIsSet() {
        // The default locale is changed for the whole process, so getLanguage must give its
        // language code, de.
        Locale.setDefault(Locale.GERMANY);
        LanguageStore store = new LanguageStore(new PropertiesModelStore(emptyPreferences()));
        assertEquals("de", store.getLanguage());

        store.setLanguage("fr");
        assertEquals("fr", store.getLanguage());
    }
}
