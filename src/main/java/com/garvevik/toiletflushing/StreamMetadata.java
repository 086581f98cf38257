package com.garvevik.toiletflushing;

/**
 * What a track-info lookup found: a stream server's listener figures and song title, or the
 * title a media file carries. The shared empty instance stands for "nothing could be read".
 */
public class StreamMetadata {
    /**
     * Shared, so every empty result is this same object.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    public StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** A metadata carrying only a title, as media files give it. */
    public StreamMetadata(String streamTitle) {
        // All listener figures and the bitrate are zero.
        this(0, 0, 0, 0, 0, 0, streamTitle);
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** Never null; empty when the source named no title. */
    public String getStreamTitle() {
        return this.streamTitle;
    }
}
