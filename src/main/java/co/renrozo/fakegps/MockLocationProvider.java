/*
 * Mocks locations through a LocationManager test provider. The constructor registers and enables a
 * provider under the given name, pushLocation hands it one complete fix at a time, and shutdown
 * removes the provider. The object is therefore usable only between construction and shutdown.
 * checkAllowMock is a separate static check of whether this app is allowed to mock at all.
 */
package co.renrozo.fakegps;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * Pushes mock locations to one test provider of the LocationManager.
 */
public class MockLocationProvider {
    private final String providerName;
    private final LocationManager locationManager;

    public MockLocationProvider(String providerName, Context context) {
        this.providerName = providerName;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The flags in order: no network, satellite or cell requirement, no monetary cost, no
        // altitude support, speed and bearing supported, then low power and fine accuracy.
        // LocationManager throws SecurityException here if the app is not allowed to mock
        // locations.
        locationManager.addTestProvider(providerName, false, false, false, false, false, true, true,
                Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        // A test provider that is not enabled passes no locations to listeners.
        locationManager.setTestProviderEnabled(providerName, true);
    }

    public void pushLocation(double lat, double lng) {
        // Android refuses a mock location without time, elapsed realtime and accuracy
        Location mockLocation = new Location(providerName);
        mockLocation.setLatitude(lat);
        mockLocation.setLongitude(lng);
        mockLocation.setAltitude(0);
        // An accuracy of 1 m marks each fix as precise.
        mockLocation.setAccuracy(1);
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.setTestProviderLocation(providerName, mockLocation);
    }

    public void shutdown() {
        // After this call, pushLocation on the same name fails because the provider no longer
        // exists.
        locationManager.removeTestProvider(providerName);
    }

    /**
     * Whether this app may mock locations: the mock-location app-op on M and later, the
     * allow-mock secure setting before.
     */
    public static boolean checkAllowMock(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            return appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }
        // Only the exact string "0" counts as forbidden. An unset setting, which gives null,
        // therefore counts as allowed.
        return !"0".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
    }
}
