/*
 * Shows the announcement as a full-screen, transparent dialog with a tappable download link. The
 * reminder button only closes it, so a later notice check can show it again. The got-it button
 * stores NOTICE as true in the fake_gps preferences, and MainActivity reads that value before it
 * shows the dialog.
 */
package co.renrozo.fakegps;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class HotNewFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the title bar, and the theme from the MyDialog style is applied
        // to the dialog window.
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_hot_new, container, false);
        //Display download text
        TextView tv = (TextView) v.findViewById(R.id.download_at);
        // The link movement method is what makes the anchor in the HTML text open when tapped.
        // Without it, the link shows as styled text that does nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(Html.fromHtml("Download <a href=\"https://downloads.example/tool\">Pokemon Tool</a>."));
        tv.setClickable(true);

        // Register for get reminder click
        Button remind = (Button) v.findViewById(R.id.btn_reminder);
        remind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without storing anything, so the notice is still treated as
                // unread.
                dismiss();
            }
        });
        // Register for get It clicked
        Button read = (Button) v.findViewById(R.id.btn_got_it);
        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mark application read the notice
                SharedPreferences preferences = getActivity().getSharedPreferences("fake_gps", Context.MODE_PRIVATE);
                // commit writes before the dialog closes, so the check on the next resume already
                // sees NOTICE as true.
                preferences.edit().putBoolean("NOTICE", true).commit();
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, so the window is only
        // adjusted when a dialog exists.
        if (dialog != null) {
            // This is done in onStart because the dialog window exists by then, and MATCH_PARENT
            // in both directions makes it cover the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // style the dialog background to make it completely transparent
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
