/*
 * Drives MainActivity and SongEditorActivity under Robolectric. Helpers advance the main looper's
 * clock, poll a condition while pending main-thread work runs, fetch the newest dialog, and write
 * blank one-page PDFs into the app's files folder. The audio test stores a song with a PDF and two
 * eight-second tracks, builds an audio smart button through dialogs, and taps it four times across
 * chooser round trips and a reopen, expecting Outro near three seconds each time. The editor tests
 * start from a fresh library via newSongEditor, rotate the screen with ReaderViewJobsTest.turn,
 * then check either the saved song or where the Files tab places its views. Each test sets app
 * before pdf() uses it.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.ui.audio.MediaPlayerPanel;
import com.quabevel.mobilesheetspro.ui.common.AutoCompleteMultiInputBox;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.LocalFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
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

/** An audio smart button plays its track from its start time, also after the reader showed another screen; the song editor keeps its unsaved edits through a turn, and its Files tab lays itself out for the screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioButtonEditorTurnJobsTest {
    /**
     * Every media-player shadow reports this duration, and both tracks are built with it as their
     * length and end offset.
     */
    static final int TRACK_MS = 8000;
    /**
     * pdf() reads this field, so a test must assign it before writing any PDF.
     */
    CoreApplication app;

    /**
     * Runs the main-looper tasks that fall due within ms and moves the shadow clock forward by
     * that amount.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls up to 1200 times with 25 ms sleeps, about 30 seconds, and drains the main looper after
     * each sleep. If the condition never holds it returns quietly, leaving the caller's later
     * assertions to fail.
     */
    void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The cast fails if the most recent dialog is not an AlertDialog.
     */
    static AlertDialog lastDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Overwrites any file of that name with a blank single-page PDF.
     */
    File pdf(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    @Test
    public void audioButtonPlaysItsTrackFromItsStartTimeWhetherCurrentOrNot() throws Exception {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each data source reports an 8000 ms duration and no preparation delay, so playback runs
        // only on the looper clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        db.reloadAll();
        Song draft = new Song();
        draft.title = "Tune";
        draft.addSong(new PdfHandle(pdf("Tune.pdf").getPath(), 0, 1, "1", 100, 5), false);
        for (String name : new String[]{"Intro", "Outro"}) {
            File file = new File(app.getFilesDir(), name + ".wav");
            // The 64 zero bytes are never played as audio; the track's duration comes from the
            // media info above.
            java.nio.file.Files.write(file.toPath(), new byte[64]);
            SetlistItem track = new SetlistItem(-1, name, file.getPath(), 1, 64, 0, 0, TRACK_MS, TRACK_MS, 0.75f, "", 0, 1.0f);
            track.setEndOffset(TRACK_MS);
            draft.annotations.add(track);
        }
        // Only the draft's files, annotations (which include the two tracks) and pages are passed;
        // the other categories are empty lists in their fixed argument positions.
        db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, draft.annotations, draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
        db.closeDatabase();
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        // A non-null menu controller marks the end of startup, which must finish before
        // displaySong.
        waitFor(() -> activity.getMenuController() != null);
        activity.getMainController().displaySong(app.database.songs.get(0), 0);
        SheetViewController reader = app.layoutEngine;
        MediaPlayerPanel panel = reader.getAudioPlayer();
        // The page must have drawn content and the panel must hold a current track before the
        // overlay and smart buttons are used.
        waitFor(() -> reader.getPageViewAt(0) != null && reader.getPageViewAt(0).hasImageContent() && panel.getCurrentTrack() != null);
        reader.getOverlayController().show();
        idle(100);

        // A button for Outro at 0:03, made in the smart-button dialog and placed on the page.
        activity.findViewById(ViewIds.btnSmartButtons).performClick();
        idle(100);
        // Each step waits 100 ms so the dialog it opens becomes the latest one before the next
        // lookup.
        reader.getAnnotationController().getView().findViewById(ViewIds.btnAddButton).performClick();
        idle(100);
        ((Spinner) lastDialog().findViewById(ViewIds.spinnerAction)).setSelection(13, false);
        idle(100);
        ((Spinner) lastDialog().findViewById(ViewIds.spinnerAudioFile)).setSelection(1, false);
        idle(100);
        // The reference is kept because the time picker opened next becomes the latest dialog.
        AlertDialog smartButton = lastDialog();
        // A bare ACTION_UP on the start-time field opens the time picker that lastDialog returns
        // next.
        smartButton.findViewById(ViewIds.editStartTime).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(100);
        ((com.quabevel.mobilesheetspro.ui.views.NumberPicker) lastDialog().findViewById(ViewIds.secondsPicker)).setValue(3);
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The picker's 3 seconds come back into the field formatted as minutes:seconds.
        assertEquals("0:03", ((android.widget.EditText) smartButton.findViewById(ViewIds.editStartTime)).getText().toString());
        smartButton.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        SmartButtons buttons = reader.getOverlayController().getSmartButtons();
        PageView page = reader.getPageViewAt(0);
        // A touch-down at (200, 200) is claimed, so the new button sits at that point.
        assertTrue(buttons.handleTouchDown(200, 200, page));

        // Tapped while Intro plays, then again while Outro plays, each time after an Open File button's
        // FILE showed the file chooser and Back left it; then again after Back to the library and the
        // song opened anew (Intro current), and once more (Outro current): Outro from 0:03 each time.
        activity.findViewById(ViewIds.btnPlay).performClick();
        idle(1000);
        for (int tap = 0; tap < 4; tap++) {
            if (tap < 2) {
                reader.getAnnotationController().getView().findViewById(ViewIds.btnAddButton).performClick();
                idle(100);
                ((Spinner) lastDialog().findViewById(ViewIds.spinnerAction)).setSelection(9, false);
                idle(100);
                lastDialog().findViewById(ViewIds.btnFile).performClick();
                // Pausing then stopping matches leaving for the chooser; receiving a cancelled
                // result with no data, then restart and resume, matches pressing Back in it.
                screen.pause().stop();
                shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
                screen.restart().resume();
                // The dialog is cancelled, so no second button is added.
                lastDialog().cancel();
            } else if (tap == 2) {
                reader.getOverlayController().hide();
                activity.onBackPressed();
                activity.getMainController().displaySong(app.database.songs.get(0), 0);
            }
            idle(2000); // the reader's animations move the looper clock, which the player shadow plays by
            // A reopened song's page arrives from a background thread, so the wait ends only once
            // the page shows the reader's current song.
            waitFor(() -> !reader.isBusy() && page.getPageData().source == reader.getCurrentSong()); // the reader settles: a reopened song's page comes from a background thread
            assertTrue(buttons.handleLongPress(200, 200, page));
            assertTrue(buttons.handleTouchDown(200, 200, page));
            // Waits up to 60 steps of 50 ms, three seconds of looper time, for the switch to
            // Outro.
            for (int i = 0; i < 60 && !panel.getCurrentTrack().getTitle().equals("Outro"); i++)
                idle(50);
            idle(100);
            assertEquals("Outro", panel.getCurrentTrack().getTitle());
            int position = panel.getActivePlayer().getPosition();
            // The position must be at least the 3000 ms start and at most half a second beyond it,
            // so a play from zero or a resumed earlier position fails.
            assertTrue("tap " + tap + " at " + position, position >= 3000 && position < 3500);
            // Outro keeps playing for a second, so the next pass taps while Outro is current.
            idle(1000);
        }
        activity.findViewById(ViewIds.btnPause).performClick();
        idle(100);
        // Pausing must leave the panel with nothing actively playing.
        assertFalse(panel.isActivelyPlaying());
    }

    /** A new song's editor on an empty library. */
    org.robolectric.android.controller.ActivityController<SongEditorActivity> newSongEditor() {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        com.quabevel.mobilesheetspro.settings.StorageSettings.storageDir = app.getFilesDir().getPath(); // the library's storage folder: its own, not one an earlier test left
        // A fresh database replaces whatever app.database an earlier test left behind.
        app.database = new SongDatabase(app, null);
        new DatabaseHelper(app, app.database, new DatabaseOptions());
        assertTrue(app.database.reloadAll());
        // The annotation cache is built from the reloaded database's extra bitmap paths. It is set
        // on both the app and the database so that they share one instance.
        app.annotationCache = new AnnotationCache(app, app.database.getExtraBitmapPaths());
        app.database.annotationCache = app.annotationCache;
        org.robolectric.android.controller.ActivityController<SongEditorActivity> screen =
                Robolectric.buildActivity(SongEditorActivity.class, new Intent()).setup();
        idle(100);
        return screen;
    }

    @Test
    public void editorTurnedThereAndBackKeepsItsUnsavedFieldsAndFiles() throws Exception {
        org.robolectric.android.controller.ActivityController<SongEditorActivity> screen = newSongEditor();
        SongEditorActivity editor = screen.get();
        ((EditText) editor.findViewById(ViewIds.titleEdit)).setText("Nardis");
        ((AutoCompleteMultiInputBox) editor.findViewById(ViewIds.inputBoxArtists)).getEditText().setText("Bill Evans");
        editor.selectPage(1);
        idle(1000);
        editor.findViewById(ViewIds.btnFolder).performClick();
        // The folder button starts the file chooser for a result. Replying RESULT_OK with two
        // LocalFile entries under EXTRA_RESULTS stands for picking two PDFs.
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        ArrayList<LocalFile> picked = new ArrayList<>();
        picked.add(new LocalFile(pdf("nardis-1.pdf")));
        picked.add(new LocalFile(pdf("nardis-2.pdf")));
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity.EXTRA_RESULTS, picked));
        idle(1000);

        // Turning to landscape and then back to portrait leaves the editor upright, with the
        // unsaved edits expected to survive both turns.
        for (String orientation : new String[]{"+land", "+port"})
            ReaderViewJobsTest.turn(screen, orientation);
        // Saving goes through the controller's current activity, so the checks apply to whatever
        // instance the turns left.
        SongEditorActivity turned = screen.get();
        turned.actionBarManager.selectItem(turned.actionBarManager.mainMenu.findItem(ViewIds.ab_save));
        // Saving finishes the activity; the result code is read only after that.
        waitFor(turned::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
        Song saved = app.database.songs.get(0);
        // loadSongData fills saved.songs; a size of 2 means both picked PDFs were kept.
        app.database.loadSongData(saved);
        assertEquals("Nardis", saved.title);
        assertEquals(2, saved.songs.size());
        // The artist typed into the editor becomes the library's first artist.
        assertEquals("Bill Evans", app.database.artists.get(0).getTitle());
    }

    /**
     * The rectangle is in window coordinates and is empty when no part of the view shows.
     */
    static android.graphics.Rect shown(android.view.View view) {
        android.graphics.Rect rect = new android.graphics.Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    @Test
    public void filesTabOpenedOrTurnedIntoLandscapeShowsItsFilesBesideThePreviewAndStacksThemInPortrait() throws Exception {
        // The qualifier is set before the activity is built, so the editor starts in landscape.
        RuntimeEnvironment.setQualifiers("+land"); // 470x320 px
        org.robolectric.android.controller.ActivityController<SongEditorActivity> screen = newSongEditor();
        File file = pdf("nardis.pdf");
        screen.get().editorManager.addDocumentFile(file.getPath(), file.getPath());
        screen.get().selectPage(1);
        idle(1000);
        // An empty string means no turn, so the first pass checks the starting landscape; the
        // passes after it turn to portrait and back.
        for (String orientation : new String[]{"", "+port", "+land"}) {
            if (!orientation.isEmpty())
                ReaderViewJobsTest.turn(screen, orientation);
            SongEditorActivity editor = screen.get();
            android.graphics.Rect files = shown(editor.findViewById(ViewIds.filesListLayout));
            android.graphics.Rect preview = shown(editor.findViewById(ViewIds.previewLayout));
            // Side by side means the files block ends at or before the preview's left edge and
            // their tops line up.
            boolean beside = files.right <= preview.left && files.top == preview.top;
            // Landscape passes must be side by side and the portrait pass must not be.
            assertEquals(orientation, !orientation.equals("+port"), beside);
            // When not side by side, the files block must end at or above the preview's top,
            // stacked above it.
            assertTrue(orientation, beside || files.bottom <= preview.top);
            // The first file row must show at least partly on screen.
            assertFalse(orientation, shown(((android.widget.ListView) editor.findViewById(ViewIds.filesList)).getChildAt(0)).isEmpty());
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void filesTabShowsEveryControlWholeOnAPhoneScreenBothWaysRound() throws Exception {
        org.robolectric.android.controller.ActivityController<SongEditorActivity> screen = newSongEditor(); // 320x470 dp
        for (String name : new String[]{"one.pdf", "two.pdf", "three.pdf"}) {
            File file = pdf(name);
            screen.get().editorManager.addDocumentFile(file.getPath(), file.getPath());
        }
        screen.get().selectPage(1);
        idle(1000);
        // "portrait" is only a label: only names starting with + cause a turn, so the first pass
        // checks the starting orientation.
        for (String orientation : new String[]{"portrait", "+land"}) {
            if (orientation.startsWith("+"))
                ReaderViewJobsTest.turn(screen, orientation);
            SongEditorActivity editor = screen.get();
            // The failure message carries the control's resource entry name, so a failing control
            // is named.
            for (int id : new int[]{ViewIds.btnFolder, ViewIds.btnChooser, ViewIds.btnCamera, ViewIds.btnCloud, ViewIds.btnAddBlank,
                    ViewIds.btnRotateLeft, ViewIds.btnRotateLeftOne, ViewIds.btnRotateRightOne, ViewIds.btnRotateRight,
                    ViewIds.autoCropButton, ViewIds.resetCropButton, ViewIds.pageOrderEdit, ViewIds.btnGoPrev, ViewIds.btnCrop})
                assertTrue(orientation + " " + editor.getResources().getResourceEntryName(id), com.quabevel.mobilesheetspro.ui.audio.AudioJobsTest.whole(editor.findViewById(id)));
            assertTrue(orientation + " first file row", com.quabevel.mobilesheetspro.ui.audio.AudioJobsTest.whole(((android.widget.ListView) editor.findViewById(ViewIds.filesList)).getChildAt(0)));
        }
    }
}
