/*
 * Listens for incoming sync links: start launches a thread that registers an RFCOMM service record
 * under the UUID that clients connect to, then blocks in accept. Each accepted socket is wrapped
 * in a nameless SyncPeer and passed to the owner's startServerSession. The server socket is then
 * closed, and the loop listens again while running is set and the owner exists and is not merging.
 * If listening fails, the thread waits up to five seconds on lock, or until notified, and retries.
 * When the session ends, the owner's disconnect calls onSocketAccepted. stop ends the session,
 * closes the server socket and interrupts the thread.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class BtServerAcceptor {
    WeakReference<Context> contextRef;
    /**
     * Written by stop and closeServer on other threads and read by the accept loop, hence
     * volatile.
     */
    volatile boolean running = false;
    BluetoothAdapter bluetoothAdapter;
    AcceptThread acceptThread;
    UUID serviceUuid;
    SyncEventListener listener;
    /**
     * The socket last handed to the owner; onSocketAccepted acts only for this socket.
     */
    BluetoothSocket connectedSocket;
    BluetoothSyncManager owner;
    /**
     * Monitor for the pause that follows a failed listen.
     */
    final Object lock = new Object();

    public BtServerAcceptor(BluetoothSyncManager owner, SyncEventListener listener) {
        this.listener = listener;
        this.owner = owner;
    }

    public void start(Context context, BluetoothAdapter adapter) {
        contextRef = new WeakReference<>(context);

        bluetoothAdapter = adapter;
        serviceUuid = UUID.fromString("46270A1F-1917-4A42-92A4-1F1C9082F657");

        acceptThread = new AcceptThread();
        acceptThread.start();
    }

    public void stop() {
        running = false;

        // close the session
        if (owner != null) owner.disconnect(true, false);

        if(acceptThread != null && acceptThread.serverSocket != null) {
            // Closing the server socket makes a blocked accept throw, which ends the inner loop.
            acceptThread.closeServer();
        }
        connectedSocket = null;

        if(acceptThread != null && acceptThread.isAlive()) {
            // Interrupting wakes the thread if it is waiting on lock.
            acceptThread.interrupt();
        }
        acceptThread = null;
    }

    private class AcceptThread extends Thread implements SocketAcceptedListener
    {
        BluetoothServerSocket serverSocket;

        public AcceptThread() {

        }

        public void closeServer() {
            try {
                // running is cleared before the close, so the accept error that follows is not
                // shown as a toast.
                running = false;
                if(serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch(Exception e) {

            }
        }

        @Override
        public void run() {
            running = true;

            while(running) {
                // onSocketAccepted clears owner and the owner's close sets merging; either one
                // ends the thread.
                if(owner == null || owner.merging) {
                    return;
                }

                try {
                    // The service name shown to clients carries this device's brand and device
                    // name.
                    serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("MobileSheets (" +
                            android.os.Build.BRAND + " " + android.os.Build.DEVICE + ")", serviceUuid);
                } catch(Exception e) {
                    Context context = contextRef.get();
                    // The toast is shown only while still running, so failures caused by stopping
                    // stay silent.
                    if(context != null && running) {
                        AppUtils.showLongToast(context, context.getString(StringResourceIds.bluetooth_connection_failed, e.toString()));
                    }

                    if(AppSettings.previewOption) {
                        Log.d("BtSync", "BtServerSocket listenUsingRfcommWithServiceRecord failed: " + e.toString());
                    }
                }

                // No server socket: wait up to 5000 ms, or until onSocketAccepted notifies, then
                // retry.
                if(serverSocket == null) {
                    try {
                        synchronized(lock) {
                            lock.wait(5000);
                        }
                    } catch(InterruptedException e) {
                    }
                    continue;
                }

                BluetoothSocket socket;
                try {
                    for (;;) {
                        if(!running || owner.merging) {
                            break; // stop accepting and close the server socket
                        }

                        try {
                            socket = serverSocket.accept();
                        } catch (IOException e) {
                            Context context = contextRef.get();
                            // After closeServer, which nulls serverSocket and clears running,
                            // accept errors are not reported.
                            if(context != null && serverSocket != null && running) {
                                AppUtils.showLongToast(context, context.getString(StringResourceIds.bluetooth_connection_failed, e.toString()));

                                if (AppSettings.previewOption) {
                                    Log.d("BtSync", "BtServerSocket accept failed: " + e.toString());
                                }
                            }
                            break;
                        }

                        if(socket != null) {
                            SyncPeer peer = new SyncPeer("", socket);
                            connectedSocket = socket;
                            // start the session on the accepted socket
                            owner.startServerSession(socket, peer, this);
                            break;
                        }
                    }
                } finally {
                    // Runs after an accept error, a stop request or a handed-off socket, so the
                    // listening socket is released in each case.
                    try {
                        if(serverSocket != null) {
                            serverSocket.close();
                        }
                        serverSocket = null;
                    } catch(IOException e) {

                    }
                }
            }
        }

        @Override
        public void onSocketAccepted(BluetoothSocket socket) {
            // Only the socket this acceptor handed off triggers the report; a callback for any
            // other socket is ignored.
            if(connectedSocket == socket) {
                if(listener != null && owner != null) {
                    listener.onSyncReport(owner.currentPeer);
                }
                // Dropping the owner makes the accept loop return at its next check.
                owner = null;

                // wake the thread to continue server operation
                synchronized(lock) {
                    lock.notifyAll();
                }
            }
        }
    }

    public interface SocketAcceptedListener
    {
        void onSocketAccepted(BluetoothSocket socket);
    }
}
