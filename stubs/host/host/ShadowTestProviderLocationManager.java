// Host stand-in: Robolectric's LocationManager shadow, plus the test-provider calls that
// Robolectric 4.18.1 accepts and drops. As on Android, the added provider exists and can be
// enabled, and a location set on it becomes its last known location and reaches its listeners.
package host;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(LocationManager.class)
public class ShadowTestProviderLocationManager extends ShadowLocationManager {
    /** Test providers that stood in for no provider, so removing them removes the provider. */
    private final Set<String> added = ConcurrentHashMap.newKeySet();

    @Implementation
    protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
            boolean supportsBearing, int powerRequirement, int accuracy) {
        if (!getAllProviders().contains(name)) {
            added.add(name);
        }
        setProviderProperties(name, new ProviderProperties(requiresNetwork, requiresSatellite, requiresCell,
                hasMonetaryCost, supportsAltitude, supportsSpeed, supportsBearing, powerRequirement, accuracy));
    }

    @Implementation
    protected void setTestProviderEnabled(String name, boolean enabled) {
        setProviderEnabled(name, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String name, Location location) {
        simulateLocation(name, location);
    }

    /** A provider that existed before keeps its state and last location, as the real one takes over. */
    @Implementation
    protected void removeTestProvider(String name) {
        if (added.remove(name)) {
            removeProvider(name);
        }
    }
}
