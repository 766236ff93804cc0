/*
 * Creates the shared InternalBroadcast when the app starts. A static block turns on AppCompat
 * vector drawables from resources once, when the class loads.
 */
package co.renrozo.fakegps;

import android.app.Application;
import android.support.v7.app.AppCompatDelegate;

public class FakeGPSApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        InternalBroadcast.getBroadcast();
    }

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
