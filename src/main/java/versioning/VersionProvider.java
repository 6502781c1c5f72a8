package versioning;

import kotlin.KotlinVersion;

public abstract class VersionProvider {
    /**
     * Returns null when KotlinVersion is absent from the classpath at run time.
     */
    public static String getRuntimeVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ignored) {
            return null;
        }
    }
}
