/*
 * Connects USB MIDI devices through native code. start checks for MIDI support and USB host mode,
 * creates the native manager with three listeners, then builds a UsbDeviceWatcher over the system
 * UsbManager. Each attached device is opened and its file descriptor and raw descriptors are
 * handed to the native side. Its id is kept once connected, so stop can disconnect each one before
 * native cleanup. Send methods address devices by an int index.
 */
package com.quabevel.mobilesheetspro.midi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.IntList;

import usbmidi.driver.usb.device.filter.UsbDeviceFilter;

import java.lang.ref.WeakReference;
import java.util.List;

public class MsMidiManager {
    /**
     * Ids of devices whose native connection succeeded; stop walks this list to disconnect each
     * one.
     */
    IntList connectedDevices = new IntList();
    /**
     * Filters loaded at construction; isSupportedDevice accepts a device matched by any of them,
     * and an empty list accepts none.
     */
    List<UsbDeviceFilter> deviceMatchers;
    UsbDeviceWatcher deviceWatcher;
    WeakReference<Context> contextRef;
    UsbManager usbManager;

    public MsMidiManager(Context context) {
        contextRef = new WeakReference<>(context);
        deviceMatchers = UsbDeviceFilter.loadFilters(context);
    }

    public boolean start(MsMidiListener listener, MsMidiListener listener2, MsMidiListener listener3) {
        // contextRef.get() must still return the context here, since its package manager is
        // queried directly.
        boolean usbHost = DeviceCapabilities.hasMidiSupport()
                && contextRef.get().getPackageManager().hasSystemFeature("android.hardware.usb.host");
        if (usbHost) {
            // initUsbManager runs only when the native manager was created, so a false return
            // leaves usbManager and deviceWatcher null.
            usbHost = createManager(listener, listener2, listener3);
            if (usbHost) {
                initUsbManager();
            }
        }
        return usbHost;
    }

    public boolean isSupportedDevice(UsbDevice device) {
        for (UsbDeviceFilter filter : deviceMatchers) {
            if (filter.matches(device)) {
                return true;
            }
        }
        return false;
    }

    public void attachDevice(UsbDevice device) {
        if (device != null) {
            connectDevice(device);
        }
    }

    void initUsbManager() {
        Context context = contextRef.get();
        // If the service is missing, usbManager stays unset and no watcher is made, so resume and
        // pause then reach only the native side.
        UsbManager manager = (UsbManager) context.getSystemService("usb");
        if (manager != null) {
            usbManager = manager;
            deviceWatcher = new UsbDeviceWatcher(context, usbManager, this);
        }
    }

    public void resume() {
        onForeground();
        if (deviceWatcher != null) {
            deviceWatcher.resume();
        }
    }

    public void pause() {
        onBackground();
        if (deviceWatcher != null) {
            deviceWatcher.pause();
        }
    }

    /**
     * Needs usbManager from a successful start; synchronized so that two connect calls cannot
     * interleave the open, the native hand-off and the list update.
     */
    public synchronized void connectDevice(UsbDevice device) {
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection != null) {
            String name;
            int deviceId = device.getDeviceId();
            // A native result below 2 closes the connection quietly; at 2 or more a native connect
            // is tried, and the id is recorded only if it succeeds.
            if (onDeviceConnected(deviceId, connection.getFileDescriptor(), connection.getRawDescriptors()) >= 2) {
                if (!connectToMidiDevice(deviceId)) {
                    // The name shown in the toast: when the platform exposes them, manufacturer X
                    // and product Y give "X Y", and an empty product falls back to "X " followed
                    // by the device name; otherwise the device name alone is used.
                    if (DeviceCapabilities.hasUsbDeviceNames()) {
                        name = "";
                        if (device.getManufacturerName() != null && device.getManufacturerName().length() > 0) {
                            name = name + device.getManufacturerName() + " ";
                        }
                        if (device.getProductName() != null && device.getProductName().length() > 0) {
                            name = name + device.getProductName();
                        } else {
                            name = name + device.getDeviceName();
                        }
                    } else {
                        name = device.getDeviceName();
                    }
                    AppUtils.showLongToast(contextRef.get(), contextRef.get().getString(StringResourceIds.failed_to_connect, name));
                    // The connection is closed and the id is not recorded, so stop will not try to
                    // disconnect this device.
                    connection.close();
                    return;
                }
                connectedDevices.add(deviceId);
            } else {
                connection.close();
            }
        }
    }

    public void detachDevice(UsbDevice device) {
        if (device != null) {
            onDisconnect(device.getDeviceId());
        }
    }

    public void stop() {
        if (deviceWatcher != null) {
            // The watcher is stopped first, before each connected device is disconnected and the
            // native manager is cleaned up.
            deviceWatcher.stop();
            deviceWatcher = null;
        }
        for (int i = 0; i < connectedDevices.size; i++) {
            disconnectFromDevice(connectedDevices.values[i]);
        }
        cleanup();
    }

    private native boolean connectToMidiDevice(int deviceId);

    public native void disconnectFromDevice(int deviceId);

    private native boolean createManager(MsMidiListener listener, MsMidiListener listener2, MsMidiListener listener3);

    private native void cleanup();

    private native int onDeviceConnected(int deviceId, int fileDescriptor, byte[] rawDescriptors);

    private native void onDisconnect(int deviceId);

    private native void onBackground();

    private native void onForeground();

    public native void sendMidiNoteOn(int index, int channel, int note, int velocity);

    public native void sendMidiNoteOff(int index, int channel, int note, int velocity);

    public native void sendMidiControlChange(int index, int channel, int controller, int value);

    public native void sendMidiProgramChange(int index, int channel, int program);

    public native void sendMidiSongSelect(int index, int song);

    public native void sendMidiSystemExclusive(int index, byte[] data, int length);

    public native void sendMidiStart(int index);

    public native void sendMidiTimingClock(int index);

    public native void sendMidiContinue(int index);

    public native void sendMidiStop(int index);

    public native void setEcho(boolean enabled);
}
