/*
 * Starts the whole app under Robolectric with a database of two saved two-page PDF songs. It then
 * checks MIDI output when a song loads, song selection by a received program change, pedal keys
 * and the user quick action. start() writes preferences and songs and closes the database, and
 * only then builds MainActivity, waiting until its menu controller exists. Alpha carries two
 * send-on-load commands and Beta carries one load-on-receive command. The tests inspect the
 * device's sent buffer and the reader's current song and page, polling through waitFor because the
 * app works on its own threads.
 */
package com.quabevel.mobilesheetspro.midi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.ui.activities.PedalActionActivity;

import d.a.b.a.a.e_2;
import d.a.b.a.b.f_2;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** MIDI in and out and pedals, on songs shown in the reader, with a USB MIDI device plugged in on channel 2. */
@RunWith(RobolectricTestRunner.class)
public class MidiJobsTest {
    /**
     * Uses MidiDeviceHubTest's reflective UsbDevice. As a field, it gives each test an empty sent
     * buffer.
     */
    final f_2 device = new f_2(MidiDeviceHubTest.usbDevice());
    CoreApplication app;
    MainActivity activity;

    /** Runs the main looper, letting the app's own threads run between, until done says so (30 s at most). */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round. Nothing is asserted here, so after a timeout
        // the callers' own asserts report the failure.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs main-looper work posted during the final sleep or just as the
        // condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the song in the reader and waits until its first page is drawn. */
    void show(String title) throws InterruptedException {
        Song song = song(title);
        activity.getMainController().displaySong(song, 0);
        // getPageViewAt(0) is null-checked before hasImageContent so the lambda cannot throw while
        // the reader is still laying out.
        waitFor(() -> app.layoutEngine.getCurrentSong() == song && app.layoutEngine.getPageViewAt(0) != null
                && app.layoutEngine.getPageViewAt(0).hasImageContent());
    }

    Song save(SongDatabase db, String title, MidiTrigger... triggers) throws Exception {
        // The PDF is named after the title in the app's files dir, and the PdfHandle stores its
        // full path.
        File file = new File(app.getFilesDir(), title + ".pdf");
        try (PDDocument pdf = new PDDocument()) {
            // Two pages, so the pedal test has a page 1 to turn to.
            pdf.addPage(new PDPage(PDRectangle.A4));
            pdf.addPage(new PDPage(PDRectangle.A4));
            pdf.save(file);
        }
        Song draft = new Song();
        draft.title = title;
        draft.addSong(new PdfHandle(file.getPath(), 0, 1, "1-2", 100, 5), false);
        // saveSong takes thirteen lists and the draft. All the lists are empty here except
        // draft.songs and draft.pages after addSong.
        Song song = db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
        // Commands are saved against the song that saveSong returned, not against the draft.
        for (MidiTrigger t : triggers)
            db.saveMidiCommand(t, song);
        return song;
    }

    /** Type, channel, MSB, LSB, value, send on load, load on receive, send MSB/LSB/value, as the library's columns. */
    static MidiTrigger command(int type, int data1, int value, boolean sendOnLoad, boolean loadOnReceive) {
        // The channel is fixed at 1 and only the value is sent. For example, command(0, 0, 5, ...)
        // is expected on the wire as 0xC1 5, and command(1, 7, 100, ...) as 0xB1 7 100.
        return new MidiTrigger("", -1, type, 0, 1, data1, 0, value, 0, sendOnLoad, loadOnReceive, false, false, true, "", "");
    }

    @Before
    public void start() throws Exception {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("midi_channel", "2").commit();
        // Pedal 3 is bound to key code 62, which is KeyEvent.KEYCODE_SPACE, the second key the
        // pedal test presses. 47 is the action number stored for that pedal.
        app.getSharedPreferences("pedal_actions", 0).edit().putString("pedal_3_keys", "62").putInt("pedal_3_action", 47).commit();
        app.getSharedPreferences("tap_actions", 0).edit().putInt("user_action", 7).commit();
        e_2.connected.add(device);
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        db.reloadAll();
        // Alpha sends program change 5 and controller 7 = 100 on load. Beta is loaded when program
        // 7 is received.
        save(db, "Alpha", command(0, 0, 5, true, false), command(1, 7, 100, true, false));
        save(db, "Beta", command(0, 0, 7, false, true));
        db.closeDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getMenuController() != null);
    }

    @After
    public void unplug() {
        // Emptied after each test so the next test's setup adds only its own device to
        // e_2.connected.
        e_2.connected.clear();
    }

    Song song(String title) {
        // Searches the songs the activity loaded into app.database. A missing title fails the test
        // with the title as the message.
        for (Song s : app.database.songs)
            if (s.title.equals(title)) return s;
        throw new AssertionError(title);
    }

    @Test
    public void songsCommandsAreSentWhenItLoads() throws Exception {
        show("Alpha");
        // Five bytes are expected: 0xC1 5 for the program change, then 0xB1 7 100 for the
        // controller, in the order the commands were saved.
        waitFor(() -> device.sent.size() >= 5);
        assertArrayEquals(new byte[]{(byte) 0xC1, 5, (byte) 0xB1, 7, 100}, device.sent.toByteArray());
    }

    @Test
    public void programChangeReceivedLoadsTheSongWhoseTriggerMatches() throws Exception {
        show("Alpha");
        // Status 0xC1 with data 7 is a program change to 7 with channel nibble 1. That matches
        // Beta's load-on-receive command from start(), so Beta is expected to replace Alpha.
        app.midiHelper.driver.receive(new d.a.b.a.b.e_2(MidiDeviceHubTest.usbDevice()), 0xC1, 7);
        waitFor(() -> "Beta".equals(app.layoutEngine.getCurrentSong().title));
        assertEquals("Beta", app.layoutEngine.getCurrentSong().title);
    }

    @Test
    public void pedalKeyTurnsThePageAndASecondPedalRunsItsAction() throws Exception {
        show("Alpha");
        SheetController reader = app.layoutEngine;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // past the pedal debounce
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Page indexes count from 0, so page 1 is the second of Alpha's two pages.
        waitFor(() -> reader.getCurrentPage() == 1);
        assertEquals(1, reader.getCurrentPage());
        // A second 3 s idle separates the two pedal presses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        android.widget.SeekBar volume = activity.findViewById(ViewIds.seekVolume);
        int before = volume.getProgress();
        // KEYCODE_SPACE is the key stored for pedal 3. The drop of exactly 5 is read straight
        // after onKeyDown, with no wait.
        activity.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertEquals(before - 5, volume.getProgress());
    }

    @Test
    public void quickActionOpensThePedalActionScreen() throws Exception {
        show("Alpha");
        activity.findViewById(ViewIds.btnQabUser).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(120, started.requestCode);
        assertEquals(PedalActionActivity.class.getName(), started.intent.getComponent().getClassName());
        // The screen is built from the very intent MainActivity started, so anything that intent
        // carries reaches it.
        PedalActionActivity screen = Robolectric.buildActivity(PedalActionActivity.class, started.intent).setup().get();
        assertNotNull(screen.findViewById(ViewIds.pthree_spinner_action));
    }
}
