/*
 * Runs device-group and PC sync jobs against a fully started MainActivity under Robolectric.
 * start() saves two-page PDF songs under the given titles, closes the database, builds the
 * activity and waits until the menu controller exists and every title is loaded.
 * openConnectDialog() goes from the main screen to the Connect devices dialog. The group test runs
 * a leader and a follower ConnectionManager inside one app over loopback, holding a machine-wide
 * lock on the fixed leader port while it runs. The PC sync tests talk to SyncActivity over a plain
 * socket on a port found free beforehand.
 */
package com.quabevel.mobilesheetspro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Device groups over Wi-Fi and Bluetooth, and PC sync, on a started app. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    static MainActivity start(String... titles) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As in MidiJobsTest, a DatabaseHelper is built on the SongDatabase before reloadAll.
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        for (String title : titles) {
            File file = new File(context.getFilesDir(), title + ".pdf");
            try (PDDocument pdf = new PDDocument()) {
                // Default-size pages. Two of them let the group test check a page count of 2 and
                // turn to page 1.
                pdf.addPage(new PDPage());
                pdf.addPage(new PDPage());
                pdf.save(file);
            }
            Song draft = new Song();
            draft.title = title;
            draft.addSong(new PdfHandle(file.getPath(), 0, 1, "1-2", 100, 5), false);
            // Thirteen lists and the draft; only draft.songs and draft.pages are not empty.
            db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), draft);
        }
        db.closeDatabase();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The song count must match the titles, so start() with no titles waits for an empty
        // library.
        waitFor(() -> activity.getMenuController() != null && ((CoreApplication) activity.getApplication()).database.songs.size() == titles.length);
        return activity;
    }

    /** Idles the main looper until the condition holds; the links run on their own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1200 polls 25 ms apart give at most 30 s.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike MidiJobsTest.waitFor, this one fails the test if the condition is still false
        // after the wait.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits for and holds the machine's lock of a port that the code fixes, until the channel is
     * closed: a build beside this one would take the same port, and its devices would meet these.
     */
    public static FileChannel holdPort(int port) throws IOException {
        // The lock file lives in the shared temp dir and is named by the port, so every process
        // asking for the same port locks the same file.
        FileChannel channel = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "mobilesheets-port-" + port + ".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // lock() blocks until no other process holds the lock, so a second build waits here
        // instead of failing. Closing the channel releases the lock.
        channel.lock();
        return channel;
    }

    static AlertDialog latest() {
        // Robolectric records the AlertDialog shown most recently.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static ConnectDevicesDialog openConnectDialog(MainActivity activity) {
        activity.getMainController().connectDevices();
        shadowOf(Looper.getMainLooper()).idle();
        // the unpaid copy is warned first; OK still opens the dialog
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is read back as the sync manager's uiListener, which the test expects to be
        // the dialog just opened.
        return (ConnectDevicesDialog) ((CoreApplication) activity.getApplication()).syncManager.uiListener;
    }

    FileChannel port;

    @org.junit.After
    public void releasePort() throws IOException {
        // port stays null in tests that never call holdPort.
        if (port != null)
            port.close();
    }

    @Test
    public void followerJoinsByTypedAddressAndOpensTheLeadersSong() throws Exception {
        port = holdPort(48000); // the leader's port
        MainActivity activity = start("Blue Bossa", "Caravan");
        CoreApplication app = (CoreApplication) activity.getApplication();
        SheetViewController reader = app.layoutEngine;

        // The leader is a second ConnectionManager on the same controller, app and reader, while
        // app.syncManager remains the follower.
        ConnectionManager leader = new ConnectionManager(activity.getMainController(), app, reader);
        ConnectDevicesDialog leaderDialog = new ConnectDevicesDialog(activity, leader);
        leaderDialog.show();
        leaderDialog.newMasterButton.performClick();
        // Confirms the dialog that the new-leader button opens.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(leader.isHosting());

        ConnectDevicesDialog dialog = openConnectDialog(activity);
        ConnectionManager follower = app.syncManager;
        // Direct connect asks for the address in four octet fields.
        dialog.directConnectButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ip = latest();
        String[] octets = {"127", "0", "0", "1"};
        int[] fields = {ViewIds.ipField1, ViewIds.ipField2, ViewIds.ipField3, ViewIds.ipField4};
        for (int i = 0; i < 4; i++)
            ((EditText) ip.findViewById(fields[i])).setText(octets[i]);
        ip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both sides must agree: the follower's group is active, and the leader lists exactly one
        // device.
        waitFor(() -> follower.isGroupActive() && leader.devices.size() == 1);
        // The leader's first group is expected to be named Group 1.
        assertEquals("Group 1", follower.groupInfo.name);

        Song caravan = app.database.findSongsByTitle("Caravan").get(0);
        leader.sendSongSelection(caravan.index, caravan.title, caravan.songs.get(0).getFilePath(), 0,
                caravan.titleSort, caravan.rotation, caravan.subtitle, caravan.filePath);
        // The reader is shared, so the follower opening Caravan shows as its current song with a
        // page count of 2.
        waitFor(() -> reader.getCurrentSong() != null && reader.getPageCount() == 2);
        assertEquals("Caravan", reader.getCurrentSong().title);

        // The leader's reader turns its page and tells the group. In one app the reader is shared,
        // so it is put back before the follower's handler runs.
        app.syncManager = leader;
        // goToPage returns true for the leader's turn to page 1.
        assertTrue(reader.goToPage(1, false));
        app.syncManager = follower;
        // Back on page 0, only the leader's message can bring the reader to page 1.
        reader.goToPage(0, false);
        waitFor(() -> reader.getCurrentPage() == 1);

        // Both managers are disconnected before the test ends; the port lock is released in
        // releasePort.
        leader.disconnect();
        follower.disconnect();
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        MainActivity activity = start("Caravan");
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(false);
        ConnectDevicesDialog dialog = openConnectDialog(activity);
        // Picking item 0 with the adapter off is expected to request ACTION_REQUEST_ENABLE with
        // request code 300.
        dialog.spinnerHelper.getSpinner().setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        assertEquals(300, started.requestCode);
    }

    /** Sets PC sync to USB mode on a free port, with USB debugging on (1) or off (0) where the screen reads it; returns the port. */
    static int usbModeOnAFreePort(MainActivity activity, int usbDebugging) throws IOException {
        int port;
        // Port 0 asks the system for any free port. The socket closes again at once so the app can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Written to connection_settings before the sync screen is opened.
        activity.getSharedPreferences("connection_settings", Context.MODE_PRIVATE).edit()
                .putInt("sync_port", port).putInt("sync_mode", 1).commit();
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, usbDebugging);
        return port;
    }

    @Test
    public void pcSyncReceivesAFileAndSendsASongsFile() throws Exception {
        MainActivity activity = start("Caravan");
        int port = usbModeOnAFreePort(activity, 1);
        activity.getMainController().openSyncActivity();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
        // With USB debugging on, the address shown is loopback with the chosen port.
        assertEquals("IP address: 127.0.0.1:" + port, sync.ipTextView.getText().toString());

        try (Socket pc = new Socket("127.0.0.1", port)) {
            DataOutputStream out = new DataOutputStream(pc.getOutputStream());
            DataInputStream in = new DataInputStream(pc.getInputStream());
            byte[] body = "{title: Autumn Leaves}".getBytes(StandardCharsets.UTF_8);
            // Message code 1 is followed by a file name, a long length, and then that many bytes.
            out.writeInt(1);
            out.writeUTF("Autumn Leaves.cho");
            out.writeLong(body.length);
            out.write(body);
            // Message code 2 asks for a song by its title.
            out.writeInt(2);
            out.writeUTF("Caravan");
            out.flush();

            // The reply is code 8, then the file name, a long length and the bytes.
            assertEquals(8, in.readInt());
            assertEquals("Caravan.pdf", in.readUTF());
            byte[] file = new byte[(int) in.readLong()];
            in.readFully(file);
            // ISO-8859-1 maps each byte to exactly one char, so equal strings mean equal bytes.
            assertEquals(new String(Files.readAllBytes(new File(activity.getFilesDir(), "Caravan.pdf").toPath()),
                    StandardCharsets.ISO_8859_1), new String(file, StandardCharsets.ISO_8859_1));
            File received = new File(activity.getFilesDir(), "Autumn Leaves.cho");
            assertEquals("{title: Autumn Leaves}", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
            // The log is filled on another thread, so it is polled until the sent file's name
            // shows up.
            waitFor(() -> sync.statusLogView.getText().toString().contains("Caravan.pdf"));
            String log = sync.statusLogView.getText().toString();
            assertTrue(log, log.contains("Autumn Leaves.cho"));
            // Code 999 is written last, and the screen is then expected to finish.
            out.writeInt(999);
            out.flush();
        }
        waitFor(sync::isFinishing);
    }

    /** Something listens on the port of the loopback address: it can't be bound again. */
    static boolean listening(int port) {
        // Binds with backlog 1 on the loopback address. If the bind fails, something holds the
        // port; if it succeeds, the probe closes at once.
        try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    public void pcSyncInUsbModeWithoutDebuggingListensOnlyOnceWifiIsPicked() throws Exception {
        MainActivity activity = start("Caravan");
        int port = usbModeOnAFreePort(activity, 0);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setNetworkId(1);
        // A WifiInfo with network id 1 is set as the WifiManager's connection info before the sync
        // screen opens.
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        activity.getMainController().openSyncActivity();
        ActivityController<SyncActivity> usb = Robolectric.buildActivity(SyncActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        // Without USB debugging, nothing listens after setup or after pause and resume, and no
        // address is shown.
        assertFalse(listening(port));
        usb.pause().resume();
        assertFalse(listening(port));
        assertEquals("", usb.get().ipTextView.getText().toString());

        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Use Wi-Fi
        shadowOf(Looper.getMainLooper()).idle();
        // The Wi-Fi choice starts a new SyncActivity from the USB one, with a plain start rather
        // than for result.
        ActivityController<SyncActivity> wifi = Robolectric.buildActivity(SyncActivity.class,
                shadowOf(usb.get()).getNextStartedActivity()).setup();
        assertTrue(listening(port));
        // The address shown comes from SyncManager.getLocalIpAddress(), with the same port.
        assertEquals("IP address: " + SyncManager.getLocalIpAddress() + ":" + port, wifi.get().ipTextView.getText().toString());
        // Listening follows the lifecycle: it stops on pause and starts again on resume.
        wifi.pause();
        assertFalse(listening(port));
        wifi.resume();
        assertTrue(listening(port));
        wifi.pause();
    }

    @Test
    public void pcSyncListensAgainOnEachQuickReturnToTheScreen() throws Exception {
        MainActivity activity = start("Caravan");
        int port = usbModeOnAFreePort(activity, 1);
        activity.getMainController().openSyncActivity();
        ActivityController<SyncActivity> sync = Robolectric.buildActivity(SyncActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        // Twenty quick pause and resume cycles must each bind the port again without an error
        // toast.
        for (int i = 0; i < 20; i++)
            sync.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, org.robolectric.shadows.ShadowToast.shownToastCount()); // no "Address already in use"
        // A connection made after the cycles proves that the last resume left a listener.
        try (Socket pc = new Socket("127.0.0.1", port)) {
            waitFor(() -> sync.get().syncTextView.getText().toString().equals("Connected to the computer."));
            // Cancel, then pause, both inside the try, before the client socket closes.
            sync.get().findViewById(ViewIds.syncCancelButton).performClick();
            sync.pause();
        }
    }
}
