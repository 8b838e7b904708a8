/*
 * Opens the client side of a sync link. connect starts a thread that creates an RFCOMM socket to
 * the remote device under a fixed service UUID and connects it; the thread then hands the socket
 * to the owning BluetoothSyncManager and sends the session name. The listener hears
 * onMergeTaskStarted once the name is sent, or onMergeTaskFinished when the socket cannot be made,
 * connected or used. cancelConnect sends the stop code and closes the socket off the caller's
 * thread. The UUID must match the one BtServerAcceptor listens on.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BtClientConnector {
    BluetoothDevice remoteDevice;
    UUID serviceUuid;
    BluetoothAdapter bluetoothAdapter;
    ConnectThread connectThread;
    BluetoothSyncManager owner;
    String sessionName;

    SyncEventListener listener;
    MergeTask peer;

    public BtClientConnector(String sessionName, BluetoothSyncManager owner, SyncEventListener listener) {
        this.sessionName = sessionName;
        this.owner = owner;
        this.listener = listener;
    }

    public void connect(BluetoothAdapter bluetoothAdapter, MergeTask peer, BluetoothDevice device) {
        this.bluetoothAdapter = bluetoothAdapter;
        // Must equal the server's UUID, or the service lookup on the remote device will not find
        // the listener.
        serviceUuid = UUID.fromString("46270A1F-1917-4A42-92A4-1F1C9082F657");
        this.peer = peer;
        // The device object is looked up again by address through the given adapter.
        remoteDevice = this.bluetoothAdapter.getRemoteDevice(device.getAddress());

        connectThread = new ConnectThread(remoteDevice);
        connectThread.start();
    }

    public void cancelConnect() {
        if(owner != null) {
            // The write and close run on a new thread because socket I/O can block; owner is
            // cleared afterwards so a later cancel does nothing.
            new Thread(() -> {
                try {
                    owner.writeInt(BtClientConnector.ID_STOP);
                } catch (IOException e) {
                }

                if (connectThread != null) {
                    connectThread.cancel();
                    connectThread = null;
                }
                owner = null;
            }).start();
        }
    }

    private class ConnectThread extends Thread {
        private BluetoothSocket socket = null;
        private final BluetoothDevice device;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        public void cancel() {
            try {
                if(socket != null) {
                    socket.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                // The socket is found through service discovery for serviceUuid on the remote
                // device.
                socket = device.createRfcommSocketToServiceRecord(serviceUuid);
            } catch(IOException e) {
                if(AppSettings.previewOption) {
                    Log.d("BtSync", "BtClientSocket createRfcommSocketToServiceRecord failed: " + e.toString());
                }
                e.printStackTrace();
            }

            if(socket != null) {
                try {
                    socket.connect();
                } catch(IOException e) {
                    if(AppSettings.previewOption) {
                        Log.d("BtSync", "BtClientSocket connect failed: " + e.toString());
                    }
                    e.printStackTrace();

                    // The half-opened socket is closed and nulled so the check below reports the
                    // task finished.
                    cancel();
                    socket = null;
                }
            }

            if(socket == null) {
                if(listener != null) {
                    listener.onMergeTaskFinished(peer);
                }
                return;
            }

            try {
                // startClientSession must come first: it sets the stream that writeInt uses and
                // starts the read thread.
                owner.startClientSession(socket, peer);

                // send the session name
                owner.writeInt(ID_SYNC_PEER);
                // The server's readLoop reads this string with readUTF right after the peer code.
                owner.writeString(sessionName);
                owner.flush();

                // notify the listener that the connection started
                if(listener != null) {
                    listener.onMergeTaskStarted(peer);
                }
            } catch(Exception e) {
                // Any failure after connecting closes the socket and ends the task.
                cancel();
                if(listener != null) {
                    listener.onMergeTaskFinished(peer);
                }
            }
        }
    }

    // -- Communication constants, shared with server --
    // Precedes the session name of the peer
    public static final int ID_SYNC_PEER = 888;
    // Ends the session
    public static final int ID_STOP = 999;

}
