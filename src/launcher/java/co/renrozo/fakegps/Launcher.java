/*
 * Runs the app inside Robolectric as a JUnit test, and the tests reuse its helpers. main hands the
 * class to JUnitCore. start brings up a Backend on loopback, records its port and URL in system
 * properties and grants location permissions. launch then builds MainActivity, and waitFor drives
 * the main looper while background HTTP threads finish. deliver is the bridge that the Backend
 * calls from its own thread to put push data into the app's messaging service. start must come
 * before launch, and each Backend must be stopped so that the next one can bind the same port.
 */
package co.renrozo.fakegps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.renrozo.fakegps.services.MyFirebaseMessagingService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import host.Backend;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs FakeGPSApplication and MainActivity in Robolectric, the app's host here, with the
 * backend replacement on loopback, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * System property for the backend port. When it is unset, Integer.getInteger gives 0 and the
     * first Backend binds a free port. start then writes the real port back, so every later
     * Backend in the same JVM binds that same port.
     */
    static final String PORT = "fakegps.backend.port";

    public static void main(String[] args) {
        // Going through JUnitCore lets RobolectricTestRunner build the Android environment before
        // run() starts. The exit code is 0 only when the run succeeds.
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        Backend backend = start(true);
        MainActivity activity = launch().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        print(activity.getWindow().getDecorView());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        System.out.println("Dialog:");
        print(dialog);
        backend.stop();
    }

    /**
     * Starts the backend replacement (announcement flag as given) and points the app at it, with
     * the location permissions that the user granted; pushes reach the app's messaging service.
     */
    public static Backend start(boolean notice) throws IOException {
        Backend backend = new Backend(Integer.getInteger(PORT, 0), notice, Launcher::deliver);
        System.setProperty(PORT, String.valueOf(backend.port()));
        System.setProperty("fakegps.backend", backend.url());
        // Because the permissions are granted on the shadow application, the app finds both
        // location permissions already held and no prompt appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return backend;
    }

    /** Starts MainActivity, as the home screen does, and lets its map get ready. */
    public static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible. The
        // idle() that follows runs the tasks those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The map that MapFragment shows. */
    public static GoogleMap map(Activity activity) {
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /** Google Play services' part: starts the app's messaging service with the push's data. */
    static void deliver(String pushToken, Map<String, String> data) {
        // The Backend calls this from its HTTP server thread. Posting moves the service work onto
        // the main looper, where it runs on the next idle, for example inside waitFor.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
            // Each data entry becomes a string extra, so {"client_key": key} arrives as the extra
            // client_key.
            data.forEach(intent::putExtra);
            // Runs the whole service lifecycle at once: create, a single start command with
            // startId 1, then destroy.
            Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1).destroy();
        });
    }

    /** Runs the main looper, as the device does, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 30 s deadline is wall-clock time, because the awaited work runs on real threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round runs everything queued on the main looper, then sleeps 20 ms so that
            // background threads can post more. The condition is checked before the first round,
            // so a condition that already holds costs nothing.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Walks the view tree depth-first and skips any view that is not VISIBLE together with its
     * whole subtree. Button is tested before TextView because Button is a subclass of TextView,
     * and it is printed as [text] even when its text is empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
