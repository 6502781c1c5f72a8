package versioning;

import runtime.RuntimeVersion;

public abstract class VersionProvider {
    /**
     * Returns null when RuntimeVersion is absent from the classpath at run time.
     */
    public static String getRuntimeVersion() {
        try {
            return RuntimeVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ignored) {
            return null;
        }
    }
}
