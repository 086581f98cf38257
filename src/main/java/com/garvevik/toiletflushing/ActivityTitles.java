package com.garvevik.toiletflushing;

import android.content.Context;

/** Titles of the app's screens, by their index in R.array.activity_000_classes. */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The screen's title, or the app's name for an index that is not listed. */
    public static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Any index out of range, negative ones included, falls back to the app's name instead of
        // throwing.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
