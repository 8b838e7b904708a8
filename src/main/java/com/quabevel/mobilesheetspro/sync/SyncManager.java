/*
 * Runs a local-network sync session as host or as client. As host, applySettings starts a
 * MulticastSender that announces the session every 3 seconds and an acceptConnections thread that
 * gives each TCP client a reader thread in handleClient, while the broadcast methods write
 * int-coded commands to every entry of clientConnections. As client, listenForPeers fills peers
 * from announcements, then addPeer or connectToAddress connects, sends a join command and blocks
 * in readFromHost, which relays commands to the listener and reconnects through connectToHost.
 * Every message is an int code plus a fixed payload, so each writer must match its reader field
 * for field.
 */
package com.quabevel.mobilesheetspro.sync;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public class SyncManager extends SyncSessionBase  {
    /**
     * Pairs a connected client's identity with its streams: rawOutput is kept so the 999 branch of
     * handleClient can close the underlying stream, while output is the DataOutputStream every
     * broadcast method writes through.
     */
    protected class ClientConnection {
        SyncTarget info;
        public ClientConnection(SyncTarget info, OutputStream output) {
            this.info = info;
            this.rawOutput = output;
            this.output = new DataOutputStream(output);
        }
        OutputStream rawOutput;
        DataOutputStream output;
    }


    // every announcement packet starts with protocolMagic
    final int multicastPort = 50123, protocolMagic = -1740383294, tcpPort = 48000;
    /**
     * Sender and listener share this group and multicastPort; tcpPort is where acceptConnections
     * binds and where every client connects.
     */
    final String multicastGroup = "224.0.0.252";

    /**
     * Receiving socket of listenForPeers; stopMulticast closes it, which makes the blocked receive
     * throw so the loop can see that multicastRunning is false.
     */
    MulticastSocket multicastSocket;
    /**
     * The host's announcer, run on presenceThread; pause, close and applySettings stop it through
     * setRunning(false) rather than by interrupting the thread.
     */
    MulticastSender presenceSender;
    /**
     * Copied into each announcement and into the 116 reply; MulticastSender reads it once when it
     * starts, so applySettings sets it before creating a new sender.
     */
    protected String sessionName;

    /**
     * Created once from the Wi-Fi service and reused; start acquires it and stopMulticast releases
     * it, so the two calls must stay paired.
     */
    WifiManager.MulticastLock multicastLock;
    Thread presenceThread;

    /**
     * Discovered hosts keyed by announced address; filled by the listenForPeers thread and trimmed
     * by removeFile and close.
     */
    protected HashMap<String, BluetoothDeviceEntry> peers = new HashMap<>();
    /**
     * Next id for each new BluetoothDeviceEntry; it only grows, also when a peer is replaced or a
     * 116 reply arrives, so ids are not reused within this object.
     */
    protected int peerCounter = 0;
    /**
     * volatile because these flags are set from callers' threads and read in the loop conditions
     * of the accept, reader, keep-alive and listener threads.
     */
    protected volatile boolean serverRunning = false;
    protected volatile boolean multicastRunning = false;
    /**
     * Deferred actions that stopSync carries out after pause: restartPending restarts discovery,
     * serverStartPending restarts hosting.
     */
    boolean restartPending, serverStartPending;
    /**
     * Computed once in the constructor and announced to peers in every packet and in the 116
     * reply.
     */
    protected String localAddress;

    /**
     * Sockets accepted by the host, guarded by their own monitor; pause only suspends hosting
     * while this is empty, and close closes and clears every one.
     */
    final ArrayList<Socket> connectedSockets = new ArrayList<>();

    ServerSocket serverSocket;
    Socket clientSocket;
    protected DataOutputStream clientOutput;
    Thread keepAliveThread;
    String remoteAddress;

    /**
     * Host-side map from accepted socket to its ClientConnection, filled on the first 888 or 115
     * command. Every broadcast holds this map's monitor while writing, so messages to one client
     * do not interleave with the keep-alive or with other broadcasts.
     */
    protected final HashMap<Socket, ClientConnection> clientConnections = new HashMap<>();

    /**
     * True while connectToHost is trying to restore the client link; it also ends the client
     * keep-alive loop.
     */
    boolean retrying = false;

    /**
     * Reports the reconnect state only: true from the first failed read in client mode until
     * connectToHost succeeds or close, applySettings, addPeer or connectToAddress clear it.
     */
    @Override
    public boolean isRunning() {
        return retrying;
    }

    /**
     * Posted 30 000 ms ahead when connectToHost begins a retry run or disconnect resumes, and
     * removed when connectToHost succeeds or close runs while retrying.
     */
    final Runnable reconnectTask = new CancelTransferRunnable(this);
    /**
     * Created without a Looper argument, so delayed tasks run on the Looper of the thread that
     * constructs this object.
     */
    Handler handler = new Handler();

    Context context;
    SyncListener syncListener;
    boolean paused = false;
    boolean peerNotified = false;

    /**
     * listenerArg serves both as listener, for settings and UI access, and as syncListener, for
     * event callbacks.
     */
    public SyncManager(ConnectionManager listenerArg, Context context, ExecutorService executor) {
        super();
        this.listener = listenerArg;
        this.context = context;

        this.localAddress = getLocalIpAddress();
        this.syncListener = listenerArg;
        this.executor = executor;
    }

    /**
     * Walks every interface and address in enumeration order and returns the first IPv4 address
     * that is not loopback, as text; IPv6 addresses are skipped. Returns null when none qualifies
     * or the interface list cannot be read.
     */
    public static String getLocalIpAddress()
    {
        try { // Get IP Address
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();){
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address){
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) { }

        return null;
    }

    /**
     * Starts client-side discovery: a no-op when already running; otherwise it acquires the
     * multicast lock if one could be created and starts the listenForPeers thread.
     */
    @Override
    public void start() {
        if(multicastRunning) {
            return;
        }

        if(multicastLock == null) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                multicastLock = wifi.createMulticastLock("MobileSheetsPro");
            }
        }

        if(multicastLock != null)
        {
            try {
                // A failure to acquire is ignored and discovery still starts.
                multicastLock.acquire();
            }
            catch (Exception ignored) {}
        }

        // Set before the thread starts so listenForPeers finds its loop condition already true.
        multicastRunning = true;
        new Thread(this::listenForPeers).start();
    }

    /**
     * Carries out whatever pause deferred: it restarts discovery if that was running, or, if
     * hosting was suspended, restores serverRunning and starts a fresh announcer and accept
     * thread. With neither flag set it does nothing.
     */
    @Override
    public void stopSync() {
        if(restartPending) {
            restartPending = false;
            start();
        }
        else if(serverStartPending) {
            serverStartPending = false;
            // Set before the threads start so their loops do not exit at once.
            serverRunning = true;

            presenceSender = new MulticastSender(this);
            presenceThread = new Thread(presenceSender);
            presenceThread.start();
            new Thread(this::acceptConnections).start();
        }
    }

    /**
     * Suspends whichever role is active and records how stopSync resumes it. Discovery is stopped
     * whenever it runs; hosting is suspended only when an announcer exists and no client socket is
     * open, so a session with connected clients is left running.
     */
    @Override
    public void pause() {
        if(multicastRunning) {
            restartPending = true;
            stopMulticast();
        }
        else if(this.presenceSender != null && connectedSockets.size() == 0) {
            serverStartPending = true;

            this.presenceSender.setRunning(false);
            this.presenceSender = null;
            this.presenceThread = null;

            // Cleared before the server socket is closed, so the accept loop, woken by the close,
            // exits instead of accepting again.
            serverRunning = false;
            try {
                this.serverSocket.close();
            }
            catch (IOException ignored) {}

            serverSocket = null;
        }
    }

    /**
     * Tears down both roles whatever is active: discovery, both mode flags, the keep-alive thread,
     * a pending reconnect, the announcer, server and client sockets, every accepted socket and the
     * peer list. Closing sockets is what unblocks accept and blocking reads in other threads;
     * clearing clientMode and serverRunning first lets those threads exit instead of reconnecting.
     */
    @Override
    public void close() {
        if(multicastRunning) {
            stopMulticast();
        }

        clientMode = false;
        serverRunning = false;

        if(this.keepAliveThread != null) {
            this.keepAliveThread.interrupt();
            this.keepAliveThread = null;
        }

        this.paused = false;
        if(this.retrying)
        {
            this.retrying = false;
            handler.removeCallbacks(reconnectTask);
        }

        if (this.presenceSender != null) {
            this.presenceSender.setRunning(false);
            this.presenceSender = null;
            this.presenceThread = null;
        }

        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            }
            catch (Exception ignored) {}

            this.serverSocket = null;
        }
        if (this.clientSocket != null) {
            try {
                this.clientSocket.close();
            }
            catch (Exception ignored) {}

            this.clientOutput = null;
            this.clientSocket = null;
        }

        // Each close is caught on its own so one failing socket does not stop the rest; the outer
        // catch covers the iteration itself.
        synchronized (this.connectedSockets) {
            try {
                for(Socket s : this.connectedSockets) {
                    try {
                        s.close();
                    } catch (IOException ignored) { }
                }
            }
            catch (Exception ignored) {}

            connectedSockets.clear();
        }
        peers.clear();
    }

    /**
     * Sends command 113 with value -1 and flags 1, 1, 0, which the host's handleClient turns into
     * setTransferOptions(-1, true, true, false). It needs a client link: with clientOutput null
     * the synchronized block throws and the catch drops the call.
     */
    @Override
    public void finish() {
        try {
            synchronized (this.clientOutput) {
                this.clientOutput.writeInt(113);
                this.clientOutput.writeInt(-1);
                this.clientOutput.writeInt(1);
                this.clientOutput.writeInt(1);
                this.clientOutput.writeInt(0);
                this.clientOutput.flush();
            }
        }
        catch (Exception ignored) { }
    }

    /**
     * Only in client mode: tells the listener the sync finished, then closes everything; as host
     * it does nothing.
     */
    @Override
    public void refresh() {
        if(this.clientMode) {
            if(this.syncListener != null) {
                this.syncListener.finishSync();
            }
            close();
        }
    }

    /**
     * Host broadcast of command 108 with no payload; readFromHost answers it with notifyReady.
     */
    @Override
    public void connect() {
        synchronized (this.clientConnections) {
            for(ClientConnection c: this.clientConnections.values()) {
                try {
                    c.output.writeInt(108);
                    c.output.flush();
                }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * Resumes the client only when paused is set: clears it, schedules reconnectTask 30 s ahead
     * and starts a new thread in readFromHost, whose exceptions are swallowed.
     */
    @Override
    public void disconnect() {
        if(this.paused) {
            this.paused = false;
            handler.postDelayed(reconnectTask, 30000);
            new Thread(() -> {
                try {
                    readFromHost();
                }
                catch (Exception ignored) { }
            }).start();
        }
    }

    /**
     * Host broadcast of command 109 with no payload; each client's readFromHost calls
     * onDisconnected for it.
     */
    @Override
    public void sendUpdate() {
        synchronized (this.clientConnections) {
            for(ClientConnection c: this.clientConnections.values()) {
                try {
                    c.output.writeInt(109);
                    c.output.flush();
                }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * Same layout as finish but with flags 1, 0, 1, so the host calls setTransferOptions(-1, true,
     * false, true).
     */
    @Override
    public void notifyChange() {
        try {
            synchronized (this.clientOutput) {
                this.clientOutput.writeInt(113);
                this.clientOutput.writeInt(-1);
                this.clientOutput.writeInt(1);
                this.clientOutput.writeInt(0);
                this.clientOutput.writeInt(1);
                this.clientOutput.flush();
            }
        }
        catch (Exception ignored) { }
    }

    /**
     * Host announcer run on presenceThread. It opens its own multicast socket, builds an
     * announcement from the current settings and resends it every 3 seconds, rebuilding it when
     * leader, autoSync or pageTurnMode change. It stops once running is false and closes its
     * socket on the way out.
     */
    static class MulticastSender implements Runnable
    {
        /**
         * volatile so setRunning from another thread ends both loops; a 3-second sleep already
         * under way finishes first.
         */
        volatile boolean running = true;
        SyncManager owner;
        public MulticastSender(SyncManager owner)
        {
            this.owner = owner;
        }

        public void setRunning(boolean value)
        {
            this.running = value;
        }

        MulticastSocket socket = null;

        @Override
        public void run() {
            InetAddress group = null;
            try {
                group = InetAddress.getByName(owner.multicastGroup);
            }
            catch (Exception ignored) { }

            // Retries socket creation every 3 s until it succeeds or running is cleared.
            while(running) {
                try {
                    this.socket = new MulticastSocket(owner.multicastPort);
                    this.socket.setReuseAddress(true);
                    this.socket.setTimeToLive(32);
                    break;
                }
                catch(IOException ignored) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Read once, so a later change of sessionName is only announced by a new
            // MulticastSender, which is what applySettings creates.
            String name = owner.sessionName;
            while(this.running) {
                try {
                    int length = name.length();
                    // The initial size is only a capacity hint; the stream grows as needed.
                    // Example: a 4-byte name and an 11-byte address make a 36-byte packet: 4 for
                    // the magic, 2+4 and 2+11 for the two strings, 4 for the fixed int, 1+1+4 for
                    // leader, autoSync and pageTurnMode, and 3 trailing booleans.
                    ByteArrayOutputStream b = new ByteArrayOutputStream(length);
                    final DataOutputStream dout = new DataOutputStream(b);

                    dout.writeInt(owner.protocolMagic);
                    dout.writeUTF(name);
                    dout.writeUTF(owner.localAddress);
                    // Fixed int field; listenForPeers and the 116 reader both read and discard it.
                    dout.writeInt(1234567);
                    boolean leader = owner.listener.leader;
                    boolean autoSync = owner.listener.autoSync;
                    int pageTurnMode = owner.listener.pageTurnMode;
                    dout.writeBoolean(leader);

                    dout.writeBoolean(autoSync);
                    dout.writeInt(pageTurnMode);
                    dout.writeBoolean(owner.listener.canSync);
                    dout.writeBoolean(owner.listener.canForward);
                    // Last field, always true from this sender; listenForPeers reads it as
                    // concurrent and drops a known peer when it is false.
                    dout.writeBoolean(true);
                    byte[] buffer = b.toByteArray();
                    // Built once per settings snapshot; canSync and canForward are sampled here
                    // but are not part of the inner loop's condition.
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length, group, owner.multicastPort);
                    // resend until one of the announced settings changes
                    while(running && this.socket != null && this.socket.isBound()
                            && leader == owner.listener.leader && autoSync == owner.listener.autoSync && pageTurnMode == owner.listener.pageTurnMode) {
                        try {
                            // A send error is ignored and the same packet is tried again after the
                            // next 3-second sleep.
                            this.socket.send(packet);
                        }
                        catch (IOException ignored) {}

                        try {
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException ignored) { }
                    }
                }
                catch (Exception ignored) { }
            }

            // Reached only after running is false; the socket is closed here, not by setRunning.
            if (this.socket != null) {
                try {
                    this.socket.close();
                }
                catch (Exception ignored) {}

                this.socket = null;
            }
        }
    }

    /**
     * Client discovery loop, run on its own thread by start. It joins the group and receives
     * announcements into one reused 1024-byte buffer, parsing each in place; a valid packet adds,
     * updates, removes or replaces an entry in peers keyed by address and reports it to
     * syncListener. It ends when stopMulticast clears multicastRunning and closes the socket.
     */
    public void listenForPeers() {
        try {
            this.multicastSocket = new MulticastSocket(multicastPort);
            this.multicastSocket.joinGroup(InetAddress.getByName(multicastGroup));

            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // Wraps the same array the packet fills, so each received packet is parsed without
            // copying.
            final ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
            final DataInputStream din = new DataInputStream(bin);

            try {
                while (multicastRunning) {
                    try {
                    try {
                        // A receive failure, including the one caused by stopMulticast closing the
                        // socket, waits 1 s and goes back to check multicastRunning.
                        this.multicastSocket.receive(packet);
                    }
                    catch (Exception ignored) {
                        Thread.sleep(1000);
                        continue;
                    }

                    // Fewer than 8 bytes cannot hold the magic int plus the two string length
                    // prefixes (4 + 2 + 2).
                    if(packet.getLength() < 8)
                        continue;

                    // No mark was set, so reset rewinds to position 0 before the new packet is
                    // parsed.
                    bin.reset();
                    int magic = din.readInt();
                    if(magic != protocolMagic)
                        continue;

                    String peerName = din.readUTF();
                    String peerAddress = din.readUTF();
                    // Fixed int of the announcement, skipped.
                    din.readInt();
                    boolean peerLeader = din.readBoolean();
                    boolean peerAutoSync = din.readBoolean();
                    int pageTurnMode = din.readInt();
                    boolean allowSync = din.readBoolean();
                    boolean allowMerge = din.readBoolean();
                    boolean concurrent = din.readBoolean();

                    // Keyed by announced address, so one device counts once whatever name it
                    // announces.
                    BluetoothDeviceEntry p = this.peers.get(peerAddress);
                    // True when the announcement carries the name and address fields held by this
                    // object, which addPeer and connectToAddress overwrite.
                    boolean me = name.equals(peerName) && this.address.equals(peerAddress);

                    // A known peer's settings are refreshed in place on every packet before any
                    // other case is decided.
                    if(p != null) {
                        p.leader = peerLeader;
                        p.autoSync = peerAutoSync;
                        p.pageTurnMode = pageTurnMode;
                    }

                    // A false last field withdraws the announcing peer: it is removed and reported
                    // through removeFile.
                    if(p != null && !concurrent) {
                        this.peers.remove(peerAddress);
                        if(this.syncListener != null) {
                            this.syncListener.removeFile(p);
                        }

                        continue;
                    }

                    // A new peer is stored only if a listener exists or the announcement is this
                    // object's own; ids come from peerCounter, so the first stored peer gets 0 and
                    // the next 1.
                    if(p == null && concurrent) {
                        if(this.syncListener != null || me) {
                            p = new BluetoothDeviceEntry(peerName, peerAddress, this.peerCounter++, allowSync, allowMerge, peerLeader, peerAutoSync, pageTurnMode);

                            this.peers.put(peerAddress, p);

                            if (this.syncListener != null) {
                                this.syncListener.queueFile(p);
                            }

                            // peerNotified lets sendGroupInfo run at most once until addPeer or
                            // connectToAddress clear it; the call is posted to the UI thread of
                            // the current activity.
                            if(me && !peerNotified) {
                                peerNotified = true;
                                final BluetoothDeviceEntry toSend = p;
                                this.listener.activityHost.currentActivity.runOnUiThread(() -> SyncManager.this.listener.sendGroupInfo(toSend));
                            }
                            continue;
                        }
                    }

                    // same address announced under another name: replace the peer
                    if(p != null && !peerName.equals(p.name)) {
                        // The old entry is reported removed before the new one, with a fresh id
                        // from peerCounter, is queued.
                        this.peers.remove(peerAddress);
                        if(this.syncListener != null) {
                            this.syncListener.removeFile(p);
                        }
                        p = new BluetoothDeviceEntry(peerName, peerAddress, this.peerCounter++, allowSync, allowMerge, peerLeader, peerAutoSync, pageTurnMode);
                        this.peers.put(peerAddress, p);

                        if(this.syncListener != null) {
                            this.syncListener.queueFile(p);
                        }

                        if(me && !peerNotified) {
                            peerNotified = true;
                            final BluetoothDeviceEntry toSend = p;
                            this.listener.activityHost.currentActivity.runOnUiThread(() -> SyncManager.this.listener.sendGroupInfo(toSend));
                        }
                    }

                    // own group found: notify the listener once
                    if(p != null && me && !peerNotified) {
                        // Covers a known, unchanged own entry whose notification has not been sent
                        // yet, for example after peerNotified was cleared.
                        peerNotified = true;
                        final BluetoothDeviceEntry device = p;
                        this.listener.activityHost.currentActivity.runOnUiThread(() -> SyncManager.this.listener.sendGroupInfo(device));
                    }
                    } catch (IOException ignored) { }
                }
            }
            finally {
                // Only the in-memory streams are closed here; the multicast socket is closed by
                // stopMulticast.
                try {
                    bin.close();
                }
                catch (Exception ignored) {
                }

                try {
                    din.close();
                }
                catch (Exception ignored) {
                }
            }
        }
        catch (Exception ignored) { }
    }

    /**
     * Host accept loop on its own thread. It binds tcpPort with address reuse and a backlog of 50,
     * starts the server keep-alive, then accepts clients until serverRunning is cleared or the
     * server socket is gone, registering each socket and handing it to handleClient.
     */
    protected void acceptConnections() {
        ServerSocket ss = null;
        try {
            ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(this.tcpPort), 50);
            this.serverSocket = ss;
        } catch (Exception ignored) {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException ignore) { }
            }
            // Without a server socket no client can connect, so the announcer is stopped instead
            // of advertising the session.
            if (this.serverSocket == null && this.presenceSender != null) {
                this.presenceSender.setRunning(false);
            }
        }

        startServerKeepAlive();
        while (serverRunning) {
            try {
                // Breaks out when binding failed or when pause or close cleared serverSocket.
                if(this.serverSocket == null) {
                    break;
                }

                Socket s = this.serverSocket.accept();
                s.setReuseAddress(true);
                // The 7000 ms read timeout pairs with the client keep-alive sent every 3000 ms: a
                // client silent for more than two beats makes handleClient's read throw and drop
                // the connection.
                s.setSoTimeout(7000);

                synchronized (this.connectedSockets) {
                    this.connectedSockets.add(s);
                }

                // Returns at once because handleClient reads on a thread of its own, so the loop
                // goes straight back to accept.
                handleClient(s);
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Client reader, run on the thread that connected. It reads commands from the host and maps
     * each to a syncListener call; on any error, including the 7000 ms read timeout, it reconnects
     * via connectToHost and reads again on the new socket. It ends when clientMode is cleared,
     * paused is set, or the host sends 999.
     */
    protected void readFromHost() {
        while (clientMode) {
            try
            {
                if (this.paused)
                {
                    break;
                }

                // try-with-resources closes the input stream when the inner loop ends or throws,
                // and closing a socket's input stream closes the socket, so each pass out of here
                // leaves a closed socket for connectToHost to replace.
                try (InputStream is = clientSocket.getInputStream())
                {
                    DataInputStream din = new DataInputStream(is);
                    while (true)
                    {
                        int cmd = din.readInt();
                        // A code without a branch here, such as the host's keep-alive 107, is
                        // consumed alone with no payload read, so a new command that carries a
                        // payload needs its own branch here before the host may send it.
                        if (cmd == 100)
                        {
                            boolean connected = din.readInt() > 0;
                            if (this.syncListener != null)
                            {
                                this.syncListener.setConnected(connected);
                            }
                        }
                        else if (cmd == 101)
                        {
                            int serviceId = din.readInt();
                            boolean isSender = din.readInt() > 0;

                            if(this.syncListener != null)
                            {
                                this.syncListener.setTransferState(serviceId, isSender);
                            }
                        }
                        else if (cmd == 112)
                        {
                            int line0 = din.readInt();
                            int line1 = din.readInt();
                            boolean showWhenConnected = din.readInt() > 0;

                            if(this.syncListener != null) {
                                this.syncListener.showProgressDialog(line0, line1, showWhenConnected);
                            }
                        }
                        else if (cmd == 106
                                || cmd == 110)
                        {
                            // 106 carries only a service id and reports status 0; 110 adds a
                            // second int. The host's setPage writes page then songIndex, so they
                            // arrive here as serviceId and status.
                            int serviceId = din.readInt();
                            int status = 0;
                            if(cmd == 110) {
                                status = din.readInt();
                            }
                            if(this.syncListener != null) {
                                this.syncListener.updateProgress(serviceId, status);
                            }
                        }
                        else if (cmd == 104)
                        {
                            int serviceId = din.readInt();
                            if(this.syncListener != null) {
                                this.syncListener.setProgress(serviceId);
                            }
                        }
                        else if (cmd == 109)
                        {
                            if(this.syncListener != null) {
                                this.syncListener.onDisconnected();
                            }
                        }
                        else if (cmd == 108)
                        {
                            if(this.syncListener != null) {
                                this.syncListener.notifyReady();
                            }
                        }
                        else if (cmd == 102)
                        {
                            // Fields are read by position and type only; the layout must match
                            // updateDevice: int, two strings, int, string, int, two strings.
                            int status = din.readInt();
                            String current = din.readUTF();
                            String currentMD5 = din.readUTF();
                            int newestDate = din.readInt();
                            String newestVersion = din.readUTF();
                            int count = din.readInt();
                            String message = din.readUTF();
                            String dbVersion = din.readUTF();

                            if (this.syncListener != null)
                            {
                                this.syncListener.reportFileInfo(status, current, currentMD5, newestDate, newestVersion, count, message, dbVersion);
                            }
                        }
                        else if (cmd == 103)
                        {
                            // Matches addDevice on the host: int, string, int, int.
                            int progress = din.readInt();
                            String progressString = din.readUTF();
                            int systemMessage = din.readInt();
                            int duration = din.readInt();

                            if (this.syncListener != null)
                            {
                                this.syncListener.showMessage(progress, progressString, systemMessage, duration);
                            }
                        }
                        else if(cmd == 111) {
                            // Rebuilds the setlist sent by setPageData: name, song count, eight
                            // fields per song in the writer's order, then pageStatus and pageMode;
                            // a count of 0 yields an empty song list.
                            PageData data = new PageData();
                            data.name = din.readUTF();
                            int songCount = din.readInt();
                            for(int i = 0; i < songCount; i++) {
                                PageData.SongEntry e = new PageData.SongEntry();

                                e.title = din.readUTF();
                                e.titleSort = din.readUTF();
                                e.index = din.readInt();
                                e.rotation = din.readInt();
                                e.fileName = din.readUTF();
                                e.totalPages = din.readInt();
                                e.subtitle = din.readUTF();
                                e.filePath = din.readUTF();

                                data.songs.add(e);
                            }
                            int pageStatus = din.readInt();
                            int pageMode = din.readInt();
                            if(this.syncListener != null) {
                                this.syncListener.sendPageData(data, pageStatus, pageMode);
                            }
                        }
                        else if(cmd == 114) {
                            int status = din.readInt();

                            if(this.syncListener != null) {
                                this.syncListener.setStatus(status);
                            }
                        }
                        else if(cmd == 116) {
                            // The host's 0x74 reply to a 115 join: the announcement fields without
                            // the magic and the last boolean. The entry is queued with overwrite
                            // set.
                            String peerName = din.readUTF();
                            String peerAddress = din.readUTF();
                            din.readInt();
                            boolean peerLeader = din.readBoolean();
                            boolean peerAutoSync = din.readBoolean();
                            int pageTurnMode = din.readInt();
                            boolean allowSync = din.readBoolean();
                            boolean allowMerge = din.readBoolean();
                            BluetoothDeviceEntry entry = new BluetoothDeviceEntry(
                                    peerName,
                                    peerAddress,
                                    peerCounter++,
                                    allowSync,
                                    allowMerge,
                                    peerLeader,
                                    peerAutoSync,
                                    pageTurnMode
                            );

                            if(this.syncListener != null) {
                                this.syncListener.queueFileWithOverwrite(entry, true);
                            }
                        }
                        else if(cmd == 999) {
                            // close clears clientMode, so after the break the outer loop ends
                            // rather than reconnecting.
                            close();
                            if (this.syncListener != null) {
                                this.syncListener.finishSync();
                            }
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Reconnect only when the error was not a deliberate stop: close clears clientMode
                // first, so a socket it closed ends the loop instead. The 1 s sleep spaces
                // repeated attempts while the host is unreachable.
                if (!this.paused && clientMode)
                {
                    connectToHost();
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Reconnects the client to remoteAddress. The first call of a retry run sets retrying, stops
     * the keep-alive thread, calls onPermissionNeeded and schedules reconnectTask after 30 000 ms;
     * every call then tries a fresh socket and, on success, sends the 888 join, clears retrying,
     * cancels the task, restarts the keep-alive and calls refreshView. A failed attempt is
     * swallowed, leaving retrying set for the next call from readFromHost.
     */
    protected void connectToHost() {
        try {
            if(!this.retrying) {
                this.retrying = true;
                if(this.keepAliveThread != null) {
                    this.keepAliveThread.interrupt();
                    this.keepAliveThread = null;
                }

                if (this.syncListener != null) {
                    this.syncListener.onPermissionNeeded();
                }

                handler.postDelayed(reconnectTask, 30000);
            }

            // Assigned before connect, so a failed connect leaves an unconnected socket;
            // readFromHost's next getInputStream on it throws and brings control back here about a
            // second later.
            clientSocket = new Socket();
            clientSocket.setReuseAddress(true);
            clientSocket.connect(new InetSocketAddress(this.remoteAddress, tcpPort));
            clientSocket.setSoTimeout(7000);

            OutputStream os = clientSocket.getOutputStream();
            clientOutput = new DataOutputStream(os);

            // 888 plus the group name is the join that the host's handleClient needs before it
            // registers the socket.
            clientOutput.writeInt(888);
            clientOutput.writeUTF(listener.groupName);
            clientOutput.flush();

            this.retrying = false;
            handler.removeCallbacks(reconnectTask);
            startKeepAlive();

            if(this.syncListener != null) {
                this.syncListener.refreshView();
            }
        }
        catch (Exception e) { }
    }

    /**
     * Full teardown of both roles followed by discovery, so the object ends up searching for hosts
     * whatever role it had.
     */
    public void restart() {
        close();
        start();
    }

    /**
     * Client keep-alive: every 3000 ms writes 107 under the clientOutput lock unless paused. It
     * ends when clientMode is cleared, retrying is set or the thread is interrupted; a write error
     * closes and clears clientSocket so the reader fails and reconnects.
     */
    protected void startKeepAlive() {
        keepAliveThread = new Thread(() -> {
            while (clientMode && !retrying) {
                try {
                    if(!paused) {
                        // The monitor is the stream object itself, the same one finish,
                        // notifyChange, setFlag, setMode and reset lock, so a 107 never lands
                        // inside their multi-int messages.
                        synchronized (SyncManager.this.clientOutput) {
                            clientOutput.writeInt(107);
                            clientOutput.flush();
                        }
                    }

                    Thread.sleep(3000);
                }
                catch (InterruptedException ignored) {
                    break;
                }
                catch (Exception ignored) {
                    if (clientSocket != null) {
                        try {
                            clientSocket.close();
                        } catch (IOException ignore) {}
                        clientSocket = null;
                    }
                }
            }
        });
        keepAliveThread.start();
    }

    /**
     * Host keep-alive: every 3000 ms writes 107 to every registered client while holding
     * clientConnections, in step with the 7000 ms read timeout each client sets. It shares
     * keepAliveThread with the client version and stops once serverRunning is cleared.
     */
    protected void startServerKeepAlive() {
        keepAliveThread = new Thread(() -> {
            while (serverRunning) {
                synchronized (SyncManager.this.clientConnections) {
                    for (SyncManager.ClientConnection c : SyncManager.this.clientConnections.values()) {
                        try {
                            c.output.writeInt(107);
                            c.output.flush();
                        } catch (Exception ignored) {
                        }
                    }
                }

                try {
                    Thread.sleep(3000);
                }
                catch (Exception ignored) { }
            }
        });
        keepAliveThread.start();
    }

    /**
     * Stops client discovery and is a no-op when not running: releases the lock acquired in start,
     * clears the flag so listenForPeers exits, and closes the socket to break it out of receive.
     */
    public void stopMulticast() {
        if(!multicastRunning)
            return;

        if(multicastLock != null)
        {
            multicastLock.release();
        }

        multicastRunning = false;
        try {
            this.multicastSocket.close();
        }
        catch (Exception ignored) {}

        this.multicastSocket = null;
    }

    /**
     * Runs on the executor: sends 999 to the host or to every client, then restarts into
     * discovery. A host handles 999 by dropping that client; a client handles it by closing and
     * calling finishSync.
     */
    @Override
    public void reset() {
        this.executor.execute(() -> {
            if(SyncManager.this.clientMode) {
                try {
                    synchronized (SyncManager.this.clientOutput) {
                        SyncManager.this.clientOutput.writeInt(999);
                        SyncManager.this.clientOutput.flush();
                    }
                }
                catch (Exception exception) { }
            }
            else {
                synchronized (SyncManager.this.clientConnections) {
                    for(SyncManager.ClientConnection c : SyncManager.this.clientConnections.values()) {
                        try {
                            c.output.writeInt(999);
                        } catch (Exception ignored) {}
                    }
                }
            }

            restart();
        });
    }

    /**
     * Starts hosting with groupName as the announced session: stops discovery, clears paused and
     * retrying, replaces any running announcer with a new one and starts an accept thread.
     * serverRunning is set before the threads start so their loops run.
     */
    @Override
    public void applySettings(String groupName, boolean canSync, boolean canForward, boolean autoJoin, boolean pauseEnabled, boolean leader, boolean autoSync, int pageTurnMode) {
        if(multicastRunning) {
            stopMulticast();
        }

        this.paused = false;
        this.retrying = false;
        this.sessionName = groupName;
        serverRunning = true;
        if (presenceSender != null) {
            presenceSender.setRunning(false);
        }
        presenceSender = new MulticastSender(this);
        presenceThread = new Thread(presenceSender);

        presenceThread.start();
        new Thread(SyncManager.this::acceptConnections).start();
    }

    /**
     * Starts one reader thread per accepted socket. 888 or 115 registers the client once, only
     * when syncListener is set; 115 also gets this host's details back; 113 and 114 go to the
     * listener; 999 unregisters and closes. Any read error, including the 7000 ms timeout,
     * unregisters the socket and ends the thread.
     */
    protected void handleClient(Socket socket) {
        new Thread(() -> {
            while (serverRunning) {
                try (InputStream is = socket.getInputStream()){
                    DataInputStream din = new DataInputStream(is);
                    while (true) {
                        int cmd = din.readInt();
                        if(cmd == 888 || cmd == 115) {
                            String peerName = din.readUTF();
                            String address = socket.getInetAddress().getHostAddress();
                            if(this.syncListener != null) {
                                synchronized (SyncManager.this.clientConnections) {
                                    // Keeps a repeated 888 or 115 on the same socket from creating
                                    // a second connection or a second setConnection call.
                                    if(SyncManager.this.clientConnections.get(socket) == null) {
                                        SyncTarget c = new SyncTarget(peerName, address);
                                        SyncManager.ClientConnection clientConnection = new ClientConnection(c, socket.getOutputStream());
                                        SyncManager.this.clientConnections.put(socket, clientConnection);
                                        this.syncListener.setConnection(c);
                                    }
                                }
                            }

                            if(cmd == 115) {
                                synchronized (SyncManager.this.clientConnections) {
                                SyncManager.ClientConnection clientConnection = this.clientConnections.get(socket);
                                if(clientConnection != null && clientConnection.output != null) {
                                    try {
                                        // 0x74 is 116, the code readFromHost parses into a queued
                                        // entry; the fields follow the multicast announcement
                                        // without its magic and its final boolean.
                                        clientConnection.output.writeInt(0x74);
                                        clientConnection.output.writeUTF(sessionName);
                                        clientConnection.output.writeUTF(this.localAddress);
                                        clientConnection.output.writeInt(1234567);

                                        boolean leader = this.listener.leader;
                                        boolean autoSync = this.listener.autoSync;
                                        int pageTurnMode = this.listener.pageTurnMode;

                                        clientConnection.output.writeBoolean(leader);
                                        clientConnection.output.writeBoolean(autoSync);
                                        clientConnection.output.writeInt(pageTurnMode);
                                        clientConnection.output.writeBoolean(this.listener.canSync);
                                        clientConnection.output.writeBoolean(this.listener.canForward);
                                        clientConnection.output.flush();
                                    } catch (Exception ignored) {
                                    }
                                }
                                }
                            }
                        }
                        else if (cmd == 113)
                        {
                            // Each flag is an int in which any positive value means true; finish,
                            // notifyChange and setFlag write these four ints.
                            int value = din.readInt();
                            boolean leader = din.readInt() > 0;
                            boolean autoSync = din.readInt() > 0;
                            boolean matchMode = din.readInt() > 0;
                            if(this.syncListener != null) {
                                this.syncListener.setTransferOptions(value, leader, autoSync, matchMode);
                            }
                        }
                        else if (cmd == 114)
                        {
                            int status = din.readInt();

                            if(this.syncListener != null) {
                                this.syncListener.setStatus(status);
                            }
                        }
                        else if(cmd == 999) {
                            // Unregisters in both collections before breaking; the resource close
                            // then closes the socket, and the outer loop's next getInputStream
                            // fails into the IOException branch, which ends the thread.
                            synchronized (SyncManager.this.connectedSockets) {
                                SyncManager.this.connectedSockets.remove(socket);
                            }

                            synchronized (this.clientConnections) {
                                SyncManager.ClientConnection conn = this.clientConnections.get(socket);
                                if(conn != null) {
                                    if(this.syncListener != null) {
                                        this.syncListener.clearConnection(conn.info);
                                    }
                                    try {
                                        conn.rawOutput.close();
                                    }
                                    catch (Exception ignored) {
                                    }
                                }

                                this.clientConnections.remove(socket);
                            }
                            break;
                        }
                    }
                }
                catch (IOException ex) {
                    // Reached on a timeout, a closed socket or a lost client; it unregisters the
                    // socket and tells the listener before ending the thread.
                    synchronized (SyncManager.this.connectedSockets) {
                        SyncManager.this.connectedSockets.remove(socket);
                    }

                    SyncManager.ClientConnection c = this.clientConnections.get(socket);
                    if(c != null && this.syncListener != null) {
                        this.syncListener.clearConnection(c.info);
                    }

                    try {
                        synchronized (this.clientConnections) {
                            this.clientConnections.remove(socket);
                        }
                    }
                    catch (Exception ignored) {
                    }

                    break;
                }
            }
        }).start();
    }

    /**
     * Joins a discovered host as client on a new thread: stops discovery, connects to p.address on
     * tcpPort, sets clientMode, sends the 888 join and queues p without overwrite, then starts the
     * keep-alive and blocks in readFromHost. If connecting fails, clientMode is cleared and p is
     * passed to sendFile.
     */
    @Override
    public void addPeer(BluetoothDeviceEntry p) {
        if(multicastRunning) {
            stopMulticast();
        }

        paused = false;
        retrying = false;
        new Thread(() -> {
            try {
                remoteAddress = p.address;

                clientSocket = new Socket();
                clientSocket.setReuseAddress(true);
                clientSocket.connect(new InetSocketAddress(p.address, tcpPort));
                clientSocket.setSoTimeout(7000);

                // Set only after connect succeeds, so a failed connect never leaves the object in
                // client mode.
                clientMode = true;
                try {
                    OutputStream os = clientSocket.getOutputStream();
                    clientOutput = new DataOutputStream(os);

                    clientOutput.writeInt(888);
                    clientOutput.writeUTF(listener.groupName);
                    clientOutput.flush();
                }
                catch (Exception ignored) { }

                if (syncListener != null) {
                    syncListener.queueFileWithOverwrite(p, false);
                }

                // Overwrites both fields that listenForPeers compares to decide whether an
                // announcement is this object's own, and clears peerNotified so that notification
                // can fire again.
                this.name = this.address = "";
                peerNotified = false;
                startKeepAlive();
                readFromHost();
            } catch (Exception e) {
                clientMode = false;
                if (syncListener != null) {
                    syncListener.sendFile(p);
                }

                peerNotified = false;
            }
        }).start();
    }

    /**
     * Removes only the local entry; no listener is told, and a later announcement from the same
     * address can add it again.
     */
    public void removeFile(String address) {
        peers.remove(address);
    }

    /**
     * Like addPeer but for a typed address: the join uses 115, so the host replies with its
     * details as a 116 that readFromHost queues with overwrite. On failure a placeholder entry
     * built from the address alone goes to sendFile.
     */
    public void connectToAddress(String address) {
        if(multicastRunning) {
            stopMulticast();
        }

        paused = false;
        retrying = false;
        new Thread(() -> {
            try {
                remoteAddress = address;

                clientSocket = new Socket();
                clientSocket.setReuseAddress(true);
                clientSocket.connect(new InetSocketAddress(address, tcpPort));
                clientSocket.setSoTimeout(7000);

                clientMode = true;
                try {
                    OutputStream os = clientSocket.getOutputStream();
                    clientOutput = new DataOutputStream(os);

                    clientOutput.writeInt(115);
                    clientOutput.writeUTF(listener.groupName);
                    clientOutput.flush();
                }
                catch (Exception ignored) { }

                this.name = this.address = "";
                peerNotified = false;
                startKeepAlive();
                readFromHost();
            }
            catch (Exception e) {
                clientMode = false;
                if (syncListener != null) {
                    // Placeholder: the address doubles as the name, with id 0, every flag false
                    // and page-turn mode 0.
                    BluetoothDeviceEntry p = new BluetoothDeviceEntry(address, address, 0, false, false, false, false, 0);
                    syncListener.sendFile(p);
                }

                peerNotified = false;
            }
        }).start();
    }

    /**
     * Sends 113 with type as the value, the flag as leader and zeros for the other two; for
     * example setFlag(3, true) makes the host call setTransferOptions(3, true, false, false).
     */
    @Override
    public void setFlag(int type, boolean value) {
        try {
            synchronized (this.clientOutput) {
                this.clientOutput.writeInt(113);
                this.clientOutput.writeInt(type);
                this.clientOutput.writeInt(value ? 1 : 0);
                this.clientOutput.writeInt(0);
                this.clientOutput.writeInt(0);
                this.clientOutput.flush();
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * 114 is read in both directions: a client sends it to its host, a host sends it to every
     * client, and each side's reader passes the int to setStatus.
     */
    @Override
    public void setMode(int mode) {
        if(this.clientMode) {
            try {
                synchronized (this.clientOutput) {
                    this.clientOutput.writeInt(114);
                    this.clientOutput.writeInt(mode);
                    this.clientOutput.flush();
                }
            }
            catch (Exception ignored) {
            }
        }
        else {
            synchronized (this.clientConnections) {
                for(ClientConnection c : clientConnections.values()) {
                    try {
                        c.output.writeInt(114);
                        c.output.writeInt(mode);
                        c.output.flush();
                    }
                    catch (Exception ignored) { }
                }
            }
        }
    }

    /**
     * Host broadcast of 101; readFromHost calls setTransferState with serviceId and the flag sent
     * as 1 or 0.
     */
    @Override
    public void setPeerFlag(int serviceId, boolean isSender) {
        synchronized (this.clientConnections) {
            for(ClientConnection c : this.clientConnections.values()) {
                try {
                    c.output.writeInt(101);
                    c.output.writeInt(serviceId);
                    c.output.writeInt(isSender ? 1 : 0);
                    c.output.flush();
                }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * Host broadcast of 104 with one int, which readFromHost passes to setProgress.
     */
    @Override
    public void removePeer(int serviceId) {
        synchronized (this.clientConnections) {
            for(ClientConnection c : this.clientConnections.values()) {
                try {
                    c.output.writeInt(104);
                    c.output.writeInt(serviceId);
                    c.output.flush();
                }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * Host broadcast of 100; clients call setConnected with true when the int is 1.
     */
    @Override
    public void setEnabled(boolean value) {
        synchronized (this.clientConnections) {
            for(ClientConnection c : this.clientConnections.values()) {
                try {
                    c.output.writeInt(100);
                    c.output.writeInt(value ? 1 : 0);
                    c.output.flush();
                }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * Host broadcast of 112; readFromHost hands x, time and check to showProgressDialog as line0,
     * line1 and showWhenConnected.
     */
    @Override
    public void setPageFlags(int x, int time, boolean check) {
        synchronized (this.clientConnections) {
            for(ClientConnection c : this.clientConnections.values()) {
                try {
                    c.output.writeInt(112);
                    c.output.writeInt(x);
                    c.output.writeInt(time);
                    c.output.writeInt(check ? 1 : 0);
                    c.output.flush();
                }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * Host broadcast of 110, read by the 106/110 branch of readFromHost.
     */
    @Override
    public void setPage(int page, int songIndex) {
        synchronized (this.clientConnections) {
            for(ClientConnection c : this.clientConnections.values()) {
                try {
                    c.output.writeInt(110);
                    c.output.writeInt(page);
                    c.output.writeInt(songIndex);
                    c.output.flush();
                }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * Host broadcast of 102; readFromHost reads it by position only, so the field order and types
     * here must stay in step with its 102 branch.
     */
    @Override
    public void updateDevice(int serviceId, String current, String newestVersion, int newestDate, String message, int count, String serverType, String dbVersion) {
        synchronized (this.clientConnections) {
            for(ClientConnection c : this.clientConnections.values()) {
                try {
                    c.output.writeInt(102);
                    c.output.writeInt(serviceId);
                    c.output.writeUTF(current);
                    c.output.writeUTF(newestVersion);
                    c.output.writeInt(newestDate);
                    c.output.writeUTF(message);
                    c.output.writeInt(count);
                    c.output.writeUTF(serverType);
                    c.output.writeUTF(dbVersion);
                    c.output.flush();
                }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * Host broadcast of the current setlist as 111: name, song count, per-song fields, then
     * pageStatus and pageMode. The count written must equal the number of songs written, since the
     * reader loops exactly that many times.
     */
    @Override
    public void setPageData(Setlist setlist, int pageStatus, int pageMode) {
        synchronized (this.clientConnections) {
            for(ClientConnection c : this.clientConnections.values()) {
                try {
                    c.output.writeInt(111);
                    c.output.writeUTF(setlist.name);
                    c.output.writeInt(setlist.songs.size());
                    for(Song s : setlist.songs) {
                        c.output.writeUTF(s.title);
                        c.output.writeUTF(s.titleSort);
                        c.output.writeInt(s.index);
                        c.output.writeInt(s.rotation);
                        // The file name comes from the first entry of s.songs, so each song is
                        // expected to hold at least one.
                        c.output.writeUTF(s.songs.get(0).getFileName());
                        c.output.writeInt(s.totalPages);
                        c.output.writeUTF(s.subtitle);
                        c.output.writeUTF(s.filePath);
                    }
                    c.output.writeInt(pageStatus);
                    c.output.writeInt(pageMode);
                    c.output.flush();
                }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * Host broadcast of 103, parsed by readFromHost into showMessage with serviceId as the
     * progress value.
     */
    @Override
    public void addDevice(int serviceId, String message, int systemMessage, int duration) {
        synchronized (this.clientConnections) {
            for(ClientConnection c : this.clientConnections.values()) {
                try {
                    c.output.writeInt(103);
                    c.output.writeInt(serviceId);
                    c.output.writeUTF(message);
                    c.output.writeInt(systemMessage);
                    c.output.writeInt(duration);
                    c.output.flush();
                }
                catch (Exception ignored) { }
            }
        }
    }
}
