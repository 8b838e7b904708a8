/*
 * Builds an empty library, saves a song on a new two-page PDF from a fresh song editor, reopens it
 * by its SongId and turns its first page right, then checks that rotation after a page-order
 * change, a crop round trip and device turns. rotatedFirstPage sets the shared app and screen
 * fields, so it runs first in each test; save polls the editor until it finishes, and
 * savedRotations reads the stored rotations through a second SongDatabase rather than the editor's
 * in-memory song.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quabevel.mobilesheetspro.adapter.CropViewPager;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.AnnotationCache;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.ReaderViewJobsTest;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.ui.activities.CropActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** A page rotated in the song editor keeps its rotation through a page-order change and a crop, and is saved with it. */
@RunWith(RobolectricTestRunner.class)
public class EditorRotationJobsTest {
    /**
     * Set by rotatedFirstPage and reused by savedRotations to open its own database.
     */
    CoreApplication app;

    /**
     * Runs only tasks already due on the main looper, without moving the clock; the polling loops
     * pair it with sleeps so the app's other threads can post their results.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Controller of the latest editor; the device-turn test passes it to ReaderViewJobsTest.turn
     * and reads screen.get() afterwards, in case the turn replaced the activity.
     */
    org.robolectric.android.controller.ActivityController<SongEditorActivity> screen;

    SongEditorActivity editor(Intent intent) {
        screen = Robolectric.buildActivity(SongEditorActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    /**
     * Polls up to 1500 × 20 ms (about 30 s) for the editor to finish after save(false); a timeout
     * fails no assertion here, so later checks catch it.
     */
    void save(SongEditorActivity activity) throws Exception {
        activity.save(false);
        for (int i = 0; i < 1500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** A song on a two-page PDF saved from a new song's editor, opened again from the library and its first page turned right once in the Files tab. */
    SongEditorActivity rotatedFirstPage() throws Exception {
        // Deletes the database file and rebuilds the app's database and annotation cache, wiring
        // the cache into both, so the only song afterwards is the one saved below.
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        app.deleteDatabase(AppSettings.databaseFile);
        app.database = new SongDatabase(app, null);
        new DatabaseHelper(app, app.database, new DatabaseOptions());
        assertTrue(app.database.reloadAll());
        app.annotationCache = new AnnotationCache(app, app.database.getExtraBitmapPaths());
        app.database.annotationCache = app.annotationCache;
        // Two blank pages, so a page order of "2,1" has something to swap.
        File file = new File(app.getFilesDir(), "etude.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(file);
        }
        SongEditorActivity activity = editor(new Intent());
        activity.editorManager.addDocumentFile(file.getAbsolutePath(), file.getAbsolutePath());
        activity.editorManager.editorFragment.titleEdit.setText("Etude");
        // Advances the main looper's clock by a second so delayed work posted after adding the
        // file runs before the save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(activity);
        // songs.get(0) is the song just saved, since the database started empty.
        activity = editor(new Intent().putExtra(SongEditorActivity.EXTRA_PREFIX + "SongId", app.database.songs.get(0).index));
        activity.selectPage(1);
        idle();
        activity.editorManager.filesFragment.rotateRightOneButton.performClick();
        // Waits up to about 30 s for page 0's rotation to leave 0; the assertion then requires
        // exactly 90.
        for (int i = 0; i < 1500 && activity.editorManager.song.pages.get(0).rotation == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(90, activity.editorManager.song.pages.get(0).rotation);
        return activity;
    }

    /** Saves the song and reads its pages' rotations back from the library. */
    int[] savedRotations(SongEditorActivity activity) throws Exception {
        save(activity);
        // A fresh database that loadSongData fills from storage, so the rotations come from what
        // was saved.
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        Song saved = db.songs.get(0);
        db.loadSongData(saved);
        return new int[]{saved.pages.get(0).rotation, saved.pages.get(1).rotation};
    }

    @Test
    public void rotationMovesWithItsPageWhenThePageOrderChanges() throws Exception {
        SongEditorActivity activity = rotatedFirstPage();
        EditText field = activity.editorManager.filesFragment.pageOrderEditText;
        // A lone ACTION_UP at (0,0) is expected to open the page-order dialog, which is then
        // fetched as the latest dialog.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.orderEditText)).setText("2,1");
        // Lets 300 ms of delayed work run, such as a text watcher on the order field, before OK is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(90, activity.editorManager.song.pages.get(1).rotation);
        // After "2,1" the rotated page is second: {0, 90}.
        assertArrayEquals(new int[]{0, 90}, savedRotations(activity));
    }

    @Test
    public void editorTurnedWithTheDeviceIsMadeAnewOnTheSameSong() throws Exception {
        rotatedFirstPage();
        // Turns to landscape and back; the title must survive each recreation, with the qualifier
        // as the failure message.
        for (String orientation : new String[]{"+land", "+port"}) {
            ReaderViewJobsTest.turn(screen, orientation);
            assertEquals(orientation, "Etude", screen.get().editorManager.editorFragment.titleEdit.getText().toString());
        }
    }

    /**
     * One gesture of down, move and up, at event times 0, 10 and 20 ms sharing down time 0.
     */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void rotationIsKeptThroughACrop() throws Exception {
        SongEditorActivity activity = rotatedFirstPage();
        activity.editorManager.filesFragment.cropButton.performClick();
        // The editor only starts the crop screen for result; the test builds CropActivity from
        // that intent and hands its result back itself.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        // Waits up to about 30 s until the editor's first page has a non-zero right crop edge.
        for (int i = 0; i < 1500 && activity.editorManager.song.pages.get(0).crop.right == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        CropViewPager pager = (CropViewPager) ((ViewGroup) cropper.findViewById(ViewIds.songRenderLayout)).getChildAt(0);
        View page = pager.getDisplayedView();
        // Drags from one pixel inside the shown page's top-left corner to 40 pixels in, changing
        // the crop.
        drag(pager, page.getLeft() + 1, page.getTop() + 1, page.getLeft() + 40, page.getTop() + 40);
        assertTrue(shadowOf(cropper).clickMenuItem(ViewIds.ab_done));
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        assertEquals(90, activity.editorManager.song.pages.get(0).rotation);
        // A crop moves no pages, so the 90 stays on the first: {90, 0}.
        assertArrayEquals(new int[]{90, 0}, savedRotations(activity));
    }
}
