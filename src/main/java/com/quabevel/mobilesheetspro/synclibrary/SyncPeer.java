/*
 * Holds one sync partner's name together with either its Bluetooth socket or its address,
 * depending on the constructor used; the fields are public, so the name can be filled in later.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.bluetooth.BluetoothSocket;

public class SyncPeer {
    public String name;
    public String address;
    public BluetoothSocket socket;

    public SyncPeer(String name, BluetoothSocket socket) {
        this.name = name;
        this.socket = socket;
    }

    public SyncPeer(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
