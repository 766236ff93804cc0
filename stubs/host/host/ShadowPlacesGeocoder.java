// Host stand-in: Robolectric has no synchronous Geocoder.getFromLocationName, so this shadow
// answers it from the small list of named places in places.csv (name,latitude,longitude).
package host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        try (BufferedReader places = new BufferedReader(new InputStreamReader(
                ShadowPlacesGeocoder.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = places.readLine()) != null && found.size() < maxResults) {
                String[] place = line.split(",");
                // Matches only a whole place name from places.csv, ignoring case; Android's
                // Geocoder resolves free text through a geocoding service.
                if (place[0].equalsIgnoreCase(locationName.trim())) {
                    Address address = new Address(Locale.getDefault());
                    address.setFeatureName(place[0]);
                    address.setLatitude(Double.parseDouble(place[1]));
                    address.setLongitude(Double.parseDouble(place[2]));
                    found.add(address);
                }
            }
        }
        return found;
    }
}
