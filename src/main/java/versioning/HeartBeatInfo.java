package versioning;

public interface HeartBeatInfo {
    /** "name/version" of each library, separated by spaces. */
    String getUserAgent();
}
