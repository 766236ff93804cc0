/*
 * Builds the About dialog: the app name as its title, "Version " plus the package's versionName as
 * its message, and a Close button whose null listener only dismisses the dialog.
 */
package co.renrozo.fakegps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AboutUsFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If the package lookup fails, this empty default remains and the message reads just
        // "Version ".
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new AlertDialog.Builder(getActivity(), R.style.MyDialog)
                .setTitle(R.string.app_name)
                .setMessage("Version " + version)
                .setPositiveButton("Close", null)
                .create();
    }
}
