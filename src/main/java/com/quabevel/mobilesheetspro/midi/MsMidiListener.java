/*
 * Callbacks for incoming MIDI messages and for device connect and disconnect, each keyed by an int
 * device index; MsMidiManager.start takes three listeners of this type and passes them to its
 * native createManager.
 */
package com.quabevel.mobilesheetspro.midi;

public interface MsMidiListener {
    void onMidiContinue(int index);

    void onMidiControlChange(int index, int channel, int controller, int value);

    void onMidiDeviceConnected(int index, String name, String vendor);

    void onMidiDeviceDisconnected(int index);

    void onMidiNoteOff(int index, int channel, int note, int velocity);

    void onMidiNoteOn(int index, int channel, int note, int velocity);

    void onMidiProgramChange(int index, int channel, int program);

    void onMidiSingleByte(int index, int value);

    void onMidiSongSelect(int index, int song);

    void onMidiStart(int index);

    void onMidiStop(int index);

    void onMidiSystemExclusive(int index, byte[] bytes, int length);
}
