/*
 * Runs a one-client TCP server on a background thread. start binds the server socket and launches
 * serve, which accepts clients one after another and reads their commands until 999, a read
 * failure, or stop. Song requests are queued in pendingSongs, and a FileTransferTask is started on
 * its own thread to answer them. Writes to output come from several threads, so setStatus,
 * cancelTransfer and sendFileStream each lock output for the whole message. stop clears running
 * before closing the sockets, so the serve thread's blocked call fails and its loops end.
 */
package com.quabevel.mobilesheetspro.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.RestoreController;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;

/**
 * The link to the desktop program. The device listens on a TCP port (preference "sync_port" in
 * "connection_settings", default 48002): on every interface in Wi-Fi mode, on the loopback address
 * in USB mode, where adb forwards the port. The desktop sends an int command, then its payload:
 * 1 a file (name, size as a long, bytes), stored in the app's files folder; 2 a song title, whose
 * songs' files come back, each as 8, name, size and bytes; 3 a backup (version, then the restore
 * stream), restored, then the library is reloaded; 999 the end of the session. Back to the
 * desktop go an int message type, then its payload: 8 a file (name, size, bytes), 1 a status code,
 * 2 the end of a transfer.
 */
public class SyncConnection {
    public static final int DEFAULT_PORT = 48002;
    public static int retainedState, retainedPrimary, retainedSecondary;

    final ConnectionPanel connectionPanel;
    final WeakReference<Context> contextRef;
    final int[] sizes;
    final Object queueLock = new Object();
    /**
     * Filled by the serve thread under this deque's own monitor.
     */
    final ArrayDeque<Song> pendingSongs = new ArrayDeque<>();
    /**
     * Volatile because these flags are set on the caller's thread and read on the serve and
     * transfer threads.
     */
    volatile boolean running, cancelled, transferring, cancelRequested, aborted;
    String status;
    ServerSocket serverSocket;
    Socket socket;
    /**
     * Replaced for each accepted client and used as the lock for every outgoing message.
     */
    DataOutputStream output;
    Thread transferThread, serveThread;
    RestoreController restoreController;

    public SyncConnection(ConnectionPanel panel, int[] sizes) {
        this.connectionPanel = panel;
        this.sizes = sizes;
        contextRef = new WeakReference<>(panel.getContext());
    }

    /**
     * The flags are cleared between stop and start, so the new session does not inherit an earlier
     * cancel or abort.
     */
    public void reset() {
        stop();
        cancelled = false;
        aborted = false;
        start();
    }

    public synchronized void start() {
        if (running) return;
        Context context = contextRef.get();
        SharedPreferences prefs = context.getSharedPreferences("connection_settings", Context.MODE_PRIVATE);
        int port = prefs.getInt("sync_port", DEFAULT_PORT);
        try {
            InetAddress bind = AppSettings.renderOption == 0 ? null : InetAddress.getLoopbackAddress();
            // A backlog of 1 keeps at most one connection waiting while a client is being served.
            serverSocket = new ServerSocket(port, 1, bind);
        } catch (IOException e) {
            // running stays false on failure, so a later start tries to bind again.
            connectionPanel.postErrorMessage(e.toString());
            return;
        }
        String ip = AppSettings.renderOption == 0 ? SyncManager.getLocalIpAddress() : "127.0.0.1";
        // getLocalPort gives the bound port; with a configured port of 0, it is the one the system
        // chose.
        status = ip + ":" + serverSocket.getLocalPort();
        running = true;
        serveThread = new Thread(this::serve);
        serveThread.start();
    }

    public synchronized void stop() {
        running = false;
        closeQuietly(socket);
        closeQuietly(serverSocket);
        socket = null;
        serverSocket = null;
        // A server socket closed while its thread waits in accept() keeps the port until that
        // thread wakes, so a start right after would find the port taken.
        try {
            if (serveThread != null) serveThread.join();
        } catch (InterruptedException ignored) {
        }
    }

    public void finish() {
        cancelled = true;
        stop();
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public void setEnabled(boolean finishing) {
        cancelled = finishing;
        if (finishing) stop();
    }

    public void onActivityResult(Activity activity, Intent data) {
        if (restoreController != null) {
            restoreController.onActivityResult(activity, data);
        }
    }

    void serve() {
        Context context = contextRef.get();
        while (running) {
            // A local copy is taken because stop sets the field to null from another thread.
            ServerSocket server = serverSocket;
            if (server == null)
                break;
            try (Socket s = server.accept()) {
                socket = s;
                output = new DataOutputStream(s.getOutputStream());
                connectionPanel.requestConnected();
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (running) {
                    int command = in.readInt();
                    if (command == 1) {
                        // getName keeps only the last path part, so "songs/a.pdf" is stored as
                        // "a.pdf" in the files folder.
                        String name = new File(in.readUTF()).getName();
                        long size = in.readLong();
                        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
                            // Exactly size bytes are consumed, so the next readInt starts at the
                            // next command.
                            copy(in, out, size);
                        }
                        connectionPanel.postLogText(name);
                    } else if (command == 2) {
                        String title = in.readUTF();
                        synchronized (pendingSongs) {
                            pendingSongs.addAll(connectionPanel.getHost().getSyncSettings().findSongsByTitle(title));
                        }
                        // A transfer thread is started only while transferring is false; otherwise
                        // the added songs wait in the queue.
                        if (!transferring) {
                            transferThread = new Thread(new FileTransferTask(this));
                            transferThread.start();
                        }
                    } else if (command == 3) {
                        int version = in.readInt();
                        restoreController = new RestoreController(context, new GrantAccessCallback(this));
                        // Both steps must succeed, a true stream restore and then a non-negative
                        // restoreData, before the library is reloaded.
                        if (restoreController.restoreFromStream(in, version) && restoreController.restoreData() >= 0) {
                            connectionPanel.retry();
                        } else {
                            connectionPanel.postLogText(context.getString(StringResourceIds.pc_unable_req_msg));
                        }
                    } else if (command == 999) {
                        connectionPanel.requestCancel();
                        // Leaves the inner loop; closing the socket lets the outer loop accept the
                        // next client while running.
                        break;
                    }
                }
            } catch (IOException e) {
                // After stop, running is false, so a failure caused by closing the sockets raises
                // no dialog; nor does one while aborted is set.
                if (running && !aborted) connectionPanel.requestConnectionLostDialog();
            }
        }
    }

    /**
     * Not flushed here; the bytes go out with the next flushed write.
     */
    void setStatus(int code) throws IOException {
        synchronized (output) {
            output.writeInt(1);
            output.writeInt(code);
        }
    }

    void cancelTransfer() throws IOException {
        synchronized (output) {
            output.writeInt(2);
            output.flush();
        }
    }

    /**
     * The file is opened before the lock is taken, and the header and bytes are then written under
     * one lock, so no other message can fall between them.
     */
    void sendFileStream(File file, int code) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            synchronized (output) {
                output.writeInt(code);
                output.writeUTF(file.getName());
                output.writeLong(file.length());
                copy(in, output, file.length());
                output.flush();
            }
        }
        connectionPanel.postLogText(file.getName());
    }

    static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[8192];
        while (size > 0) {
            // Each read is capped at what remains. For example, size 20000 reads 8192, 8192 and
            // then 3616 bytes.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, size));
            if (n < 0) throw new IOException("stream ended early");
            out.write(buffer, 0, n);
            size -= n;
        }
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
