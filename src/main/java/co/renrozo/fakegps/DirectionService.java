/*
 * Plays a route back as mock locations, one point every five seconds. actionStart flattens route
 * points into parallel latitude and longitude arrays in the start intent. onStartCommand hands
 * those arrays to a worker thread. For each point, updateLocation creates gps, network and fused
 * mock providers, pushes the point, waits briefly and removes the providers. RUNNING in the
 * fake_gps preferences is true while the service runs and false after it is destroyed, which lets
 * the activity tell that a route is playing.
 */
package co.renrozo.fakegps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

public class DirectionService extends Service {
    /**
     * Every point goes to all three provider names, the same list that MainActivity uses for a
     * single-point mock.
     */
    private static final String[] providers = {"gps", "network", "fused"};
    /**
     * The only thread that pushes route points. A new start replaces it, and onDestroy interrupts
     * it.
     */
    private Thread worker;

    /**
     * Index i in both arrays belongs to the same point. An empty list still starts the service,
     * and the worker then finds nothing to push and stops the service at once.
     */
    public final static void actionStart(Context context, List<DirectionResponse.LocationInfo> points) {
        final Intent i = new Intent(context, DirectionService.class);
        double[] latitudes = new double[points.size()];
        double[] longitudes = new double[points.size()];
        int index = 0;
        for (DirectionResponse.LocationInfo info : points) {
            latitudes[index] = info.getLatitude();
            longitudes[index] = info.getLongitude();
            index++;
        }
        i.putExtra("latitudes", latitudes);
        i.putExtra("longitudes", longitudes);
        context.startService(i);
    }

    public final static void actionStop(Context context) {
        final Intent i = new Intent(context, DirectionService.class);
        context.stopService(i);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Synchronized, so an interrupted old worker and a new one never push points at the same time.
     */
    private synchronized void updateLocation(double lat, double lng) {
        // mock to multiple provider to make it reliable
        final MockLocationProvider[] mocks = new MockLocationProvider[providers.length];
        for (int i = 0; i < mocks.length; i++) {
            mocks[i] = new MockLocationProvider(providers[i], getBaseContext());
        }

        for (MockLocationProvider mock : mocks) {
            mock.pushLocation(lat, lng);
        }

        try {
            // The providers stay registered for 100 ms after the push and are then shut down.
            // Restoring the interrupt flag makes the worker's next five-second sleep throw at
            // once, so an interrupted worker ends after its current point.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        for (MockLocationProvider mock : mocks) {
            mock.shutdown();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The loop below is bounded by both lengths, so arrays of different sizes stop at the
        // shorter one.
        final double[] latitudes = intent.getDoubleArrayExtra("latitudes");
        final double[] longitudes = intent.getDoubleArrayExtra("longitudes");
        Log.v("FakeGPS", "start update in background");
        SharedPreferences preferences = getSharedPreferences("fake_gps", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, so the activity's next read of RUNNING sees true.
        editor.putBoolean("RUNNING", true);
        editor.commit();

        // A repeated start replaces the running route. The old worker ends at its next sleep, and
        // the new one begins again from the first point.
        if (worker != null) {
            worker.interrupt();
        }
        worker = new Thread() {
            @Override
            public void run() {
                // update location from list
                for (int i = 0; i < latitudes.length && i < longitudes.length; i++) {
                    updateLocation(latitudes[i], longitudes[i]);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker without calling stopSelf, because whoever
                        // interrupted it is already replacing it or destroying the service.
                        return;
                    }
                }

                shutdown();
            }
        };

        worker.start();
        // With START_NOT_STICKY, the system does not recreate the service with these points if the
        // process is killed.
        return START_NOT_STICKY;
    }

    private void shutdown() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("FakeGPS", "stop service");
        // Interrupting makes the worker stop at its next sleep, but a point already being pushed
        // still finishes.
        if (worker != null) {
            worker.interrupt();
        }
        SharedPreferences preferences = getSharedPreferences("fake_gps", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("RUNNING", false);
        editor.commit();
    }
}
