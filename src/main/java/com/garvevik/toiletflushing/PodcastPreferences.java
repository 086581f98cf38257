package com.garvevik.toiletflushing;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The chosen source mode, STREAM until another is saved under "audio_source_mode". */
    public static AudioSourceMode getSourceMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("audio_source_mode", AudioSourceMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the saved name matches no AudioSourceMode
        // constant, so those constants must keep their names.
        return AudioSourceMode.valueOf(mode);
    }
}
