// Stand-in for the Mobile Ads banner, which cannot be served here: an empty view where nothing
// ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs; the real banner fetches one.
     */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner requested; no ad is served here");
    }
}
