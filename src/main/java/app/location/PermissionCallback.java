package app.location;

/**
 * Receives permission names and their grant codes, aligned index by index.
 */
public interface PermissionCallback {
    void onResult(String permissions[], int[] grantResults);
}
