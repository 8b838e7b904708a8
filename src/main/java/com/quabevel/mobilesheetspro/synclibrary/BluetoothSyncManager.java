/*
 * Drives one Bluetooth library-sync link over an RFCOMM socket, as a client or as a server. As a
 * client, connectTo builds a BtClientConnector whose thread calls startClientSession. As a server,
 * startServer runs a BtServerAcceptor that calls startServerSession when a socket is accepted.
 * Either session wraps the socket's streams, sets the inherited outputStream, and starts readLoop
 * on a new thread, which handles the peer-name and stop codes itself and passes every other code
 * to handleCommand. The merging flag works as a shutdown switch: close sets it, reset clears it,
 * and while it is set, discovery, server start, device reports and the read loop all stand down.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BluetoothSyncManager extends LibrarySyncSession {
    WeakReference<Activity> activityRef;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Devices found by the current scan, one entry per address; cleared when a scan starts and on
     * close.
     */
    ArrayList<MergeTask> discoveredDevices = new ArrayList<>();
    BluetoothSocket socket;
    BtClientConnector clientConnector = null;
    BtServerAcceptor serverAcceptor = null;
    InputStream inputStream;
    DataInputStream dataIn;
    OutputStream dataOut;
    /**
     * Set by readLoop on entry and cleared by disconnect, which ends the loop after its current
     * read.
     */
    boolean reading = false;
    MergeTask currentDevice;
    /**
     * Set only by startServerSession; readLoop and disconnect treat a non-null value as being on
     * the server side.
     */
    SyncPeer currentPeer;
    /**
     * Listener from the server acceptor; disconnect calls it with the peer's socket so the
     * acceptor can report the sync and resume.
     */
    BtServerAcceptor.SocketAcceptedListener acceptCallback;

    public BluetoothSyncManager(Activity activity, BluetoothSyncController controller) {
        super(activity, controller);
        activityRef = new WeakReference<>(activity);
        contextRef = new WeakReference<>(activity);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void reset() {
        // close leaves merging set to halt all work, so reset clears it again to allow a new
        // discovery or server start.
        close();
        merging = false;
    }

    @Override
    public void close() {
        // Setting merging first makes the accept loop, the read loop and onDeviceFound stand down
        // while the connectors are torn down.
        merging = true;
        if(clientConnector != null) {
            // cancelConnect sends the stop code and closes the socket on its own thread.
            clientConnector.cancelConnect();
            clientConnector = null;
        }
        if(serverAcceptor != null) {
            serverAcceptor.stop();
            serverAcceptor = null;
        }

        discoveredDevices.clear();

        closeDatabases();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        
    }

    @Override
    public void connectTo(MergeTask info) {
        // A task with no device cannot connect, so it is reported finished at once and the controller is
        // not left waiting.
        if(info.device == null) {
            controller.onMergeTaskFinished(info);
            return;
        }
        // An active scan is cancelled before connecting, and the controller is told that discovery
        // finished.
        if(bluetoothAdapter.isDiscovering()) {
            stopDiscoveryAndClient();
        }

        clientMode = true;

        // The connector connects on its own thread and then calls startClientSession on this
        // manager.
        clientConnector = new BtClientConnector(controller.target, this, controller);
        clientConnector.connect(bluetoothAdapter, info, info.device);
    }

    @Override
    public void stopSession(boolean cancel) {
        // Once cancelled is set, the posted block below skips reset.
        if(cancel) cancelled = true;

        Activity activity = controller.activityRef.get();
        if(activity == null) return;

        // The write and teardown are posted to the UI thread of the controller's activity; if that
        // activity is gone, nothing is sent.
        activity.runOnUiThread(() -> {
            if (clientMode) {
                try {
                    // The client tells the peer to end the session; a failed write is ignored.
                    writeInt(BtClientConnector.ID_STOP);
                } catch (Exception e) {

                }
            } else if (serverAcceptor != null) {
                // On the server side, stopping the acceptor also disconnects the current session.
                serverAcceptor.stop();
            }
            if (!cancelled) {
                reset();
            }
        });
    }

    @Override
    public void startServer(String name) {
        // No server while the session is shut down.
        if(merging) return;

        clientMode = false;
        serverAcceptor = new BtServerAcceptor(this, controller);
        serverAcceptor.start(activityRef.get(), bluetoothAdapter);

        // request that this device be discoverable
        controller.requestDiscoverable();
    }

    @Override
    public void startDiscovery() {
        if(merging) return;

        if(!bluetoothAdapter.isEnabled()) {
            Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Bluetooth is off, so the user is asked to enable it, with 300 as the request code;
            // discovery does not start on this call.
            activityRef.get().startActivityForResult(enable, 300);
            return;
        }

        // Discovery goes ahead only when requestLocationPermission returns true.
        if(!AppUtils.requestLocationPermission(activityRef.get())) {
            return;
        }

        discoveredDevices.clear();

        // Scanning only runs in classic mode; in any other mode the list is cleared and nothing
        // else happens.
        if(SyncSettings.connectionMode == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            if(!bluetoothAdapter.startDiscovery()) {
                AppUtils.showLongToast(activityRef.get(), "Could not start bluetooth discovery");
                return;
            }
            controller.notifyDiscoveryStarted();
        }
    }

    public void stopDiscoveryAndClient() {
        bluetoothAdapter.cancelDiscovery();

        controller.notifyDiscoveryFinished();
    }

    /**
     * Called from the connector thread once the socket is connected; it must run before any
     * writeInt, since it sets the stream that writes use.
     */
    public void startClientSession(BluetoothSocket socket, MergeTask mergeTask) {
        clientMode = true;

        this.socket = socket;

        try {
            inputStream = this.socket.getInputStream();
            dataIn = new DataInputStream(inputStream);

            dataOut = this.socket.getOutputStream();
            // The inherited outputStream wraps the socket output; disconnect checks it before
            // sending the stop code.
            outputStream = new DataOutputStream(dataOut);
        } catch(Exception e) {

        }

        currentDevice = mergeTask;
        // Reads run on their own thread so the caller can go on to send the session name.
        new Thread(this::readLoop).start();
    }

    public void startServerSession(BluetoothSocket socket, SyncPeer peer,
                                   BtServerAcceptor.SocketAcceptedListener listener) {
        this.socket = socket;

        try {
            inputStream = this.socket.getInputStream();
            dataIn = new DataInputStream(inputStream);

            dataOut = this.socket.getOutputStream();
            outputStream = new DataOutputStream(dataOut);
        } catch(Exception e) {

        }

        currentPeer = peer;
        acceptCallback = listener;
        // The read thread starts before the inherited startSync, so messages from the client are
        // read while the sync runs.
        new Thread(this::readLoop).start();
        startSync();
    }

    /**
     * With cleanExit and an open stream, the stop code is first written on a new thread, which
     * then clears the stream and calls back with cleanExit false to close the socket. Example:
     * disconnect(true, false) writes 999, sets outputStream to null, then runs disconnect(false,
     * false).
     */
    public void disconnect(boolean cleanExit, boolean updateState) {
        reading = false;
        if(outputStream != null && cleanExit) {
            new Thread(() -> {
                try {
                    writeInt(BtClientConnector.ID_STOP);
                } catch(Exception e) {
                }

                outputStream = null;
                disconnect(false, updateState);
            }).start();
            return;
        }
        try {
            if(socket != null) {
                socket.close();
            }
        } catch(Exception e) {

        }
        socket = null;

        inputStream = null;
        dataOut = null;

        dataIn = null;
        outputStream = null;

        // On the server side, the acceptor callback reports the sync and lets the accept loop go
        // on; otherwise the controller finishes the transfer only when updateState is true and the
        // session is not shut down.
        if(acceptCallback != null && currentPeer != null) {
            acceptCallback.onSocketAccepted(currentPeer.socket);
        } else if(controller != null && updateState && !merging) {
            controller.finishTransfer();
        }
    }

    /**
     * Each message starts with an int code; the two codes from BtClientConnector are handled here
     * and the rest go to handleCommand, which reads its own payload. An IOException disconnects
     * without updating state, while any other exception is dropped and the loop keeps reading.
     */
    void readLoop()
    {
        reading = true;
        // the device is disconnected
        if(dataIn == null) {
            return;
        }

        while(reading && !merging) {
            try {
                int code;
                try {
                    code = dataIn.readInt();
                } catch(IOException e) {
                    disconnect(false, false);
                    break;
                }

                if(code == BtClientConnector.ID_SYNC_PEER) {
                    // The client's session name follows the code as modified UTF-8 and becomes the
                    // peer's name.
                    String name = dataIn.readUTF();
                    if(controller != null && currentPeer != null) {
                        currentPeer.name = name;
                        if(!merging) {
                            controller.notifyItemLoaded(currentPeer);
                        }
                    }
                } else if(code == BtClientConnector.ID_STOP) {
                    // On the server side the stop code reports the sync result. On the client side
                    // it disconnects and lets the controller finish the transfer.
                    if(controller != null) {
                        if(currentPeer != null) {
                            if(!merging) {
                                controller.onSyncReport(currentPeer);
                            }
                        } else {
                            disconnect(false, true);
                            break;
                        }
                    }
                } else {
                    handleCommand(dataIn, code);
                }
            } catch(IOException e) {
                disconnect(false, false);
                break;
            } catch(Exception e) {
            }
        }
    }

    /**
     * Adds each found device once per address and reports it to the controller; ignored while shut
     * down or outside classic mode.
     */
    public void onDeviceFound(BluetoothDevice device) {
        if(merging) {
            return;
        }

        // Make sure we're in the proper mode
        if(device != null && SyncSettings.connectionMode == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            boolean deviceInList = false;

            final String address = device.getAddress();
            // First, check if the device already exists in the list
            for(MergeTask info : discoveredDevices) {
                final BluetoothDevice target = info.device;
                // Matching by hardware address keeps repeated scan results for one device from
                // adding duplicates.
                if (target.getAddress().equals(address)) {
                    deviceInList = true;
                    break;
                }
            }

            if(!deviceInList) {
                final MergeTask info = new MergeTask(device.getName(), device);
                discoveredDevices.add(info);

                if(!merging) {
                    controller.notifyItemComplete(info);
                }
            }
        }
    }
}
