package app.location;

/**
 * Pairs a requested permission array with the callback waiting for its result.
 */
class PendingPermissionRequest {
    String permissions[];
    PermissionCallback callback;
    public PendingPermissionRequest(String permissions[], PermissionCallback callback){
        this.permissions = permissions;
        this.callback = callback;
    }
}
