/*
 * Receives MIDI messages and device add, remove, name and status notices, each keyed by a device
 * address string. The message callbacks also carry a msgType string, and every implementer must
 * supply all eleven abstract methods.
 */
package com.quabevel.mobilesheetspro.midi;

public interface MidiMessageSink {
    /**
     * Unlike onControlChange, this carries no value and no msgType.
     */
    void onControlEvent(String deviceAddress, int channel, int control);
    void onNoteOn(String deviceAddress, int channel, int note, int velocity, String msgType);
    void onProgramChange(String deviceAddress, int channel, int program, String msgType);
    void onNameEvent(String deviceAddress, int deviceType, String deviceName);
    void onDeviceAdded(String deviceAddress, String deviceName);
    void onSysEx(String deviceAddress, byte[] data, int length, String msgType);
    void onNoteOff(String deviceAddress, int channel, int note, int velocity, String msgType);
    void onDeviceRemoved(String deviceAddress, String deviceName);
    void onStatusChanged(String deviceAddress, String statusText);
    void onTimingEvent(String deviceAddress, int timingValue);
    void onControlChange(String deviceAddress, int channel, int control, int value, String msgType);

    /** The real-time start, stop and continue messages; a listener that acts on them overrides these. */
    default void onStart(String deviceAddress, String msgType) {
    }

    default void onStop(String deviceAddress, String msgType) {
    }

    default void onContinue(String deviceAddress, String msgType) {
    }
}
