package com.quabevel.mobilesheetspro.core;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Made when Bluetooth MIDI is chosen while the adapter is off: once the adapter turns on, the
 * location permission is asked for, and its grant (request 136) starts the MIDI scan.
 */
class BluetoothReceiver extends BroadcastReceiver {
    final MainActivity activity;

    BluetoothReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON)
            activity.requestLocationPermission();
    }
}
