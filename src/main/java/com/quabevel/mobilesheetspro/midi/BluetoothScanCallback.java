/*
 * Opens each newly seen scanned device as a MIDI device through the shared manager, then records
 * its address and name in the manager's two lookup maps so that a mapped device is not opened
 * again.
 */
package com.quabevel.mobilesheetspro.midi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

class BluetoothScanCallback extends ScanCallback {
    final MidiDeviceManager manager;

    BluetoothScanCallback(MidiDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScanFailed(int errorCode) {
        // A failed scan only clears the manager's scanning flag; no retry is made here.
        manager.scanning = false;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();
        if (!manager.aliasToName.containsKey(device.getAddress())) {
            try {
                manager.midiManager.openBluetoothDevice(device, manager, manager.midiCallbackHandler);
                // The maps are written only after the open call returns, so a device whose open
                // throws stays unmapped and is tried again on a later scan result.
                manager.aliasToName.put(device.getAddress(), device.getName());
                manager.nameToAlias.put(device.getName(), device.getAddress());
            } catch (Exception ignored) {
            }
        }
    }
}
