/*
 * Requests Android runtime permissions and delivers the results to callbacks. A request that needs
 * the system dialog is queued with its callback, and the result is later matched back to it by its
 * permission array. If every permission is already granted, the callback runs at once and no
 * system request is made.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class PermissionHelper {
    private static ArrayList<PendingPermissionRequest> pendingRequests = new ArrayList<>();
    /**
     * Results arriving with any other request code are ignored.
     */
    public static final int REQUEST_CODE = 1991;

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            Iterator<PendingPermissionRequest> iterator = pendingRequests.iterator();

            while (iterator.hasNext()) {
                PendingPermissionRequest pendingRequest = iterator.next();
                // A match needs the same length and the same names in the same order, so a
                // reordered array never matches. Every matching entry fires and is removed, so
                // identical duplicate requests are all answered by one result.
                if (pendingRequest.permissions.length != permissions.length) {
                    continue;
                }
                boolean match = true;

                for (int i = 0; i < pendingRequest.permissions.length && i < permissions.length; i++) {
                    if (!pendingRequest.permissions[i].equals(permissions[i])) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    if (pendingRequest.callback != null) {
                        pendingRequest.callback.onResult(permissions, grantResults);
                    }
                    iterator.remove();
                }
            }
        }
    }


    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback ){
        boolean requestAccess = false;
        for (String permission: permissions) {
            int status = ContextCompat.checkSelfPermission(activity, permission);
            // The first permission that is not granted triggers a request for the whole array. A
            // request without a callback is not queued.
            if (status != PackageManager.PERMISSION_GRANTED){
                if (callback != null) {
                    pendingRequests.add(new PendingPermissionRequest(permissions, callback));
                }
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                requestAccess = true;
                break;
            }
        }
        // For example, two already-granted permissions give the callback [GRANTED, GRANTED]
        // synchronously.
        if (!requestAccess){
            if (callback != null) {
                int[] granted = new int[permissions.length];
                for (int i=0; i < granted.length; i++){
                    granted[i] = PackageManager.PERMISSION_GRANTED;
                }
                callback.onResult(permissions, granted);
            }
        }
    }

}
