/*
 * Passes supported USB devices to MsMidiManager: each one already connected whenever listening
 * starts, and each one attached or detached while listening. The constructor starts listening at
 * once, pause and stop unregister the receiver, and the registered flag makes repeated resume or
 * pause calls do nothing. Each resume after a pause reports the connected devices to attachDevice
 * again.
 */
package com.quabevel.mobilesheetspro.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Hands the USB MIDI devices to MsMidiManager: those attached when it resumes, and those attached
 * or detached while it listens.
 */
public class UsbDeviceWatcher extends BroadcastReceiver {
    final Context context;
    final UsbManager usbManager;
    final MsMidiManager manager;
    boolean registered = false;

    public UsbDeviceWatcher(Context context, UsbManager usbManager, MsMidiManager manager) {
        this.context = context;
        this.usbManager = usbManager;
        this.manager = manager;
        resume();
    }

    public void resume() {
        if (!registered) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(this, filter);
            // Set right after registering, so pause unregisters only a receiver that is
            // registered; unregisterReceiver throws IllegalArgumentException for a receiver that
            // is not registered.
            registered = true;
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (manager.isSupportedDevice(device)) {
                    manager.attachDevice(device);
                }
            }
        }
    }

    public void pause() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    public void stop() {
        pause();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Broadcasts without a device, or for a device the manager does not support, are ignored.
        if (device == null || !manager.isSupportedDevice(device)) {
            return;
        }
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            manager.attachDevice(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            manager.detachDevice(device);
        }
    }
}
