/*
 * Shows a map on which the user picks a point by tapping, by typing an address that a loader
 * geocodes, or from one fix of the device's own location, and passes that point to MainActivity as
 * a mock location. In route mode the set-point button is pressed twice to record a start and then
 * an end point, formatted as "lat,lng" strings and handed to the activity to start a direction
 * service; drawPolyLine later draws the points it gets back. The saved mode and a shared "RUNNING"
 * preference decide which panel shows and whether the map is reset on resume. latitude and
 * longitude are the current point, written by taps, geocoding and location fixes and read by both
 * buttons.
 */
package co.renrozo.fakegps;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class MapFragment extends TwoModeFragment implements
        LoaderManager.LoaderCallbacks<List<Address>> {

    private MapView mapView;
    private GoogleMap mMap;
    private Marker mMarker;
    private double latitude;
    private double longitude;
    private AppCompatEditText mSearch;
    private Loader mLoader;
    private LocationManager mLocationManager;
    /**
     * Index 0 is the start and index 1 the end; directionStrs holds the same points as the text
     * sent to startDirectionService, and both arrays are filled only by the set-point button, so
     * they last only as long as this fragment instance.
     */
    private LatLng[] directions = new LatLng[2];
    private String[] directionStrs = new String[2];

    /**
     * Receives the search text after the typing delay, gives it to the GeoLoader and starts a
     * lookup; blank text is ignored, and so is text typed before onMapReady has created the
     * loader.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null || msg.obj == null
                    || mLoader == null
                    || msg.obj.toString().trim().length() == 0)
                return false;
            ((GeoLoader) mLoader).setAddress(msg.obj.toString());
            // Starts a new load for the address just set; onLoadFinished then moves the map to the
            // first result.
            mLoader.forceLoad();
            return false;
        }
    });

    private Button mSimulate;
    private Button mBtnSimulation;
    private View simulations;
    private View buttons;
    /**
     * 1 means the next set-point press records the start, 2 the end, 3 means both are set and
     * further presses do nothing. It starts at 0, so the button is inert until displayAsFakeRoute
     * or drawPolyLine sets it to 1.
     */
    private final AtomicInteger step = new AtomicInteger(0);
    private TextView tvStart;
    private TextView tvDest;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_map, container, false);
        mapView = (MapView) v.findViewById(R.id.map);
        // MapView needs each lifecycle call passed on: onCreate here, then onResume, onPause,
        // onDestroy and onLowMemory below.
        mapView.onCreate(savedInstanceState);
        mSearch = (AppCompatEditText) v.findViewById(R.id.location_search);

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Dropping the pending message before posting a new one means only text left
                // unchanged for 500 ms is geocoded, so typing "Paris" quickly sends one lookup
                // rather than five.
                mHandler.removeMessages(1);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(1, s.toString()), 500);
            }
        });


        Button mButton = (Button) v.findViewById(R.id.btn_set);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mocks the current point, which is 0,0 until a tap, a lookup or a location fix
                // sets it.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setMockLocation(latitude, longitude);
                }
            }
        });
        this.buttons = v.findViewById(R.id.layout_button);
        this.simulations = v.findViewById(R.id.layout_simulation);
        this.tvStart = (TextView) simulations.findViewById(R.id.start_location);
        this.tvDest = (TextView) simulations.findViewById(R.id.end_location);
        mBtnSimulation = (Button) v.findViewById(R.id.btn_simulation);
        mBtnSimulation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showQuickGuide();
                }
                // The mode is saved, so a later onResume reopens the route panel.
                switchToMode(FAKE_ROUTE);
                displayAsFakeRoute();
            }
        });

        ImageButton mBack = (ImageButton) simulations.findViewById(R.id.btn_back);
        mSimulate = (Button) simulations.findViewById(R.id.btn_simulate);
        Button mSet = (Button) simulations.findViewById(R.id.btn_set_point);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same result as displayAsFakeLocation: back to picking a single point.
                switchToMode(FAKE_LOCATION);
                simulations.setVisibility(View.GONE);
                buttons.setVisibility(View.VISIBLE);
            }
        });
        mSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the map set latitude and longitude, so each press records wherever the
                // user last tapped or searched.
                if (step.get() == 1) {
                    // Locale.ENGLISH keeps '.' as the decimal mark, so the comma in "lat,lng" is
                    // the only separator. Six fraction digits keep the point to about 0.1 m.
                    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
                    nf.setMaximumFractionDigits(6);
                    // For example, 48.8583701 becomes "48.85837": rounding to six digits gives
                    // 48.858370 and the trailing zero is dropped.
                    String myLatitude = nf.format(latitude);
                    String myLongitude = nf.format(longitude);

                    tvStart.setText(myLatitude + "," + myLongitude);
                    directions[0] = new LatLng(latitude, longitude);
                    directionStrs[0] = myLatitude + "," + myLongitude;
                    step.getAndIncrement();
                    MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_start))
                            .position(new LatLng(latitude, longitude))
                            .title("Start point");
                    // The marker is not kept in a field, so it stays until the map is cleared.
                    mMap.addMarker(markerOptions);

                } else if (step.get() == 2) {
                    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
                    nf.setMaximumFractionDigits(6);
                    String myLatitude = nf.format(latitude);
                    String myLongitude = nf.format(longitude);
                    tvDest.setText(myLatitude + "," + myLongitude);
                    directionStrs[1] = myLatitude + "," + myLongitude;
                    directions[1] = new LatLng(latitude, longitude);
                    // Simulate is enabled only here, after both strings are filled, so
                    // startDirectionService always gets a start and an end.
                    mSimulate.setEnabled(true);
                    step.getAndIncrement();
                    MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_end))
                            .position(new LatLng(latitude, longitude))
                            .title("End point");
                    mMap.addMarker(markerOptions);
                }
            }
        });
        return v;
    }

    /**
     * Used for geocode results. It also becomes the point the set button mocks, and the view zooms
     * to street level (16). mMarker moves only once it exists.
     */
    private void update(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16);
        if (mMarker != null) {
            mMarker.setPosition(new LatLng(latitude, longitude));
        }
        // Moves the camera smoothly rather than jumping as the resets below do.
        mMap.animateCamera(cameraUpdate);
    }

    /**
     * Reuses loader 0 if the LoaderManager still holds one, otherwise creates it through
     * onCreateLoader; the search handler drops text until mLoader is set.
     */
    private synchronized void initLoader() {
        mLoader = getLoaderManager().getLoader(0);
        if (mLoader == null) {
            mLoader = getLoaderManager().initLoader(0, null, this);
        }
    }

    private void displayAsFakeLocation() {
        buttons.setVisibility(View.VISIBLE);
        simulations.setVisibility(View.GONE);
    }

    private void displayAsFakeRoute() {
        buttons.setVisibility(View.GONE);
        simulations.setVisibility(View.VISIBLE);
        // When the flag is set, Simulate becomes a Stop button. Stop halts the service, resets the
        // map to one selectable marker at 0,0 seen from zoom 2, clears the search, then reruns
        // this method, which shows the idle panel only if the flag reads false by then.
        boolean running = getActivity().getSharedPreferences("fake_gps", Context.MODE_PRIVATE).getBoolean("RUNNING", false);
        if (running) {
            mSimulate.setEnabled(true);
            mSimulate.setText("Stop");
            mSimulate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).stopDirectionService();
                        if (mMap != null) {
                            mMap.clear();
                            MarkerOptions markerOptions = new MarkerOptions()
                                    .position(new LatLng(0, 0))
                                    .title("Selected point");
                            mMarker = mMap.addMarker(markerOptions);
                            latitude = 0;
                            longitude = 0;
                            mSearch.setText(null);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0D, 0D), 2));
                        }
                        displayAsFakeRoute();
                    }
                }
            });
        } else {
            // Idle state: labels are reset, Simulate stays disabled until both points are chosen
            // again, and picking restarts at the start point.
            tvStart.setText("Select source location");
            tvDest.setText("Select destination location");
            mSimulate.setEnabled(false);
            step.set(1);
            mSimulate.setText("Simulate");
            mSimulate.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 if (getActivity() != null) {
                                                     ((MainActivity) getActivity()).startDirectionService(directionStrs[0], directionStrs[1]);
                                                 }
                                             }
                                         }
            );
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // The map callback runs on every resume, so listeners and markers are set up again each
        // time the fragment comes back.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Creating the loader here means address searches only work once the map is ready.
                initLoader();
                mMap = googleMap;
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Taps only change the current point and move the selected marker; they do
                        // not mock anything until a button is pressed.
                        latitude = latLng.latitude;
                        longitude = latLng.longitude;
                        if (mMarker != null) {
                            mMarker.setPosition(latLng);
                        }
                    }
                });
                boolean running = getActivity().getSharedPreferences("fake_gps", Context.MODE_PRIVATE).getBoolean("RUNNING", false);
                if (running) {
                    // A running simulation keeps the map as it is, asks for one current fix and
                    // redraws the saved start and end markers on top.
                    setupLocation();
                    if (directions[0] != null) {
                        MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_start))
                                .position(new LatLng(directions[0].latitude, directions[0].longitude))
                                .title("Start point");
                        mMap.addMarker(markerOptions);
                    }
                    if (directions[1] != null) {
                        MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_end))
                                .position(new LatLng(directions[1].latitude, directions[1].longitude))
                                .title("End point");
                        mMap.addMarker(markerOptions);
                    }
                } else {
                    // Not running: the whole world is shown with one marker at 0,0. Setting the
                    // search to null fires afterTextChanged with empty text, which the handler
                    // ignores as blank.
                    mMap.clear();
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(0, 0))
                            .title("Selected point");
                    mMarker = mMap.addMarker(markerOptions);
                    latitude = 0;
                    longitude = 0;
                    mSearch.setText(null);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0D, 0D), 2));
                }
            }
        });

        // super.onResume has just reloaded mode from preferences, so the panel matches the last
        // switchToMode.
        if (mode == FAKE_LOCATION) {
            displayAsFakeLocation();
        } else {
            displayAsFakeRoute();
        }

    }

    /**
     * Asks once for a fine, high-power fix delivered on the main thread; nothing is requested
     * unless a location permission is granted, or the platform is older than API 23. On the fix, a
     * "Current point" marker becomes mMarker, so later taps move it, and the fix becomes the
     * current point.
     */
    private void setupLocation() {
        Criteria mCriteria = new Criteria();
        mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        mCriteria.setPowerRequirement(Criteria.POWER_HIGH);
        Looper mLooper = Looper.getMainLooper();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            mLocationManager.requestSingleUpdate(mCriteria, new CurrentLocation(
                    mLocationManager,
                    getActivity(),
                    new CurrentLocation.UpdateMap() {
                        @Override
                        public void onUpdate(Location location) {
                            MarkerOptions markerOptions = new MarkerOptions()
                                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                    .title("Current point");
                            mMarker = mMap.addMarker(markerOptions);
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }), mLooper);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public Loader<List<Address>> onCreateLoader(int id, Bundle args) {
        // The address is set later by the search handler, just before each forceLoad.
        return new GeoLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Address>> loader, List<Address> data) {
        // Only the first geocoding result is used; a null or empty list leaves the map and the
        // current point unchanged.
        if (data != null && data.size() > 0) {
            double lat = data.get(0).getLatitude();
            double lng = data.get(0).getLongitude();
            update(lat, lng);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Address>> loader) {
    }

    /**
     * Passes a location fix to UpdateMap, then unregisters itself; removeUpdates runs only under
     * the same permission test used for the request.
     */
    public static class CurrentLocation implements LocationListener {
        private final LocationManager locationManager;
        private final Context mContext;
        private final UpdateMap mUpdateMap;

        public CurrentLocation(LocationManager locationManager, Context mContext, UpdateMap updateMap) {
            this.locationManager = locationManager;
            this.mContext = mContext;
            this.mUpdateMap = updateMap;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (mUpdateMap != null) {
                mUpdateMap.onUpdate(location);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        public static interface UpdateMap {
            public void onUpdate(Location location);
        }
    }


    /**
     * Resets point picking to the start and replaces everything on the map, the start and end
     * markers included, with a cyan 20-pixel geodesic line through the response points in order. A
     * response without data or points, or a map not yet ready, leaves the map unchanged.
     */
    public void drawPolyLine(DirectionResponse response) {
        step.set(1);
        if (response.getmData() != null && response.getmData().getPoints() != null) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .geodesic(true)
                    .color(Color.parseColor("#00BCD4"))
                    .width(20);
            for (DirectionResponse.LocationInfo point : response.getmData().getPoints()) {
                polylineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }
            if (mMap != null) {
                mMap.clear();
                mMap.addPolyline(polylineOptions);
            }
        }
    }
}
