package com.quabevel.mobilesheetspro.synclibrary;

import android.bluetooth.BluetoothDevice;

/**
 * A device to sync the library with: found by Bluetooth discovery, by its Wi-Fi beacon, or typed
 * in. A Wi-Fi peer carries the sync settings that its beacon announced.
 */
public class MergeTask {
    public String name;
    public String address;
    public BluetoothDevice device;
    public int id;
    /** Found by discovery rather than typed in; a failed connection drops it from the list. */
    public boolean discovered = true;
    /** The peer's settings are unknown: ask the host for them when connecting. */
    public boolean requestSettings;
    public boolean compareMetadata;
    public boolean compareAllFiles;
    public boolean shareChanges;
    public boolean syncSets;
    public boolean syncAnnotations;
    public boolean readAnnotations;
    public boolean removeAnnotations;
    public boolean useExactMatch;
    public int matchThreshold;
    public int direction;

    public MergeTask(String name, BluetoothDevice device) {
        this.name = name;
        this.device = device;
        this.address = device.getAddress();
    }

    /** The flags come in the order that the beacon writes them. */
    public MergeTask(String name, String address, int id, boolean compareMetadata, boolean compareAllFiles,
            boolean shareChanges, boolean syncSets, boolean syncAnnotations, boolean readAnnotations,
            boolean removeAnnotations, boolean useExactMatch, int matchThreshold, int direction) {
        this.name = name;
        this.address = address;
        this.id = id;
        this.compareMetadata = compareMetadata;
        this.compareAllFiles = compareAllFiles;
        this.shareChanges = shareChanges;
        this.syncSets = syncSets;
        this.syncAnnotations = syncAnnotations;
        this.readAnnotations = readAnnotations;
        this.removeAnnotations = removeAnnotations;
        this.useExactMatch = useExactMatch;
        this.matchThreshold = matchThreshold;
        this.direction = direction;
    }
}
