/*
 * On receiving a broadcast, unregisters the activity's screen-on receiver, clears that field and
 * restarts the idle timer.
 */
package com.quabevel.mobilesheetspro.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UnregisteringReceiver extends BroadcastReceiver {

    final MainActivity activity;

    UnregisteringReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity mainActivity = this.activity;
        // The receiver to unregister is read from the activity field, not from this object.
        mainActivity.unregisterReceiver(mainActivity.screenOnReceiver);
        this.activity.screenOnReceiver = null;
        this.activity.resetIdleTimer();
    }
}
