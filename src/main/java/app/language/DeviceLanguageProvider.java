package app.language;

import java.util.Locale;

/**
 * The device's current language, as a two- or three-letter code such as "en".
 */
public class DeviceLanguageProvider {
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
