/*
 * Routes MIDI traffic between the app and whichever backend the settings select: driver, bleHub,
 * hostAdapter or msManager. initialize() builds the backend and connect() starts it; suspend(),
 * scheduleSuspend() and resume() pause and restart it around idle periods; release() tears it
 * down. Outbound, sendTrigger() turns a MidiTrigger into one or more messages, and each send
 * method passes a message to every backend field that is non-null. Inbound, the backends call back
 * into this object: message callbacks become MidiMessageSink calls tagged with an endpoint string,
 * while attach and detach callbacks adjust sourceCount and otherCount and notify the flag
 * listeners. portNames maps port numbers reported through MidiDeviceManager.MidiListener to the
 * names used as endpoints.
 */
package com.quabevel.mobilesheetspro.midi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.SparseArray;

import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

import d.a.b.a.c.b_2;
import d.a.b.a.c.c_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * One object implements every backend's listener interfaces, so the same instance can be handed to
 * each backend as its callback target. Many overrides share a one-letter name and are told apart
 * only by their parameter types, so check the full signature before editing one.
 */
public class MidiDeviceHub implements MsMidiListener, c_2,
        b_2, d.a.b.a.c.a_2, d.a.a.c.a_2, d.a.a.c.b_2,
        d.a.a.c.c_2, MidiDeviceManager.MidiListener {
    /**
     * Only the four onInputPort and onOutputPort callbacks near the end of the class feed these
     * methods; no MIDI message ever reaches them.
     */
    public static interface SimpleMidiListener {
        void notifyEvent(int id, int port, String name, boolean output);
        void notifyEventState(int id, int port, boolean output);
        void notifyChange(int id, int port, String name, boolean output);
        void notifyChangeState(int id, int port, boolean output);
    }

    /**
     * Backends: after initialize() at most one of the four is non-null, and every lifecycle and
     * send method tests each field for null, so only the active backend does any work.
     */
    MsMidiManager msManager;
    d.a.b.a.a.e_2 driver;
    MidiDeviceManager hostAdapter;
    MidiHub bleHub;
    /**
     * Attach callbacks notify deviceListeners through onFlagChanged, while detach callbacks notify
     * portListeners through onFlagSet.
     */
    ArrayList<DeviceFlagListener> deviceListeners = new ArrayList<DeviceFlagListener>();
    ArrayList<DeviceFlagSetter> portListeners = new ArrayList<DeviceFlagSetter>();
    /**
     * Every incoming MIDI message, from any backend, fans out to all sinks in this list.
     */
    ArrayList<MidiMessageSink> messageListeners = new ArrayList<MidiMessageSink>();
    ArrayList<SimpleMidiListener> simpleListeners = new ArrayList<SimpleMidiListener>();
    /**
     * sourceCount changes when a source-side callback fires and otherCount when any other attach
     * or detach callback fires; hasConnections() is the only reader. Neither counter is reset by
     * release().
     */
    int sourceCount, otherCount;
    /**
     * Keyed by the port number from onMidiDeviceConnected; message callbacks look the port up
     * here, and an unknown port yields a null endpoint.
     */
    SparseArray<String> portNames = new SparseArray<String>();

    /**
     * Made with the no-argument constructor, so it posts to the looper of the thread that builds
     * this hub, and idleStopper runs on that thread.
     */
    final Handler handler = new Handler();
    /**
     * Set when idleStopper runs and cleared by resume(), which uses it to choose between
     * restarting the backends and just cancelling a pending stop.
     */
    boolean suspended = false;
    /**
     * Milliseconds, as postDelayed expects, so a scheduled suspend fires after 10 seconds.
     */
    final int MAX_IDLE_TIME=10000;
    /**
     * Shared by suspend(), which runs it at once, and scheduleSuspend(), which posts it; using one
     * Runnable instance lets removeCallbacks cancel it.
     */
    final Runnable idleStopper = new Runnable() {
        @Override
        public void run() {
            // The flag is set even when every backend is null, so the next resume() takes its
            // restart path.
            suspended = true;
            if(driver != null)
                driver.c();
            if(msManager != null)
                msManager.pause();
            if(bleHub != null)
                bleHub.pause();
            if(hostAdapter != null)
                hostAdapter.pauseScan();
        }
    };

    /**
     * Held weakly so the hub does not keep the context alive; if it has been collected,
     * initialize() passes null to the backend constructors.
     */
    WeakReference<Context> contextRef;

    public MidiDeviceHub(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Shuts down each backend that exists and nulls its field, so later calls on this hub skip it
     * until initialize() runs again. portNames is cleared because port numbers belong to the
     * backend being closed.
     */
    public void release() {
        portNames.clear();
        if(hostAdapter != null) {
            hostAdapter.shutdown();
            hostAdapter = null;
        }
        if(msManager != null) {
            msManager.stop();
            msManager = null;
        }
        if(driver != null) {
            driver.a();
            driver = null;
        }
        if(bleHub != null) {
            bleHub.stop();
            bleHub = null;
        }
    }

    /**
     * Restarts BLE discovery: bleHub stops its scan and starts it again, and hostAdapter does its
     * own refresh.
     */
    public void refresh() {
        if(bleHub != null)
            { bleHub.stopScan(); bleHub.startScan(); }
        if(hostAdapter != null)
            hostAdapter.refreshBleScanner();
    }

    /**
     * Builds at most one backend from MidiSettings.midiManagerType. 0 gives bleHub when useNewHost is
     * 1 and driver otherwise, 1 gives hostAdapter, and 2 gives msManager; any other value leaves
     * all four null. release() runs first so that a changed setting drops the previous backend.
     */
    public void initialize() {
        release();
        // May be null if the context has already been collected.
        Context context = contextRef.get();
        // midiManagerType 0 splits again on midiSourceType: 1 selects bleHub and any other value
        // selects driver.
        if(MidiSettings.midiManagerType == 0) {
            if(MidiSettings.midiSourceType == 1) {
                bleHub = new MidiHub(context);
                // This object fills all three listener roles, so the backend's callbacks land in
                // the overrides below.
                bleHub.addListeners(this, this, this);
            } else {
                driver = new d.a.b.a.a.e_2(context);
                driver.a(this, this, this);
            }
        } else if(MidiSettings.midiManagerType == 1) {
            // Passing this registers the MidiDeviceManager.MidiListener callbacks, which fill
            // portNames.
            hostAdapter = new MidiDeviceManager(context, this);
        } else if(MidiSettings.midiManagerType == 2)
            msManager = new MsMidiManager(context);
    }

    /**
     * Pauses immediately on the calling thread; a stop already posted by scheduleSuspend() stays
     * queued.
     */
    public void suspend() {
        idleStopper.run();
    }

    /**
     * Removing before posting keeps at most one stop pending, so each call restarts the 10-second
     * countdown.
     */
    public void scheduleSuspend() {
        // suspend the devices after a while unless resumed first
        handler.removeCallbacks(idleStopper);
        handler.postDelayed(idleStopper, MAX_IDLE_TIME);
    }

    public void resume() {
        // If the backends were paused, each one is resumed. Otherwise the hub is still running and
        // only the pending idle stop is cancelled, which is what keeps a busy session from being
        // suspended.
        if(suspended) {
            suspended = false;
            if(driver != null)
                driver.d();
            if(msManager != null)
                msManager.resume();
            if(bleHub != null)
                bleHub.resume();
            if(hostAdapter != null)
                hostAdapter.resumeScan();
        } else
            handler.removeCallbacks(idleStopper);
    }

    /**
     * Call after initialize(); before that every field is null and this does nothing. msManager
     * receives its listeners here rather than at construction.
     */
    public void connect() {
        if(driver != null)
            driver.e();
        if(msManager != null)
            msManager.start(this, this, this);
        if(bleHub != null)
            bleHub.start();
        if(hostAdapter != null)
            hostAdapter.start();
    }

    /**
     * Acts only when midiSourceType is 1. The started and scanning flags stop a second call from
     * starting a backend that is already running.
     */
    public void startScanning() {
        if(MidiSettings.midiSourceType == 1 &&
                bleHub != null && !bleHub.started) {
            bleHub.start();
        }

        if(MidiSettings.midiSourceType == 1 &&
                hostAdapter != null && !hostAdapter.scanning) {
            hostAdapter.startBleScan();
        }
    }

    /**
     * Mirrors startScanning(); bleHub is stopped through stop(), so a later connect() or
     * startScanning() has to start it again.
     */
    public void stopScanning() {
        if(MidiSettings.midiSourceType == 1 &&
                bleHub != null && bleHub.started) {
            bleHub.stop();
        }

        if(MidiSettings.midiSourceType == 1 &&
                hostAdapter != null && hostAdapter.scanning) {
            hostAdapter.stopBleScan();
        }
    }

    /**
     * Each argument is handled on its own: null is skipped, and a listener already in its list, by
     * equals, is not added twice, so it is notified once per event.
     */
    public void addListeners(DeviceFlagSetter setter, DeviceFlagListener devFlagListener, MidiMessageSink msgSink) {
        if(setter != null && !portListeners.contains(setter))
            portListeners.add(setter);
        if(devFlagListener != null && !deviceListeners.contains(devFlagListener))
            deviceListeners.add(devFlagListener);
        if(msgSink != null && !messageListeners.contains(msgSink))
            messageListeners.add(msgSink);
    }

    /**
     * Any argument may be null to leave that list unchanged.
     */
    public void removeListeners(DeviceFlagSetter setter, DeviceFlagListener devFlagListener, MidiMessageSink msgSink) {
        if(setter != null)
            portListeners.remove(setter);
        if(devFlagListener != null)
            deviceListeners.remove(devFlagListener);
        if(msgSink != null)
            messageListeners.remove(msgSink);
    }

    /**
     * In manager type 1 an existing hostAdapter counts as connected even with both counters at
     * zero, because onMidiDeviceConnected does not count ports in that mode. A negative counter
     * reads as no connection.
     */
    public boolean hasConnections() {
        return sourceCount > 0 || otherCount > 0 || (MidiSettings.midiManagerType == 1 && hostAdapter != null);
    }

    /**
     * Port-level control exists only on hostAdapter; with any other backend this returns false and
     * nothing changes.
     */
    public boolean disconnectPort(int opcode, int channel, boolean output) {
        if(hostAdapter == null)
            return false;

        return hostAdapter.disconnectPort(opcode, channel, output);
    }

    /**
     * Returns false without a hostAdapter, in which case the callback is never handed on.
     */
    public boolean connectPort(int port, int channel, boolean output, MidiDeviceManager.ConnectCallback callback) {
        if(hostAdapter == null)
            return false;

        return hostAdapter.connectPort(port, channel, output, callback);
    }

    /**
     * Null unless manager type 1 is active.
     */
    public MidiDeviceManager getDeviceManager() {
        return hostAdapter;
    }

    /**
     * Builds the endpoint string for USB sources: "manufacturer product" when supported, otherwise
     * the device name. With manufacturer M and product P the result is "M P"; a null part becomes
     * the text null through string concatenation.
     */
    protected String displayName(d.a.b.a.b.e_2 device) {
        if(DeviceCapabilities.supportsUsbDeviceNames())
            return device.a().getManufacturerName() + " " + device.a().getProductName();
        else
            return device.a().getDeviceName();
    }

    /**
     * Only msManager takes an echo setting; other backends ignore the call.
     */
    public void setEcho(boolean secondary) {
        if(msManager != null)
            msManager.setEcho(secondary);
    }


    /**
     * The callbacks through d.a.a.b.a_2 below use the string from source.a() as the endpoint and
     * pass an empty string as the last sink argument.
     */
    @Override
    public void e(d.a.a.b.a_2 source) {
        String endpoint = source.a();

        for(MidiMessageSink listener : messageListeners) {
            listener.onContinue(endpoint, "");
        }
    }

    @Override
    public void a(d.a.a.b.a_2 source, byte[] data) {
        String endpoint = source.a();

        for(MidiMessageSink listener : messageListeners) {
            // The whole array is forwarded, so the length passed is data.length.
            listener.onSysEx(endpoint, data, data.length, "");
        }
    }

    @Override
    public void b(d.a.a.b.a_2 source, int chan, int value) {
        String endpoint = source.a();

        for(MidiMessageSink listener : messageListeners) {
            listener.onControlEvent(endpoint, chan, value);
        }
    }

    @Override
    public void c(d.a.a.b.a_2 source, int chan, int note, int velocity) {
        String endpoint = source.a();

        for(MidiMessageSink listener : messageListeners) {
            listener.onNoteOff(endpoint, chan, note, velocity, "");
        }
    }

    @Override
    public void b(d.a.a.b.a_2 source, int chan, int control, int con_val) {
        String endpoint = source.a();

        for(MidiMessageSink listener : messageListeners) {
            listener.onControlChange(endpoint, chan, control, con_val, "");
        }
    }

    @Override
    public void d(d.a.a.b.a_2 source) {
        String endpoint = source.a();
        for(MidiMessageSink listener : messageListeners) {
            listener.onStop(endpoint, "");
        }
    }

    @Override
    public void c(d.a.a.b.a_2 source) {
        String endpoint = source.a();
        for(MidiMessageSink listener : messageListeners) {
            listener.onStart(endpoint, "");
        }
    }

    @Override
    public void a(d.a.a.b.a_2 source, int chan, int note, int velocity) {
        String endpoint = source.a();
        for(MidiMessageSink listener : messageListeners) {
            listener.onNoteOn(endpoint, chan, note, velocity, "");
        }
    }

    @Override
    public void a(d.a.a.b.a_2 source, int chan, int program) {
        String endpoint = source.a();
        for(MidiMessageSink listener : messageListeners) {
            listener.onProgramChange(endpoint, chan, program, "");
        }
    }

    @Override
    public void a(d.a.a.b.a_2 source, int song) {
        String endpoint = source.a();
        for(MidiMessageSink listener : messageListeners) {
            // Song select is delivered to sinks as onNameEvent.
            listener.onNameEvent(endpoint, song, "");
        }
    }

    /**
     * Counted as a source: sourceCount goes up and deviceListeners hear true.
     */
    @Override
    public void a(d.a.a.b.a_2 source) {
        sourceCount++;
        String endpoint = source.a();
        for(DeviceFlagListener listener : deviceListeners) {
            listener.onFlagChanged(endpoint, true);
        }
    }

    /**
     * The matching detach decrements sourceCount and tells portListeners, not deviceListeners,
     * with true.
     */
    @Override
    public void b(d.a.a.b.a_2 source) {
        sourceCount--;
        String endpoint = source.a();
        for(DeviceFlagSetter setter : portListeners) {
            setter.onFlagSet(endpoint, true);
        }
    }

    /**
     * The d.a.a.b.b_2 callbacks adjust otherCount and report false, so listeners can tell them
     * from source events.
     */
    @Override
    public void a(d.a.a.b.b_2 target) {
        otherCount++;
        String endpoint = target.a();
        for(DeviceFlagListener listener : deviceListeners) {
            listener.onFlagChanged(endpoint, false);
        }
    }

    @Override
    public void b(d.a.a.b.b_2 target) {
        otherCount--;
        String endpoint = target.a();
        for(DeviceFlagSetter setter : portListeners) {
            setter.onFlagSet(endpoint, false);
        }
    }

    // by whatever means possible, trigger the specified event
    public void sendTrigger(MidiTrigger trigger, String endpoint) {
        // A null endpoint falls back to the trigger's label, which every message sent below then
        // uses.
        if(endpoint == null)
            endpoint = trigger.getLabel();

        // A type 3 trigger with no sysex bytes sends nothing, which also keeps the sysex branch
        // from reading the length of a null array.
        if(trigger.getType() == 3 && (trigger.getSysex() == null ||
                trigger.getSysex().length == 0))
            return;

        int chan;
        // With multiple channels enabled each trigger sends on its own group; otherwise every
        // trigger uses the single global channel.
        if(MidiSettings.supportMultipleMidiChannels)
            chan = trigger.getGroup();
        else
            chan = MidiSettings.midiChannel;

        // Type 4 sends only on this path. With any other midiDeviceType it matches none of the
        // branches below and nothing is sent.
        if(MidiSettings.midiDeviceType == 1 && trigger.getType() == 4) {
            // send the value as an NRPN message
            sendControlChange(chan, 99, 2, endpoint);
            // Controllers 99 and 98 select the NRPN parameter, then 6 and 38 carry the data entry
            // MSB and LSB.
            sendControlChange(chan, 98, 64, endpoint);
            // The value is split in decimal, not in 7-bit halves: a value of 1234 sends 12 on
            // controller 6 and 34 on controller 38.
            int valueMsb = trigger.getValue() / 100;
            int valueLsb = trigger.getValue() % 100;

            sendControlChange(chan, 6, valueMsb, endpoint);
            sendControlChange(chan, 38, valueLsb, endpoint);
        } else {
            // Controllers 0 and 32 are bank select MSB and LSB, so this branch can send a bank
            // select followed by a program change. Each of the three parts is sent only when its
            // own flag is set, in this order.
            if(trigger.getType() == 0) {
                if (trigger.isNoteOn())
                    sendControlChange(chan, 0, trigger.getData1(), endpoint);

                if (trigger.isNoteOff())
                    sendControlChange(chan, 32, trigger.getData3(), endpoint);

                if (trigger.isLastOne())
                    sendProgramChange(chan, trigger.getData2(), endpoint);
            } else if(trigger.getType() == 1) {
                // For a plain control change, the controller number is read from the MSB field and
                // the controller value from getData2().
                sendControlChange(chan, trigger.getData1(), trigger.getData2(), endpoint);
            } else if(trigger.getType() == 2) {
                // The program number comes from getData2(), the same field the bank-select branch
                // uses for its program change.
                sendProgramChange(chan, trigger.getData2(), endpoint);
            } else if(trigger.getType() == 3) {
                // Reached only with a non-empty array, because of the early return above.
                sendSystemExclusive(trigger.getSysex(), trigger.getSysex().length, endpoint);
            } else if(trigger.getType() == 7) {
                    // Each child is sent through this same method with the already resolved
                    // endpoint, and its channel is worked out again from its own group.
                    for(MidiTrigger relatedTrigger : trigger.getChildren()) {
                        sendTrigger(relatedTrigger, endpoint);
                    }
            } else if(trigger.getType() == 12) {
                // Type codes not listed in this chain send nothing.
                sendStop(endpoint);
            } else if(trigger.getType() == 10) {
                sendStart(endpoint);
            } else if(trigger.getType() == 11) {
                sendContinue(endpoint);
            } else if(trigger.getType() == 5) {
                // Note off and note on always use velocity 127, and the note number comes from
                // getData2().
                sendNoteOff(chan, trigger.getData2(), 127, endpoint);
            } else if(trigger.getType() == 6) {
                sendNoteOn(chan, trigger.getData2(), 127, endpoint);
            } else if(trigger.getType() == 9) {
                sendSongSelect(trigger.getData2(), endpoint);
            } else if(trigger.getType() == 13) {
                sendTimingClock(endpoint);
            }
        }
    }

    /**
     * Each send method follows the same pattern: every element of driver.b() is called with 0 as
     * the first argument, hostAdapter is given the endpoint string, msManager sends to each entry
     * in connectedDevices, and bleHub gets the message with no endpoint. Only hostAdapter receives
     * the endpoint string.
     */
    public void sendContinue(String endpoint) {
        if(driver != null) {
            for (d.a.b.a.b.f_2 device : driver.b()) {
                device.a(0);
            }
        }
        if(hostAdapter != null)
            hostAdapter.sendContinue(endpoint);
        if(msManager != null) {
            // Only the first size entries of values are read.
            for(int i = 0; i < msManager.connectedDevices.size; i++)
                msManager.sendMidiContinue(msManager.connectedDevices.values[i]);
        }
        if(bleHub != null)
            bleHub.sendContinue();
    }

    public void sendStart(String endpoint) {
        if(driver != null) {
            for (d.a.b.a.b.f_2 device : driver.b()) {
                device.b(0);
            }
        }

        if(hostAdapter != null) {
            hostAdapter.sendStart(endpoint);
        }
        if(msManager != null) {
            for(int i = 0; i < msManager.connectedDevices.size; i++)
                msManager.sendMidiStart(msManager.connectedDevices.values[i]);
        }
        if(bleHub != null)
            bleHub.sendStart();
    }

    /**
     * The parameter is passed to hostAdapter as the endpoint, just as in sendStart().
     */
    public void sendStop(String midiCommand) {
        if(driver != null) {
            for (d.a.b.a.b.f_2 device : driver.b()) {
                device.c(0);
            }
        }

        if(hostAdapter != null)
            hostAdapter.sendStop(midiCommand);
        if(msManager != null) {
            for(int i = 0; i < msManager.connectedDevices.size; i++)
                msManager.sendMidiStop(msManager.connectedDevices.values[i]);
        }
        if(bleHub != null)
            bleHub.sendStop();
    }

    public void sendTimingClock(String midiCommand) {
        if(driver != null) {
            for (d.a.b.a.b.f_2 device : driver.b()) {
                device.d(0);
            }
        }

        if(hostAdapter != null)
            hostAdapter.sendClock(midiCommand);

        if(msManager != null) {
            for(int i = 0; i < msManager.connectedDevices.size; i++)
                msManager.sendMidiTimingClock(msManager.connectedDevices.values[i]);
        }
        if(bleHub != null)
            bleHub.sendTimingClock();
    }

    public void sendSongSelect(int song, String midiCommand) {
        if(driver != null) {
            for (d.a.b.a.b.f_2 device : driver.b()) {
                device.b(0, song);
            }
        }

        if(hostAdapter != null)
            hostAdapter.sendSongSelect(song, midiCommand);

        if(msManager != null) {
            for(int i = 0; i < msManager.connectedDevices.size; i++)
                msManager.sendMidiSongSelect(msManager.connectedDevices.values[i], song);
        }
        if(bleHub != null)
            bleHub.sendSongSelect(song);
    }

    /**
     * Channel and program pass through unchanged; this method does no range check.
     */
    public void sendProgramChange(int chan, int program, String midiCommand) {
        if(driver != null) {
            for (d.a.b.a.b.f_2 device : driver.b()) {
                device.c(0, chan, program);
            }
        }

        if(hostAdapter != null)
            hostAdapter.sendProgramChange(chan, program, midiCommand);

        if(msManager != null) {
            for(int i = 0; i < msManager.connectedDevices.size; i++)
                msManager.sendMidiProgramChange(msManager.connectedDevices.values[i], chan, program);
        }
        if(bleHub != null)
            bleHub.sendProgramChange(chan, program);
    }

    /**
     * Also used by sendTrigger() for bank select and NRPN sequences, so those sequences go out
     * through every backend that exists.
     */
    public void sendControlChange(int chan, int controlNo, int controlVal, String midiCommand) {
        if(driver != null) {
            for (d.a.b.a.b.f_2 device : driver.b()) {
                device.b(0, chan, controlNo, controlVal);
            }
        }

        if(hostAdapter != null)
            hostAdapter.sendControlChange(chan, controlNo, controlVal, midiCommand);
        if(msManager != null) {
            for(int i = 0; i < msManager.connectedDevices.size; i++)
                msManager.sendMidiControlChange(msManager.connectedDevices.values[i], chan, controlNo, controlVal);
        }
        if(bleHub != null)
            bleHub.sendControlChange(chan, controlNo, controlVal);
    }

    /**
     * The parameter names come from the control-change form; here controlNo is the note number and
     * controlVal the velocity.
     */
    public void sendNoteOff(int chan, int controlNo, int controlVal, String midiCommand) {
        if(driver != null) {
            for (d.a.b.a.b.f_2 device : driver.b()) {
                device.d(0, chan, controlNo, controlVal);
            }
        }

        if(hostAdapter != null)
            hostAdapter.sendNoteOff(chan, controlNo, controlVal, midiCommand);
        if(msManager != null) {
            for(int i = 0; i < msManager.connectedDevices.size; i++)
                msManager.sendMidiNoteOff(msManager.connectedDevices.values[i], chan, controlNo, controlVal);
        }
        if(bleHub != null)
            bleHub.sendNoteOff(chan, controlNo, controlVal);
    }

    public void sendNoteOn(int chan, int controlNo, int controlVal, String midiCommand) {
        if(driver != null) {
            for (d.a.b.a.b.f_2 device : driver.b()) {
                device.e(0, chan, controlNo, controlVal);
            }
        }

        if(hostAdapter != null)
            hostAdapter.sendNoteOn(chan, controlNo, controlVal, midiCommand);

        if(msManager != null) {
            for(int i = 0; i < msManager.connectedDevices.size; i++)
                msManager.sendMidiNoteOn(msManager.connectedDevices.values[i], chan, controlNo, controlVal);
        }
        if(bleHub != null)
            bleHub.sendNoteOn(chan, controlNo, controlVal);
    }

    /**
     * midiCount is passed only to hostAdapter and msManager; driver and bleHub take the whole
     * array.
     */
    public void sendSystemExclusive(byte[] midiBytes, int midiCount, String midiCommand) {
        // Each element of driver.b() gets the full byte array.
        if(driver != null) {
            for (d.a.b.a.b.f_2 device : driver.b()) {
                device.b(0, midiBytes);
            }
        }

        if(hostAdapter != null)
            hostAdapter.sendBytes(midiBytes, midiCount, midiCommand);
        if(msManager != null) {
            for(int i = 0; i < msManager.connectedDevices.size; i++)
                msManager.sendMidiSystemExclusive(msManager.connectedDevices.values[i], midiBytes, midiCount);
        }
        if(bleHub != null)
            bleHub.sendSystemExclusive(midiBytes);
    }

    /**
     * Uses equals to avoid registering the same listener twice.
     */
    public void addSimpleListener(SimpleMidiListener listener) {
        if(!simpleListeners.contains(listener))
            simpleListeners.add(listener);
    }

    public void removeSimpleListener(SimpleMidiListener listener) {
        simpleListeners.remove(listener);
    }

    /**
     * The e_2 and f_2 attach and detach callbacks build their endpoint exactly as displayName()
     * does.
     */
    @Override
    public void a(d.a.b.a.b.e_2 source) {
        sourceCount++;
        String endpoint = DeviceCapabilities.supportsUsbDeviceNames()
                ? source.a().getManufacturerName() + " " + source.a().getProductName() : source.a().getDeviceName();
        for(DeviceFlagListener listener : deviceListeners) {
            listener.onFlagChanged(endpoint, true);
        }
    }

    @Override
    public void b(d.a.b.a.b.e_2 source) {
        sourceCount--;
        String endpoint = DeviceCapabilities.supportsUsbDeviceNames()
                ? source.a().getManufacturerName() + " " + source.a().getProductName() : source.a().getDeviceName();
        for(DeviceFlagSetter setter : portListeners) {
            setter.onFlagSet(endpoint, true);
        }
    }

    /**
     * For f_2 targets, a decrements otherCount and b increments it, the reverse of the other
     * callback pairs.
     */
    @Override
    public void a(d.a.b.a.b.f_2 target) {
        otherCount--;
        String endpoint = DeviceCapabilities.supportsUsbDeviceNames()
                ? target.a().getManufacturerName() + " " + target.a().getProductName() : target.a().getDeviceName();
        for(DeviceFlagSetter setter : portListeners) {
            setter.onFlagSet(endpoint, false);
        }
    }

    @Override
    public void b(d.a.b.a.b.f_2 target) {
        otherCount++;
        String endpoint = DeviceCapabilities.supportsUsbDeviceNames()
                ? target.a().getManufacturerName() + " " + target.a().getProductName() : target.a().getDeviceName();
        for(DeviceFlagListener listener : deviceListeners) {
            listener.onFlagChanged(endpoint, false);
        }
    }

    /**
     * Left empty, so this call changes no counter and notifies no listener, while the matching
     * b(UsbDevice) still decrements otherCount.
     */
    @Override
    public void a(UsbDevice device) {
    }

    @Override
    public void b(UsbDevice device) {
        otherCount--;
        String endpoint = DeviceCapabilities.supportsUsbDeviceNames()
                ? device.getManufacturerName() + " " + device.getProductName() : device.getDeviceName();
        for(DeviceFlagSetter setter : portListeners) {
            setter.onFlagSet(endpoint, false);
        }
    }

    /**
     * Empty overrides like this one drop their events, so no sink hears them.
     */
    @Override
    public void b(d.a.b.a.b.e_2 source, int cable, byte[] data) {
    }

    /**
     * USB program changes are forwarded with the cable number dropped and an empty last argument.
     */
    @Override
    public void c(d.a.b.a.b.e_2 source, int cable, int chan, int program) {
        String endpoint = displayName(source);
        for(MidiMessageSink sink : messageListeners) {
            sink.onProgramChange(endpoint, chan, program, "");
        }
    }

    @Override
    public void a(d.a.b.a.b.e_2 source, int cable, int chan, int value) {
    }

    @Override
    public void b(d.a.b.a.b.e_2 source, int cable, int chan, int value) {
    }

    @Override
    public void d(d.a.b.a.b.e_2 source, int cable, int chan, int control, int con_val) {
        String endpoint = displayName(source);
        for(MidiMessageSink sink : messageListeners) {
            sink.onControlChange(endpoint, chan, control, con_val, "");
        }
    }

    @Override
    public void b(d.a.b.a.b.e_2 source, int cable, int chan, int cc, int con_val) {
    }

    @Override
    public void c(d.a.b.a.b.e_2 source, int cable, int chan, int cc, int con_val) {
    }

    @Override
    public void e(d.a.b.a.b.e_2 source, int cable, int chan, int cc, int con_val) {
    }

    @Override
    public void f(d.a.b.a.b.e_2 source, int cable, int chan, int note, int velocity) {
        String endpoint = displayName(source);
        for(MidiMessageSink sink : messageListeners) {
            sink.onNoteOff(endpoint, chan, note, velocity, "");
        }
    }

    @Override
    public void a(d.a.b.a.b.e_2 source, int cable, int chan, int note, int velocity) {
        String endpoint = displayName(source);
        for(MidiMessageSink sink : messageListeners) {
            sink.onNoteOn(endpoint, chan, note, velocity, "");
        }
    }

    @Override
    public void a(d.a.b.a.b.e_2 source, int cable, byte[] data) {
        String endpoint = displayName(source);
        for(MidiMessageSink sink : messageListeners) {
            sink.onSysEx(endpoint, data, data.length, "");
        }
    }

    @Override
    public void b(d.a.b.a.b.e_2 source, int cable, int song) {
        String endpoint = displayName(source);
        for(MidiMessageSink sink : messageListeners) {
            sink.onNameEvent(endpoint, song, "");
        }
    }

    /**
     * The integer goes to sinks through onTimingEvent.
     */
    @Override
    public void a(d.a.b.a.b.e_2 source, int cable, int value) {
        String endpoint = displayName(source);
        for(MidiMessageSink sink : messageListeners) {
            sink.onTimingEvent(endpoint, value);
        }
    }

    @Override
    public void a(d.a.b.a.b.e_2 source, int cable) {
        String endpoint = displayName(source);
        for(MidiMessageSink sink : messageListeners) {
            sink.onContinue(endpoint, "");
        }
    }

    @Override
    public void b(d.a.b.a.b.e_2 source, int cable) {
        String endpoint = displayName(source);
        for(MidiMessageSink sink : messageListeners) {
            sink.onStart(endpoint, "");
        }
    }

    @Override
    public void c(d.a.b.a.b.e_2 source, int cable) {
        String endpoint = displayName(source);
        for(MidiMessageSink sink : messageListeners) {
            sink.onStop(endpoint, "");
        }
    }

    /**
     * A port that reports again replaces its stored name. The endpoint is "manufacturer name", so
     * parts "M" and "N" give "M N".
     */
    @Override
    public void onMidiDeviceConnected(int port, String manuf, String name) {
        String finalName = manuf + " " + name;
        portNames.put(port, finalName);
        // Not counted in manager type 1, where hasConnections() already reports true while
        // hostAdapter exists.
        if(MidiSettings.midiManagerType != 1)
            otherCount++;

        boolean source = false;

        for(DeviceFlagListener listener : deviceListeners) {
            listener.onFlagChanged(finalName, source);
        }
    }

    @Override
    public void onMidiDeviceDisconnected(int port) {
        if(MidiSettings.midiManagerType != 1)
            otherCount--;
        boolean source = false;
        // The name is read before removal. A port that was never stored still decrements
        // otherCount, but no listener is told.
        String finalName = portNames.get(port);
        if(finalName != null) {
            portNames.remove(port);

            for(DeviceFlagSetter setter : portListeners) {
                setter.onFlagSet(finalName, source);
            }
        }
    }

    @Override
    public void onMidiNoteOn(int port, int channel, int pitch, int velocity) {
        // These port-based callbacks look up the name stored on connect; after release() clears
        // portNames, the endpoint passed on is null.
        String endpoint = portNames.get(port);
        for(MidiMessageSink listener : messageListeners) {
            listener.onNoteOn(endpoint, channel, pitch, velocity, "");
        }
    }

    @Override
    public void onMidiNoteOff(int port, int channel, int pitch, int velocity) {
        String endpoint = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onNoteOff(endpoint, channel, pitch, velocity, "");
        }
    }

    @Override
    public void onMidiProgramChange(int port, int channel, int program) {
        String endpoint = portNames.get(port);
        for(MidiMessageSink listener : messageListeners) {
            listener.onProgramChange(endpoint, channel, program, "");
        }
    }

    @Override
    public void onMidiControlChange(int port, int channel, int func, int value) {
        String endpoint = portNames.get(port);
        for(MidiMessageSink listener : messageListeners) {
            listener.onControlChange(endpoint, channel, func, value, "");
        }
    }

    @Override
    public void onMidiSystemExclusive(int port, byte[] msg, int length) {
        String endpoint = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onSysEx(endpoint, msg, length, "");
        }

    }

    /**
     * Single-byte messages reach sinks as timing events.
     */
    @Override
    public void onMidiSingleByte(int port, int byteTimecode) {
        String endpoint = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onTimingEvent(endpoint, byteTimecode);
        }
    }

    @Override
    public void onMidiSongSelect(int port, int songNo) {
        String endpoint = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onNameEvent(endpoint, songNo, "");
        }
    }

    @Override
    public void onMidiContinue(int port) {
        String endpoint = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onContinue(endpoint, "");
        }
    }

    @Override
    public void onMidiStart(int port) {
        String endpoint = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onStart(endpoint, "");
        }
    }

    @Override
    public void onMidiStop(int port) {
        String endpoint = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onStop(endpoint, "");
        }
    }


    // forwarded to the simple listeners
    @Override
    public void onInputPortChanged(int id, int port, String name, boolean output) {
        // Only input changes flagged as output raise otherCount, and no callback here lowers it
        // again.
        if(output)
            otherCount++;
        for(SimpleMidiListener listener : simpleListeners) {
            listener.notifyEvent(id, port, name, output);
        }
    }

    @Override
    public void onInputPortStateChanged(int id, int port, boolean output) {
        for(SimpleMidiListener listener : simpleListeners) {
            listener.notifyEventState(id, port, output);
        }
    }

    @Override
    public void onOutputPortChanged(int id, int port, String name, boolean output) {
        for(SimpleMidiListener listener : simpleListeners) {
            listener.notifyChange(id, port, name, output);
        }
    }

    @Override
    public void onOutputPortStateChanged(int id, int port, boolean output) {
        for(SimpleMidiListener listener : simpleListeners) {
            listener.notifyChangeState(id, port, output);
        }
    }

    /**
     * These overloads pass the caller's endpoint string through as the sink's last argument
     * instead of the empty string, alongside the name looked up from portNames.
     */
    @Override
    public void onControlChange(int port, int chan, int cc, int value, String endpoint) {
        String endpointName = portNames.get(port);
        for(MidiMessageSink listener : messageListeners) {
            listener.onControlChange(endpointName, chan, cc, value, endpoint);
        }
    }

    @Override
    public void onNoteOn(int port, int chan, int note, int velocity, String endpoint) {
        String endpointName = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onNoteOn(endpointName, chan, note, velocity, endpoint);
        }
    }

    @Override
    public void onNoteOff(int port, int chan, int note, int velocity, String endpoint) {
        String endpointName = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onNoteOff(endpointName, chan, note, velocity, endpoint);
        }
    }

    @Override
    public void onProgramChange(int port, int chan, int value, String endpoint) {
        String endpointName = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onProgramChange(endpointName, chan, value, endpoint);
        }
    }

    @Override
    public void onStop(int port, String endpoint) {
        String endpointName = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onStop(endpointName, endpoint);
        }
    }

    @Override
    public void onStart(int port, String endpoint) {
        String endpointName = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onStart(endpointName, endpoint);
        }
    }

    @Override
    public void onContinue(int port, String endpoint) {
        String endpointName = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onContinue(endpointName, endpoint);
        }
    }

    @Override
    public void onSongSelect(int port, int song, String endpoint) {
        String endpointName = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onNameEvent(endpointName, song, endpoint);
        }
    }

    @Override
    public void onSysex(int port, byte[] msg, int len, String endpoint) {
        String endpointName = portNames.get(port);

        for(MidiMessageSink listener : messageListeners) {
            listener.onSysEx(endpointName, msg, len, endpoint);
        }
    }

}
