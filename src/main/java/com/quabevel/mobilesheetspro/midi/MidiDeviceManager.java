/*
 * Manages Android MIDI devices: in USB mode it opens the devices the system MIDI service lists,
 * and in Bluetooth LE mode it starts a scan. For each tracked device it opens the ports whose
 * generated names appear in the saved input and output port lists, and records the device in two
 * registries, one keyed by device info and one by device id. Bytes arriving on opened output ports
 * pass through a per-port ForwardingReceiver into parseInput, which splits the stream into MIDI
 * messages and hands each one to the MidiListener. Outgoing messages are built in a shared buffer
 * and sent to matching opened input ports. start begins tracking, and shutdown stops scanning,
 * closes every port and device and unregisters the device callback.
 */
package com.quabevel.mobilesheetspro.midi;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.IntList;
import usbmidi.driver.usb.device.filter.UsbDeviceFilter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MidiManager calls onDeviceOpened on midiCallbackHandler after syncDevices requests a device
 * with openDevice, and that callback is where devices enter the registries.
 */
public class MidiDeviceManager implements MidiManager.OnDeviceOpenedListener
{
    /**
     * Receives every parsed message and every port and device state change; it is set once in the
     * constructor and is called without a null check.
     */
    MidiListener listener;
    /**
     * Registered only when start takes the USB branch; shutdown unregisters it and sets it to
     * null, so a later shutdown skips this step.
     */
    MidiManager.DeviceCallback deviceCallback;
    /**
     * Holds the callback passed to startScan; stopBleScan must hand the same instance back to stop
     * that scan.
     */
    ScanCallback scanCallback;
    /**
     * Set to null by stopBleScan, so the next startBleScan fetches a scanner from the adapter
     * again.
     */
    BluetoothLeScanner bleScanner;
    BluetoothManager bluetoothManager;

    /**
     * True between a successful startScan and the matching stopBleScan; it keeps both methods from
     * acting twice.
     */
    boolean scanning = false;
    /**
     * Set only when pauseScan actually stopped a running scan, so resumeScan restarts only a scan
     * that was paused.
     */
    boolean scanPaused = false;

    // Bluetooth LE name mappings
    HashMap<String, String> aliasToName = new HashMap<>();
    /**
     * Inverse of aliasToName; removeDevice drops the pair from both maps when a Bluetooth device
     * whose name has an alias is removed.
     */
    HashMap<String, String> nameToAlias = new HashMap<>();

    /**
     * Reports the outcome of connectPort's background open, and is called on that background
     * thread rather than on the caller's thread.
     */
    public interface ConnectCallback
    {
        void onSuccess();
        void onFailure();
    }

    /**
     * Message callbacks coming from parseInput always carry device id 0, while port and device
     * callbacks carry the real MidiDeviceInfo id. In the port-state callbacks, removed is true
     * when removeDevice closes ports and false when disconnectPort closes one.
     */
    public interface MidiListener
    {
        void onControlChange(int deviceId, int channel, int control, int value, String portName);

        void onProgramChange(int deviceId, int channel, int program, String portName);

        void onSongSelect(int deviceId, int song, String portName);

        void onOutputPortChanged(int deviceId, int portNumber, String portName, boolean opened);

        void onInputPortStateChanged(int deviceId, int portNumber, boolean removed);

        void onStop(int deviceId, String portName);

        void onSysex(int deviceId, byte[] msg, int size, String portName);

        void onNoteOn(int deviceId, int channel, int note, int velocity, String portName);

        void onInputPortChanged(int deviceId, int portNumber, String portName, boolean opened);

        void onOutputPortStateChanged(int deviceId, int portNumber, boolean removed);

        void onStart(int deviceId, String portName);

        void onNoteOff(int deviceId, int channel, int note, int velocity, String portName);

        void onContinue(int deviceId, String portName);

        void onMidiDeviceConnected(int deviceId, String manufacturer, String modelName);

        void onMidiDeviceDisconnected(int deviceId);
    }

    /**
     * Holds one open device with its opened ports and the generated names of all its ports. A name
     * has the form name[n], where n counts ports of one direction in the order getPorts returns
     * them.
     */
    public static class DeviceEntry
    {
        public MidiDevice device;
        public String name;
        public ArrayList<MidiInputPort> inputPorts = new ArrayList<>();
        public ArrayList<MidiOutputPort> outputPorts = new ArrayList<>();
        // receivers connected to the output ports, in the same order
        public ArrayList<MidiReceiver> receivers = new ArrayList<>();
        /**
         * Keyed by port number and filled by addDevice for every port, opened or not; sendBuffer
         * and sendBytes use it to map a port name back to a number.
         */
        public SparseArray<String> inputPortNames = new SparseArray<>();
        public SparseArray<String> outputPortNames = new SparseArray<>();
    }

    /**
     * Wired to each opened output port, it tags incoming bytes with the port name so listener
     * callbacks can tell sources apart. All receivers feed the one synchronized parseInput, so the
     * shared parse state is changed by only one port at a time.
     */
    static class ForwardingReceiver extends MidiReceiver
    {
        MidiDeviceManager owner;
        String portName;

