/*
 * Runs a Bluetooth RFCOMM listener that accepts up to eight peers, each kept at the same index of
 * the parallel sockets and connections arrays and served by its own SyncSocketThread. start
 * launches AcceptThread, which opens the server socket, retries every 5 seconds if that fails, and
 * accepts connections until stop or setPaused clears its loop conditions. When all eight slots are
 * taken it waits on lock until AcceptThread.onConnected frees a slot and calls notifyAll.
 * sendCommand and sendText broadcast to every occupied slot, and stop disconnects all peers and
 * closes the server socket.
 */
package com.quabevel.mobilesheetspro.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DebugLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class BluetoothServer {
    AcceptThread acceptThread;
    SyncListener listener;
    /**
     * Index i here pairs with connections[i]; onConnected finds a slot by comparing socket
     * identity.
     */
    BluetoothSocket[] sockets = new BluetoothSocket[8];
    SyncSocketThread[] connections = new SyncSocketThread[8];
    UUID serviceUuid;
    /**
     * Held weakly so the server does not keep the context alive; toasts are skipped once it is
     * gone.
     */
    WeakReference<Context> contextRef;
    BluetoothAdapter adapter;
    /**
     * Cleared by stop and closeServer. Before a slot is filled it is read under lock, so a
     * shutdown in progress is seen there.
     */
    boolean listening = false;
    boolean leader;
    boolean autoSync;
    int pageTurnMode;
    /**
     * Ends both accept loops at their next check; a blocking accept() re-checks it only after it
     * returns.
     */
    boolean paused;
    /**
     * Guards the 5-second retry wait, the wait for a free slot, the notifyAll in onConnected, and
     * the listening check done before a slot is filled.
     */
    final Object lock = new Object();

    public BluetoothServer(SyncListener aListener, boolean leader, boolean autoSync, int pageTurnMode) {
        listener = aListener;
        this.leader = leader;
        this.autoSync = autoSync;
        this.pageTurnMode = pageTurnMode;
    }

    public void start(Context context, BluetoothAdapter adapter) {
        contextRef = new WeakReference<>(context);
        this.adapter = adapter;
        serviceUuid = UUID.fromString("46270A1F-1917-4A42-92A4-1F1C9082F657");

        acceptThread = new AcceptThread();
        acceptThread.start();
    }

    /**
     * Sets paused and marks each live connection closing with setClosing(true), whatever value is
     * passed.
     */
    public void setPaused(boolean pause) {
        paused = pause;
        for (int i = 0; i < 8; i++) {
            if (connections[i] != null) {
                connections[i].setClosing(true);
            }
        }
    }

    public void stop() {
        // listening is cleared under lock, so an AcceptThread about to store a new socket either
        // sees false and closes it, or stores it before the slots below are emptied.
        synchronized (lock) {
            listening = false;
        }
        for (int i = 0; i < 8; i++) {
            if (connections[i] != null) {
                connections[i].disconnect(true, false);
            }
            connections[i] = null;
            sockets[i] = null;
        }

        if (acceptThread != null && acceptThread.isAlive()) {
            try {
                // Closing the server socket makes a blocking accept() throw IOException, and
                // interrupt() wakes a lock.wait, so the thread can reach its loop checks.
                acceptThread.closeServer();
                acceptThread.interrupt();
            } catch (Exception e) {
                //didn't work
            }
        }
        acceptThread = null;
    }


    /**
     * Each peer's send error is swallowed on its own, so one failing peer does not stop the
     * broadcast to the others.
     */
    public void sendCommand(int code) {
        for (int i = 0; i < 8; i++) {
            if (connections[i] != null) {
                try {
                    connections[i].sendInt(code);
                } catch (Exception e) {
                    //didn't work
                }
            }
        }
    }

    public void sendText(String text) {
        for (int i = 0; i < 8; i++) {
            if (connections[i] != null) {
                try {
                    connections[i].sendString(text);
                } catch (Exception e) {
                    //didn't work
                }
            }
        }
    }

    /**
     * Also acts as the SocketCallback for each server-side SyncSocketThread, so it can free slots
     * and wake its own waits.
     */
    private class AcceptThread extends Thread implements SyncSocketThread.SocketCallback {
        BluetoothServerSocket serverSocket;

        /**
         * Returns the lowest index whose connection is null, or -1 when all 8 are used; with slots
         * 0 and 1 taken and 2 free it returns 2.
         */
        private int findFreeSlot() {
            int free = -1;

            for (int i = 0; i < 8; i++) {
                if (connections[i] == null) {
                    free = i;
                    break;
                }
            }
            return free;
        }

        /**
         * Clearing listening and closing the socket makes a pending accept() throw, which ends the
         * inner loop.
         */
        public void closeServer() {
            try {
                listening = false;
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch (Exception e) {
                //won't work
            }
        }

        @Override
        public void run() {
            listening = true;
            while (listening && !paused) {
                try {
                    // The name, built from Build.BRAND and Build.DEVICE, is registered in the
                    // service record that discovering peers see.
                    serverSocket = adapter.listenUsingRfcommWithServiceRecord("MobileSheets (" + Build.BRAND + " " + Build.DEVICE + ")", serviceUuid);
                } catch (Exception e) {
                    // A toast is shown only while still listening and not paused, so failures
                    // caused by shutting down stay silent.
                    Context context = contextRef.get();
                    if (context != null && (listening && !paused)) {
                        AppUtils.showLongToast(context, context.getString(StringResourceIds.bluetooth_connection_failed, e.toString()));
                    }
                    if (AppSettings.previewOption) {
                        DebugLog.log("BtServerSocket listenUsingRfcommWithServiceRecord failed: " + e.toString());
                    }
                }

                // Null here means the listen call failed. The thread waits up to 5 seconds before
                // trying again, and the wait ends early on stop's interrupt or on a notifyAll from
                // onConnected.
                if (serverSocket == null) {
                    //wait for retry
                    try {
                        synchronized (lock) {
                            lock.wait(5000L);
                        }
                    } catch (InterruptedException e) {
                        //doesn't work
                    }
                } else {
                    BluetoothSocket socket;
                    try {
                        //keep accepting connections until stopped or paused
                        while (listening && !paused) {
                            try {
                                socket = serverSocket.accept();
                            } catch (IOException e) {
                                //only report the error while still listening
                                Context context = contextRef.get();
                                // An error after closeServer has nulled the socket or cleared
                                // listening comes from shutting down and is not reported; in every
                                // case the inner loop ends and the outer loop reopens the socket
                                // if still listening.
                                if (context != null && (serverSocket != null && (listening && !paused))) {
                                    AppUtils.showLongToast(context, context.getString(StringResourceIds.bluetooth_connection_failed, e.toString()));
                                    if (AppSettings.previewOption) {
                                        DebugLog.log("BtServerSocket accept failed: " + e.toString());
                                    }
                                }
                                break;
                            }

                            int slot = findFreeSlot();
                            if (slot < 0) {
                                //wait until a slot is released
                                try {
                                    synchronized (lock) {
                                        // The full-slots check is repeated while holding lock.
                                        // onConnected needs the same lock to call notifyAll, so a
                                        // slot freed between the first check and the wait cannot
                                        // be missed.
                                        if (findFreeSlot() < 0) {
                                            lock.wait();
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    //ignore
                                }
                                // Recomputed after waking; after an interrupt it can still be -1,
                                // which leads to the log branch below.
                                slot = findFreeSlot();
                            }

                            if (slot >= 0) {
                                final SyncTarget slave = new SyncTarget("", socket);

                                synchronized (lock) {
                                    // Checked under the lock that stop takes, so a socket accepted
                                    // during shutdown is closed instead of being stored in a slot
                                    // that stop has already cleared.
                                    if (!listening) {
                                        try {
                                            socket.close();
                                        } catch (IOException e) {
                                            //doesn't matter
                                        }
                                        break;
                                    }
                                    sockets[slot] = socket;
                                    connections[slot] = new SyncSocketThread(socket, listener, slave, this, leader, autoSync, pageTurnMode);
                                    connections[slot].start();
                                }
                            } else {
                                if (AppSettings.previewOption) {
                                    DebugLog.log("BtServerSocket accept failed due to no more open slots");
                                }
                            }
                        }
                    } finally {
                        // Runs whenever the inner loop exits, so the next pass of the outer loop
                        // opens a fresh server socket.
                        try {
                            if (serverSocket != null) {
                                serverSocket.close();
                            }
                            serverSocket = null;
                        } catch (IOException e) {
                            //doesn't matter
                        }
                    }
                }
            }
        }

        /**
         * Frees the slot whose socket matches by identity and has the listener clear that
         * connection's target. notifyAll then wakes a thread waiting for a free slot or in the
         * 5-second retry wait.
         */
        @Override
        public void onConnected(BluetoothSocket socket) {
            for (int i = 0; i < 8; i++) {
                if (sockets[i] == socket) {
                    if (listener != null && connections[i] != null) {
                        listener.clearConnection(connections[i].target);
                    }
                    sockets[i] = null;
                    connections[i] = null;
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                    break;
                }
            }
        }

        @Override
        public void onDisconnected(BluetoothSocket socket) {

        }
    }
}
