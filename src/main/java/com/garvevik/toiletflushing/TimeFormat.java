/*
 * Turns millisecond counts into short minutes-and-seconds text.
 */
package com.garvevik.toiletflushing;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as minutes and seconds, "m:ss". */
    public static String format(int milliseconds) {
        // Integer division truncates, so 125999 ms is 125 s and is shown as 2:05.
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
