package com.quabevel.mobilesheetspro.sync;

import android.bluetooth.BluetoothDevice;

/**
 * A group or peer seen by a sync driver: a Wi-Fi announcement (name, address and the group's
 * flags) or a discovered Bluetooth device.
 */
public class BluetoothDeviceEntry {
    String name;
    String address;
    int id;
    boolean allowSync;
    boolean allowMerge;
    boolean leader;
    boolean autoSync;
    int pageTurnMode;
    BluetoothDevice device;

    public BluetoothDeviceEntry(String name, String address, int id, boolean allowSync, boolean allowMerge,
                                boolean leader, boolean autoSync, int pageTurnMode) {
        this.name = name;
        this.address = address;
        this.id = id;
        this.allowSync = allowSync;
        this.allowMerge = allowMerge;
        this.leader = leader;
        this.autoSync = autoSync;
        this.pageTurnMode = pageTurnMode;
    }

    public BluetoothDeviceEntry(String name, BluetoothDevice device) {
        this.name = name;
        this.device = device;
        this.address = device.getAddress();
    }
}
