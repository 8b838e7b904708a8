/*
 * Commands a sync transport must support: discovery, connecting as a client, serving, stopping,
 * and lifecycle calls.
 */
package com.quabevel.mobilesheetspro.synclibrary;

public interface SyncControl {
    void reset();

    void startDiscovery();

    void connectTo(MergeTask info);
    void startServer(String source_name);

    void stopSession(boolean cancel);

    void resume();
    void pause();

    void close();
}
