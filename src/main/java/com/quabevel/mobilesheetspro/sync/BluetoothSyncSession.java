/*
 * Runs a sync session over Bluetooth in either a server role, where a BluetoothServer broadcasts
 * to peers, or a client role, where a BluetoothClient is linked to one device; the inherited
 * clientMode flag records which. applySettings switches to server mode and starts listening, while
 * addPeer switches to client mode and connects to a chosen device. start and onDeviceFound drive
 * discovery and gather devices without duplicates. Most other operations send a command as an
 * ordered run of ints and strings through the connector for the current mode and drop failures.
 * close and reset tear both connectors down, and reset does its socket I/O on the executor.
 */
package com.quabevel.mobilesheetspro.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class BluetoothSyncSession extends SyncSessionBase {
    /**
     * Held weakly so the session does not keep the activity alive; it is read again each time it
     * is used.
     */
    WeakReference<Activity> activityRef;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Kept unique by address through onDeviceFound; cleared by start, close and reset.
     */
    ArrayList<BluetoothDeviceEntry> discoveredDevices = new ArrayList<>();

    /**
     * Each role switch tears down the other connector: applySettings cancels the client and
     * addPeer stops the server.
     */
    BluetoothClient clientConnector = null;
    BluetoothServer serverConnector = null;

    public BluetoothSyncSession(Activity activity, ConnectionManager listener, ExecutorService executor) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.executor = executor;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void applySettings(String groupName, boolean canSync, boolean canForward, boolean autoJoin, boolean pauseEnabled, boolean leader, boolean autoSync, int pageTurnMode) {
        // Server mode: the sync methods below that are guarded by !clientMode become active.
        clientMode = false;

        if (clientConnector != null) {
            clientConnector.cancel();
            clientConnector = null;
        }
        if (serverConnector != null) {
            serverConnector.stop();
        }
        // A new server is built from leader, autoSync and pageTurnMode, started with the current
        // activity, and the listener is then asked to make the device discoverable.
        serverConnector = new BluetoothServer(listener, leader, autoSync, pageTurnMode);
        serverConnector.start(activityRef.get(), bluetoothAdapter);

        listener.startDiscoverable();
    }

    @Override
    public void setPeerFlag(int code, boolean enabled) {
        if (!clientMode) {
            try {
                serverConnector.sendCommand(101);
                serverConnector.sendCommand(code);
                serverConnector.sendCommand(enabled ? 1 : 0);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void close() {
        if (clientConnector != null) {
            clientConnector.cancel();
            clientConnector = null;
        }
        if (serverConnector != null) {
            serverConnector.stop();
            serverConnector = null;
        }
        discoveredDevices.clear();
    }

    @Override
    public boolean isRunning() {
        // The client counts as running only while its retry loop is active; the server counts
        // whenever one exists, even when paused.
        boolean clientRunning = clientMode && clientConnector != null && clientConnector.isConnecting();
        boolean serverRunning = serverConnector != null;

        return clientRunning || serverRunning;
    }

    @Override
    public void stopSync() {

    }

    @Override
    public void reset() {
        //disable the threads while we close them
        if (clientConnector != null) {
            // These flags are set synchronously first, so a socket closing later does not start a
            // client retry and the accept loops stop at their next check.
            clientConnector.setStopped(true);
        }
        if (serverConnector != null) {
            serverConnector.setPaused(true);
        }

        // The sends and the stop do socket I/O, so they run on the executor; the connectors are
        // detached here and released there last.
        final BluetoothClient client = clientConnector;
        final BluetoothServer server = serverConnector;
        final boolean wasClient = clientMode;
        clientConnector = null;
        serverConnector = null;
        discoveredDevices.clear();
        // In client mode 999 is written directly. Because setStopped(true) was called,
        // client.cancel then closes the socket without sending a second 999.
        executor.execute(() -> {
            if (wasClient) {
                try {
                    client.connection.sendInt(999);
                } catch (Exception e) {
                    //didn't work
                }
            } else if (server != null) {
                server.stop();
            }

            if (client != null) {
                client.cancel();
            }
            if (server != null) {
                server.stop();
            }
        });
    }

    @Override
    public void finish() {
        // The same five-int frame starting with 113 as notifyChange and setFlag; here the last two
        // values are 1, 0, where notifyChange sends 0, 1.
        if (clientMode) {
            try {
                clientConnector.sendCommand(113);
                clientConnector.sendCommand(-1);
                clientConnector.sendCommand(1);
                clientConnector.sendCommand(1);
                clientConnector.sendCommand(0);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void refresh() {
        // In client mode this only ends the sync through the client's no-argument onDisconnected,
        // which calls listener.finishSync.
        if (clientMode && clientConnector != null) {
            clientConnector.onDisconnected();
        }
    }

    @Override
    public void connect() {
        if (!clientMode) {
            try {
                serverConnector.sendCommand(108);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void disconnect() {
        // In client mode this starts a reconnect loop with its 30-second timeout instead of
        // closing anything.
        if (clientMode && clientConnector != null) {
            clientConnector.startRetry();
        }
    }

    @Override
    public void sendUpdate() {
        if (!clientMode) {
            try {
                serverConnector.sendCommand(109);
            } catch (Exception e) {
                // Fail
            }
        }
    }

    @Override
    public void notifyChange() {
        if (clientMode) {
            try {
                clientConnector.sendCommand(113);
                clientConnector.sendCommand(-1);
                clientConnector.sendCommand(1);
                clientConnector.sendCommand(0);
                clientConnector.sendCommand(1);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void removePeer(int index) {
        if (!clientMode) {
            try {
                serverConnector.sendCommand(104);
                serverConnector.sendCommand(index);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void setMode(int code) {
        try {
            if (clientMode) {
                clientConnector.sendCommand(114);
                clientConnector.sendCommand(code);
            } else {
                serverConnector.sendCommand(114);
                serverConnector.sendCommand(code);
            }
        } catch (Exception e) {
            //didn't work
        }
    }

    @Override
    public void setFlag(int code, boolean enabled) {
        // The frame is 113, the code, 1 or 0, and two trailing zeros.
        if (clientMode) {
            try {
                clientConnector.sendCommand(113);
                clientConnector.sendCommand(code);
                clientConnector.sendCommand(enabled ? 1 : 0);
                clientConnector.sendCommand(0);
                clientConnector.sendCommand(0);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!clientMode) {
            try {
                serverConnector.sendCommand(100);
                serverConnector.sendCommand(enabled ? 1 : 0);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void setPageFlags(int index, int pageIndex, boolean enabled) {
        if (!clientMode) {
            try {
                serverConnector.sendCommand(112);
                serverConnector.sendCommand(index);
                serverConnector.sendCommand(pageIndex);
                serverConnector.sendCommand(enabled ? 1 : 0);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void setPage(int index, int pageIndex) {
        if (!clientMode) {
            try {
                serverConnector.sendCommand(110);
                serverConnector.sendCommand(index);
                serverConnector.sendCommand(pageIndex);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void updateDevice(int code, String name, String address, int connectionStatus, String updateGroupName, int followerOptions,
                             String status, String songTitle) {
        // Nine values in a fixed order of ints and strings after the 102 code; the receiver has to
        // read them in this same order.
        if (!clientMode) {
            try {
                serverConnector.sendCommand(102);
                serverConnector.sendCommand(code);
                serverConnector.sendText(name);
                serverConnector.sendText(address);
                serverConnector.sendCommand(connectionStatus);
                serverConnector.sendText(updateGroupName);
                serverConnector.sendCommand(followerOptions);
                serverConnector.sendText(status);
                serverConnector.sendText(songTitle);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void setPageData(Setlist currentSetlist, int first, int last) {
        // The frame is 111, the setlist name, the song count, eight fields per song, then first
        // and last; with 2 songs that makes 3 + 16 + 2 = 21 sends.
        if (!clientMode) {
            try {
                serverConnector.sendCommand(111);
                serverConnector.sendText(currentSetlist.name);
                serverConnector.sendCommand(currentSetlist.songs.size());
                for (Song s : currentSetlist.songs) {
                    serverConnector.sendText(s.title);
                    serverConnector.sendText(s.titleSort);
                    serverConnector.sendCommand(s.index);
                    serverConnector.sendCommand(s.rotation);
                    serverConnector.sendText(s.pages.get(0).pdf.getFileName());
                    serverConnector.sendCommand(s.totalPages);
                    serverConnector.sendText(s.subtitle);
                    serverConnector.sendText(s.filePath);
                }
                serverConnector.sendCommand(first);
                serverConnector.sendCommand(last);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void addDevice(int index, String name, int connectionStatus, int followerOptions) {
        if (!clientMode) {
            try {
                serverConnector.sendCommand(103);
                serverConnector.sendCommand(index);
                serverConnector.sendText(name);
                serverConnector.sendCommand(connectionStatus);
                serverConnector.sendCommand(followerOptions);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    @Override
    public void start() {
        // If Bluetooth is off, the user is asked to enable it (request code 300) and nothing else
        // happens; discovery starts only when requestLocationPermission returns true.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activityRef.get().startActivityForResult(enableBtIntent, 300);
        } else if (AppUtils.requestLocationPermission(activityRef.get())) {
            discoveredDevices.clear();

            // Results arrive later through onDeviceFound; the listener shows its waiting state
            // only if discovery actually started.
            if (!bluetoothAdapter.startDiscovery()) {
                AppUtils.showLongToast(activityRef.get(), "Could not start bluetooth discovery");
                return;
            }

            listener.startWaiting();
        }
    }

    public void stopDiscovery() {
        bluetoothAdapter.cancelDiscovery();
        listener.stopWaiting();
    }

    @Override
    public void addPeer(BluetoothDeviceEntry btd) {
        if (btd.device == null) {
            listener.sendFile(btd);
        } else {
            if (bluetoothAdapter.isDiscovering()) {
                stopDiscovery();
            }

            clientMode = true;
            if (clientConnector != null) {
                clientConnector.cancel();
            }
            if (serverConnector != null) {
                serverConnector.stop();
                serverConnector = null;
            }
            // The listener's groupName becomes the connection name the client sends after the 888
            // code.
            clientConnector = new BluetoothClient(listener.groupName, listener);
            clientConnector.startConnect(bluetoothAdapter, btd, btd.device);
        }
    }

    /**
     * Skips devices whose address is already listed, using a linear scan. A new entry is queued to
     * the listener, and group info is sent to it when its name equals the address stored by
     * setGroupInfo and no client connector exists.
     */
    public void onDeviceFound(BluetoothDevice device) {
        if (device != null) {
            boolean found = false;
            String address = device.getAddress();

            for (BluetoothDeviceEntry entry : discoveredDevices) {
                if (entry.device.getAddress().equals(address)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                BluetoothDeviceEntry btd = new BluetoothDeviceEntry(device.getName(), device);
                discoveredDevices.add(btd);
                listener.queueFile(btd);
                if (this.address.equals(btd.name) && clientConnector == null) {
                    listener.sendGroupInfo(btd);
                }
            }
        }
    }

    /**
     * The same as close.
     */
    public void release() {
        close();
    }
}
