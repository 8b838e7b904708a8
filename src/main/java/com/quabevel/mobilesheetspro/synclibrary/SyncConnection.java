/*
 * Runs a Wi-Fi sync link between two devices: the serving side multicasts beacons and accepts a
 * TCP connection, while the other side listens for beacons, builds a peer list and connects.
 * BeaconSender multicasts the device name, local IPv4 address and current sync settings, and
 * BeaconListener turns those beacons into MergeTask entries in peers that it reports to the
 * controller. startServer starts the sender and an accept thread that passes each accepted socket
 * to handleClient. connectTo opens a client socket, sends a register command and then runs
 * readLoop; both loops pass unknown commands to handleCommand. close sets merging, which makes the
 * loops and controller callbacks stand down, and pause and resume record which role to restart.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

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
import java.util.Enumeration;
import java.util.HashMap;

public class SyncConnection extends LibrarySyncSession {

    /**
     * Id given to each new MergeTask; it is only incremented while holding this object's lock
     * (createPeer and BeaconListener), so ids stay distinct.
     */
    protected int peerCounter = 0;
    /**
     * Volatile because the accept thread reads it while startServer, pause and close write it from
     * other threads.
     */
    protected volatile boolean serverRunning = false;
    /**
     * Known peers keyed by the address string from the beacon or from createPeer; changed under
     * this object's lock and cleared by startDiscovery.
     */
    protected HashMap<String, MergeTask> peers = new HashMap<>();
    /**
     * Set when a client registers in handleClient; cleared when that client stops or its
     * connection fails.
     */
    protected ClientSession session;
    // the sync settings this device announces and sends, or takes from the peer it connects to
    MergeTask syncSettings = new MergeTask(null, null, 0, true, true, true, true, true, true, true, true, 0, 0);
    /**
     * Non-null only while discovery is running; pause relies on this to decide whether discovery
     * must be restarted.
     */
    BeaconListener beaconListener;
    BeaconSender beaconSender;
    ServerSocket serverSocket;
    protected String deviceName;
    protected String localAddress;
    /**
     * Set by pause and consumed by resume. While set, the accept loop does not report the
     * exception that closing the server socket causes.
     */
    boolean restartPending;
    boolean serverStartPending;
    String hostAddress;
    /**
     * clientSocket is used when this device connected out; acceptedSocket is used when it accepted
     * a peer. pause keeps the server running while acceptedSocket is set.
     */
    Socket clientSocket, acceptedSocket;
    /**
     * Created once on first discovery and reused; it is held only while the beacon listener runs.
     */
    WifiManager.MulticastLock multicastLock;

    /**
     * UDP port that beacons are both sent to and received on.
     */
    final int discoveryPort = 50124;
    final String multicastGroup = "224.0.0.252";
    /**
     * Written as the first int of every beacon; the listener drops packets whose first int
     * differs.
     */
    final int magicNumber = -1740383293;

    /**
     * TCP port that acceptLoop listens on and connectTo connects to.
     */
    final int syncPort = 48001;

    public SyncConnection(BluetoothSyncController controller, Context context) {
        super(context, controller);
        // Read once here, so beacons and the listener's check for its own beacons both use the
        // address present at construction.
        localAddress = getLocalIpAddress();
    }
    /**
     * Returns the first non-loopback IPv4 address in the platform's interface enumeration order,
     * or null when there is none or enumeration throws SocketException. With a loopback and a
     * Wi-Fi interface, the Wi-Fi address is returned. When several interfaces qualify, whichever
     * is enumerated first wins.
     */
    public static String getLocalIpAddress() {
        try {
            for (final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                final NetworkInterface cur = interfaces.nextElement();

                for (final Enumeration<InetAddress> addrs = cur.getInetAddresses(); addrs.hasMoreElements();) {
                    final InetAddress inetAddress = addrs.nextElement();

                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (final SocketException ex) {
        }
        return null;
    }
    /**
     * Runs on its own thread. handleClient blocks until its client stops or fails, so clients are
     * served one at a time and the loop then accepts the next one. If the server socket cannot be
     * created, it stays null and the loop returns at the null check.
     */
    protected void acceptLoop()
    {
        // This must have happened for some reason and should just return.
        if(this.merging)
            return;
        try {
            // Backlog of 50 pending connections.
            serverSocket = new ServerSocket(syncPort, 50);
            serverSocket.setReuseAddress(true);
        } catch (Exception ex) {
        }

        while (serverRunning) {
            try {
                if (serverSocket == null)
                    return;
                // Blocks until a client connects. pause and close close the socket to wake this
                // call, and the resulting exception ends in the catch below.
                Socket socket = serverSocket.accept();
                socket.setReuseAddress(true);
                acceptedSocket = socket;
                // Replaces the shared output stream, so replies written by handleClient and
                // handleCommand go to this client.
                outputStream = new DataOutputStream(socket.getOutputStream());
                // Stop sending our broadcast packets because we now have a peer
                beaconSender.running = false;
                handleClient(socket);
            } catch (Exception ex) {
                // Only report the error while the session is active and not paused
                if (controller != null && !this.merging && !restartPending && !serverStartPending)
                    controller.onServerError(false);
            }
        }
    }

    /**
     * Runs on the thread started by connectTo, after the register command has been sent. It reads
     * one int command at a time until the stop command arrives, the stream fails or merging is
     * set.
     */
    protected void readLoop() {
        // This must have happened for some reason and should just return.
        if (this.merging)
            return;
        try {
            InputStream inStream = clientSocket.getInputStream();

            // Try-with-resources on the existing stream closes the socket's input when the loop
            // ends by break, return or exception.
            try (inStream) {
                DataInputStream inputStream = new DataInputStream(inStream);
                while (true) {
                    if (this.merging)
                        return;
                    int command = inputStream.readInt();
                    if (command == BtClientConnector.ID_STOP) { // terminate
                        close();
                        if (controller != null && !this.merging) {
                            controller.finishTransfer();
                        }
                        break;
                    } else if (command == 988) { // sync settings sent by the controller
                        // Fields are read in the exact order that handleClient writes them: eight
                        // booleans, then matchThreshold and direction. Reordering either side
                        // would corrupt every later read on the stream.
                        boolean compareMetadata = inputStream.readBoolean();
                        boolean compareAllFiles = inputStream.readBoolean();
                        boolean shareChanges = inputStream.readBoolean();
                        boolean syncSets = inputStream.readBoolean();
                        boolean syncAnnotations = inputStream.readBoolean();
                        boolean readAnnotations = inputStream.readBoolean();
                        boolean removeAnnotations = inputStream.readBoolean();
                        boolean useExactMatch = inputStream.readBoolean();
                        int matchThreshold = inputStream.readInt();
                        int direction = inputStream.readInt();
                        syncSettings.compareMetadata = compareMetadata;
                        syncSettings.compareAllFiles = compareAllFiles;
                        syncSettings.shareChanges = shareChanges;
                        syncSettings.syncAnnotations = syncAnnotations;
                        syncSettings.syncSets = syncSets;
                        syncSettings.readAnnotations = readAnnotations;
                        syncSettings.removeAnnotations = removeAnnotations;
                        syncSettings.useExactMatch = useExactMatch;
                        syncSettings.matchThreshold = matchThreshold;
                        syncSettings.direction = direction;
                    } else {
                        handleCommand(inputStream, command);
                    }
                }
            }
        }
        catch(IOException e)
        {
            // cancelled2 is set only after connectTo's socket connected. When it is set, a read
            // failure closes the session instead of being ignored.
            if(cancelled2)
            {
                close();
                if(controller != null && !this.merging)
                    controller.finishTransfer();
            }
         }
    }
    /**
     * Synchronized with startDiscovery so the listener reference and the multicast lock change
     * together. The listener thread notices running=false after at most its 1-second receive
     * timeout plus its 1-second sleep.
     */
    public synchronized void stopListener()
    {
        if(beaconListener == null)
            return;

        try {
            if (multicastLock != null && multicastLock.isHeld())
                multicastLock.release();
        }
        catch (Exception e)
        {
        }

        beaconListener.running = false;
        // Clearing the reference lets startDiscovery start a new listener and tells pause that
        // discovery is no longer active.
        beaconListener = null;
    }

    @Override
    public synchronized void startDiscovery()
    {
        // Does nothing if a listener already runs or the session is closing.
        if(beaconListener != null || this.merging)
            return;

        Context context = contextRef.get();

        if (multicastLock == null && context != null)
        {
            // The application context is used, so the lock does not depend on the lifetime of the
            // calling context.
            WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifi != null)
                try { multicastLock = wifi.createMulticastLock("MobileSheetsPro"); } catch (Exception e) {}
        }
        if (multicastLock != null)
            try { multicastLock.acquire(); } catch (Exception e) {}

        // Peers are cleared so the list is rebuilt only from beacons received after this call.
        peers.clear();
        beaconListener = new BeaconListener(this);
        (new Thread(this.beaconListener)).start();
    }

    @Override
    public void resume()
    {
        // Restores whichever role pause stopped. The server path reuses the deviceName given to
        // the earlier startServer.
        if(restartPending)
        {
            restartPending = false;
            startDiscovery();
        }
        else if(serverStartPending)
        {
            serverStartPending = false;
            beaconSender = new BeaconSender(this);
            beaconSender.execute();
            // serverRunning must be true before the thread starts, or acceptLoop's while loop
            // would exit at once.
            serverRunning = true;
            (new Thread(this::acceptLoop)).start();
        }
    }
    @Override
    public void pause()
    {
        // When discovering, the listener is stopped and marked for restart. When serving with no
        // client connected, beacons and the server socket are stopped. A server with a connected
        // client and an outgoing connection are left untouched.
        if(beaconListener != null)
        {
            restartPending = true;
            stopListener();
        }
        else if(beaconSender != null && acceptedSocket == null)
        {
            // Set before the socket is closed so acceptLoop's catch treats the resulting exception
            // as deliberate and reports nothing.
            serverStartPending = true;
            beaconSender.running = false;
            beaconSender = null;

            serverRunning = false;
            if (serverSocket != null) {
                try {
                    // Closing the socket wakes the accept call that is blocked on the accept
                    // thread.
                    serverSocket.close();
                } catch (IOException e) { }
            }
            serverSocket = null;
        }
    }
    @Override
    public void close()
    {
        // cancelled and merging are set first, so the loops and callbacks see that the session is
        // over before the sockets below are closed and their blocked calls fail.
        cancelled = true;
        merging = true;
        if(beaconListener != null)
            stopListener();

        serverRunning = false;
        if(beaconSender != null) {
            beaconSender.running = false;
            beaconSender = null;
        }
        if(serverSocket != null)
        {
            try { serverSocket.close(); } catch (Exception e) {}
            serverSocket = null;
        }
        if(clientSocket != null)
        {
            try { clientSocket.close(); } catch (Exception e) {}
            clientSocket = null;
        }
        if(acceptedSocket != null)
        {
            try { acceptedSocket.close(); } catch (Exception e) {}
            acceptedSocket = null;
        }
        // Dropping the output stream makes later writes such as stopSession's throw, and those
        // exceptions are caught there.
        outputStream = null;
        this.closeDatabases();
    }

    /**
     * Adds a peer by address alone, using the address as its name; an existing entry for the same
     * address is replaced. The controller is notified outside the lock.
     */
    public MergeTask createPeer(String addr)
    {
        MergeTask task;
        synchronized (this) {
            task = new MergeTask(addr, addr, peerCounter++, true, true, true, true, true, true, true, true, 0, 0);
            peers.put(addr, task);
        }
        if(controller != null && !this.merging)
            controller.notifyItemComplete(task);
        return task;
    }

    @Override
    public void reset() {
        // close leaves merging set, and startDiscovery returns at once while merging is true, so
        // merging must be cleared between the two calls.
        close();
        this.merging = false;
        startDiscovery();
    }

    @Override
    public void startServer(String deviceName)
    {
        // A device cannot discover and serve at the same time, so any running listener is stopped
        // first.
        if(beaconListener != null)
            stopListener();

        // Must be set before the sender starts, because BeaconSender reads deviceName as the
        // beacon's name.
        this.deviceName = deviceName;
        serverRunning = true;
        if(beaconSender != null)
            beaconSender.running = false;
        beaconSender = new BeaconSender(this);
        beaconSender.execute();

        String ip = getLocalIpAddress();
        controller.onMessage("IP: "+ip);

        (new Thread(this::acceptLoop)).start();
    }

    /**
     * Runs on the accept thread. It reads commands from one accepted client until that client
     * sends stop or the connection fails, then returns to acceptLoop.
     */
    protected void handleClient(Socket clientSocket)
    {
        try {
            InputStream inStream = clientSocket.getInputStream();

            try (inStream) {
                DataInputStream inputStream = new DataInputStream(inStream);
                while (true) {
                    int command = inputStream.readInt();
                    // The register payload is a boolean and then a UTF name, matching what
                    // connectTo writes after the command.
                    if (command == 888) { // register
                        // Should our sync settings be sent back to the client?
                        boolean autoShare = inputStream.readBoolean();
                        String name = inputStream.readUTF();
                        String address = clientSocket.getInetAddress().getHostAddress();
                        if (controller != null && !this.merging) {
                            SyncPeer info = new SyncPeer(name, address);
                            session = new ClientSession(info);
                            controller.notifyItemLoaded(info);
                            if (autoShare)
                            {
                                try {
                                    // Written in the order that readLoop reads the settings. The
                                    // reply goes out through the output stream acceptLoop set for
                                    // this socket.
                                    outputStream.writeInt(988);
                                    outputStream.writeBoolean(syncSettings.compareMetadata);
                                    outputStream.writeBoolean(syncSettings.compareAllFiles);
                                    outputStream.writeBoolean(syncSettings.shareChanges);
                                    outputStream.writeBoolean(syncSettings.syncSets);
                                    outputStream.writeBoolean(syncSettings.syncAnnotations);
                                    outputStream.writeBoolean(syncSettings.readAnnotations);
                                    outputStream.writeBoolean(syncSettings.removeAnnotations);
                                    outputStream.writeBoolean(syncSettings.useExactMatch);
                                    outputStream.writeInt(syncSettings.matchThreshold);
                                    outputStream.writeInt(syncSettings.direction);
                                } catch (Exception e) { }
                            }

                            this.startSync();
                        }
                    } else if (command == BtClientConnector.ID_STOP) { // terminate
                        if (session != null) {
                            if (controller != null && !this.merging) {
                                controller.onSyncReport(session.info);
                            }
                            try {
                                session.output.close();
                            } catch (Exception e) {
                            }
                        }

                        // Cleared whether or not a session existed, so a later stop or failure
                        // does not report it twice.
                        session = null;

                        if (acceptedSocket != null) {
                            try {
                                acceptedSocket.close();
                            } catch (Exception e) {
                            }
                            acceptedSocket = null;
                        }

                        // Resume sending out broadcast announcements
                        if (beaconSender != null)
                            beaconSender.running = false;
                        // Beacons are restarted so other devices can find this server again before
                        // the next client is accepted.
                        if (!broadcastDisabled) {
                            beaconSender = new BeaconSender(this);
                            beaconSender.execute();
                        }
                        return;
                    } else {
                        handleCommand(inputStream, command);
                    }
                }
            }
        }
        catch(IOException e)
        {
            // Connection failure or EOF. If a client had registered, its report is still
            // delivered, and beacons are restarted unless close is in progress.
            if(session != null)
            {
                if(controller != null && !this.merging)
                    controller.onSyncReport(session.info);
                if(!this.merging) {
                    // Resume sending out broadcast announcements
                    if(beaconSender != null)
                        beaconSender.running = false;
                    if(!this.broadcastDisabled)
                    {
                        beaconSender = new BeaconSender(this);
                        beaconSender.execute();
                    }
                }
            }

            session = null;

            // Close the accepted connection
            if(acceptedSocket != null)
            {
                // Closing the accepted socket lets acceptLoop go back to accept with no stale
                // connection.
                try { acceptedSocket.close(); } catch (Exception ex) {}
                acceptedSocket = null;
            }
        }
    }

    /**
     * Stops discovery, then does the blocking work on a new thread: connect without a timeout,
     * copy the peer's advertised settings into syncSettings, send register, and run readLoop on
     * that same thread. If the register write fails, the exception is swallowed and readLoop still
     * runs.
     */
    @Override
    public void connectTo(MergeTask peer)
    {
        if(beaconListener != null)
            stopListener();

        new Thread(() -> {
            try {
                hostAddress = peer.address;
                clientSocket = new Socket();
                clientSocket.setReuseAddress(true);
                clientSocket.connect(new InetSocketAddress(peer.address, syncPort));
                // Marks the connection as established for readLoop's error handling. The catch
                // below clears it if connect or readLoop throws.
                cancelled2 = true;
                // Set the sync preferences from the controller
                syncSettings.matchThreshold = peer.matchThreshold;
                syncSettings.compareMetadata = peer.compareMetadata;
                syncSettings.compareAllFiles = peer.compareAllFiles;
                syncSettings.shareChanges = peer.shareChanges;
                syncSettings.syncSets = peer.syncSets;
                syncSettings.syncAnnotations = peer.syncAnnotations;
                syncSettings.readAnnotations = peer.readAnnotations;
                syncSettings.removeAnnotations = peer.removeAnnotations;
                syncSettings.useExactMatch = peer.useExactMatch;
                syncSettings.direction = peer.direction;
                if(controller != null && !merging)
                    controller.onMergeTaskStarted(peer);
                try {
                    outputStream = new DataOutputStream(clientSocket.getOutputStream());
                    outputStream.writeInt(888);
                    // Ask the controller to send back its sync settings
                    outputStream.writeBoolean(peer.requestSettings);
                    // The server reads this string as the name it reports for this client.
                    outputStream.writeUTF(controller.target);
                    outputStream.flush();
                } catch (Exception e) {
                }
                this.readLoop();
            } catch (Exception e) {
                cancelled2 = false;
                // Alert UI to error if regular connect failed
                if (controller != null && !merging)
                    controller.notifyItemError(peer);
            }
        }).start();
    }
    @Override
    public void stopSession(boolean fromServer)
    {
        // Only a stop from the server side sets cancelled, which keeps reset below from running.
        if(fromServer)
            cancelled = true;
        // Done on a background thread because Android does not allow network I/O on the main
        // thread. A null output stream throws, and the exception is caught.
        new Thread(() -> {
            try {
                outputStream.writeInt(BtClientConnector.ID_STOP);
                outputStream.flush();
            } catch (Exception e) {

            }

            // When the stop did not come from the server side and the session was not cancelled,
            // reset returns this device to discovery.
            if (!cancelled)
                reset();
        }).start();
    }

    /**
     * AsyncTask whose background work first binds a multicast socket, retrying every 3 seconds,
     * and then sends one beacon every 3 seconds until running is cleared or merging is set.
     */
    static class BeaconSender extends AsyncTask<String, Void, String>
    {
        SyncConnection owner;
        volatile boolean running = true;
        MulticastSocket multicastSocket = null;

        public BeaconSender(SyncConnection owner)
        {
            this.owner = owner;
        }

        @Override
        protected String doInBackground(String... strings)
        {
            InetAddress group = null;
            try {
                group = InetAddress.getByName(owner.multicastGroup);
            } catch (Exception e) {}

            while(running)
            {
                if(owner.merging)
                    break;
                try {
                    multicastSocket = new MulticastSocket(owner.discoveryPort);
                    multicastSocket.setReuseAddress(true);
                    // A time-to-live of 32 is set on outgoing packets.
                    multicastSocket.setTimeToLive(32);
                    break;
                } catch (java.io.IOException e) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException unused) {

                    }
                }
            }

            // The packet is built once per pass of the outer loop, so later changes to deviceName
            // or syncSettings are not sent until a new sender is created.
            String message = owner.deviceName;
            while(running && !owner.merging) {
                try {
                    int destLen = message.length();
                    // The size is only an initial capacity; the stream grows to fit the whole
                    // beacon.
                    final ByteArrayOutputStream arrayStream = new ByteArrayOutputStream(destLen);
                    final DataOutputStream outputStream = new DataOutputStream(arrayStream);
                    // Layout: magic int, UTF name, UTF address, eight booleans, matchThreshold,
                    // direction, and a final flag. BeaconListener reads them in this order.
                    // writeUTF adds a 2-byte length to each string.
                    outputStream.writeInt(owner.magicNumber);
                    outputStream.writeUTF(message);
                    outputStream.writeUTF(owner.localAddress);
                    outputStream.writeBoolean(owner.syncSettings.compareMetadata);
                    outputStream.writeBoolean(owner.syncSettings.compareAllFiles);
                    outputStream.writeBoolean(owner.syncSettings.shareChanges);
                    outputStream.writeBoolean(owner.syncSettings.syncSets);
                    outputStream.writeBoolean(owner.syncSettings.syncAnnotations);
                    outputStream.writeBoolean(owner.syncSettings.readAnnotations);
                    outputStream.writeBoolean(owner.syncSettings.removeAnnotations);
                    outputStream.writeBoolean(owner.syncSettings.useExactMatch);
                    outputStream.writeInt(owner.syncSettings.matchThreshold);
                    outputStream.writeInt(owner.syncSettings.direction);
                    // This sender always writes true, so listeners add this device rather than
                    // remove it.
                    outputStream.writeBoolean(true); // Can accept connections
                    byte[] data = arrayStream.toByteArray();

                    DatagramPacket packet = new DatagramPacket(data, data.length, group, owner.discoveryPort);
                    // The inner loop exits only when running is cleared or the socket is gone; the
                    // outer loop then rebuilds the packet or ends.
                    while(running && multicastSocket != null && multicastSocket.isBound())
                    {
                        try {
                            multicastSocket.send(packet);
                        } catch (java.io.IOException e) { }
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException unused) { }
                    }
                }
                catch(Exception e)
                {
                }
            }

            if(multicastSocket != null)
            {
                // The socket is released so the discovery port is free for a later sender or
                // listener.
                try { multicastSocket.close(); } catch (Exception e) {}
                multicastSocket = null;
            }
            return null;
        }
    }

    /**
     * Listener started by startDiscovery on its own thread. It joins the multicast group and turns
     * each valid beacon into an add, remove or rename of an entry in peers.
     */
    static class BeaconListener implements Runnable
    {
        SyncConnection owner;
        volatile boolean running = true;
        MulticastSocket multicastSocket;

        public BeaconListener(SyncConnection owner) {

            this.owner = owner;
        }

        @Override
        public void run()
        {
            if(owner.merging)
                return;
            try
            {
                multicastSocket = new MulticastSocket(owner.discoveryPort);
                // The 1-second timeout makes receive return regularly, so a cleared running flag
                // is seen even when no beacons arrive.
                multicastSocket.setSoTimeout(1000);
                InetAddress group = InetAddress.getByName(owner.multicastGroup);
                multicastSocket.joinGroup(group);

                byte[] data = new byte[1024];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                // One buffer and one stream are reused for every packet. reset() moves the stream
                // back to its initial mark at offset 0 so each beacon is parsed from the start.
                ByteArrayInputStream arrayStream = new ByteArrayInputStream(data);
                final DataInputStream inputStream = new DataInputStream(arrayStream);
                try {
                    while (running && !owner.merging) {
                        try {
                            multicastSocket.receive(packet);
                        } catch (Exception e) {
                            // Timeouts land here. The extra sleep means each idle cycle lasts
                            // about two seconds.
                            Thread.sleep(1000);
                            continue;
                        }
                        // Bad packet
                        if (packet.getLength() < 8)
                            continue;

                        arrayStream.reset();
                        int magicNumber = inputStream.readInt();
                        if (magicNumber != owner.magicNumber) {
                            continue;
                        }

                        String message = inputStream.readUTF();
                        String peer = inputStream.readUTF();
                        boolean compareMetadata = inputStream.readBoolean();
                        boolean compareAllFiles = inputStream.readBoolean();
                        boolean shareChanges = inputStream.readBoolean();
                        boolean syncSets = inputStream.readBoolean();
                        boolean syncAnnotations = inputStream.readBoolean();
                        boolean readAnnotations = inputStream.readBoolean();
                        boolean removeAnnotations = inputStream.readBoolean();
                        boolean useExactMatch = inputStream.readBoolean();
                        int matchThreshold = inputStream.readInt();
                        int direction = inputStream.readInt();
                        boolean addPeer = inputStream.readBoolean();


                        // When the controller's mode is 0, beacons are parsed but ignored.
                        if(owner.controller.mode == 0)
                            continue;

                        // Beacons carrying this device's own address are skipped, so a device does
                        // not list itself.
                        if(!peer.equals(owner.localAddress))
                        {
                            // All changes to peers and peerCounter are made under the owner's
                            // lock, the same lock that createPeer and startDiscovery use.
                            synchronized (owner) {
                            MergeTask peerInfo = owner.peers.get(peer);
                            // A known peer whose beacon says it cannot accept connections is
                            // removed and reported as an error.
                            if(peerInfo != null && !addPeer)
                            {
                                owner.peers.remove(peer);
                                if(owner.controller != null && !owner.merging)
                                    owner.controller.notifyItemError(peerInfo);
                            }
                            else if(peerInfo == null && addPeer)
                            {
                                if(owner.controller != null && !owner.merging) {
                                    peerInfo = new MergeTask(message, peer, owner.peerCounter++, compareMetadata, compareAllFiles, shareChanges, syncSets, syncAnnotations, readAnnotations, removeAnnotations, useExactMatch, matchThreshold, direction);
                                    owner.peers.put(peer, peerInfo);
                                    owner.controller.notifyItemComplete(peerInfo);
                                }
                            }
                            else if(peerInfo != null && !message.equals(peerInfo.name))
                            {
                                // Remove the peer. This may have been a name change
                                owner.peers.remove(peer);
                                if(owner.controller != null && !owner.merging)
                                    owner.controller.notifyItemError(peerInfo);
                                // Add it
                                peerInfo = new MergeTask(message, peer, owner.peerCounter++, compareMetadata, compareAllFiles, shareChanges, syncSets, syncAnnotations, readAnnotations, removeAnnotations, useExactMatch, matchThreshold, direction);
                                owner.peers.put(peer, peerInfo);
                                if(owner.controller != null && !owner.merging)
                                    owner.controller.notifyItemComplete(peerInfo);
                            }
                            }
                        }
                    }
                }
                finally {
                    // Closing these byte-array streams frees nothing beyond the buffer and is done
                    // for completeness.
                    try { arrayStream.close(); } catch (Exception ex) { }
                    try { inputStream.close(); } catch (Exception ex) {}
                }
            }
            catch (Exception e) {
            }
            try{
                // If the socket was never created, this throws and the exception is ignored.
                multicastSocket.close();
            }catch(Exception ignored){}
            multicastSocket = null;
        }
    }

    /**
     * Holds the registered client's SyncPeer, which is reported to the controller when that client
     * stops or its connection fails.
     */
    protected class ClientSession
    {
        SyncPeer info;
        OutputStream output;

        public ClientSession(SyncPeer info) {
            this.info = info;
        }
    }

}
