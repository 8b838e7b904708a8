package com.quabevel.mobilesheetspro.core;

/**
 * Whether the library list waits for a refresh once the reader closes; the library consumes it.
 */
public class RefreshState {
    boolean pending = false;

    public boolean isPending() {
        return pending;
    }

    public void clear() {
        pending = false;
    }
}
