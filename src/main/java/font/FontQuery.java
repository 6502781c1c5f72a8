package font;

/**
 * A font asked of a font provider: the provider's authority and package, and the query it
 * understands (such as "name=Sans").
 */
public final class FontQuery {
    private final String providerAuthority;
    private final String providerPackage;
    private final String query;

    public FontQuery(String providerAuthority, String providerPackage, String query) {
        this.providerAuthority = providerAuthority;
        this.providerPackage = providerPackage;
        this.query = query;
    }

    public String getProviderAuthority() {
        return providerAuthority;
    }

    public String getProviderPackage() {
        return providerPackage;
    }

    public String getQuery() {
        return query;
    }
}
