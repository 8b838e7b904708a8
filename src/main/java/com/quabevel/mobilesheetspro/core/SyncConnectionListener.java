/*
 * Toggles the activity's device-group binding as a sync connection succeeds or is cancelled. A
 * cancel also clears the session's sync manager.
 */
package com.quabevel.mobilesheetspro.core;

import com.quabevel.mobilesheetspro.sync.ConnectingToolbar;

class SyncConnectionListener implements ConnectingToolbar.ConnectingListener {

    final MainActivity activity;

    SyncConnectionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onCancel() {
        this.activity.setDeviceGroupBinding(false);
        this.activity.session.syncManager = null;
    }

    @Override
    public void onConnected() {
        this.activity.setDeviceGroupBinding(true);
    }
}
