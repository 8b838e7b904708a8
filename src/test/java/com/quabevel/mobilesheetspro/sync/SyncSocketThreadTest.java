/*
 * Drives SyncSocketThread over a Robolectric Bluetooth socket whose remote end the test plays.
 * connect() makes the socket. Each test writes a message into the socket's input feeder as
 * DataOutputStream ints and UTF strings, starts the thread, and checks what it did. recorder()
 * proxies capture listener and callback calls into the shared calls queue, and next() drains that
 * queue with a timeout, since the calls arrive on the reader thread. Bytes the code sends back are
 * read from the socket's output sink, and the last test drives a BluetoothSyncSession's send path
 * without starting any thread.
 */
package com.quabevel.mobilesheetspro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The Bluetooth link's reader decodes each message the drivers write and hands it on. */
@RunWith(RobolectricTestRunner.class)
public class SyncSocketThreadTest {
    /**
     * A blocking queue because the socket thread adds entries while the test thread polls; each
     * entry is a method name followed by the first three arguments.
     */
    final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();
    BluetoothSocket socket;
    DataOutputStream peer;

    <T> T recorder(Class<T> type) {
        // Records any interface method as [name, arg0, arg1, arg2] and pads missing arguments with
        // null, so setTransferState(5, true) becomes [setTransferState, 5, true, null]. The
        // handler returns null, which fits only methods returning void or an object type.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, args) -> {
            // args is null for a method with no parameters, so it becomes an empty array before
            // indexing.
            Object[] a = args == null ? new Object[0] : args;
            calls.add(Arrays.asList(m.getName(), a.length > 0 ? a[0] : null, a.length > 1 ? a[1] : null, a.length > 2 ? a[2] : null));
            return null;
        }));
    }

    List<Object> next() throws InterruptedException {
        // Waits up to 30 seconds for the reader thread, so a missing call fails the test instead
        // of hanging it.
        List<Object> call = calls.poll(30, TimeUnit.SECONDS);
        if (call == null) throw new AssertionError("no call");
        return call;
    }

    @Before
    public void connect() throws Exception {
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothServerSocket server = ShadowBluetoothServerSocket.newInstance(1, false, false,
                new ParcelUuid(UUID.fromString("46270A1F-1917-4A42-92A4-1F1C9082F657")));
        // deviceConnected hands back the connected socket whose streams the test then feeds and
        // reads.
        socket = shadowOf(server).deviceConnected(device);
        // Bytes written to peer are what the socket's input stream yields, so peer acts as the
        // remote device.
        peer = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
    }

    @Test
    public void setlistMessageCarriesEachSongsFieldsInTheDriversOrder() throws Exception {
        // Target and callback are null, so only the listener is observed.
        new SyncSocketThread(socket, recorder(SyncListener.class), null, null, false, false, 1).start();
        // Message 111 as laid out here: setlist name, a song count of 1, then one song's fields
        // (title, sort title, index, rotation, file name, page count, subtitle, path), then two
        // trailing ints.
        peer.writeInt(111);
        peer.writeUTF("Gig");
        peer.writeInt(1);
        peer.writeUTF("Blue Moon");
        peer.writeUTF("Moon, Blue");
        peer.writeInt(12);
        peer.writeInt(90);
        peer.writeUTF("moon.pdf");
        peer.writeInt(4);
        peer.writeUTF("Ballad");
        peer.writeUTF("/scores/moon.pdf");
        peer.writeInt(0);
        peer.writeInt(2);
        peer.flush();

        List<Object> call = next();
        assertEquals("sendPageData", call.get(0));
        PageData data = (PageData) call.get(1);
        assertEquals("Gig", data.name);
        PageData.SongEntry song = data.songs.get(0);
        assertEquals("Blue Moon", song.title);
        assertEquals("Moon, Blue", song.titleSort);
        assertEquals(12, song.index);
        assertEquals(90, song.rotation);
        assertEquals("moon.pdf", song.fileName);
        assertEquals(4, song.totalPages);
        assertEquals("Ballad", song.subtitle);
        assertEquals("/scores/moon.pdf", song.filePath);
        // The two trailing ints reach sendPageData unchanged as its second and third arguments,
        // after the PageData.
        assertEquals(0, call.get(2));
        assertEquals(2, call.get(3));
    }

    @Test
    public void handshakeNamesTheDeviceAndAnswersWithTheGroupFlags() throws Exception {
        // The target starts with an empty name, which the handshake is expected to replace.
        SyncTarget target = new SyncTarget("", socket);
        // Built with true, false and 2; the expected reply below carries 1, 0 and 2 after 777.
        new SyncSocketThread(socket, recorder(SyncListener.class), target, null, true, false, 2).start();
        peer.writeInt(888);
        peer.writeUTF("Tablet");
        peer.flush();

        List<Object> call = next();
        assertEquals("setConnection", call.get(0));
        assertSame(target, call.get(1));
        assertEquals("Tablet", target.name);
        // The sink yields the bytes the thread wrote back toward the remote side.
        DataInputStream reply = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        assertEquals(777, reply.readInt());
        assertEquals(1, reply.readInt());
        assertEquals(0, reply.readInt());
        assertEquals(2, reply.readInt());
    }

    @Test
    public void leavingDeviceIsClearedAndLaterMessagesStillArrive() throws Exception {
        SyncTarget target = new SyncTarget("Tablet", socket);
        new SyncSocketThread(socket, recorder(SyncListener.class), target, null, false, false, 1).start();
        // 999 carries no payload here: the next int, 101, starts a second message with 5 and 1,
        // and the 1 reaches setTransferState as true.
        peer.writeInt(999);
        peer.writeInt(101);
        peer.writeInt(5);
        peer.writeInt(1);
        peer.flush();

        // The queue must show the clear before the transfer state, which shows the reader kept
        // going after the device left.
        assertEquals(Arrays.asList("clearConnection", target, null, null), next());
        assertEquals(Arrays.asList("setTransferState", 5, true, null), next());
    }

    @Test
    public void lostLinkIsReportedToTheSocketOwner() throws Exception {
        SyncTarget target = new SyncTarget("Tablet", socket);
        new SyncSocketThread(socket, recorder(SyncListener.class), target,
                recorder(SyncSocketThread.SocketCallback.class), false, false, 1).start();
        // Closing the feeder ends the socket's input, so the thread hits end of stream.
        peer.close();

        // The callback must hear onDisconnected first and then onConnected, both with this socket.
        assertEquals(Arrays.asList("onDisconnected", socket, null, null), next());
        assertEquals(Arrays.asList("onConnected", socket, null, null), next());
    }

    @Test
    public void followersPageSelectionGoesToTheLeaderAsMessage113() throws Exception {
        BluetoothSyncSession session = new BluetoothSyncSession(null, null, null);
        session.clientMode = true; // joined a group over Bluetooth
        session.clientConnector = new BluetoothClient("Group 1", null);
        // The connection thread is never started and has no listener; only its write side over the
        // socket is used.
        session.clientConnector.connection = new SyncSocketThread(socket, null, null, null, false, false, 1);
        session.setFlag(3, true);

        DataInputStream sent = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        // 20 bytes is exactly five 4-byte ints, so nothing else was written: 113, then 3 and 1
        // matching setFlag(3, true), then two zeros.
        assertEquals(20, sent.available());
        for (int expected : new int[]{113, 3, 1, 0, 0})
            assertEquals(expected, sent.readInt());
    }
}
