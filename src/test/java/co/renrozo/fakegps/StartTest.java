package co.renrozo.fakegps;

import android.app.Fragment;
import android.view.Menu;
import android.view.View;

import host.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static co.renrozo.fakegps.Launcher.launch;
import static co.renrozo.fakegps.Launcher.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Launcher.start(false);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void startShowsMapScreenWithActionBarAndMenu() {
        MainActivity activity = launch().get();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("maps-fragment");
        assertTrue(fragment instanceof MapFragment);
        assertEquals(R.id.content_holder, fragment.getId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_set).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_simulation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_simulation).getVisibility());
        assertEquals("Selected point", map(activity).getMarkers().get(0).getTitle());
        assertEquals("Fake GPS", activity.getSupportActionBar().getTitle());
        assertEquals(0f, activity.getSupportActionBar().getElevation(), 0);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.list));
        assertNotNull(menu.findItem(R.id.info));
    }
}
