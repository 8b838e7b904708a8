/*
 * Holds a sync peer's name plus either a Bluetooth socket or an address; each constructor sets
 * only one of them, leaving the other null.
 */
package com.quabevel.mobilesheetspro.sync;

import android.bluetooth.BluetoothSocket;

public class SyncTarget {
    String name;
    String address;

    BluetoothSocket socket;

    public SyncTarget(String name, BluetoothSocket socket) {
        this.name = name;
        this.socket = socket;
    }

    public SyncTarget(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
