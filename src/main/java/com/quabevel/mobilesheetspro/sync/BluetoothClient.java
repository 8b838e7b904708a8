/*
 * Opens a Bluetooth RFCOMM connection to one remote device and wraps the connected socket in a
 * SyncSocketThread held in the shared connection field. startConnect runs a single attempt on
 * ConnectThread, which either starts the socket thread or falls back to listener.sendFile. After a
 * drop, onDisconnected or startRetry start a RetryThread that tries again every 3 seconds until it
 * connects or its running flag is cleared. A 30-second ConnectTimeoutTask posted on the handler
 * cancels that retry if no link arrives in time, and is removed once one does. The stopped flag,
 * connection and the thread references are read and written from the caller's thread and from
 * these worker threads.
 */
package com.quabevel.mobilesheetspro.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.DebugLog;

import java.io.IOException;
import java.util.UUID;

public class BluetoothClient implements SyncSocketThread.SocketCallback {
    UUID serviceUuid;
    SyncListener listener;

    BluetoothAdapter adapter;
    BluetoothDevice remoteDevice;
    BluetoothDeviceEntry target;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so timeoutTask runs
     * there and the client must be built on a thread that has a Looper.
     */
    Handler handler = new Handler();
    /**
     * One shared instance, so a single removeCallbacks(timeoutTask) clears the posting from
     * startRetry and the one from retryConnect together.
     */
    final Runnable timeoutTask = new ConnectTimeoutTask(this);
    ConnectThread connectThread;
    RetryThread retryThread;
    /**
     * Set through setStopped; while true, onDisconnected and startRetry do nothing, and cancel
     * closes the socket without first sending 999.
     */
    boolean stopped;
    /**
     * Set by ConnectThread or RetryThread and cleared while reconnecting or cancelling;
     * sendCommand does nothing while it is null.
     */
    SyncSocketThread connection;

    String connectionName;

    public BluetoothClient(String connectionName, SyncListener listener) {
        this.connectionName = connectionName;
        this.listener = listener;
    }

    /**
     * Sets adapter, serviceUuid and remoteDevice, which RetryThread later reuses, so this must run
     * before startRetry or onDisconnected can reconnect.
     */
    public void startConnect(BluetoothAdapter adapter, BluetoothDeviceEntry target, BluetoothDevice bd) {
        this.adapter = adapter;
        // The same UUID literal that BluetoothServer listens on; the two must stay equal or
        // connect() finds no matching service record.
        serviceUuid = UUID.fromString("46270A1F-1917-4A42-92A4-1F1C9082F657");

        this.target = target;
        // Looks the device up again by its address through the adapter instead of using bd
        // directly.
        remoteDevice = adapter.getRemoteDevice(bd.getAddress());

        connectThread = new ConnectThread(remoteDevice);
        connectThread.start();
    }

    @Override
    public void onConnected(BluetoothSocket socket) {

    }

    /**
     * Callback from SyncSocketThread when the link drops; unless the client was stopped, it tells
     * the listener and starts a new reconnect loop.
     */
    @Override
    public void onDisconnected(BluetoothSocket socket) {
        if (stopped) {
            return;
        }

        if (listener != null) {
            listener.onPermissionNeeded();
        }
        retryThread = new RetryThread();
        retryThread.start();
    }

    /**
     * True only while a RetryThread is alive and still looping; success, cancel and the timeout
     * all clear running, so each of them makes this return false.
     */
    public boolean isConnecting() {
        boolean connecting = false;

        if (!stopped && retryThread != null && retryThread.isAlive() && retryThread.running) {
            connecting = true;
        }

        return connecting;
    }

    /**
     * Posts the 30-second timeout here as well; retryConnect posts it again on its first pass, and
     * both are removed by one removeCallbacks.
     */
    public void startRetry() {
        if (stopped) {
            return;
        }

        retryThread = new RetryThread();
        retryThread.start();
        handler.postDelayed(timeoutTask, 30000L);
    }

    /**
     * Overload with no socket, reached from the session's refresh; it only ends the sync through
     * listener.finishSync.
     */
    public void onDisconnected() {
        if (listener != null) {
            listener.finishSync();
        }
    }

    /**
     * Passes the flag on to the live connection so that its closing state matches this client's.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        if (connection != null) {
            connection.setClosing(stopped);
        }
    }

    /**
     * Send errors are swallowed, so a caller cannot tell whether the code reached the peer.
     */
    public void sendCommand(int code) {
        if (connection != null) {
            try {
                connection.sendInt(code);
            } catch (Exception e) {
                //didn't work
            }
        }
    }

    /**
     * Stops the retry loop first: clearing running makes the do-while exit, and interrupt() cuts
     * short a 3-second sleep. The pending timeout is also removed.
     */
    public void cancel() {
        if (retryThread != null) {
            retryThread.running = false;
            retryThread.cancelled = true;
            retryThread.interrupt();
            handler.removeCallbacks(timeoutTask);
        }

        // While not stopped, the 999 code is written on a new thread because sendInt does socket
        // I/O; the ConnectThread socket is closed only after that write.
        if (connection != null && !stopped) {
            new Thread(() -> {
                try {
                    connection.sendInt(999);
                } catch (IOException e) {
                    //didn't work
                }

                if (connectThread != null) {
                    connectThread.closeSocket();
                    connectThread = null;
                }

                connection = null;
            }).start();
        } else if (connection != null) {
            if (connectThread != null) {
                connectThread.closeSocket();
                connectThread = null;
            }
            connection = null;
        }
    }

