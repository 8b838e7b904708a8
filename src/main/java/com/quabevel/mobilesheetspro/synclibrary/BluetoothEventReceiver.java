/*
 * Receives Bluetooth system broadcasts and passes the relevant ones to a BluetoothSyncController.
 * Found devices are filtered by major device class and passed to the controller's scanner only
 * when that scanner is a BluetoothSyncManager. Scan-mode changes are turned into enabled or
 * disabled notifications, with the previous mode kept in the controller's lastScanMode. The end of
 * discovery is forwarded directly to the controller.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The BroadcastReceiver that listens for discovered devices, scan mode
 * changes and the end of discovery
 */
class BluetoothEventReceiver extends BroadcastReceiver {
    final BluetoothSyncController controller;

    BluetoothEventReceiver(final BluetoothSyncController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignore events while an activity is attached and the sync direction is 0
        if(controller.activityRef.get() != null && controller.syncState.syncDirection == 0) return;

        String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Both the device and its class must be present, and the device must report a name;
            // otherwise the event is dropped.
            BluetoothClass bc = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
            if(device != null && device.getName() != null && bc != null) {
                int majorClass = bc.getMajorDeviceClass();
                // Only computer, uncategorized, misc and phone classes are accepted, so devices of
                // any other major class, such as audio, are never offered for sync.
                boolean ok = false;
                if(majorClass == BluetoothClass.Device.Major.COMPUTER) {
                    ok = true;
                }
                else if(majorClass == BluetoothClass.Device.Major.UNCATEGORIZED) {
                    ok = true;
                }
                else if(majorClass == BluetoothClass.Device.Major.MISC) {
                    ok = true;
                }
                else if(majorClass == BluetoothClass.Device.Major.PHONE) {
                    ok = true;
                }

                // The type check drops devices found after the controller has switched to the
                // Wi-Fi session.
                if(ok && controller.scanner instanceof BluetoothSyncManager) {
                    BluetoothSyncManager manager = (BluetoothSyncManager)controller.scanner;
                    manager.onDeviceFound(device);
                }
            }
        }
        else if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
            // A missing extra yields -1, which counts as not discoverable.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE,-1);
            if(state == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                controller.notifyScanModeEnabled();
            }
            else if(controller.lastScanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
                controller.notifyScanModeDisabled();
            }

            // Overwrites whatever the notify calls stored, so the next event is compared with the
            // real last mode, which may be SCAN_MODE_NONE.
            controller.lastScanMode = state;
        }
        // When discovery is finished, notify the controller
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            controller.notifyDiscoveryFinished();
        }
    }
}
