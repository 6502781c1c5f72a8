package app.language;

import com.onesignal.core.internal.language.ILanguageContext;
import com.onesignal.core.internal.language.impl.LanguageProviderDevice;
import com.onesignal.user.internal.properties.PropertiesModelStore;

import kotlin.jvm.internal.Intrinsics;

/**
 * LanguageStore is a mutator for the language property, and therefore should be used to read and set language.
 * Falls back to the device language when no language has been set.
 */
public final class LanguageStore implements ILanguageContext {
    public LanguageStore(PropertiesModelStore _propertiesModelStore) {
        Intrinsics.checkNotNull(_propertiesModelStore, "_propertiesModelStore");
        this._propertiesModelStore = _propertiesModelStore;
        deviceLanguageProvider = new LanguageProviderDevice();
    }

    private final PropertiesModelStore _propertiesModelStore;

    private LanguageProviderDevice deviceLanguageProvider;

    @Override
    public String getLanguage() {
        // A non-null stored language always wins. The device language is read again on every call
        // while nothing is stored.
        String alternateLanguage = _propertiesModelStore.getModel().getLanguage();
        if (alternateLanguage != null) {
            return alternateLanguage;
        }
        return deviceLanguageProvider.getLanguage();
    }

    @Override
    public void setLanguage(String value) {
        // Null is refused, so this setter cannot clear a stored value to bring back the device
        // fallback.
        Intrinsics.checkNotNull(value, "value");
        _propertiesModelStore.getModel().setLanguage(value);
    }

}
