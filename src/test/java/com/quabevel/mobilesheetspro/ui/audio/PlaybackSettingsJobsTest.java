/*
 * Exercises the reader's audio panel against a real song database. start() writes two one-page
 * PDFs with PDFBox, saves "Tune" with two WAV tracks and "Quiet" with none, and closes that
 * database. It then builds the main activity, shows "Tune" and waits until both tracks reach the
 * panel's playlist. The app and panel fields are set only by start(), so each test calls it first.
 * Time moves by idling Robolectric's main looper, with short real sleeps where the work runs on
 * other threads.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AudioSettings;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** The reader's audio panel: its playback settings, and where it shows on songs with and without tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackSettingsJobsTest {
    CoreApplication app;
    MediaPlayerPanel panel;

    /**
     * Runs the main looper's tasks that fall due within the next ms milliseconds of fake clock
     * time, so delayed posts such as fades and hide animations get their turn.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Saves "Tune" with the two tracks and "Quiet" with none (each on its own PDF), starts the app and shows the first. */
    void start() throws Exception {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every source the shadow player opens reports AudioJobsTest.TRACK_MS as its length and a
        // preparation delay of zero, so tracks prepare at once and play out in fake time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AudioJobsTest.TRACK_MS, 0));
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        db.reloadAll();
        for (String title : new String[]{"Tune", "Quiet"}) {
            File pdf = new File(app.getFilesDir(), title + ".pdf");
            try (PDDocument doc = new PDDocument()) {
                doc.addPage(new PDPage(PDRectangle.A4));
                doc.save(pdf);
            }
            Song draft = new Song();
            draft.title = title;
            draft.addSong(new PdfHandle(pdf.getPath(), 0, 1, "1", 100, 5), false);
            if (title.equals("Tune")) {
                draft.annotations.add(AudioJobsTest.track(AudioJobsTest.wav(new File(app.getFilesDir(), "Intro.wav"))));
                draft.annotations.add(AudioJobsTest.track(AudioJobsTest.wav(new File(app.getFilesDir(), "Outro.wav"))));
            }
            // Only the draft's files, its annotations (which hold the tracks for "Tune") and its
            // pages carry data; every other list passed to saveSong is empty.
            db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), draft.songs, draft.annotations, draft.pages, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), draft);
        }
        db.closeDatabase();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 1200 times, 25 ms apart (about 30 s of real time), until the menu controller
        // exists. The loop ends silently if it never appears, and the later assertions then fail
        // instead.
        for (int i = 0; i < 1200 && activity.getMenuController() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        panel = app.layoutEngine.getAudioPlayer();
        show(activity, "Tune");
        waitForTracks(2);
    }

    /** Waits until the panel's playlist holds the shown song's tracks: they are loaded off the main thread. */
    void waitForTracks(int count) throws InterruptedException {
        // A null playlist counts as zero tracks, so waitForTracks(0) can end on a null list as
        // well as on an empty one. It sleeps before each idle so results posted from the loading
        // thread get run.
        for (int i = 0; i < 1200 && (panel.playlist.tracks == null ? 0 : panel.playlist.tracks.size()) != count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Displays each song whose title matches, at position 0; the titles saved here differ, so one
     * song is shown. An unknown title displays nothing and throws nothing.
     */
    void show(MainActivity activity, String title) {
        for (Song song : app.database.songs)
            if (song.title.equals(title))
                activity.getMainController().displaySong(song, 0);
        idle(500);
    }

    @Test
    public void crossfadeTurnedOnInThePanelsSettingsFadesIntoTheSecondTrack() throws Exception {
        // AudioSettings fields are static and outlive the test, so their values are kept here and
        // put back in the finally block even when an assertion fails.
        boolean crossfade = AudioSettings.enableCrossfade;
        int duration = AudioSettings.crossfadeDuration;
        try {
            start();
            panel.btnMediaSettings.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((CheckBox) dialog.findViewById(ViewIds.crossFadeCheck)).setChecked(true);
            assertTrue(AudioSettings.enableCrossfade);
            assertEquals(View.VISIBLE, dialog.findViewById(ViewIds.crossfadeLayout).getVisibility());
            // With crossfade on, the auto-play-next checkbox is hidden and the crossfade row is
            // shown in its place.
            assertEquals(View.GONE, dialog.findViewById(ViewIds.autoPlayNextCheck).getVisibility());
            SeekBar seconds = dialog.findViewById(ViewIds.cfSeekBar);
            // Progress 1 gives a duration of 2 seconds and the label "2s", so the bar's position
            // runs one below the seconds it stands for.
            seconds.setProgress(1);
            assertEquals(2, AudioSettings.crossfadeDuration);
            assertEquals("2s", ((TextView) dialog.findViewById(ViewIds.cfValue)).getText().toString());
            dialog.dismiss();

            panel.playButton.performClick();
            // Both tracks play at once while the first is still the active one: the second fades in before the first ends.
            for (int i = 0; i < 40 && !panel.getInactivePlayer().isPlaying(); i++) idle(100);
            assertTrue(panel.getInactivePlayer().isPlaying());
            assertTrue(panel.getInactivePlayer().getLoadedFile().endsWith("Outro.wav"));
            assertTrue(panel.getActivePlayer().getLoadedFile().endsWith("Intro.wav"));
            assertTrue(panel.getActivePlayer().isPlaying());
        } finally {
            AudioSettings.enableCrossfade = crossfade;
            AudioSettings.crossfadeDuration = duration;
        }
    }

    @Test
    public void panelShowsWithTheOverlayOnlyOnASongWithTracks() throws Exception {
        start();
        MainActivity activity = (MainActivity) panel.activity;
        View view = panel.getView();
        // Even on a song with tracks, the panel stays gone until the overlay is shown.
        assertEquals(View.GONE, view.getVisibility());
        app.layoutEngine.getOverlayController().show();
        assertEquals(View.VISIBLE, view.getVisibility());
        app.layoutEngine.getOverlayController().hide();
        // Showing takes effect at once, but hiding is checked only after 500 ms of looper time.
        idle(500);
        assertEquals(View.GONE, view.getVisibility());

        show(activity, "Quiet");
        waitForTracks(0);
        assertEquals(View.GONE, view.getVisibility());
        app.layoutEngine.getOverlayController().show();
        // On a song with no tracks, the panel stays gone even while the overlay is shown.
        assertEquals(View.GONE, view.getVisibility());
    }
}
