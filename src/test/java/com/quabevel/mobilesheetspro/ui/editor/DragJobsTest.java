package com.quabevel.mobilesheetspro.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.actions.LibraryGroupPage;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.ui.group.GroupEditorTabActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows held and drawn with a finger at 320x470 dp, on a song of three PDFs, six tracks and eight MIDI commands: in the song
 * editor, opened from the reader's Manage Tracks, a row drawn by its handle over another lands there, a row's REMOVE tapped
 * or the row swiped sideways removes it, a short tap still selects and a long press still shows the file; a flick on the
 * rows of each list, in the editor, the reader's setlist and track lists and the group editor (a setlist of 25 songs),
 * scrolls to the last row and moves nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DragJobsTest {
    CoreApplication app;
    SongDatabase db;
    MainActivity main;

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    SongDatabase open() {
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        return db;
    }

    Song save(SongDatabase db, Song draft) {
        return db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, draft.annotations, draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
    }

    static final List<String> TRACKS = Arrays.asList("Allemande.mp3", "Courante.mp3", "Gigue.mp3", "Bourree.mp3", "Sarabande.mp3", "Minuet.mp3");

    /** The song "Suite" (paid, so that the library loads past eight songs): the PDFs Allemande, Courante and Gigue, six tracks and eight MIDI commands. */
    @Before
    public void library() throws Exception {
        AppSettings.statusFlags = 0x6;
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        db = open();
        Song draft = new Song();
        draft.title = "Suite";
        for (String name : new String[]{"Allemande", "Courante", "Gigue"}) {
            File pdf = new File(app.getFilesDir(), name + ".pdf");
            try (PDDocument doc = new PDDocument()) {
                doc.addPage(new PDPage());
                doc.save(pdf);
            }
            draft.addSong(new PdfHandle(pdf.getPath(), 0, 1, "1", pdf.length(), pdf.lastModified()), false);
        }
        for (String name : TRACKS) {
            File track = new File(app.getFilesDir(), name);
            Files.write(track.toPath(), new byte[64]);
            draft.annotations.add(new SetlistItem(-1, track.getName(), track.getPath(), 1, 64, 5, 0, 4000, 4000, 0.75f, "", 0, 1.0f));
        }
        Song suite = save(db, draft);
        for (int i = 0; i < 8; i++)
            assertTrue(db.saveMidiCommand(new MidiTrigger("", -1, 1, 0, 0, 10 + i, 0, 90, 0, false, false, false, false, true, "", ""), suite));
    }

    @After
    public void unpaid() {
        AppSettings.statusFlags = 0;
    }

    /** The setlist "Gig": Suite, then 24 more songs of its first PDF, "Tune 02" to "Tune 25". */
    Setlist gig() {
        Setlist gig = db.createSetlist("Gig");
        assertTrue(db.addAttachmentTo(gig, db.songs.get(0)));
        for (int i = 2; i <= 25; i++) {
            Song draft = new Song();
            draft.title = String.format("Tune %02d", i);
            draft.addSong(db.songs.get(0).songs.get(0), false);
            assertTrue(db.addAttachmentTo(gig, save(db, draft)));
        }
        return gig;
    }

    void start() throws Exception {
        db.closeDatabase();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 1200 && main.getMenuController() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The song shown in the reader, and the song editor that its audio panel's Manage Tracks opens (on the Audio tab). */
    SongEditorActivity editor() throws Exception {
        start();
        main.getMainController().displaySong(app.database.songs.get(0), 0);
        ListView readerTracks = main.findViewById(ViewIds.lvTracks);
        for (int i = 0; i < 1200 && (readerTracks.getAdapter() == null || readerTracks.getAdapter().getCount() != TRACKS.size()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        main.findViewById(ViewIds.btnManageTracks).performClick();
        SongEditorActivity editor = Robolectric.buildActivity(SongEditorActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle(1000);
        return editor;
    }

    /** Where the view shows in its window, scrolled on screen first. */
    Rect shown(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle(100);
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        return shown;
    }

    /** A finger down at the first point of the view's window, moved in eight steps to the second, held there and lifted. */
    void draw(View view, int fromX, int fromY, int toX, int toY) {
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 8; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 8f, fromY + (toY - fromY) * i / 8f, 0));
            idle(20);
        }
        idle(1500);
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 1700, MotionEvent.ACTION_UP, toX, toY, 0));
        idle(500);
    }

    /** A row drawn by its handle, from its middle to the point of the list's window. */
    void drawByHandle(ListView list, int row, int toY) {
        Rect handle = shown(list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(ViewIds.drag_handle));
        draw(list, handle.centerX(), handle.centerY(), handle.centerX(), toY);
    }

    /** Quick flicks up the middle of the list, from its foot to its top, until its last row shows (40 at most). */
    void flickToTheEnd(ListView list) {
        Rect at = shown(list);
        assertTrue("the last row starts out of sight", list.getLastVisiblePosition() < list.getCount() - 1);
        for (int n = 0; n < 40 && list.getLastVisiblePosition() < list.getCount() - 1; n++) {
            long down = SystemClock.uptimeMillis();
            View window = list.getRootView();
            window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.centerX(), at.bottom - 4, 0));
            for (int i = 1; i <= 4; i++)
                window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, at.centerX(),
                        at.bottom - 4 - (at.height() - 8) * i / 4f, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.centerX(), at.top + 4, 0));
            idle(1000);
        }
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
    }

    /** The texts of the list's rows, in their order. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add(String.valueOf(list.getItemAtPosition(i)));
        return rows;
    }

    /** A short tap on the middle of the view. */
    void tap(View view) {
        Rect at = shown(view);
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        idle(500);
    }

    void saveAndWait(SongEditorActivity editor) throws Exception {
        editor.save(false);
        for (int i = 0; i < 1200 && !editor.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    Song saved() {
        SongDatabase db = open();
        Song song = db.songs.get(0);
        db.loadSongData(song);
        db.closeDatabase();
        return song;
    }

    /** The file names of tracks or PDFs, in their order. */
    static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items)
            names.add(new File(item instanceof SetlistItem ? ((SetlistItem) item).getFilePath() : ((PdfHandle) item).getFilePath()).getName());
        return names;
    }

    /** A track drawn by its handle down to the foot of the Audio tab's list, held there till the last track shows, lands last, and Save keeps that order. */
    @Test
    public void trackDrawnByItsHandleDownToTheLastRowLandsThereAndIsSaved() throws Exception {
        SongEditorActivity editor = editor();
        ListView tracks = editor.findViewById(ViewIds.audioFilesList);
        drawByHandle(tracks, 0, shown(tracks).bottom - 2);
        List<String> moved = new ArrayList<>(TRACKS.subList(1, 6));
        moved.add(TRACKS.get(0));
        assertEquals(moved, names(editor.editorManager.song.annotations));
        saveAndWait(editor);
        assertEquals(moved, names(saved().annotations));
    }

    /**
     * On the Files tab a long press on a file shows its name, a file's REMOVE tapped and a file's row swiped sideways each
     * remove that file, and Save keeps them removed.
     */
    @Test
    public void fileLongPressedShowsItsNameAndRemoveTappedOrRowSwipedAwayIsRemovedAndStaysRemovedOnceSaved() throws Exception {
        SongEditorActivity editor = editor();
        editor.selectPage(1);
        idle(1000);
        ListView files = editor.findViewById(ViewIds.filesList);
        Rect row = shown(files.getChildAt(0));
        long down = SystemClock.uptimeMillis();
        files.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.centerX(), row.centerY(), 0));
        idle(1500);
        files.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, row.centerX(), row.centerY(), 0));
        idle(500);
        android.app.AlertDialog named = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(named.isShowing());
        assertTrue(String.valueOf(shadowOf(named).getTitle()).endsWith("Allemande.pdf"));
        named.dismiss();
        tap(files.getChildAt(0).findViewById(ViewIds.click_remove));
        assertEquals(Arrays.asList("Courante.pdf", "Gigue.pdf"), names(editor.editorManager.song.songs));
        row = shown(files.getChildAt(0));
        draw(files, row.left + 10, row.centerY(), row.right - 10, row.centerY());
        assertEquals(Arrays.asList("Gigue.pdf"), names(editor.editorManager.song.songs));
        saveAndWait(editor);
        assertEquals(Arrays.asList("Gigue.pdf"), names(saved().songs));
    }

    /** A short tap on a track's row, away from its handle and REMOVE, selects that track as before, and moves or removes nothing. */
    @Test
    public void shortTapOnATrackSelectsItAndMovesNothing() throws Exception {
        SongEditorActivity editor = editor();
        ListView tracks = editor.findViewById(ViewIds.audioFilesList);
        shown(tracks);
        tap(tracks.getChildAt(1).findViewById(ViewIds.drag_list_title));
        assertEquals(1, editor.editorManager.audioFragment.listAdapter.getSelectedPosition());
        assertEquals(TRACKS, names(editor.editorManager.song.annotations));
    }

    /** On the MIDI tab, REMOVE tapped on the selected command leaves the next one selected, and Edit opens that one. */
    @Test
    public void selectedMidiCommandRemovedLeavesEditOnTheNextOne() throws Exception {
        SongEditorActivity editor = editor();
        editor.selectPage(3);
        idle(1000);
        ListView commands = editor.findViewById(ViewIds.midiCommandList);
        tap(commands.getChildAt(0).findViewById(ViewIds.click_remove));
        assertEquals(7, editor.editorManager.song.links.size());
        editor.editorManager.midiFragment.editButton.performClick();
        idle(500);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("11", ((android.widget.EditText) dialog.findViewById(ViewIds.editMidiNum)).getText().toString());
    }

    /** Flicks on the rows of the Audio, Files and MIDI tabs' lists scroll each to its last row, and the song's order stays. */
    @Test
    public void flicksOnTheEditorsAudioFilesAndMidiRowsScrollToTheLastRowAndMoveNothing() throws Exception {
        SongEditorActivity editor = editor();
        flickToTheEnd(editor.findViewById(ViewIds.audioFilesList));
        editor.selectPage(1);
        idle(1000);
        flickToTheEnd(editor.findViewById(ViewIds.filesList));
        editor.selectPage(3);
        idle(1000);
        ListView commands = editor.findViewById(ViewIds.midiCommandList);
        List<String> listed = rows(commands);
        flickToTheEnd(commands);
        assertEquals(listed, rows(commands));
        assertEquals(TRACKS, names(editor.editorManager.song.annotations));
        assertEquals(Arrays.asList("Allemande.pdf", "Courante.pdf", "Gigue.pdf"), names(editor.editorManager.song.songs));
    }

    /**
     * In the reader showing the setlist of 25 songs, flicks on the audio panel's six tracks scroll to the last one and the
     * saved order stays; with the panel hidden, flicks on the setlist window's rows scroll it to its last row, with the
     * setlist's order, the song shown and SAVE as they were.
     */
    @Test
    public void flicksOnTheReadersTrackAndSetlistRowsScrollToTheLastRowAndMoveNothing() throws Exception {
        gig();
        start();
        main.getMainController().displaySetlist(app.database.setlists.get(0), 0, 0);
        ListView tracks = main.findViewById(ViewIds.lvTracks);
        for (int i = 0; i < 1200 && (tracks.getAdapter() == null || tracks.getAdapter().getCount() != TRACKS.size()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        app.layoutEngine.getOverlayController().show();
        for (int i = 0; i < 3 && !tracks.isShown(); i++) {
            main.findViewById(ViewIds.btnSwitchLayout).performClick();
            idle(500);
        }
        List<String> listed = rows(tracks);
        flickToTheEnd(tracks);
        assertEquals(listed, rows(tracks));
        assertEquals(TRACKS, names(saved().annotations));

        main.findViewById(ViewIds.btnHidePlayer).performClick();
        main.findViewById(ViewIds.btnSetlist).performClick();
        idle(500);
        ListView setlist = app.layoutEngine.getScrollController().getListView();
        List<String> order = rows(setlist);
        assertEquals(25, order.size());
        flickToTheEnd(setlist);
        assertEquals(order, rows(setlist));
        assertEquals("Suite", app.layoutEngine.getCurrentSong().title);
        assertTrue(!app.layoutEngine.getScrollController().getView().findViewById(ViewIds.btnSaveSetlist).isEnabled());
    }

    /**
     * In the group editor on the setlist of 25 songs, flicks on the rows scroll to the last row and leave the order as it was;
     * row 25 drawn by its handle up to the list's top, held till the first row shows, lands first, and Save stores that order.
     */
    @Test
    public void groupEditorRowsFlickToTheLastRowUnchangedAndARowDrawnByItsHandleLandsAndIsSaved() throws Exception {
        gig();
        start();
        ((LibraryGroupPage) main.getMenuController().getTab(2).fragment).showGroupInfo(app.database.setlists.get(0));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        GroupEditorTabActivity groups = Robolectric.buildActivity(GroupEditorTabActivity.class, intent).setup().get();
        idle(1000);
        ListView songs = groups.findViewById(ViewIds.groupSongList);
        List<String> order = rows(songs);
        flickToTheEnd(songs);
        assertEquals(order, rows(songs));

        drawByHandle(songs, 24, shown(songs).top + 2);
        List<String> moved = new ArrayList<>(order);
        moved.add(0, moved.remove(24));
        assertEquals(moved, rows(songs));
        groups.onBackPressed();
        idle(500);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 1200 && !groups.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SongDatabase back = open();
        List<String> saved = new ArrayList<>();
        for (Song song : back.setlists.get(0).getSongs())
            saved.add(song.title);
        back.closeDatabase();
        assertEquals(Arrays.asList("Tune 25", "Suite", "Tune 02"), saved.subList(0, 3));
        assertEquals(25, saved.size());
    }
}
