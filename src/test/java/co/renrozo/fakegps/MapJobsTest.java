/*
 * Robolectric tests of the main map screen. A fresh Backend with the announcement turned off runs
 * for each test, so no announcement dialog competes with the dialogs that the tests read through
 * getLatestDialog. The tests cover the starting layout, setting a tapped or searched point as a
 * mock GPS fix, the prompt shown when mocking is not allowed, the route panel and its guide
 * dialog, and the menu. press and message are reused by RouteSimulationTest.
 */
package co.renrozo.fakegps;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import host.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static co.renrozo.fakegps.Launcher.launch;
import static co.renrozo.fakegps.Launcher.map;
import static co.renrozo.fakegps.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Launcher.start(false);
    }

    @After
    public void stopBackend() {
        // Stopping frees the fixed port so that the next test's Launcher.start can bind it again.
        backend.stop();
    }

    @Test
    public void startShowsMapScreenWithActionBarAndMenu() {
        MainActivity activity = launch().get();
        // The map fragment is found by its tag "maps-fragment" and must sit in content_holder.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("maps-fragment");
        assertTrue(fragment instanceof MapFragment);
        assertEquals(R.id.content_holder, fragment.getId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_set).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_simulation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_simulation).getVisibility());
        // The map starts with a single "Selected point" marker at index 0.
        assertEquals("Selected point", map(activity).getMarkers().get(0).getTitle());
        assertEquals("Fake GPS", activity.getSupportActionBar().getTitle());
        assertEquals(0f, activity.getSupportActionBar().getElevation(), 0);
        // RoboMenu lets the options menu inflate without a real action bar, so only the presence
        // of the two items is checked.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.list));
        assertNotNull(menu.findItem(R.id.info));
    }

    @Test
    public void setMocksTappedPointOnGps() {
        MainActivity activity = launch().get();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        List<Location> delivered = new ArrayList<>();
        // Fixes reach this listener through the main looper, so they appear in delivered only
        // after the looper is idled, which waitFor does.
        locationManager.requestLocationUpdates("gps", 0, 0, delivered::add, Looper.getMainLooper());

        // A click moves the selected marker at once; no looper idle is needed before reading its
        // position.
        map(activity).click(new LatLng(10.5, 106.25));
        assertEquals(10.5, map(activity).getMarkers().get(0).getPosition().latitude, 0);
        activity.findViewById(R.id.btn_set).performClick();
        waitFor(() -> "Done!".equals(ShadowToast.getTextOfLatestToast()));

        // Exactly one fix arrives, so one press of Set pushes a single location.
        assertEquals(1, delivered.size());
        assertEquals(10.5, delivered.get(0).getLatitude(), 0);
        assertEquals(106.25, delivered.get(0).getLongitude(), 0);
    }

    @Test
    public void setWithoutMockPermissionAsksToAllowIt() {
        MainActivity activity = launch().get();
        // Sets the mock-location app-op to MODE_ERRORED for this app, which is the value
        // checkAllowMock reads on M and later.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);

        activity.findViewById(R.id.btn_set).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please allow application to set mock location", message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button leads to developer settings. No toast appears because nothing was
        // mocked.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void searchMovesMarkerAndCameraAfterTypingStops() {
        MainActivity activity = launch().get();
        TextView search = (TextView) activity.findViewById(R.id.location_search);
        search.setText("   ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        search.setText("eiffel");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        search.setText("eiffel tower");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        GoogleMap map = map(activity);
        // A zoom of 16 marks the moment the lookup result is applied. The target and marker
        // coordinates are checked only after that.
        waitFor(() -> map.getCamera().zoom == 16);
        assertEquals(48.8584, map.getCamera().target.latitude, 0);
        assertEquals(2.2945, map.getMarkers().get(0).getPosition().longitude, 0);
        assertEquals(1, ShadowLog.getLogsForTag("FakeGPS").stream().filter(log -> log.msg.startsWith("get address")).count());

        activity.findViewById(R.id.btn_set).performClick();
        waitFor(() -> "Done!".equals(ShadowToast.getTextOfLatestToast()));
        // The last known gps location shows that Set mocked the searched point, not a tapped one.
        Location mocked = ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation("gps");
        assertEquals(48.8584, mocked.getLatitude(), 0);
    }

    @Test
    public void routePanelSetsStartThenEndAndRemembersMode() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btn_simulation).performClick();
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        // Even "Read Later" opens the route panel, and the main button row is then hidden.
        press(guide, DialogInterface.BUTTON_NEGATIVE); // Read Later
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_simulation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_button).getVisibility());

        // After pause and resume the panel is still visible, so the screen keeps its route mode
        // across a resume.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_simulation).getVisibility());
        View simulate = activity.findViewById(R.id.btn_simulate);
        map(activity).click(new LatLng(48.85837, 2.29461));
        // The first Set Point takes the start. Simulate stays disabled until an end is set as
        // well.
        activity.findViewById(R.id.btn_set_point).performClick();
        assertFalse(simulate.isEnabled());
        map(activity).click(new LatLng(48.86, 2.3));
        activity.findViewById(R.id.btn_set_point).performClick();
        // Both fields show the tapped coordinates as "lat,lng". Markers 1 and 2 are added after
        // the selected marker at index 0.
        assertEquals("48.85837,2.29461", ((TextView) activity.findViewById(R.id.start_location)).getText().toString());
        assertEquals("48.86,2.3", ((TextView) activity.findViewById(R.id.end_location)).getText().toString());
        assertEquals("Start point", map(activity).getMarkers().get(1).getTitle());
        assertEquals("End point", map(activity).getMarkers().get(2).getTitle());
        assertTrue(simulate.isEnabled());

        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_button).getVisibility());
        activity.findViewById(R.id.btn_simulation).performClick();
        // After "Understand", pressing the simulation button again shows no new guide: the latest
        // dialog is still the one that was dismissed.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // Understand
        Dialog understood = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btn_simulation).performClick();
        assertEquals(understood, ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuOpensDeveloperSettingsAndAbout() {
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.list);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.info);
        // Idling lets the fragment transaction commit, so the "about-us" fragment can be found by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog about = ((AboutUsFragment) activity.getFragmentManager().findFragmentByTag("about-us")).getDialog();
        assertTrue(about.isShowing());
        // "1.0" is the versionName of the package under test, read by AboutUsFragment.
        assertEquals("Version 1.0", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    /** Presses a dialog button; the dialog runs its listener from the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        // Reads the body text from the standard android.R.id.message view that AlertDialog uses.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
