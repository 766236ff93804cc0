/*
 * Geocodes a place name into at most five matching addresses, working off the main thread. The
 * name must be set with setAddress before the load starts. The result is null when the geocoder
 * throws an IOException, so callers must handle both null and an empty list.
 */
package co.renrozo.fakegps;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class GeoLoader extends AsyncTaskLoader<List<Address>> {
    private final Geocoder geocoder;
    private String address;

    public GeoLoader(Context context) {
        super(context);

        geocoder = new Geocoder(context);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public List<Address> loadInBackground() {
        // get addresses matching the location name
        List<Address> addresses = null;
        try {
            Log.v("FakeGPS", "get address in background " + address);
            addresses = geocoder.getFromLocationName(address, 5);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return addresses;
    }

}
