/*
 * Runs one socket connection on its own thread. run reads an int header, then that header's fields
 * in a fixed order, and passes them to the SyncListener until the stream fails or disconnect stops
 * the loop. The peer must write the same int and UTF fields in the same order, or every later read
 * goes out of step. Replies go out through sendInt and sendString on the shared DataOutputStream.
 * disconnect ends the loop, closes the socket and reports the close through SocketCallback or the
 * listener.
 */
package com.quabevel.mobilesheetspro.sync;

import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SyncSocketThread extends Thread {

    /**
     * These stay null when the constructor fails to get them from the socket. In that case run
     * exits at once and the send methods write nothing.
     */
    InputStream socketInput;
    OutputStream socketOutput;
    DataInputStream dataIn;
    DataOutputStream dataOut;
    BluetoothSocket socket;
    SyncTarget target;
    SocketCallback socketCallback;
    SyncListener listener;

    /**
     * Cleared by disconnect; the loop stops after the message it is currently handling.
     */
    boolean running = false;
    /**
     * When true, a read failure only ends the loop, without reporting onDisconnected or closing a
     * second time.
     */
    boolean closing;
    /**
     * sendLeader, sendAutoSync and sendPageMode are the values sent back in the 777 reply after a
     * peer's 888 message.
     */
    boolean sendLeader;
    boolean sendAutoSync;
    int sendPageMode;

    /**
     * Gets both streams up front. A failure is swallowed and leaves the streams null, which run
     * and the senders check before use.
     */
    public SyncSocketThread(BluetoothSocket socket, SyncListener listener, SyncTarget target, SocketCallback socketCallback, boolean leader, boolean autoSync, int pageTurnMode) {
        this.socket = socket;

        try {
            socketInput = socket.getInputStream();
            dataIn = new DataInputStream(socketInput);

            socketOutput = socket.getOutputStream();
            dataOut = new DataOutputStream(socketOutput);
        } catch (Exception e) {

        }

        this.listener = listener;
        this.target = target;
        this.socketCallback = socketCallback;
        this.sendLeader = leader;
        this.sendAutoSync = autoSync;
        this.sendPageMode = pageTurnMode;
    }


    /**
     * Writes four big-endian bytes, matching readInt on the other side. It does nothing once
     * dataOut has been cleared, for example after disconnect.
     */
    public void sendInt(int val) throws IOException {
        if (dataOut != null)
            dataOut.writeInt(val);
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    @Override
    public void run() {
        running = true;

        if (dataIn == null)
            return;

        while (running) {
            int hdr = 0;
            try {
                try {
                    // Blocks until four bytes arrive. A failure here counts as the link dropping
                    // and is reported once, unless closing is set.
                    hdr = dataIn.readInt();
                } catch (IOException e) {
                    if (!closing) {
                        if (socketCallback != null)
                            socketCallback.onDisconnected(socket);

                        disconnect(false, false);
                    }
                    break;
                }

                if (hdr == 100) {
                    // Flags travel as ints, and any value above 0 counts as true: 1 gives true,
                    // while 0 or -1 give false.
                    boolean connected = dataIn.readInt() > 0;
                    if (listener != null)
                        listener.setConnected(connected);
                } else if (hdr == 113) {
                    int type = dataIn.readInt();
                    boolean turnPages = dataIn.readInt() > 0;
                    boolean load = dataIn.readInt() > 0;
                    boolean sync = dataIn.readInt() > 0;
                    if (listener != null) {
                        listener.setTransferOptions(type, turnPages, load, sync);
                    }
                } else if (hdr == 114) {
                    int status = dataIn.readInt();
                    if (listener != null)
                        listener.setStatus(status);
                } else if (hdr == 101) {
                    int type = dataIn.readInt();
                    boolean finished = dataIn.readInt() > 0;

                    if (listener != null)
                        listener.setTransferState(type, finished);
                } else if (hdr == 112) {
                    int filesCount = dataIn.readInt();
                    int songsCount = dataIn.readInt();
                    boolean buildingIndex = dataIn.readInt() > 0;
                    if (listener != null)
                        listener.showProgressDialog(filesCount, songsCount, buildingIndex);
                } else if (hdr == 106 || hdr == 110) {
                    int prog = dataIn.readInt();
                    int bytes = 0;
                    if (hdr == 110)
                        bytes = dataIn.readInt();

                    if (listener != null) {
                        listener.updateProgress(prog, bytes);
                    }
                } else if (hdr == 104) {
                    int step = dataIn.readInt();
                    if (listener != null)
                        listener.setProgress(step);
                } else if (hdr == 109) {
                    if (listener != null)
                        listener.onDisconnected();
                } else if (hdr == 108) {
                    if (listener != null)
                        listener.notifyReady();
                } else if (hdr == 102) {
                    int deviceHash = dataIn.readInt();
                    String name = dataIn.readUTF();
                    String parentName = dataIn.readUTF();
                    int ind = dataIn.readInt();
                    String path = dataIn.readUTF();
                    int size = dataIn.readInt();
                    String type = dataIn.readUTF();
                    String hash = dataIn.readUTF();

                    if (listener != null) {
                        listener.reportFileInfo(deviceHash, name, parentName, ind, path, size, type, hash);
                    }
                } else if (hdr == 111) {
                    // Reads a name, then a count followed by that many song records, then two
                    // indices. A count of zero or less reads no songs.
                    PageData pageData = new PageData();
                    pageData.name = dataIn.readUTF();
                    int numSongs = dataIn.readInt();
                    for (int i = 0; i < numSongs; i++) {
                        PageData.SongEntry song = new PageData.SongEntry();
                        song.title = dataIn.readUTF();
                        song.titleSort = dataIn.readUTF();
                        song.index = dataIn.readInt();
                        song.rotation = dataIn.readInt();
                        song.fileName = dataIn.readUTF();
                        song.totalPages = dataIn.readInt();
                        song.subtitle = dataIn.readUTF();
                        song.filePath = dataIn.readUTF();
                        pageData.songs.add(song);
                    }
                    int bookIndex = dataIn.readInt();
                    int pageIndex = dataIn.readInt();
                    if (listener != null) {
                        listener.sendPageData(pageData, bookIndex, pageIndex);
                    }
                } else if (hdr == 103) {
                    int messageId = dataIn.readInt();
                    String str = dataIn.readUTF();
                    int length = dataIn.readInt();
                    int currFile = dataIn.readInt();
                    if (listener != null)
                        listener.showMessage(messageId, str, length, currFile);
                } else if (hdr == 888) {
                    // The peer sends its name, which is stored on target and registered with the
                    // listener; this side then replies with 777 and its three settings. Without a
                    // listener or a target, the name is still read but no reply is sent.
                    String name = dataIn.readUTF();
                    if (listener != null && target != null) {
                        target.name = name;
                        listener.setConnection(target);
                        sendInt(777);
                        sendInt(sendLeader ? 1 : 0);
                        sendInt(sendAutoSync ? 1 : 0);
                        sendInt(sendPageMode);
                    }
                } else if (hdr == 777) {
                    // Reads the three settings a peer sends in its 777 reply.
                    boolean leader = dataIn.readInt() > 0;
                    boolean autoSync = dataIn.readInt() > 0;
                    int pageTurnMode = dataIn.readInt();
                    if (listener != null) {
                        listener.setServerState(leader, autoSync, pageTurnMode);
                    }
                } else if (hdr == 999) {
                    if (listener != null) {
                        // With target set, only the connection is cleared and reading goes on. Without
                        // it, the socket is closed without sending 999, finishSync may be
                        // reported, and the break keeps the loop off the closed stream.
                        if (target != null) {
                            listener.clearConnection(target);
                        } else {
                            // we need to disconnect
                            disconnect(false, true);
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                if (!closing) {
                    if (socketCallback != null)
                        socketCallback.onDisconnected(socket);

                    disconnect(false, false);
                }
                break;
            } catch (Exception e) {
            }
        }
    }

    /**
     * writeUTF writes a two-byte length and then modified UTF-8, matching readUTF. A string that
     * encodes to more than 65535 bytes throws UTFDataFormatException.
     */
    public void sendString(String str) throws IOException {
        if (dataOut != null)
            dataOut.writeUTF(str);
    }

    /**
     * Stops the read loop and closes the socket. With sendX and an open stream, 999 is first sent
     * on a new thread, so this call returns before the write is done. That thread then closes by
     * calling disconnect again without sendX.
     */
    public void disconnect(final boolean sendX, final boolean reportToListener) {
        running = false;

        if (dataOut != null && sendX) {
            new Thread(() -> {
                try {
                    sendInt(999);
                } catch (Exception e) {
                    // ignore it
                }
                // Nulling the stream makes any further sendInt or sendString calls write nothing.
                dataOut = null;
                disconnect(false, reportToListener);
            }).start();
        } else {
            // Closing the socket also ends a read that is blocked on the reader thread.
            try {
                if (socket != null)
                    socket.close();
            } catch (Exception e) {
                // ignore it
            }

            socket = null;
            socketInput = null;
            socketOutput = null;
            dataIn = null;
            dataOut = null;
            // After closing, onConnected(target.socket) is reported when target is set. Otherwise finishSync
            // runs only if reportToListener. Nothing is reported without a socketCallback.
            if (socketCallback != null) {
                if (target != null)
                    socketCallback.onConnected(target.socket);
                else if (listener != null && reportToListener)
                    listener.finishSync();
            }
        }
    }

    /**
     * Lets the owner hear when this socket's link drops (onDisconnected with this socket) or when
     * a target's connection is closed (onConnected with target.socket).
     */
    public interface SocketCallback {
        public void onDisconnected(BluetoothSocket socket);

        public void onConnected(BluetoothSocket socket);
    }
}
