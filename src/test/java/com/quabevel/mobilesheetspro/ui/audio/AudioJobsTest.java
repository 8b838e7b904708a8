/*
 * Robolectric tests of the reader's audio panel and of the song editor's Audio tab. Before each
 * test, showSong writes a one-page PDF and two silent 4-second WAV files, saves a song with both
 * files as tracks, starts MainActivity, shows the song, and polls until the page has an image and
 * the panel's playlist holds two tracks. The panel tests press its buttons and move the main
 * looper's clock forward with idle so that playback time passes. The editor tests open
 * SongEditorActivity from the intent that Manage Tracks leaves behind, and find, tap and drag its
 * controls by window coordinates through hit, show and tap.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/** The reader's audio panel plays a shown song's two tracks (4 s WAV files, hosted by Robolectric's MediaPlayer). */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    /**
     * Length of each track in milliseconds: it sets the WAV sample count, the track rows'
     * durations and the duration that Robolectric's MediaPlayer reports.
     */
    static final int TRACK_MS = 4000;
    /**
     * Set by showSong before each test and used by every test.
     */
    CoreApplication app;
    MainActivity activity;
    MediaPlayerPanel panel;
    File first, second;

    /** A mono 8-bit WAV of silence, 1000 samples a second. */
    static File wav(File file) throws IOException {
        // Writes a standard 44-byte WAV header and then the samples; each multi-byte field is
        // byte-reversed because DataOutputStream writes big-endian and WAV fields are
        // little-endian.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // At 1000 one-byte samples a second, 4000 data bytes last exactly 4 s.
            int n = TRACK_MS;
            out.writeBytes("RIFF");
            // RIFF size: the 36 header bytes after this field plus the data, 36 + 4000 = 4036.
            out.writeInt(Integer.reverseBytes(36 + n));
            out.writeBytes("WAVEfmt ");
            // fmt chunk size 16, then audio format 1 (PCM) and 1 channel.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            // Sample rate 1000 and byte rate 1000, that is 1000 samples times 1 channel times 1
            // byte.
            out.writeInt(Integer.reverseBytes(1000));
            out.writeInt(Integer.reverseBytes(1000));
            // Block align of 1 byte and 8 bits per sample.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(n));
            // 128 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
            for (int i = 0; i < n; i++) out.write(128);
        }
        return file;
    }

    /**
     * A track row for the file, with TRACK_MS passed in both duration slots; 0.75f is its volume,
     * the value the volume test lowers by 0.25 to 0.5.
     */
    static SetlistItem track(File file) {
        return new SetlistItem(-1, file.getName(), file.getPath(), 1, file.length(), file.lastModified(), 0, TRACK_MS, TRACK_MS,
                0.75f, "", 0, 1.0f);
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs whatever falls due in that time.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A PDF song with two tracks saved as the library saves them, then shown in the reader. */
    @Before
    public void showSong() throws Exception {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's MediaPlayer can only prepare sources it has media info for; every source
        // here reports 4000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        File pdf = new File(app.getFilesDir(), "Tune.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(pdf);
        }
        first = wav(new File(app.getFilesDir(), "Intro.wav"));
        second = wav(new File(app.getFilesDir(), "Outro.wav"));
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        db.reloadAll();
        Song draft = new Song();
        draft.title = "Tune";
        draft.addSong(new PdfHandle(pdf.getPath(), 0, 1, "1", 100, 5), false);
        // The tracks travel in the draft's annotations list and are passed to saveSong in that
        // slot.
        draft.annotations.add(track(first));
        draft.annotations.add(track(second));
        db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, draft.annotations, draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
        // The test's own database handle is closed; later checks go through app.database.
        db.closeDatabase();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 1200 times, 25 ms apart (about 30 s), running the main looper each time,
        // until the activity has its menu controller.
        for (int i = 0; i < 1200 && activity.getMenuController() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        activity.getMainController().displaySong(app.database.songs.get(0), 0);
        idle(500);
        panel = app.layoutEngine.getAudioPlayer();
        // Another poll of the same bounds, until the first page view has image content and the
        // panel's playlist holds both tracks.
        for (int i = 0; i < 1200 && !(app.layoutEngine.getPageViewAt(0) != null && app.layoutEngine.getPageViewAt(0).hasImageContent()
                && panel.playlist.tracks != null && panel.playlist.tracks.size() == 2); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playStartsTheFirstTrackAndItsEndMovesToTheSecond() {
        assertEquals(0, panel.playlistMode);
        panel.playButton.performClick();
        idle(100);
        assertTrue(panel.isActivelyPlaying());
        assertEquals(first.getPath(), panel.getActivePlayer().getLoadedFile());
        // Moving on by a full track length passes the first track's end, where the panel loads the
        // second track and keeps playing.
        idle(TRACK_MS);
        assertEquals(second.getPath(), panel.getActivePlayer().getLoadedFile());
        assertTrue(panel.isActivelyPlaying());
    }

    @Test
    public void abLoopSeeksBackToAAtB() {
        panel.playButton.performClick();
        idle(1500);
        int a = panel.getActivePlayer().getPosition();
        // The first press of the position button marks A at about 1.5 s, the second press marks B
        // 1.5 s later, and the repeat button turns the loop on.
        panel.positionAbButton.performClick();
        idle(1500);
        int b = panel.getActivePlayer().getPosition();
        panel.positionAbButton.performClick();
        panel.abRepeatButton.performClick();
        SetlistItem track = panel.getCurrentTrack();
        // A and B are kept in the track's group id and section id, within 20 ms of the positions
        // read.
        assertEquals(a, track.getGroupId(), 20);
        assertEquals(b, track.getSectionId(), 20);
        // Another 1.5 s after B would run past B without the loop; the position must be back
        // between A and B.
        idle(1500);
        int position = panel.getActivePlayer().getPosition();
        assertTrue(position + " inside the loop", position >= track.getGroupId() && position < track.getSectionId());
        assertTrue(panel.isActivelyPlaying());
    }

    @Test
    public void volumeChangeIsSavedToTheTracksRow() throws Exception {
        // 0.75 lowered by 0.25 makes 0.5, the value the track's row must end up holding.
        assertTrue(panel.adjustVolume(-0.25f));
        SetlistItem track = panel.getCurrentTrack();
        float saved = 0;
        // The row is read every 50 ms, up to 600 times (about 30 s), until it holds 0.5.
        for (int i = 0; i < 600 && saved != 0.5f; i++) {
            Thread.sleep(50);
            try (Cursor c = app.database.getDatabase().rawQuery("SELECT Volume FROM AudioFiles WHERE Id = ?",
                    new String[]{String.valueOf(track.getEntryId())})) {
                assertTrue(c.moveToFirst());
                saved = c.getFloat(0);
            }
        }
        assertEquals(0.5f, saved, 0.001f);
    }

    @Test
    public void missingFileReportsItsErrorAndThePanelPlaysOn() {
        assertTrue(second.delete());
        panel.playButton.performClick();
        // Past the first track's end the panel tries the deleted second file and shows a toast
        // that names its path.
        idle(TRACK_MS + 100);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(second.getPath()));
        // Playing the first track again afterwards must still work.
        panel.playTrackAtIndex(panel.playlist.tracks.get(0), 0, 0);
        idle(100);
        assertTrue(panel.isActivelyPlaying());
        assertEquals(first.getPath(), panel.getActivePlayer().getLoadedFile());
    }

    /** The second track dragged above the current first: the first stays current and is now the last. */
    @Test
    public void aTrackDraggedAboveTheCurrentOneLeavesItCurrentAndLast() throws Exception {
        // DragSortListView keeps its drop listener in a private field, so reflection reaches it
        // and calls drop(1, 0), as a finished drag of row 1 onto row 0 would.
        java.lang.reflect.Field drop = com.mobeta.android.dslv.DragSortListView.class.getDeclaredField("dropListener");
        drop.setAccessible(true);
        ((com.mobeta.android.dslv.DragSortListView.DropListener) drop.get(panel.playlist.trackListView)).drop(1, 0);
        assertEquals(first.getPath(), panel.getCurrentTrack().getFilePath());
        assertTrue(panel.playlist.isLastTrack());
    }

    /** A tap on rewind near the start of a track that starts 1 s in shows the time from that start: 0:00. */
    @Test
    public void rewindOfATrackWithAStartOffsetShowsTheTimeFromThatStart() {
        panel.getCurrentTrack().setStartOffset(1000);
        panel.playButton.performClick();
        idle(1500);
        long now = android.os.SystemClock.uptimeMillis();
        // Actions 0 and 1 are ACTION_DOWN and ACTION_UP, 50 ms apart: a tap at (5,5) on the rewind
        // button.
        panel.rewindButton.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, 5, 5, 0));
        panel.rewindButton.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, 1, 5, 5, 0));
        // After 1.5 s of playing from the 1 s start, the rewind tap brings the bar back to 0,
        // measured from the start offset.
        assertEquals(0, panel.playSeekBar.getProgress());
        assertEquals(TimeFormat.formatDuration(0) + panel.timeSuffix, panel.timeView.getText().toString());
    }

    @Test
    public void manageTracksOpensTheSongEditorsAudioTab() {
        panel.btnManageTracks.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        Intent intent = started.intent;
        assertEquals(SongEditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.database.songs.get(0).index, intent.getIntExtra("com.quabevel.mobilesheetspro.SongId", -1));
        assertEquals(2, intent.getIntExtra("com.quabevel.mobilesheetspro.TabIndex", -1));
    }

    /** The view is wholly on screen, nothing of it cut off. */
    public static boolean whole(android.view.View view) {
        android.graphics.Rect shown = new android.graphics.Rect();
        return view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void manageTracksShowsEachTrackWithItsTitleAndPathOneUnderAnotherTheSelectedMarked() {
        panel.btnManageTracks.performClick();
        // The editor is built from the intent the panel started, the way the system would start
        // it.
        SongEditorActivity editor = Robolectric.buildActivity(SongEditorActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        idle(1000);
        android.widget.ListView rows = editor.findViewById(com.quabevel.mobilesheetspro.common.ViewIds.audioFilesList);
        assertEquals(2, rows.getChildCount());
        int[] colours = new int[2];
        for (int i = 0; i < 2; i++) {
            File file = i == 0 ? first : second;
            android.widget.TextView title = rows.getChildAt(i).findViewById(com.quabevel.mobilesheetspro.common.ViewIds.drag_list_title);
            android.widget.TextView path = rows.getChildAt(i).findViewById(com.quabevel.mobilesheetspro.common.ViewIds.drag_list_caption);
            assertEquals(file.getName(), title.getText().toString());
            assertEquals(file.getPath(), path.getText().toString());
            // The title must show whole; the path only has to show in part, since a long path may
            // be cut.
            assertTrue("track " + i + "'s title shows whole, its path shows", whole(title) && path.getGlobalVisibleRect(new android.graphics.Rect()));
            assertEquals("title " + i + " on one line", 1, title.getLineCount());
            colours[i] = title.getCurrentTextColor();
        }
        // The second row starts at or below the first row's bottom, so the rows do not overlap.
        assertTrue(rows.getChildAt(1).getTop() >= rows.getChildAt(0).getBottom());
        // The first track, selected, is marked in its own colour.
        assertTrue(colours[0] != colours[1]);
    }

    /** The topmost shown view at window point (x, y), the one that a tap there reaches. */
    static android.view.View hit(android.view.View view, int x, int y) {
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            Rect shown = new Rect();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                android.view.View child = group.getChildAt(i);
                if (child.getVisibility() == android.view.View.VISIBLE && child.getGlobalVisibleRect(shown) && shown.contains(x, y))
                    return hit(child, x, y);
            }
        }
        return view;
    }

    /** Scrolls the view on screen as a user would, and answers where it shows. */
    Rect show(android.view.View view) {
        // The whole view's rect is asked for, with immediate set, so scrolling parents bring all
        // of it into sight at once.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle(100);
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        return shown;
    }

    void tap(android.view.View window, android.view.View view) {
        Rect shown = show(view);
        long now = android.os.SystemClock.uptimeMillis();
        // A DOWN then an UP 50 ms later at the centre of the view's visible rect, sent through the
        // window as a real tap would be.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, shown.centerX(), shown.centerY(), 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, 1, shown.centerX(), shown.centerY(), 0));
        idle(200); // a list row's click waits for its pressed state, 125 ms
    }

    /** Each control of the song editor's Audio tab, scrolled to, shows whole and takes a tap; a tapped row and Play play that track. */
    @Test
    public void editorsAudioTabShowsEachControlWholeAndPlaysTheChosenTrackOnAPhoneBothWaysRound() {
        panel.btnManageTracks.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Every control of the Audio tab that the test checks for a whole, reachable layout.
        int[] ids = {ViewIds.btnChooser, ViewIds.btnBrowse, ViewIds.btnAudioCloud, ViewIds.autoStartCheck, ViewIds.audioFilesList,
                ViewIds.seekbarStartEnd, ViewIds.seekPlay, ViewIds.btnRewind, ViewIds.btnPlay, ViewIds.btnPause, ViewIds.btnStop,
                ViewIds.btnFF, ViewIds.btn_ab_repeat, ViewIds.btn_position_ab, ViewIds.btn_pitch_shift, ViewIds.btn_tempo_shift,
                ViewIds.btnVolume, ViewIds.btnPanAudio, ViewIds.seekVolume};
        // Three screens, a small phone upright, the same phone on its side and a large 800 by 1280
        // dp screen; the editor is rebuilt under each set of qualifiers.
        for (String size : new String[]{"w320dp-h470dp", "w470dp-h320dp", "w800dp-h1280dp"}) {
            RuntimeEnvironment.setQualifiers(size);
            SongEditorActivity editor = Robolectric.buildActivity(SongEditorActivity.class, intent).setup().get();
            idle(1000);
            android.view.View window = editor.getWindow().getDecorView(), tab = editor.findViewById(ViewIds.editorAudioFragment);
            for (int id : ids) {
                android.view.View control = tab.findViewById(id);
                Rect shown = show(control);
                // The topmost view at the control's centre is walked up through its parents;
                // reaching the control means a tap there lands in it or in one of its children, so
                // nothing covers it.
                android.view.View tapped = hit(window, shown.centerX(), shown.centerY());
                while (tapped != control && tapped.getParent() instanceof android.view.View) tapped = (android.view.View) tapped.getParent();
                assertTrue(size + ": " + control + " whole and on top", control.getHeight() > 0 && whole(control) && tapped == control);
            }
            // The second row is tapped and then Play, so the second track must be the one that
            // plays.
            tap(window, ((android.widget.ListView) tab.findViewById(ViewIds.audioFilesList)).getChildAt(1));
            tap(window, tab.findViewById(ViewIds.btnPlay));
            idle(1500);
            assertEquals(second.getName(), ((android.widget.TextView) tab.findViewById(ViewIds.tvTitle)).getText().toString());
            // The play bar has moved on from 0, so playback really started.
            assertTrue(((android.widget.SeekBar) tab.findViewById(ViewIds.seekPlay)).getProgress() > 0);
        }
    }

    static String times(android.view.View tab) {
        // The tab's start and end labels joined as "start to end".
        return ((android.widget.TextView) tab.findViewById(ViewIds.startValue)).getText() + " to "
                + ((android.widget.TextView) tab.findViewById(ViewIds.endValue)).getText();
    }

    /** The editor's Audio tab shows the trim start and end of each track chosen, untrimmed or trimmed, and the times follow a thumb dragged. */
    @Test
    public void editorsAudioTabShowsEachChosenTracksTrimTimesAndFollowsADraggedThumb() {
        SetlistItem trimmed = panel.playlist.tracks.get(1);
        // The second track is trimmed to run from 2 s to 3 s and saved before the editor opens.
        trimmed.setStartOffset(2000);
        trimmed.setEndOffset(3000);
        assertTrue(app.database.saveAudioFile(app.database.songs.get(0), trimmed));
        panel.btnManageTracks.performClick();
        SongEditorActivity editor = Robolectric.buildActivity(SongEditorActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        idle(1000);
        android.view.View window = editor.getWindow().getDecorView(), tab = editor.findViewById(ViewIds.editorAudioFragment);
        android.widget.ListView rows = tab.findViewById(ViewIds.audioFilesList);
        // The first row, shown first, has no trim and shows its whole 4 s.
        assertEquals("0:00 to 0:04", times(tab));
        tap(window, rows.getChildAt(1));
        assertEquals("0:02 to 0:03", times(tab));
        tap(window, rows.getChildAt(0));
        assertEquals("0:00 to 0:04", times(tab));

        // The end thumb dragged from 0:04 to 0:01: its time follows, and the trimmed track still shows its own times.
        Rect bar = show(tab.findViewById(ViewIds.seekbarStartEnd));
        // The drag starts 10 dp in from the bar's right end, on the end thumb, and moves to a
        // quarter of the way along the span from left + 10 dp to right − 10 dp; a quarter of 4 s
        // is 1 s.
        float thumb = 10 * editor.getResources().getDisplayMetrics().density;
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, bar.right - thumb, bar.centerY(), 0));
        // Action 2 is ACTION_MOVE; the end label must follow the thumb before it is let go.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, 2, bar.left + thumb + (bar.width() - 2 * thumb) / 4, bar.centerY(), 0));
        assertEquals("0:00 to 0:01", times(tab));
        // ACTION_UP ends the drag at the same point.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, 1, bar.left + thumb + (bar.width() - 2 * thumb) / 4, bar.centerY(), 0));
        idle(100);
        // Picking the trimmed row again shows 0:02 to 0:03, so the drag changed only the times of
        // the track shown at the time.
        tap(window, rows.getChildAt(1));
        assertEquals("0:02 to 0:03", times(tab));
    }
}
