package com.garvevik.toiletflushing;

/** Holds the action that blinks a view; the screen builds it, nothing in this app starts it. */
public class BlinkTimer {
    private final Runnable blink;

    public BlinkTimer(Runnable blink) {
        this.blink = blink;
    }
}
