/*
 * Reacts to system MIDI device events: it opens each added device that passes the manager's filter
 * and has a non-empty name, and it hands removals to the manager's removeDevice.
 */
package com.quabevel.mobilesheetspro.midi;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;

class MidiDeviceCallback extends MidiManager.DeviceCallback {
    final MidiDeviceManager manager;

    MidiDeviceCallback(MidiDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDeviceAdded(MidiDeviceInfo info) {
        String name = info.getProperties().getString("name");
        // Skip unnamed devices and the system loopback port
        if (manager.isAllowedDevice(info) && name != null && name.length() > 0 && !name.equals("Midi Through")) {
            try {
                // The manager is the open listener and its handler runs the callback; a failing
                // open is dropped silently, so that device just stays unopened.
                manager.midiManager.openDevice(info, manager, manager.midiCallbackHandler);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDeviceRemoved(MidiDeviceInfo info) {
        manager.removeDevice(info);
    }

    @Override
    public void onDeviceStatusChanged(MidiDeviceStatus status) {
    }
}
