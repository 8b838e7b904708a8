package com.quabevel.mobilesheetspro.storage.core.base;

/** Argument checks. */
public final class Checks {
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