    /**
     * running is true while retryConnect is looping; cancel and ConnectTimeoutTask clear it from
     * other threads. cancelled makes a thread that has not yet reached retryConnect return
     * immediately.
     */
    class RetryThread extends Thread {
        boolean running = false;
        boolean cancelled = false;

        @Override
        public void run() {
            retryConnect();
        }

        private void retryConnect() {
            if (cancelled) {
                return;
            }
            // Only the first pass posts the timeout. A recursive call after a failed handshake
            // sees running already true and does not post it again.
            if (!running) {
                running = true;
                handler.postDelayed(timeoutTask, 30000L);
            }
            BluetoothSocket socket = null;
            // Cleared so sendCommand does nothing while no link exists.
            connection = null;

            do {
                try {
                    socket = remoteDevice.createRfcommSocketToServiceRecord(serviceUuid);
                } catch (IOException e) {
                    if (AppSettings.previewOption) {
                        DebugLog.log("BtClientSocket createRfcommSocketToServiceRecord failed: " + e.toString());
                    }
                    e.printStackTrace();
                }

                if (socket != null) {
                    try {
                        socket.connect();
                    } catch (IOException e) {
                        if (AppSettings.previewOption) {
                            DebugLog.log("BtClientSocket connect failed: " + e.toString());
                        }
                        // A failed connect closes the socket and nulls it, so the check below
                        // sleeps 3 seconds and the loop tries again with a fresh socket.
                        try {
                            socket.close();
                        } catch (IOException e1) {
                            //doesn't matter
                        }
                        socket = null;
                    }
                }

                //wait for 3 seconds before trying to reconnect
                if (socket == null) {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        //sleep didn't work
                    }
                }
            } while (socket == null && running);

            // The loop ends with no socket only when running was cleared by cancel or the timeout;
            // in that case the thread returns without telling the listener.
            if (socket == null) {
                return;
            }

            try {
                connection = new SyncSocketThread(socket, listener, null, BluetoothClient.this, false, false, 0);
                // The 888 code and the connection name are written before the thread is started,
                // so they go out ahead of anything that thread sends.
                connection.sendInt(888);
                connection.sendString(connectionName);
                connection.start();
                // Marks the retry as finished so isConnecting turns false and the pending
                // 30-second timeout can no longer cancel this connection.
                running = false;
                handler.removeCallbacks(timeoutTask);
                if (listener != null) {
                    listener.refreshView();
                }
            } catch (IOException e) {
                //still disconnected, reattempt
                connection = null;
                try {
                    socket.close();
                } catch (IOException e1) {
                    //doesn't matter
                }
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e1) {
                    //won't work
                }

                // A failed handshake write retries by recursion after 3 seconds, but only while
                // the loop has not been cancelled.
                if (running) {
                    retryConnect();
                }
            }
        }
    }

    /**
     * A single connection attempt with no retry; any failure hands the target to listener.sendFile
     * instead, and success queues it through queueFileWithOverwrite(target, false).
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket socket = null;
        private final BluetoothDevice device;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        /**
         * Also called by cancel from another thread; close errors are only printed.
         */
        public void closeSocket() {
            if (socket == null) {
                return;
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                socket = device.createRfcommSocketToServiceRecord(serviceUuid);
            } catch (IOException e) {
                if (AppSettings.previewOption) {
                    DebugLog.log("BtClientSocket createRfcommSocketToServiceRecord failed: " + e.toString());
                }
                e.printStackTrace();
            }

            if (socket != null) {
                try {
                    socket.connect();
                } catch (IOException e) {
                    if (AppSettings.previewOption) {
                        DebugLog.log("BtClientSocket connect failed: " + e.toString());
                    }
                    e.printStackTrace();
                    closeSocket();
                    socket = null;
                }
            }

            // The socket is null here if creating or connecting it failed, and the target is then
            // passed to sendFile instead.
            if (socket == null) {
                if (listener != null) {
                    listener.sendFile(target);
                }
            } else {
                try {
                    connection = new SyncSocketThread(socket, listener, null, BluetoothClient.this, false, false, 0);
                    // Unlike RetryThread, this starts the socket thread before writing 888 and the
                    // name.
                    connection.start();
                    connection.sendInt(888);
                    connection.sendString(connectionName);

                    if (listener != null) {
                        listener.queueFileWithOverwrite(target, false);
                    }
                } catch (IOException e) {
                    // A failed handshake write closes the socket and falls back to sendFile, the
                    // same as a failed connect.
                    closeSocket();
                    if (listener != null) {
                        listener.sendFile(target);
                    }
                }
            }
        }
    }
}
