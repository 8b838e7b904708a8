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
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.ui.group.GroupEditorTabActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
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
 * Rows held and drawn with a finger: in the song editor, opened from the reader's Manage Tracks on a song of three PDFs
 * and three tracks, a row drawn over another lands there, a row's REMOVE tapped or the row swiped sideways removes it,
 * and a short tap still selects; in the group editor, a row drawn on a setlist sorted by date moves nothing.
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

    /** The song "Suite": the PDFs Allemande, Courante and Gigue, and a track of each name. */
    @Before
    public void library() throws Exception {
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
            File track = new File(app.getFilesDir(), name + ".mp3");
            Files.write(track.toPath(), new byte[64]);
            draft.annotations.add(new SetlistItem(-1, track.getName(), track.getPath(), 1, 64, 5, 0, 4000, 4000, 0.75f, "", 0, 1.0f));
        }
        save(db, draft);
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
        for (int i = 0; i < 1200 && (readerTracks.getAdapter() == null || readerTracks.getAdapter().getCount() != 3); i++) {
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
        idle(200);
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, toX, toY, 0));
        idle(500);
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
        return song;
    }

    /** The file names of tracks or PDFs, in their order. */
    static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items)
            names.add(new File(item instanceof SetlistItem ? ((SetlistItem) item).getFilePath() : ((PdfHandle) item).getFilePath()).getName());
        return names;
    }

    /** A track drawn from its title down to the foot of the Audio tab's list, where the last track shows, lands last, and Save keeps that order. */
    @Test
    public void trackDrawnDownToTheLastRowLandsThereAndIsSaved() throws Exception {
        SongEditorActivity editor = editor();
        ListView tracks = editor.findViewById(ViewIds.audioFilesList);
        Rect list = shown(tracks);
        Rect title = new Rect();
        tracks.getChildAt(0).findViewById(ViewIds.drag_list_title).getGlobalVisibleRect(title);
        draw(tracks, title.centerX(), title.centerY(), title.centerX(), list.bottom - 2);
        assertEquals(Arrays.asList("Courante.mp3", "Gigue.mp3", "Allemande.mp3"), names(editor.editorManager.song.annotations));
        saveAndWait(editor);
        assertEquals(Arrays.asList("Courante.mp3", "Gigue.mp3", "Allemande.mp3"), names(saved().annotations));
    }

    /** On the Files tab a file's REMOVE tapped, and a file's row swiped sideways, each remove that file, and Save keeps them removed. */
    @Test
    public void fileRemoveTappedOrRowSwipedAwayIsRemovedAndStaysRemovedOnceSaved() throws Exception {
        SongEditorActivity editor = editor();
        editor.selectPage(1);
        idle(1000);
        ListView files = editor.findViewById(ViewIds.filesList);
        tap(files.getChildAt(0).findViewById(ViewIds.click_remove));
        assertEquals(Arrays.asList("Courante.pdf", "Gigue.pdf"), names(editor.editorManager.song.songs));
        Rect row = shown(files.getChildAt(0));
        draw(files, row.left + 10, row.centerY(), row.right - 10, row.centerY());
        assertEquals(Arrays.asList("Gigue.pdf"), names(editor.editorManager.song.songs));
        saveAndWait(editor);
        assertEquals(Arrays.asList("Gigue.pdf"), names(saved().songs));
    }

    /** A short tap on a track's row, away from its REMOVE, selects that track as before, and moves or removes nothing. */
    @Test
    public void shortTapOnATrackSelectsItAndMovesNothing() throws Exception {
        SongEditorActivity editor = editor();
        ListView tracks = editor.findViewById(ViewIds.audioFilesList);
        shown(tracks);
        tap(tracks.getChildAt(1).findViewById(ViewIds.drag_list_title));
        assertEquals(1, editor.editorManager.pager.listAdapter.getSelectedPosition());
        assertEquals(Arrays.asList("Allemande.mp3", "Courante.mp3", "Gigue.mp3"), names(editor.editorManager.song.annotations));
    }

    /** A row drawn on a setlist sorted by date, whose rows aren't in a manual order, moves nothing and says that the list is sorted. */
    @Test
    public void rowDrawnOnASetlistSortedByDateMovesNothingAndSaysItIsSorted() throws Exception {
        Setlist gig = db.createSetlist("Gig");
        for (String title : new String[]{"Bourree", "Sarabande"}) {
            Song draft = new Song();
            draft.title = title;
            draft.addSong(db.songs.get(0).songs.get(0), false);
            save(db, draft);
        }
        for (Song song : new ArrayList<>(db.songs))
            assertTrue(db.addAttachmentTo(gig, song));
        gig.sortOrder = 3;
        assertTrue(db.saveSetlist(gig));
        start();
        ((LibraryGroupPage) main.getMenuController().getTab(2).fragment).showGroupInfo(app.database.setlists.get(0));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        GroupEditorTabActivity groups = Robolectric.buildActivity(GroupEditorTabActivity.class, intent).setup().get();
        idle(1000);
        ListView songs = groups.findViewById(ViewIds.groupSongList);
        List<String> before = new ArrayList<>();
        for (int i = 0; i < songs.getCount(); i++)
            before.add(String.valueOf(songs.getItemAtPosition(i)));
        Rect first = shown(songs.getChildAt(0)), last = shown(songs.getChildAt(2));
        draw(songs, first.centerX(), first.centerY(), last.centerX(), last.centerY());
        for (int i = 0; i < songs.getCount(); i++)
            assertEquals(before.get(i), String.valueOf(songs.getItemAtPosition(i)));
        assertEquals(groups.getString(StringResourceIds.modify_alpha_sort),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
