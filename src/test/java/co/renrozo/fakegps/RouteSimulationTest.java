/*
 * Route simulation tests. The simulate helper picks two points and presses Simulate. The app then
 * obtains a client key, which the Backend pushes back through Launcher.deliver, requests a
 * direction, draws the line, sets RUNNING in the "fake_gps" preferences and starts
 * DirectionService. Robolectric only records started services, so tests that need the movement
 * build DirectionService themselves from the recorded intent. Other tests swap the Backend for a
 * key that is not issued, for no server, or for a server that always answers HTTP 500, and check
 * that every progress dialog closes.
 */
package co.renrozo.fakegps;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import host.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static co.renrozo.fakegps.Launcher.launch;
import static co.renrozo.fakegps.Launcher.map;
import static co.renrozo.fakegps.Launcher.waitFor;
import static co.renrozo.fakegps.MapJobsTest.message;
import static co.renrozo.fakegps.MapJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteSimulationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the preferences the app itself writes, so RUNNING can be both read and preset
     * here.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("fake_gps", Context.MODE_PRIVATE);
    private Backend backend;
    private HttpServer failing;

    @Before
    public void startBackend() throws Exception {
        backend = Launcher.start(false);
    }

    @After
    public void stopBackend() {
        backend.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    /** Picks start 48.858,2.294 and end 48.859,2.295 in the route panel and presses Simulate. */
    private MainActivity simulate(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btn_simulation).performClick();
        // Pressing "Understand" on the guide dialog opens the route panel.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        map(activity).click(new LatLng(48.858, 2.294));
        activity.findViewById(R.id.btn_set_point).performClick();
        map(activity).click(new LatLng(48.859, 2.295));
        activity.findViewById(R.id.btn_set_point).performClick();
        activity.findViewById(R.id.btn_simulate).performClick();
        return activity;
    }

    @Test
    public void simulateDrawsRouteAndServiceMovesAlongIt() {
        MainActivity activity = simulate(launch());
        waitFor(() -> preferences.getBoolean("RUNNING", false));
        List<LatLng> line = map(activity).getPolylines().get(0).getPoints();
        // Start and end lie about 111 m north and 73 m east of each other, about 133 m in all.
        // That is under the backend's 200 m step, so ceil gives one step and the line has just its
        // two end points.
        assertEquals(2, line.size());
        assertEquals(48.859, line.get(1).latitude, 1e-9);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<Location> delivered = new ArrayList<>();
        locationManager.requestLocationUpdates("gps", 0, 0, delivered::add, Looper.getMainLooper());
        // The intent the app started is replayed into a service built here, because Robolectric
        // does not run started services.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<DirectionService> service = Robolectric.buildService(DirectionService.class, started).create().startCommand(0, 1);
        // The service stops itself once it has moved through every point of the route.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // Two fixes arrive, one per route point: the origin first, then the destination.
        assertEquals(2, delivered.size());
        assertEquals(48.858, delivered.get(0).getLatitude(), 1e-9);
        assertEquals(2.295, delivered.get(1).getLongitude(), 1e-9);
        assertFalse(preferences.getBoolean("RUNNING", true));
    }

    @Test
    public void directionErrorShowsMessageAndFailedRequestClosesProgress() throws Exception {
        backend.stop();
        // The new Backend binds the same port but pushes the key "expired", which it never issued,
        // so /direction answers code 1 with "invalid client key".
        backend = new Backend(Integer.getInteger(Launcher.PORT), false,
                (token, data) -> Launcher.deliver(token, Collections.singletonMap("client_key", "expired")));
        MainActivity activity = simulate(launch());
        waitFor(() -> "Error: invalid client key".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(preferences.getBoolean("RUNNING", false));

        // With no server listening, the next request fails to connect, and the progress dialog
        // still has to close.
        backend.stop();
        activity.findViewById(R.id.btn_simulate).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void errorStatusFromBackendClosesProgress() throws Exception {
        // The port is reused because the app has been given this backend's URL.
        int port = backend.port();
        backend.stop();
        // The 500 answer makes the access request fail, and its dialog must close.
        failing = failing(port);
        MainActivity activity = simulate(launch());
        Dialog access = ShadowDialog.getLatestDialog();
        waitFor(() -> !access.isShowing());
        failing.stop(0);

        AtomicReference<Map<String, String>> pushed = new AtomicReference<>();
        backend = new Backend(port, false, (token, data) -> pushed.set(data));
        activity.findViewById(R.id.btn_simulate).performClick();
        Dialog direction = ShadowDialog.getLatestDialog();
        waitFor(() -> pushed.get() != null);
        backend.stop();
        failing = failing(port);
        Launcher.deliver("", pushed.get());
        waitFor(() -> !direction.isShowing());
    }

    @Test
    public void stoppedOrRestartedServiceMovesNoFurther() throws Exception {
        simulate(launch());
        waitFor(() -> preferences.getBoolean("RUNNING", false));
        List<Location> delivered = new ArrayList<>();
        ((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates("gps", 0, 0, delivered::add, Looper.getMainLooper());
        // The first start command leads to one fix. A second start command, with startId 2, leads
        // to exactly one more.
        ServiceController<DirectionService> service = Robolectric.buildService(DirectionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> delivered.size() == 1);
        service.startCommand(0, 2);
        waitFor(() -> delivered.size() == 2);
        service.destroy();
        // After destroy, 5.5 s pass without the looper running, then one idle delivers anything
        // queued. The count must still be 2.
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, delivered.size());
    }

    @Test
    public void freshScreenWhileRouteRunsTakesTapAndSearchBeforeFix() {
        // RUNNING is preset before launch, so the fresh screen opens as if a route were already
        // running and has no location fix yet.
        preferences.edit().putBoolean("RUNNING", true).commit();
        MainActivity activity = launch().get();
        map(activity).click(new LatLng(10.5, 106.25));
        ((TextView) activity.findViewById(R.id.location_search)).setText("eiffel tower");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> map(activity).getCamera() != null);
        assertEquals(48.8584, map(activity).getCamera().target.latitude, 0);
    }

    @Test
    public void runningRouteReadsStopWhichStopsServiceAndResetsMap() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = simulate(controller);
        waitFor(() -> preferences.getBoolean("RUNNING", false));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = map(activity);
        Location fix = new Location("gps");
        fix.setLatitude(48.8585);
        fix.setLongitude(2.2945);
        // A simulated gps fix makes the running route add a "Current point" marker after the start
        // and end markers.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Start point,End point,Current point", titles(map));

        Button stop = (Button) activity.findViewById(R.id.btn_simulate);
        assertEquals("Stop", stop.getText().toString());
        stop.performClick();
        // Stop clears RUNNING, stops DirectionService, leaves only the selected marker, sets the
        // camera to zoom 2 and relabels the button.
        assertFalse(preferences.getBoolean("RUNNING", true));
        assertEquals(DirectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Selected point", titles(map));
        assertEquals(2, map.getCamera().zoom, 0);
        assertEquals("Simulate", stop.getText().toString());
    }

    @Test
    public void backAsksBeforeQuittingRunningRoute() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = simulate(controller);
        waitFor(() -> preferences.getBoolean("RUNNING", false));

        activity.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(confirm).startsWith("If you quit application, simulation will be stopped"));
        // The negative answer keeps the activity. The positive one finishes it, and destroying the
        // activity stops DirectionService.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertEquals(DirectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** A server on the backend's port that answers every request with HTTP 500 and no body. */
    private static HttpServer failing(int port) throws IOException {
        // Binding works only after the Backend on this port has been stopped, otherwise the port
        // is still taken.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String titles(GoogleMap map) {
        // Joins the marker titles with commas in the map's marker order, for example "Start
        // point,End point,Current point".
        return map.getMarkers().stream().map(Marker::getTitle).collect(Collectors.joining(","));
    }
}
