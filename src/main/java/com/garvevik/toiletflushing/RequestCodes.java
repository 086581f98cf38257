package com.garvevik.toiletflushing;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for pending intents, a new one each call. */
public final class RequestCodes {
    /**
     * The first code handed out is 1001.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so callers on different threads never get the same code until the int wraps.
        return lastCode.incrementAndGet();
    }
}
