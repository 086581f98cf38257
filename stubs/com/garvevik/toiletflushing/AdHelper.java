/*
 * Stands in for the ad service's helper. A small replacement: it shows no ad and fetches
 * nothing, it only keeps the ad container out of the layout.
 */
package com.garvevik.toiletflushing;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {

    /** No ad is loaded: the container stays empty and takes no space. */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh when the screen returns. */
    public static void onRestart() {
    }
}
