/*
 * Keeps track of whether a fragment is in single-location mode or route mode and saves that choice
 * in the "fake_gps" preferences under "MODE", so a subclass sees the last chosen mode after every
 * onResume. The default is single-location.
 */
package co.renrozo.fakegps;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class TwoModeFragment extends Fragment {

    public static final int FAKE_LOCATION = 0;
    public static final int FAKE_ROUTE = 1;

    protected int mode = FAKE_LOCATION;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getActivity().getSharedPreferences("fake_gps", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void switchToMode(int mode) {
        this.mode = mode;
        // commit writes the preference before returning, so the mode is saved when the next
        // onResume reads it. The editor is created in onCreate, so this must not be called before
        // onCreate.
        editor.putInt("MODE", mode).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        mode = sharedPreferences.getInt("MODE", FAKE_LOCATION);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
