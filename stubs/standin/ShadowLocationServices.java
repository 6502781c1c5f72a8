/*
 * Stand-in for Play services' fused location provider, which needs the device's Google Play
 * services: LocationServices hands out a client that keeps the callback a caller registers, and
 * deliver() sends it the fixes a test or the host makes. Set in robolectric.properties.
 */
package standin;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    private static LocationCallback callback;
    private static Looper looper;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates") && args.length == 3 && args[1] instanceof LocationCallback) {
                        callback = (LocationCallback) args[1];
                        looper = args[2] != null ? (Looper) args[2] : Looper.myLooper();
                    } else if (method.getName().equals("removeLocationUpdates") && args[0] == callback) {
                        callback = null;
                    } else if (!method.getName().equals("removeLocationUpdates")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return Tasks.forResult(null);
                });
    }

    /** Whether a caller is registered for updates. */
    public static boolean hasCallback() {
        return callback != null;
    }

    /** Sends one batch of fixes to the registered callback on its looper. */
    public static void deliver(Location... fixes) {
        LocationCallback target = callback;
        new Handler(looper).post(() -> target.onLocationResult(LocationResult.create(Arrays.asList(fixes))));
    }
}
