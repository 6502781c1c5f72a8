package languagecontext;

public interface LanguageAccess {
    String getLanguage();

    void setLanguage(String value);
}
