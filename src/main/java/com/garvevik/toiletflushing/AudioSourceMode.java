package com.garvevik.toiletflushing;

/** Whether remote sounds are streamed or downloaded to the cache before they play. */
public enum AudioSourceMode {
    STREAM,
    DOWNLOAD
}
