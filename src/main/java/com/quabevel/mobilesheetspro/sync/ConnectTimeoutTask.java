/*
 * Runnable posted 30 seconds into a BluetoothClient retry; if a RetryThread is still referenced,
 * it stops and interrupts it, drops the reference and tells the listener to cancel the transfer.
 */
package com.quabevel.mobilesheetspro.sync;

class ConnectTimeoutTask implements Runnable {

    final private BluetoothClient client;

    ConnectTimeoutTask(BluetoothClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (client.retryThread != null) {
            client.retryThread.cancelled = true;
            client.retryThread.running = false;
            client.retryThread.interrupt();
            client.retryThread = null;

            if (client.listener != null) {
                client.listener.cancelTransfer();
            }
        }
    }
}
