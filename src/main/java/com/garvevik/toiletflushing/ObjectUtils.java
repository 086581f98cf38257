package com.garvevik.toiletflushing;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equal(Object first, Object second) {
        // Otherwise first's equals decides, so the order of arguments can matter.
        return first == null ? second == null : first.equals(second);
    }
}
