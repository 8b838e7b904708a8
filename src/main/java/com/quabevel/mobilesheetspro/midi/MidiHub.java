/*
 * Owns one device object built from the current context and relays its callbacks: each callback
 * this hub receives goes, in registration order, to every listener in the matching list. Each send
 * method pushes one MIDI message to every port the device returns. Scanning keeps a small state:
 * startScan builds the device if needed and sets started, stopScan clears it, pause marks an
 * interrupted scan so resume can restart it, and stop discards the device.
 */
package com.quabevel.mobilesheetspro.midi;

import android.content.Context;

import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

import d.a.a.c.a_2;
import d.a.a.c.b_2;
import d.a.a.c.c_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MidiHub implements a_2, b_2, c_2 {
    d.a.a.a.e_2 device;
    ArrayList<a_2> deviceListeners = new ArrayList<>();
    ArrayList<b_2> messageListeners = new ArrayList<>();
    ArrayList<c_2> statusListeners = new ArrayList<>();
    /**
     * True while a scan begun by startScan is running; it guards startScan and stopScan against
     * repeated calls.
     */
    boolean started = false;
    /**
     * Set by pause only when a scan was running, so resume restarts scanning only if pause was
     * what stopped it.
     */
    boolean resumePending = false;

    /**
     * Held weakly so the hub does not keep the context alive; once the context is collected,
     * isBluetoothAvailable returns false and no device can be built.
     */
    WeakReference<Context> contextRef;

    public MidiHub(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Null arguments are skipped, so a caller can register for only some kinds of callback; a
     * listener passed twice is called twice.
     */
    public void addListeners(b_2 messageListener, a_2 deviceListener, c_2 statusListener) {
        if (deviceListener != null) {
            deviceListeners.add(deviceListener);
        }
        if (messageListener != null) {
            messageListeners.add(messageListener);
        }
        if (statusListener != null) {
            statusListeners.add(statusListener);
        }
    }

    public boolean isBluetoothAvailable() {
        return DeviceCapabilities.hasMidiSupport()
                && contextRef != null && contextRef.get() != null
                && contextRef.get().getPackageManager().hasSystemFeature("android.hardware.bluetooth");
    }

    public void start() {
        // Builds the device only when none exists and Bluetooth is available, then starts
        // scanning; any exception is swallowed, and started stays false because startScan sets it
        // only as its last step.
        if (!(device != null || !isBluetoothAvailable())) {
            try {
                device = new d.a.a.a.e_2(contextRef.get());
                // This is the same setup sequence as initHost, in which the hub passes itself
                // under two of its interface types.
                device.a(true);
                device.a((a_2) this);
                device.a((b_2) this);
                startScan();
            } catch (Exception ex) {
            }
        }
    }

    public void pause() {
        if (started) {
            resumePending = true;
            stopScan();
        }
    }

    public void resume() {
        if (resumePending) {
            resumePending = false;
            startScan();
        }
    }

    public void sendTimingClock() {
        // The send methods require device to be non-null. Before
        // start or after stop, device.a() throws NullPointerException.
        for (d.a.a.b.b_2 port : device.a()) {
            port.b();
        }
    }

    public void sendContinue() {
        for (d.a.a.b.b_2 port : device.a()) {
            port.c();
        }
    }

    public void sendStop() {
        for (d.a.a.b.b_2 port : device.a()) {
            port.d();
        }
    }

    public void sendStart() {
        for (d.a.a.b.b_2 port : device.a()) {
            port.e();
        }
    }

    public void stop() {
        if (device != null) {
            device.d();
            // Clearing the reference lets the next start or startScan build a fresh device.
            device = null;
            started = false;
        }
    }

    public void startScan() {
        if (!started) {
            // With no device yet, initHost builds one; if that fails, started stays false and the
            // device gets no call.
            if (device != null || initHost()) {
                device.a(0);
                started = true;
            }
        }
    }

    public void stopScan() {
        if (started) {
            device.c();
            started = false;
        }
    }

    public void sendControlChange(int channel, int data1, int data2) {
        for (d.a.a.b.b_2 port : device.a()) {
            port.a(channel, data1, data2);
        }
    }

    public boolean initHost() {
        boolean success = false;
        // Returns true only when every setup step finished without an exception.
        if (isBluetoothAvailable()) {
            try {
                device = new d.a.a.a.e_2(contextRef.get());
                device.a(true);
                device.a((a_2) this);
                device.a((b_2) this);
                success = true;
            } catch (Exception ignored) {
            }
        }
        return success;
    }

    /**
     * Each callback from here on forwards its arguments unchanged: those named a go to
     * deviceListeners, those named b with only a device argument go to messageListeners, and all
     * the others go to statusListeners.
     */
    @Override
    public void d(d.a.a.b.a_2 inputDevice) {
        for (c_2 statusListener : statusListeners) {
            statusListener.d(inputDevice);
        }
    }

    @Override
    public void e(d.a.a.b.a_2 inputDevice) {
        for (c_2 statusListener : statusListeners) {
            statusListener.e(inputDevice);
        }
    }

    @Override
    public void b(d.a.a.b.a_2 inputDevice) {
        for (b_2 messageListener : messageListeners) {
            messageListener.b(inputDevice);
        }
    }

    public void sendProgramChange(int channel, int data1) {
        for (d.a.a.b.b_2 port : device.a()) {
            port.a(channel, data1);
        }
    }

    public void sendSongSelect(int song) {
        for (d.a.a.b.b_2 port : device.a()) {
            port.a(song);
        }
    }

    @Override
    public void c(d.a.a.b.a_2 inputDevice, int channel, int data1, int data2) {
        for (c_2 statusListener : statusListeners) {
            statusListener.c(inputDevice, channel, data1, data2);
        }
    }

    @Override
    public void b(d.a.a.b.b_2 outputDevice) {
        for (b_2 messageListener : messageListeners) {
            messageListener.b(outputDevice);
        }
    }

    @Override
    public void b(d.a.a.b.a_2 inputDevice, int channel, int data1, int data2) {
        for (c_2 statusListener : statusListeners) {
            statusListener.b(inputDevice, channel, data1, data2);
        }
    }

    @Override
    public void b(d.a.a.b.a_2 inputDevice, int channel, int value) {
        for (c_2 statusListener : statusListeners) {
            statusListener.b(inputDevice, channel, value);
        }
    }

    @Override
    public void c(d.a.a.b.a_2 inputDevice) {
        for (c_2 statusListener : statusListeners) {
            statusListener.c(inputDevice);
        }
    }

    public void sendNoteOn(int channel, int data1, int data2) {
        for (d.a.a.b.b_2 port : device.a()) {
            port.c(channel, data1, data2);
        }
    }

    public void sendNoteOff(int channel, int data1, int data2) {
        for (d.a.a.b.b_2 port : device.a()) {
            port.b(channel, data1, data2);
        }
    }

    public void sendSystemExclusive(byte[] data) {
        for (d.a.a.b.b_2 port : device.a()) {
            port.a(data);
        }
    }

    @Override
    public void a(d.a.a.b.a_2 inputDevice) {
        // The input device receives this hub before the device listeners are told about it.
        inputDevice.a(this);
        for (a_2 deviceListener : deviceListeners) {
            deviceListener.a(inputDevice);
        }
    }

    @Override
    public void a(d.a.a.b.b_2 outputDevice) {
        for (a_2 deviceListener : deviceListeners) {
            deviceListener.a(outputDevice);
        }
    }

    @Override
    public void a(d.a.a.b.a_2 inputDevice, byte[] data) {
        for (c_2 statusListener : statusListeners) {
            statusListener.a(inputDevice, data);
        }
    }

    @Override
    public void a(d.a.a.b.a_2 inputDevice, int channel, int data1, int data2) {
        for (c_2 statusListener : statusListeners) {
            statusListener.a(inputDevice, channel, data1, data2);
        }
    }

    @Override
    public void a(d.a.a.b.a_2 inputDevice, int channel, int value) {
        for (c_2 statusListener : statusListeners) {
            statusListener.a(inputDevice, channel, value);
        }
    }

    @Override
    public void a(d.a.a.b.a_2 inputDevice, int value) {
        for (c_2 statusListener : statusListeners) {
            statusListener.a(inputDevice, value);
        }
    }
}
