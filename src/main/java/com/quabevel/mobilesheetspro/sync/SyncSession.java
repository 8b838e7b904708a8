/*
 * Declares the operations a sync session exposes to its callers. They cover its lifecycle (start,
 * connect, pause, stopSync, disconnect, finish, close, reset), a device and peer list keyed by
 * integer ids with per-id flags, the current song and page with optional setlist data, and group
 * settings. Implementations decide the call order and threading.
 */
package com.quabevel.mobilesheetspro.sync;

import com.quabevel.mobilesheetspro.database.Setlist;

public interface SyncSession {
    void close();

    void addDevice(int id, String group, int mode, int song);

    void removePeer(int device);

    void updateDevice(int id, String group, String model, int flags, String name, int connected, String ip, String help);

    void setPage(int song, int page);

    void setFlag(int id, boolean value);

    void setMode(int mode);

    void notifyChange();

    void setPageData(Setlist sl, int song, int page);

    void addPeer(BluetoothDeviceEntry peer);

    void setPeerFlag(int id, boolean value);

    void setGroupInfo(String groupname, String ownerName);

    void reset();

    void disconnect();

    void pause();

    void stopSync();

    void applySettings(String groupName, boolean canSync, boolean canForward,
                       boolean autoJoin, boolean pauseEnabled, boolean leader,
                       boolean autoSync, int pageTurnMode);

    void sendUpdate();

    boolean isRunning();

    void refresh();

    void setPageFlags(int song, int page, boolean value);

    void setEnabled(boolean enabled);

    void finish();

    void connect();

    void start();
}
