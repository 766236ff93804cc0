/*
 * Tests the announcement dialog, which HotNewFragment shows under the tag "hot-new" when the
 * backend's /notice flag is on. Each test starts its own Backend because the flag must differ.
 * settle waits a fixed second, so the tests can assert that the dialog has not appeared and not
 * only wait for it to appear. The dialog reappears on each resume until "Got it" stores NOTICE =
 * true in the "fake_gps" preferences.
 */
package co.renrozo.fakegps;

import android.app.Dialog;
import android.content.Context;

import host.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static co.renrozo.fakegps.Launcher.launch;
import static co.renrozo.fakegps.Launcher.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Returns null when the fragment is absent, so a null here means that no announcement is
     * attached.
     */
    private static Dialog announcement(MainActivity activity) {
        HotNewFragment hotNew = (HotNewFragment) activity.getFragmentManager().findFragmentByTag("hot-new");
        return hotNew == null ? null : hotNew.getDialog();
    }

    /** Gives the /notice answer time to arrive. */
    private static void settle() {
        // The condition turns true after one second of wall-clock time. Until then waitFor keeps
        // idling the looper, which lets a late /notice answer arrive before absence is asserted.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void announcementShowsOnEachResumeUntilGotIt() throws Exception {
        backend = Launcher.start(true);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        waitFor(() -> announcement(activity) != null);
        // The reminder button only dismisses the dialog for now, and the next resume shows it
        // again.
        announcement(activity).findViewById(R.id.btn_reminder).performClick();
        settle();
        assertNull(announcement(activity));

        controller.pause().resume();
        waitFor(() -> announcement(activity) != null);
        // If the activity pauses before the answer is handled, the dialog does not appear while
        // paused.
        controller.pause();
        settle();
        assertNull(announcement(activity));

        controller.resume();
        waitFor(() -> announcement(activity) != null);
        announcement(activity).findViewById(R.id.btn_got_it).performClick();
        // "Got it" stores the flag at once, so the next resume shows nothing.
        assertTrue(activity.getSharedPreferences("fake_gps", Context.MODE_PRIVATE).getBoolean("NOTICE", false));
        controller.pause().resume();
        settle();
        assertNull(announcement(activity));
    }

    @Test
    public void noAnnouncementWhenFlagIsOff() throws Exception {
        backend = Launcher.start(false);
        MainActivity activity = launch().get();
        settle();
        assertNull(announcement(activity));
    }
}