        public ForwardingReceiver(MidiDeviceManager owner, String portName)
        {
            this.owner = owner;
            this.portName = portName;
        }

        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp)
        {
            // offset and count are passed through unchanged; parseInput copies the bytes into its
            // own buffer before parsing them.
            owner.parseInput(msg, offset, count, portName);
        }
    }

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs this manager, and device callbacks are delivered on that thread.
     */
    final Handler midiCallbackHandler = new Handler();
    /**
     * Held weakly so the manager does not keep the Context alive; get() returns null once the
     * Context has been collected.
     */
    WeakReference<Context> contextRef;
    MidiManager midiManager;
    /**
     * Loaded once at construction and consulted by isAllowedDevice only when
     * MidiSettings.showOnlyMidi is set.
     */
    List<UsbDeviceFilter> usbFilters;

    /**
     * Primary registry and the lock used for port lists. closeAllPorts, getConnectedDevices, echo
     * and the send methods iterate it under its monitor. addDevice puts an entry here before any
     * of its ports are opened.
     */
    final HashMap<MidiDeviceInfo, DeviceEntry> devicesByInfo = new HashMap<>();
    /**
     * Holds the same entries keyed by MidiDeviceInfo id. addDevice appends an entry only after
     * walking all its ports, and connectPort and disconnectPort look devices up here.
     */
    final SparseArray<DeviceEntry> devicesById = new SparseArray<>();

    /**
     * The Context must provide MIDI_SERVICE, and the listener must be non-null because every
     * callback is invoked without a check.
     */
    public MidiDeviceManager(Context context, MidiListener listener)
    {
        contextRef = new WeakReference<>(context);
        midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        usbFilters = UsbDeviceFilter.loadFilters(context);
        this.listener = listener;
    }

    /**
     * Both the DeviceCapabilities check and the FEATURE_MIDI system feature must pass; start
     * returns false otherwise.
     */
    public static boolean isMidiSupported(Context context)
    {
        return DeviceCapabilities.isSupported() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI);
    }

    /**
     * Wraps this manager in a new MidiDeviceCallback whose events arrive on midiCallbackHandler;
     * the instance is kept in deviceCallback so shutdown can unregister it.
     */
    private void registerDeviceCallback()
    {
        deviceCallback = new MidiDeviceCallback(this);
        midiManager.registerDeviceCallback(deviceCallback, midiCallbackHandler);
    }

    /**
     * Reconciles the tracked devices with midiManager.getDevices. It requests opening for listed
     * devices that are allowed, have a non-empty name, are not named "Midi Through" and are not
     * yet tracked. It then removes tracked ids the system no longer lists. Opening is
     * asynchronous: addDevice runs later from onDeviceOpened, so a device requested here is not
     * yet in devicesById when this method returns.
     */
    void syncDevices() {
        // Collects the id of every listed device, including skipped ones, so a tracked device
        // stays tracked for as long as the system lists it.
        IntList deviceStatuses = new IntList();
        MidiDeviceInfo[] devs = midiManager.getDevices();
        if (devs != null)
        {
            for (MidiDeviceInfo device : devs)
            {
                deviceStatuses.add(device.getId());
                String name = device.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                if (isAllowedDevice(device) && name != null && name.length() > 0 && !name.equals("Midi Through") && devicesByInfo.get(device) == null)
                {
                    try
                    {
                        // Exceptions from openDevice are swallowed, which leaves that device
                        // unopened until a later sync.
                        midiManager.openDevice(device, this, midiCallbackHandler);
                    }
                    catch (Exception e) {}
                }
            }
        }

        // Ids are gathered in one pass and removed in a second because removing from devicesById
        // while indexing it by position would skip entries.
        IntList removedIDs = new IntList();
        for (int i = 0; i < devicesById.size(); i++)
        {
            if (!deviceStatuses.contains(devicesById.keyAt(i)))
                removedIDs.add(devicesById.keyAt(i));
        }

        for (int i = 0; i < removedIDs.size; i++)
        {
            int deviceId = removedIDs.values[i];
            DeviceEntry entry = devicesById.get(removedIDs.values[i]);
            MidiDeviceInfo info = null;
            // removeDevice closes the ports, notifies the listener and clears both registries
            // through the device info. If getInfo or removeDevice throws, info stays null and the
            // fallback below runs.
            try
            {
                info = entry.device.getInfo();
                removeDevice(info);
            }
            catch (Exception e) {}

            // Removed from the id registry here whether or not removeDevice succeeded.
            devicesById.remove(deviceId);
            // Fallback: searches devicesByInfo for the key whose value is this exact entry object,
            // compared by reference, so the stale entry does not stay behind.
            if (info == null)
            {
                synchronized (devicesByInfo)
                {
                    for (Map.Entry<MidiDeviceInfo, DeviceEntry> e : devicesByInfo.entrySet())
                    {
                        if (e.getValue() == entry)
                        {
                            info = e.getKey();
                            break;
                        }
                    }

                    if (info != null)
                        devicesByInfo.remove(info);
                }
            }
        }
    }

    /**
     * Closes every input port, disconnects receivers from and closes every output port, closes
     * each device, and then empties both registries. Unlike removeDevice it sends no listener
     * callbacks. Each close is wrapped separately, so one failing port does not stop the rest.
     */
    public void closeAllPorts()
    {
        synchronized (devicesByInfo)
        {
            for (DeviceEntry entry : devicesByInfo.values())
            {
                for (MidiInputPort port : entry.inputPorts)
                {
                    try
                    {
                        port.close();
                    }
                    catch (Exception e) {}
                }

                // index walks receivers in step with outputPorts, which depends on openOutputPort
                // adding a port and its receiver as a pair.
                int index = 0;
                for (MidiOutputPort port : entry.outputPorts)
                {
                    try
                    {
                        // The receiver is disconnected before the port is closed, so the
                        // ForwardingReceiver stops getting bytes.
                        port.disconnect(entry.receivers.get(index));
                        port.close();
                    }
                    catch (Exception e) {}
                    index++;
                }

                try
                {
                    if (entry.device != null)
                        entry.device.close();
                }
                catch (IOException e) {}

                // The lists are cleared on the shared entry objects, so entries a caller obtained
                // earlier from getConnectedDevices also appear empty afterwards.
                entry.receivers.clear();
                entry.inputPorts.clear();
                entry.outputPorts.clear();
                entry.inputPortNames.clear();
                entry.outputPortNames.clear();
            }
            devicesByInfo.clear();
        }

        devicesById.clear();
    }

    /**
     * Returns false only when MIDI is not supported, and true otherwise, even if no device or
     * scanner turns up. USB mode first syncs the devices already present and then registers for
     * later changes. Bluetooth mode scans only when at least one input or output port name is
     * saved.
     */
    public boolean start()
    {
        Context context = contextRef.get();
        if (!isMidiSupported(context))
            return false;

        // source type 0 is USB, 1 is Bluetooth LE
        if (MidiSettings.midiSourceType == 0)
        {
            syncDevices();
            registerDeviceCallback();
        }
        else
        {
            // bluetoothManager stays non-null after this, and that is how refreshBleScanner and
            // startBleScan recognise that start took the Bluetooth branch.
            bluetoothManager = (BluetoothManager) contextRef.get().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null)
            {
                bleScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
                if (bleScanner != null && (MidiSettings.inputPorts.size() > 0 || MidiSettings.outputPorts.size() > 0))
                    startBleScan();
            }
        }

        return true;
    }

    /**
     * The values are copied under the lock so callers can iterate without holding it; the
     * DeviceEntry objects themselves are shared, not copied.
     */
    public ArrayList<MidiDeviceManager.DeviceEntry> getConnectedDevices()
    {
        synchronized (devicesByInfo)
        {
            return new ArrayList<>(devicesByInfo.values());
        }
    }


    /**
     * Fetches the scanner from the adapter again, under the same condition as start.
     * bluetoothManager is null unless start took the Bluetooth branch.
     */
    public void refreshBleScanner()
    {
        if (bluetoothManager != null)
        {
            bleScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
            // startBleScan returns at once while scanning is true, so this starts a scan only if
            // none is running.
            if (bleScanner != null && (MidiSettings.inputPorts.size() > 0 || MidiSettings.outputPorts.size() > 0))
                startBleScan();
        }
    }

    /**
     * Does nothing unless a scan is running, and marks the scan as paused for resumeScan.
     */
    public void pauseScan()
    {
        if (scanning)
        {
            stopBleScan();
            scanPaused = true;
        }
    }

    /**
     * startBleScan can still decline, for example when the source type is no longer Bluetooth, but
     * scanPaused is cleared either way.
     */
    public void resumeScan()
    {
        if (scanPaused)
        {
            startBleScan();
            scanPaused = false;
        }
    }

    /**
     * Stops the scan, then closes ports and devices, then unregisters the device callback. A
     * second call finds scanning false, empty registries and a null callback, so it does nothing
     * further.
     */
    public void shutdown()
    {
        stopBleScan();
        closeAllPorts();

        if (deviceCallback != null)
        {
            midiManager.unregisterDeviceCallback(deviceCallback);
            deviceCallback = null;
        }
    }

    /**
     * Runs only in Bluetooth source mode, with a BluetoothManager present and no scan in progress.
     * It restricts results to a single service UUID, uses default scan settings, and creates a new
     * BluetoothScanCallback to receive the results. If the adapter provides no scanner, scanning
     * stays false.
     */
    public void startBleScan()
    {
        if (!scanning && MidiSettings.midiSourceType == 1 && bluetoothManager != null)
        {
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter.Builder fb = new ScanFilter.Builder();
            fb.setServiceUuid(ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700"));
            filters.add(fb.build());

            scanCallback = new BluetoothScanCallback(this);
            if (bleScanner == null)
                bleScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();

            if (bleScanner != null)
            {
                bleScanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
                scanning = true;
            }
        }
    }

    /**
     * Setting bleScanner to null makes the next startBleScan fetch a scanner from the adapter
     * again.
     */
    public void stopBleScan()
    {
        if (scanning)
        {
            bleScanner.stopScan(scanCallback);
            bleScanner = null;
            scanCallback = null;
            scanning = false;
        }
    }

    /**
     * The MidiManager passes the result of openDevice here, and a null device means the open
     * failed, so it is ignored. The locked lookup skips devices that are already tracked, and
     * addDevice repeats that check.
     */
    @Override
    public void onDeviceOpened(MidiDevice device)
    {
        if (device != null)
        {
            boolean shouldAdd = true;
            synchronized (devicesByInfo)
            {
                if (devicesByInfo.get(device.getInfo()) != null)
                    shouldAdd = false;
            }

            if (shouldAdd)
                addDevice(device);
        }
    }

    /**
     * With showOnlyMidi off, every device is allowed. With it on, only devices whose properties
     * carry a UsbDevice matching one of usbFilters pass, so devices without a UsbDevice are
     * rejected. Any exception while reading the properties also yields false.
     */
    public boolean isAllowedDevice(MidiDeviceInfo device)
    {
        boolean isAllowed = false;

        if (!MidiSettings.showOnlyMidi)
            isAllowed = true;
        else
        {
            // Check that it's a permitted USB device
            try {
                Bundle properties = device.getProperties();
                // Bundle.get returns null when the key is absent, and a value of another type
                // makes the cast throw, which the catch below treats as not allowed.
                UsbDevice usbDevice = (UsbDevice) properties.get(MidiDeviceInfo.PROPERTY_USB_DEVICE);
                if (usbDevice != null)
                {
                    // check against allowed devices
                    for (UsbDeviceFilter filter : this.usbFilters)
                    {
                        if (filter.matches(usbDevice))
                        {
                            isAllowed = true;
                            break;
                        }
                    }
                }
            }
            catch (Exception e) {}
        }

        return isAllowed;
    }

    /**
     * Puts the entry in devicesByInfo before touching ports, then walks the ports in getPorts
     * order and names each direction separately. Ports whose names are saved in MidiSettings are
     * opened and reported with opened=true; the rest are reported with opened=false. Finally the
     * entry is appended to devicesById. Example: device "Keys" with ports input, output, input
     * gives input names "Keys[0]" and "Keys[1]" and output name "Keys[0]".
     */
    private void addDevice(MidiDevice device) {
        MidiDeviceInfo deviceInfo = device.getInfo();
        if (devicesByInfo.get(deviceInfo) != null)
            return;

        DeviceEntry entry = new DeviceEntry();
        entry.device = device;
        entry.name = device.getInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);

        synchronized (devicesByInfo)
        {
            devicesByInfo.put(deviceInfo, entry);
        }
        MidiDeviceInfo.PortInfo[] ports = deviceInfo.getPorts();
        // onMidiDeviceConnected fires at most once per call, before the first selected port is
        // opened, and only if some port is selected, even if that open then fails.
        boolean alerted = false;

        int inPortCount = 0;
        int outPortCount = 0;
        for (MidiDeviceInfo.PortInfo port : ports)
        {
            if (port.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                String portName = entry.name + "[" + inPortCount + "]";
                entry.inputPortNames.put(port.getPortNumber(), portName);
                inPortCount++;

                // check if the port is open
                boolean open = false;
                // A port whose number is already in entry.inputPorts is neither reopened nor
                // reported.
                for (MidiInputPort p : entry.inputPorts)
                {
                    if (p.getPortNumber() == port.getPortNumber())
                    {
                        open = true;
                        break;
                    }
                }

                if (!open)
                {
                    if (isSelectedPort(true, portName))
                    {
                        if (!alerted)
                        {
                            notifyDeviceConnected(device);
                            alerted = true;
                        }

                        // alert is false because the name already comes from the saved settings,
                        // so nothing new needs to be persisted.
                        MidiInputPort inputPort = openInputPort(device, entry, port, false, portName);
                        if (inputPort != null)
                            listener.onInputPortChanged(deviceInfo.getId(), port.getPortNumber(), portName, true);
                    }
                    else
                        listener.onInputPortChanged(deviceInfo.getId(), port.getPortNumber(), portName, false);
                }
            }
            else {
                // Any port type other than input is treated as an output port here.
                String portName = entry.name + "[" + outPortCount + "]";
                entry.outputPortNames.put(port.getPortNumber(), portName);
                outPortCount++;

                // check if the port is open
                boolean open = false;
                for (MidiOutputPort p : entry.outputPorts)
                {
                    if (p.getPortNumber() == port.getPortNumber())
                    {
                        open = true;
                        break;
                    }
                }

                if (!open)
                {
                    if (isSelectedPort(false, portName))
                    {
                        if (!alerted)
                        {
                            notifyDeviceConnected(device);
                            alerted = true;
                        }

                        MidiOutputPort outputPort = openOutputPort(device, entry, port, false, portName);
                        if (outputPort != null)
                            listener.onOutputPortChanged(deviceInfo.getId(), port.getPortNumber(), portName, true);
                    }
                    else
                        listener.onOutputPortChanged(deviceInfo.getId(), port.getPortNumber(), portName, false);
                }
            }
        }

        synchronized (devicesById)
        {
            // SparseArray.append stores the entry under the device id and replaces any value
            // already held for that id.
            devicesById.append(deviceInfo.getId(), entry);
        }
    }

    /**
     * Fills the lists with the generated names of every port on every tracked device, opened or
     * not. It uses the same name[n] scheme as addDevice, so the results match the strings stored
     * in MidiSettings. Either list may be null. An exception ends the listing early and leaves
     * whatever was already added.
     */
    public void listPortNames(ArrayList<String> inputPorts, ArrayList<String> outputPorts)
    {
        if (inputPorts != null)
            inputPorts.clear();

        if (outputPorts != null)
            outputPorts.clear();

        try
        {
            for (DeviceEntry entry : getConnectedDevices())
            {
                if (entry.device != null)
                {
                    MidiDeviceInfo.PortInfo[] ports = entry.device.getInfo().getPorts();
                    int inPortCount = 0;
                    int outPortCount = 0;

                    for (MidiDeviceInfo.PortInfo port : ports)
                    {
                        if (port.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                            String portName = entry.name + "[" + inPortCount + "]";
                            inPortCount++;

                            if (inputPorts != null)
                                inputPorts.add(portName);
                        }
                        else
                        {

                            // Output names are built and counted only when an output list is
                            // supplied, while input ports are counted even when inputPorts is
                            // null.
                            if (outputPorts != null)
                            {
                                String portName = entry.name + "[" + outPortCount + "]";
                                outPortCount++;
                                outputPorts.add(portName);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Uses an exact, case-sensitive comparison against the saved names for the requested
     * direction, and returns false when that list is empty.
     */
    private boolean isSelectedPort(boolean isInputPort, String portName)
    {
        if (isInputPort)
        {
            for (String p : MidiSettings.inputPorts)
            {
                if (portName.equals(p))
                    return true;
            }
        }
        else
        {
            for (String p : MidiSettings.outputPorts)
            {
                if (portName.equals(p))
                    return true;
            }
        }

        return false;
    }

    /**
     * Does nothing for null. In Bluetooth mode it first drops the alias pair for the device name.
     * For a tracked entry it reports a disconnect only if some port was open, reports and closes
     * each opened port, and then reports the device's other ports as removed too. It then removes
     * the device from both registries, which has no effect for an untracked device.
     */
    public void removeDevice(MidiDeviceInfo device)
    {
        if (device != null)
        {
            if (MidiSettings.midiSourceType == 1)
            {
                String name = device.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                String alias = nameToAlias.get(name);
                if (alias != null)
                {
                    aliasToName.remove(alias);
                    nameToAlias.remove(name);
                }
            }

            synchronized (devicesByInfo)
            {
                // close all ports
                DeviceEntry entry = devicesByInfo.get(device);
                // entry is null when the device was never added or was already removed; the alias
                // step above and the registry removals below still run.
                if (entry != null)
                {
                    // notify the listener if it was connected earlier
                    if (entry.inputPorts.size() > 0 || entry.outputPorts.size() > 0)
                        listener.onMidiDeviceDisconnected(device.getId());

                    // These record port numbers already reported, so the sweep over
                    // device.getPorts below reports each opened port only once.
                    IntList closedInputs = new IntList();
                    IntList closedOutputs = new IntList();
                    for (MidiInputPort port : entry.inputPorts)
                    {
                        closedInputs.add(port.getPortNumber());
                        listener.onInputPortStateChanged(device.getId(), port.getPortNumber(), true);

                        try
                        {
                            port.close();
                        }
                        catch (Exception e) {}
                    }

                    // receivers lines up with outputPorts by position, so index selects the
                    // receiver attached to each port.
                    int index = 0;
                    for (MidiOutputPort port : entry.outputPorts)
                    {
                        closedOutputs.add(port.getPortNumber());
                        listener.onOutputPortStateChanged(device.getId(), port.getPortNumber(), true);

                        try
                        {
                            port.disconnect(entry.receivers.get(index));
                            port.close();
                        }
                        catch (Exception e) {}
                        index++;
                    }

                    // The sweep reports ports that were never opened, so the listener hears about
                    // every port number of the device.
                    MidiDeviceInfo.PortInfo[] ports = device.getPorts();
                    for (MidiDeviceInfo.PortInfo port : ports)
                    {
                        if (port.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT)
                        {
                            if (!closedInputs.contains(port.getPortNumber()))
                                listener.onInputPortStateChanged(device.getId(), port.getPortNumber(), true);
                        }
                        else
                        {
                            if (!closedOutputs.contains(port.getPortNumber()))
                                listener.onOutputPortStateChanged(device.getId(), port.getPortNumber(), true);
                        }
                    }

                    entry.receivers.clear();
                    entry.inputPorts.clear();
                    entry.outputPorts.clear();
                    entry.inputPortNames.clear();
                    entry.outputPortNames.clear();
                }
            }

            synchronized (devicesById)
            {
                devicesById.remove(device.getId());
            }

            synchronized (devicesByInfo)
            {
                devicesByInfo.remove(device);
            }
        }
    }

    /**
     * Opens the numbered port and, on success, records the port and a new ForwardingReceiver
     * together under the lock so receivers stays index-aligned with outputPorts. It then connects
     * the receiver so incoming bytes reach parseInput; a connect failure is swallowed. With alert
     * true and the name not yet saved, it appends the name to the saved output list.
     */
    MidiOutputPort openOutputPort(MidiDevice device, DeviceEntry entry, MidiDeviceInfo.PortInfo port,
                                  boolean alert, String portName)
    {
        MidiOutputPort outputPort = device.openOutputPort(port.getPortNumber());

        if (outputPort != null)
        {
            ForwardingReceiver receiver = new ForwardingReceiver(this, portName);
            synchronized (devicesByInfo)
            {
                entry.outputPorts.add(outputPort);
                entry.receivers.add(receiver);
            }

            try
            {
                outputPort.connect(receiver);
            }
            catch (Exception e) {}
        }

        if (alert && !MidiSettings.outputPorts.contains(portName))
        {
            // The list is stored as a count plus indexed keys: with two names saved,
            // num_output_ports becomes 3 and the new name goes under output_port_2, and the
            // in-memory list then grows to match.
            SharedPreferences.Editor prefsEditor = contextRef.get().getSharedPreferences("midi_settings", Context.MODE_PRIVATE).edit();
            prefsEditor.putInt("num_output_ports", MidiSettings.outputPorts.size() + 1);
            prefsEditor.putString("output_port_" + MidiSettings.outputPorts.size(), portName);
            prefsEditor.apply();

            MidiSettings.outputPorts.add(portName);
        }

        return outputPort;
    }

    /**
     * Input ports are the ones this manager writes to. It returns null and leaves the settings
     * untouched when the port does not open; otherwise it records the port under the lock.
     */
    MidiInputPort openInputPort(MidiDevice device, DeviceEntry entry, MidiDeviceInfo.PortInfo port,
                                boolean alert, String portName)
    {
        MidiInputPort inputPort = device.openInputPort(port.getPortNumber());
        if (inputPort != null)
        {
            synchronized (devicesByInfo)
            {
                entry.inputPorts.add(inputPort);
            }
            if (alert && !MidiSettings.inputPorts.contains(portName))
            {
                // Uses the same scheme as outputs: with one name saved, num_input_ports becomes 2
                // and the new name is stored under input_port_1.
                SharedPreferences.Editor prefsEditor = contextRef.get().getSharedPreferences("midi_settings", Context.MODE_PRIVATE).edit();
                prefsEditor.putInt("num_input_ports", MidiSettings.inputPorts.size() + 1);
                prefsEditor.putString("input_port_" + MidiSettings.inputPorts.size(), portName);
                prefsEditor.apply();

                MidiSettings.inputPorts.add(portName);
            }

            return inputPort;
        }

        return null;
    }

    /**
     * Manufacturer falls back to an empty string, and the model falls back to the device name when
     * the product is missing or empty; modelName can still be null if the name is also absent.
     */
    protected void notifyDeviceConnected(MidiDevice device)
    {
        String manufacturer = device.getInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
        if (manufacturer == null)
            manufacturer = "";
        String modelName = device.getInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
        if (modelName == null || modelName.length() == 0)
            modelName = device.getInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);

        listener.onMidiDeviceConnected(device.getInfo().getId(), manufacturer, modelName);
    }

    /**
     * Returns false if the id is not tracked; otherwise it returns true at once and opens the port
     * on a new thread, reporting through the callback on that thread. alert=true persists the port
     * name, so addDevice opens it again next time. If no port of that number and direction exists,
     * no callback fires.
     */
    public boolean connectPort(int deviceId, int portNumber, boolean isInput, final ConnectCallback callback)
    {
        final DeviceEntry entry = devicesById.get(deviceId);
        if (entry == null || entry.device == null)
            return false;

        new Thread(() ->
        {
            MidiDeviceInfo.PortInfo[] ports = entry.device.getInfo().getPorts();
            int inPortCount = 0;
            int outPortCount = 0;

            for (MidiDeviceInfo.PortInfo port : ports) {
                if (port.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT && isInput) {
                    inPortCount++;

                    if (port.getPortNumber() == portNumber) {
                        // Prefers the name addDevice recorded and otherwise rebuilds it from the
                        // port's position among inputs. For example, port 3 being the second input
                        // gives inPortCount 2 and the fallback name "Keys[1]".
                        String portName = entry.inputPortNames.get(portNumber, entry.name + "[" + (inPortCount - 1) + "]");
                        MidiInputPort inputPort = openInputPort(entry.device, entry, port, true, portName);

                        if (inputPort == null) {
                            if (callback != null)
                                callback.onFailure();
                            break;
                        }

                        if (callback != null)
                            callback.onSuccess();
                    }
                } else if (port.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT && !isInput) {
                    outPortCount++;

                    if (port.getPortNumber() == portNumber) {
                        // Uses the same naming rule as inputs, counted among output ports only.
                        String portName = entry.outputPortNames.get(portNumber, entry.name + "[" + (outPortCount - 1) + "]");
                        MidiOutputPort outputPort = openOutputPort(entry.device, entry, port, true, portName);

                        if (outputPort == null) {
                            if (callback != null)
                                callback.onFailure();
                            break;
                        }

                        if (callback != null)
                            callback.onSuccess();
                    }
                }
            }
        }).start();

        return true;
    }

    /**
     * Returns false if the device is not tracked or has no opened port with that number and
     * direction. Otherwise it closes the port, reports removed=false, drops the port from the
     * entry, and removes its name from the saved settings so addDevice will not reopen it.
     */
    public boolean disconnectPort(int deviceId, int portNumber, boolean isInput)
    {
        DeviceEntry entry = devicesById.get(deviceId);
        if (entry == null || entry.device == null)
            return false;

        MidiDeviceInfo deviceInfo = entry.device.getInfo();
        if (isInput)
        {
            MidiInputPort inputPort = null;
            for (MidiInputPort p : entry.inputPorts)
            {
                if (p.getPortNumber() == portNumber)
                {
                    inputPort = p;
                    break;
                }
            }

            if (inputPort == null)
                return false;

            try
            {
                inputPort.close();
            }
            catch (IOException e) {}

            // removed=false lets the listener tell a requested disconnect apart from the removal
            // of a whole device.
            listener.onInputPortStateChanged(deviceId, portNumber, false);
            entry.inputPorts.remove(inputPort);

            MidiDeviceInfo.PortInfo[] ports = deviceInfo.getPorts();
            int inPortCount = 0;
            for (MidiDeviceInfo.PortInfo port : ports)
            {
                if (port.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT)
                {
                    if (port.getPortNumber() == portNumber)
                    {
                        // inPortCount counts only the inputs before the target, so the fallback
                        // name follows the same scheme as addDevice.
                        String portName = entry.inputPortNames.get(portNumber, entry.name + "[" + inPortCount + "]");
                        MidiSettings.inputPorts.remove(portName);
                        // this is a disconnect request -- need to remove from persistence
                        MidiSettings.save(contextRef.get());
                        break;
                    }

                    inPortCount++;
                }
            }

            return true;
        }

        // The position is needed as well as the port because the receiver at the same index must
        // be disconnected and removed.
        MidiOutputPort outputPort = null;
        int index = 0;
        for (MidiOutputPort p : entry.outputPorts)
        {
            if (p.getPortNumber() == portNumber)
            {
                outputPort = p;
                break;
            }

            index++;
        }

        if (outputPort == null)
            return false;
        try
        {
            outputPort.disconnect(entry.receivers.get(index));
            outputPort.close();
        }
        catch (IOException e) { e.printStackTrace(); }

        listener.onOutputPortStateChanged(deviceId, portNumber, false);
        // Removing by the same index from both lists keeps receivers aligned with outputPorts.
        entry.outputPorts.remove(index);
        entry.receivers.remove(index);

        MidiDeviceInfo.PortInfo[] ports = deviceInfo.getPorts();
        int outPortCount = 0;
        for (MidiDeviceInfo.PortInfo port : ports)
        {
            if (port.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT)
            {
                if (port.getPortNumber() == portNumber)
                {
                    String portName = entry.outputPortNames.get(portNumber, entry.name + "[" + outPortCount + "]");
                    MidiSettings.outputPorts.remove(portName);
                    MidiSettings.save(contextRef.get());
                    break;
                }

                outPortCount++;
            }
        }

        return true;
    }

    /**
     * Number of valid bytes in inputBuffer, carried between parseInput calls.
     */
    int inputLength;
    /**
     * Grown with Arrays.copyOf whenever an incoming chunk does not fit after the bytes already
     * held.
     */
    byte[] inputBuffer = new byte[4096];
    int sysexLength;
    /**
     * Accumulates one sysex message, possibly across chunks; it has a fixed 4096-byte size, and
     * reaching that size discards the message.
     */
    byte[] sysexBuffer = new byte[4096];
    /**
     * Scratch space shared by every short send method; each method fills it and then calls
     * sendBuffer.
     */
    byte[] msgBuffer = new byte[4];
    /**
     * True after a 0xF0 byte until 247 (0xF7) arrives, which makes the next call resume appending
     * to sysexBuffer.
     */
    boolean inSysex = false;

    /**
     * Synchronized so that chunks from different ports do not interleave in the shared buffers.
     * When midiEcho is on it first sends the raw chunk to every opened input port. It then appends
     * the chunk to inputBuffer and walks it status byte by status byte, dispatching recognised
     * messages with device id 0 and the source port name.
     */
    synchronized void parseInput(byte[] msg, int offset, int count, String portName)
    {
        // Empty or negative counts return at once, without echo or buffering.
        if (count <= 0) return;

        if (MidiSettings.midiEcho)
        {
            synchronized (devicesByInfo)
            {
                for (DeviceEntry entry : devicesByInfo.values())
                {
                    for (MidiInputPort port : entry.inputPorts)
                    {
                        try
                        {
                            port.send(msg, offset, count);
                        }
                        catch (IOException e) {}
                    }
                }
            }
        }

        if (inputLength < 0)
            inputLength = 0;
        // Example: with 4090 bytes held and a 10-byte chunk, 10 exceeds the 6 bytes left, so the
        // buffer grows to 4100.
        if (count > inputBuffer.length - inputLength)
            inputBuffer = Arrays.copyOf(inputBuffer, inputLength + count);
        System.arraycopy(msg, offset, inputBuffer, inputLength, count);
        inputLength += count;
        int index = 0;
        while (index < inputLength)
        {
            if (inSysex)
            {
                // Continues a sysex begun in an earlier chunk, copying bytes up to and including
                // 247, which ends the message and dispatches it.
                while (index < inputLength && sysexLength < 4096)
                {
                    int currentByte = (inputBuffer[index] & 0xFF);
                    sysexBuffer[sysexLength] = inputBuffer[index];
                    sysexLength++;
                    index++;
                    if (currentByte == 247)
                    {
                        // end of sysex
                        inSysex = false;
                        // pass along the sysex
                        dispatchSysex(0, sysexBuffer, sysexLength, portName);
                        sysexLength = 0;
                        break;
                    }
                }

                // there's a problem with the sysex -- probably malformed. start over
                if (sysexLength == 4096)
                {
                    sysexLength = 0;
                    inSysex = false;
                    index = inputLength;
                    break;
                }
            }
            else
            {
                int currentByte = (inputBuffer[index] & 0xFF);
                // The status byte is split into nibbles: 0xB2 gives command 0x0B and channel 2.
                int command = (inputBuffer[index] >> 4) & 0x0F;
                int channel = inputBuffer[index] & 0x0F;
                index++;
                int b1, b2, b3;

                // Data bytes past the end of the buffered bytes read as 0, and the message is
                // still dispatched with those zeros.
                if (index < inputLength)
                    b1 = (inputBuffer[index] & 0xFF);
                else
                    b1 = 0;

                int b2Index = index + 1;
                if (b2Index < inputLength)
                    b2 = (inputBuffer[b2Index] & 0xFF);
                else
                    b2 = 0;

                int b3Index = index + 2;
                if (b3Index < inputLength)
                    b3 = (inputBuffer[b3Index] & 0xFF);
                else
                    b3 = 0;

                switch (command)
                {
                    case 0x08:  // note off
                    {
                        dispatchNoteOff(0, channel, b1, b2, portName);
                        break;
                    }

                    case 0x09:  // note on
                    {
                        // A note on with velocity 0 is dispatched as a note off: 0x90 0x3C 0x00
                        // gives onNoteOff with channel 0, note 60 and velocity 0.
                        if (b2 == 0)
                            dispatchNoteOff(0, channel, b1, b2, portName);
                        else
                            dispatchNoteOn(0, channel, b1, b2, portName);
                        break;
                    }

                    case 0x0A:  // polyphonic aftertouch
                        break;

                    case 0x0B:  // control change
                        // Example: 0xB2 0x07 0x64 gives onControlChange with channel 2, control 7
                        // and value 100.
                        dispatchControlChange(0, channel, b1, b2, portName);
                        break;

                    case 0x0C:  // program change
                        // Program change carries one data byte, so index moves to b2Index, and
                        // continue skips the two-byte advance at the bottom of the loop.
                        dispatchProgramChange(0, channel, b1, portName);
                        index = b2Index;
                        continue;

                    case 0x0D:  // channel aftertouch
                        // Channel aftertouch also consumes one data byte and is not dispatched.
                        index = b2Index;
                        continue;

                    case 0x0E:  // pitch bend
                        break;

                    case 0x0F:  // sysex
                    {
                        // Within the 0xFn range, only F0, F1, F2, F3, FA, FB and FC get specific
                        // handling; other values consume just the status byte.
                        if (currentByte == 0xF0)
                        {
                            inSysex = true;

                            // write the first byte
                            if (sysexLength >= sysexBuffer.length)
                                sysexLength = 0;
                            // index - 1 is the status byte because index has already been advanced
                            // past it.
                            sysexBuffer[sysexLength] = inputBuffer[index - 1];
                            sysexLength++;
                            // read until the end of sysex
                            while (index < inputLength && sysexLength < 4096)
                            {
                                currentByte = (inputBuffer[index] & 0xFF);
                                sysexBuffer[sysexLength] = inputBuffer[index];
                                sysexLength++;
                                index++;
                                if (currentByte == 247)
                                {
                                    // end of sysex
                                    inSysex = false;
                                    // pass along the sysex
                                    dispatchSysex(0, sysexBuffer, sysexLength, portName);
                                    sysexLength = 0;
                                    break;
                                }
                            }

                            // there's a problem with the sysex -- probably malformed. start over
                            if (sysexLength == 4096)
                            {
                                sysexLength = 0;
                                inSysex = false;
                                index = inputLength;
                            }
                            // index already points past the sysex bytes copied here, so the loop
                            // carries on from there.
                            continue;
                        }
                        else if (currentByte == 0xF1)
                        {
                            // F1 consumes one data byte and is not dispatched.
                            index = b2Index;
                            continue;
                        }
                        else if (currentByte == 0xF2)
                        {
                            // system common 3 byte
                            break;
                        }
                        else if (currentByte == 0xF3)
                        {
                            // song select
                            dispatchSongSelect(0, b1 & 0x7f, portName);
                            index = b2Index;
                            continue;
                        }
                        else if (currentByte == 0xFA)
                        {
                            dispatchStart(0, portName);
                        }
                        else if (currentByte == 0xFB)
                        {
                            dispatchContinue(0, portName);
                        }
                        else if (currentByte == 0xFC)
                        {
                            dispatchStop(0, portName);
                        }

                        // only the status byte is consumed
                        continue;
                    }

                    case 0x02:  // song select
                    {
                        // For a byte whose high nibble is 2, the following byte is checked for
                        // 0xF3; if it matches, the byte after that is taken as the song number,
                        // masked to 7 bits, and the usual two-byte advance follows.
                        if (b1 == 0xF3)
                            dispatchSongSelect(0, b2 & 0x7f, portName);
                        break;
                    }

                    case 0x04:  // sysex continues with 3 bytes
                    {
                        // Appends the next three bytes to sysexBuffer without checking for an end
                        // byte. If they would not fit, the partial sysex is discarded and the
                        // three bytes are skipped.
                        if (sysexLength + 3 > sysexBuffer.length)
                        {
                            sysexLength = 0;
                            index += 3;
                            continue;
                        }
                        sysexBuffer[sysexLength++] = (byte) b1;
                        sysexBuffer[sysexLength++] = (byte) b2;
                        sysexBuffer[sysexLength++] = (byte) b3;
                        index += 3;
                        continue;
                    }

                    case 0x05:  // single byte, may end a sysex
                    {
                        // Appends one byte and dispatches the whole buffer as sysex. When that
                        // byte is the only one buffered, FA, FB or FC first dispatch start,
                        // continue or stop: 0x05 0xFC gives onStop followed by a one-byte onSysex.
                        if (sysexLength + 1 > sysexBuffer.length)
                        {
                            sysexLength = 0;
                            index = b2Index;
                            continue;
                        }
                        sysexBuffer[sysexLength++] = (byte) b1;
                        if (sysexLength == 1)
                        {
                            switch (sysexBuffer[0] & 0xFF)
                            {
                                case 0xFA:
                                    dispatchStart(0, portName);
                                    break;
                                case 0xFB:
                                    dispatchContinue(0, portName);
                                    break;
                                case 0xFC:
                                    dispatchStop(0, portName);
                                    break;
                                default:
                                    break;
                            }
                        }

                        dispatchSysex(0, sysexBuffer, sysexLength, portName);
                        sysexLength = 0;
                        index = b2Index;
                        continue;
                    }

                    case 0x06:  // sysex ends with 2 bytes
                    {
                        // Appends two bytes and dispatches; break leads to the shared two-byte
                        // advance. If the bytes would not fit, only the buffer is reset before
                        // that advance.
                        if (sysexLength + 2 > sysexBuffer.length)
                        {
                            sysexLength = 0;
                            break;
                        }
                        sysexBuffer[sysexLength++] = (byte) b1;
                        sysexBuffer[sysexLength++] = (byte) b2;
                        dispatchSysex(0, sysexBuffer, sysexLength, portName);
                        sysexLength = 0;
                        break;
                    }

                    case 0x07:  // sysex ends with 3 bytes
                    {
                        // Appends three bytes, dispatches, and skips them; on overflow it discards
                        // the buffer and skips the same three bytes.
                        if (sysexLength + 3 > sysexBuffer.length)
                        {
                            sysexLength = 0;
                            index += 3;
                            continue;
                        }
                        sysexBuffer[sysexLength++] = (byte) b1;
                        sysexBuffer[sysexLength++] = (byte) b2;
                        sysexBuffer[sysexLength++] = (byte) b3;
                        dispatchSysex(0, sysexBuffer, sysexLength, portName);
                        sysexLength = 0;
                        index += 3;
                        continue;
                    }

                    default:
                        // High nibbles 0x00, 0x01 and 0x03 consume only the one byte.
                        continue;
                }

                // skip the two data bytes
                index = b3Index;
            }
        }

        // remove data from buffer and add any leftover data to the beginning.
        inputLength -= index;
        // A negative result, left when the last message's data bytes extended past the buffered
        // bytes, is reset to 0 by the else branch.
        if (inputLength > 0)
        {
            System.arraycopy(inputBuffer, index, inputBuffer, 0, inputLength);
        } else
            inputLength = 0;

    }

    /**
     * Builds a 0x9n status byte: channel 3 gives 0x93, followed by the note and velocity.
     */
    public void sendNoteOn(int channel, int note, int velocity, String portName)
    {
        sendChannelMessage(0x09, channel, note, velocity, portName);
    }

    /**
     * Builds a 0x8n status byte followed by the note and velocity.
     */
    public void sendNoteOff(int channel, int note, int velocity, String portName)
    {
        sendChannelMessage(0x08, channel, note, velocity, portName);
    }

    /**
     * Builds a 0xBn status byte followed by the control number and value.
     */
    public void sendControlChange(int channel, int control, int value, String portName)
    {
        sendChannelMessage(0x0B, channel, control, value, portName);
    }

    /**
     * Program change is a two-byte message, a 0xCn status byte plus the program number.
     */
    public void sendProgramChange(int channel, int program, String portName)
    {
        sendShortChannelMessage(0x0C, channel, program, portName);
    }

    /**
     * The song number is masked to 7 bits, so 130 is sent as 2.
     */
    public void sendSongSelect(int song, String portName)
    {
        msgBuffer[0] = (byte) 0xF3;
        msgBuffer[1] = (byte) (song & 0x7f);
        sendBuffer(2, portName);
    }

    /**
     * The status byte is (command << 4) | channel with the channel masked to 0 to 15: command 0x0B
     * and channel 18 give 0xB2. The two data bytes are cast to byte without masking.
     */
    void sendChannelMessage(int command, int channel, int value1, int value2, String portName)
    {
        msgBuffer[0] = (byte) ((command << 4) | (channel & 0x0F));
        msgBuffer[1] = (byte) value1;
        msgBuffer[2] = (byte) value2;
        sendBuffer(3, portName);
    }

    /**
     * Same status-byte rule as sendChannelMessage, with a single data byte.
     */
    void sendShortChannelMessage(int command, int channel, int value, String portName)
    {
        msgBuffer[0] = (byte) ((command << 4) | (channel & 0x0F));
        msgBuffer[1] = (byte) value;
        sendBuffer(2, portName);
    }

    /**
     * An empty port name sends to every opened input port of every tracked device. Otherwise it
     * sends only to opened input ports whose recorded name equals fromPort, which can match ports
     * on several devices that share a name. A name that matches a port that is not open sends
     * nothing, and send failures are ignored per port.
     */
    void sendBuffer(int len, String fromPort)
    {
        synchronized (devicesByInfo) {
            for (DeviceEntry entry : devicesByInfo.values()) {
                if (fromPort.length() == 0)
                {
                    // send to all ports
                    for (MidiInputPort port : entry.inputPorts)
                    {
                        try
                        {
                            port.send(msgBuffer, 0, len);
                        } catch (IOException e)
                        {
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < entry.inputPortNames.size(); i++)
                    {
                        if (entry.inputPortNames.valueAt(i).equals(fromPort))
                        {
                            int portNumber = entry.inputPortNames.keyAt(i);
                            for (MidiInputPort port : entry.inputPorts) {
                                if (port.getPortNumber() == portNumber) {
                                    try {
                                        port.send(msgBuffer, 0, len);
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the low 8 bits of message as a single byte through the usual port routing.
     */
    public void sendRealTimeByte(int message, String portName)
    {
        msgBuffer[0] = (byte) message;
        sendBuffer(1, portName);
    }

    public void sendStart(String portName)
    {
        // Single real-time byte 0xFA.
        sendRealTimeByte(0xFA, portName);
    }

    public void sendStop(String portName)
    {
        // Single real-time byte 0xFC.
        sendRealTimeByte(0xFC, portName);
    }

    public void sendClock(String portName)
    {
        // Single real-time byte 0xF8.
        sendRealTimeByte(0xF8, portName);
    }

    public void sendContinue(String portName)
    {
        // Single real-time byte 0xFB.
        sendRealTimeByte(0xFB, portName);
    }

    /**
     * Uses the same routing as sendBuffer but sends the first length bytes of the caller's array
     * instead of msgBuffer, so longer messages such as sysex can go out.
     */
    public void sendBytes(byte[] data, int length, String portName)
    {
        synchronized (devicesByInfo) {
            for (DeviceEntry entry : devicesByInfo.values()) {
                if (portName.length() == 0)
                {
                    // send to all ports
                    for (MidiInputPort port : entry.inputPorts)
                    {
                        try
                        {
                            port.send(data, 0, length);
                        } catch (IOException e)
                        {
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < entry.inputPortNames.size(); i++)
                    {
                        if (entry.inputPortNames.valueAt(i).equals(portName))
                        {
                            int portNumber = entry.inputPortNames.keyAt(i);
                            for (MidiInputPort port : entry.inputPorts) {
                                if (port.getPortNumber() == portNumber) {
                                    try {
                                        port.send(data, 0, length);
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each dispatch method forwards directly to the listener on the thread running parseInput,
     * while that method's lock is still held.
     */
    void dispatchNoteOn(int deviceId, int channel, int note, int velocity, String portName)
    {
        listener.onNoteOn(deviceId, channel, note, velocity, portName);
    }

    void dispatchNoteOff(int deviceId, int channel, int note, int velocity, String portName)
    {
        listener.onNoteOff(deviceId, channel, note, velocity, portName);
    }

    /**
     * The parameters named note and velocity carry the control number and its value.
     */
    void dispatchControlChange(int deviceId, int channel, int note, int velocity, String portName)
    {
        listener.onControlChange(deviceId, channel, note, velocity, portName);
    }

    void dispatchProgramChange(int deviceId, int channel, int program, String portName)
    {
        listener.onProgramChange(deviceId, channel, program, portName);
    }

    /**
     * msg is sysexBuffer itself and is reused once this returns, so only the first size bytes are
     * valid and a listener must copy any bytes it keeps.
     */
    void dispatchSysex(int deviceId, byte[] msg, int size, String portName)
    {
        listener.onSysex(deviceId, msg, size, portName);
    }

    void dispatchStart(int deviceId, String portName)
    {
        listener.onStart(deviceId, portName);
    }

    void dispatchContinue(int deviceId, String portName)
    {
        listener.onContinue(deviceId, portName);
    }

    void dispatchStop(int deviceId, String portName)
    {
        listener.onStop(deviceId, portName);
    }

    void dispatchSongSelect(int deviceId, int song, String portName)
    {
        listener.onSongSelect(deviceId, song, portName);
    }
}
