/*
 * Receives Bluetooth broadcasts and passes the results to the shared ConnectionManager. Found
 * devices are filtered by name and device class, then handed to the driver only when it is a
 * BluetoothSyncSession. Scan-mode changes start or end group forming, and the end of discovery
 * stops the manager's wait. The manager keeps the last scan mode seen, so each broadcast is judged
 * against the one before it.
 */
package com.quabevel.mobilesheetspro.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The BroadcastReceiver that listens for discovered devices, scan mode changes and
 * the end of discovery
 */
class BluetoothReceiver extends BroadcastReceiver {

    final ConnectionManager manager;

    BluetoothReceiver(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothClass deviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);

            // Devices with no name or no class are dropped, so the driver only sees entries it can
            // label.
            if (device == null || device.getName() == null || deviceClass == null)
                return;

            int majorClass = deviceClass.getMajorDeviceClass();
            // Only computer, misc, phone and uncategorized major classes pass; any other class,
            // such as audio or wearable, is ignored.
            if (majorClass != BluetoothClass.Device.Major.COMPUTER &&
                    majorClass != BluetoothClass.Device.Major.MISC &&
                    majorClass != BluetoothClass.Device.Major.PHONE && majorClass != BluetoothClass.Device.Major.UNCATEGORIZED) {
                return;
            }

            // Other driver types get no callback, so found devices are discarded when the driver
            // is not Bluetooth.
            if (manager.driver instanceof BluetoothSyncSession) {
                ((BluetoothSyncSession) manager.driver).onDeviceFound(device);
            }

        } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
            // A missing extra yields -1, which matches no scan mode and so counts as leaving
            // discoverable.
            int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
            if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                manager.notifyGroupFormingStarted();
            } else if (manager.timeoutSeconds == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                manager.notifyGroupFormingDone();
            }

            manager.timeoutSeconds = mode;
        }
        // When discovery is finished
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            manager.stopWaiting();
        }
    }
}
