/*
 * Builds a one-song library, joins it to CoreApplication, and opens AnnotationsActivity on the
 * song's first page to draw, type, stamp, erase, undo and save marks. Touches go straight to the
 * drawing view's onTouchEvent, and savedAnnotations closes and reopens the database so each check
 * reads what was stored, not what the editor holds in memory. Because that reopen replaces db,
 * openEditorAgain rejoins the new database to the app before building another editor. Further
 * tests write a stroke into a real PDF and render saved marks into a bitmap.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.AnnotationCache;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** The annotation editor screen: opened on a song's page, a drawn stroke is saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class AnnotJobsTest {
    /**
     * reloadAll must succeed, so a failed load stops the test here rather than later on an empty
     * song list.
     */
    private SongDatabase open(Context context) {
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        return db;
    }

    /**
     * Down and event times are both now, and the event is recycled once the view has handled it.
     */
    private static void touch(AnnotationsActivity.DrawingView v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    /**
     * Set by openEditor and replaced by savedAnnotations; openEditorAgain reads both.
     */
    private CoreApplication app;
    private SongDatabase db;

    /** A library with one song, joined to the app as CoreApplication.setupDatabase joins it; the editor opened on its first page. */
    private AnnotationsActivity openEditor() {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        // Deleting the database file and clearing statusFlags gives each test an empty library,
        // with storage under the app's files dir.
        app.deleteDatabase(AppSettings.databaseFile);
        AppSettings.statusFlags = 0;
        StorageSettings.storageDir = app.getFilesDir().getPath();
        db = open(app);
        Song draft = new Song();
        draft.title = "Nocturne";
        // The PDF at this path exists only in the test that writes it before opening the editor.
        draft.addSong(new PdfHandle(app.getFilesDir() + "/Nocturne.pdf", 0, 1, "1", 100, 5), false);
        Song song = db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
        // App, database and one shared AnnotationCache are joined so the editor finds the song by
        // id and saves through the same cache.
        app.database = db;
        app.annotationCache = new AnnotationCache(app, db.getExtraBitmapPaths());
        db.annotationCache = app.annotationCache;
        return openEditorAgain();
    }

    private AnnotationsActivity openEditorAgain() {
        // savedAnnotations swaps db for a fresh open, so the app and cache are pointed at it again
        // before the editor reads the song.
        app.database = db;
        db.annotationCache = app.annotationCache;
        Intent intent = new Intent(app, AnnotationsActivity.class)
                .putExtra(AnnotationsActivity.EXTRA_SONG_ID, db.songs.get(0).index).putExtra(AnnotationsActivity.EXTRA_PAGE, 0);
        return Robolectric.buildActivity(AnnotationsActivity.class, intent).setup().get();
    }

    /** The first page's annotations as the library holds them, read from a fresh open. */
    private ArrayList<Annotation> savedAnnotations() {
        // Closing and reopening drops the editor's in-memory objects; loadAnnotations fills the
        // first page from storage, and a page with no marks stays null, which gives an empty list.
        db.closeDatabase();
        db = open(app);
        Song loaded = db.songs.get(0);
        assertTrue(db.loadAnnotations(loaded, new Object[]{loaded.index}));
        ArrayList<Annotation> found = new ArrayList<>();
        if (loaded.getPage(0).annotations != null)
            for (Annotation a : loaded.getPage(0).annotations) found.add(a);
        return found;
    }

    /**
     * Coordinates come in x,y pairs: the first is the down, the last the up, and any between are
     * moves, so 10,10,30,40,50,60 gives down (10,10), move (30,40), up (50,60); at least two pairs
     * are needed.
     */
    private static void stroke(AnnotationsActivity activity, float... xy) {
        activity.findViewById(ViewIds.btnDrawTop).performClick();
        touch(activity.drawingView, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length - 2; i += 2) touch(activity.drawingView, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(activity.drawingView, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private static void tap(AnnotationsActivity activity, int tool, float x, float y) {
        // Picks the tool, then a down and up at one point places its mark there.
        activity.findViewById(tool).performClick();
        touch(activity.drawingView, MotionEvent.ACTION_DOWN, x, y);
        touch(activity.drawingView, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void strokeDrawnInTheEditorIsSavedAndReadBack() {
        AnnotationsActivity activity = openEditor();
        stroke(activity, 10, 10, 30, 40, 50, 60);
        assertEquals(2, activity.controlMode);
        assertEquals(1, activity.annotations.size());
        activity.findViewById(ViewIds.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        ArrayList<Annotation> found = savedAnnotations();
        assertEquals(1, found.size());
        // The saved freehand mark keeps every point in order, to within 0.001.
        assertArrayEquals(new float[]{10, 10, 30, 40, 50, 60}, ((FreehandAnnotation) found.get(0)).getPointArray(), 0.001f);
    }

    @Test
    public void textAndStampAreSavedUndoAndRedoTheLast() {
        AnnotationsActivity activity = openEditor();
        tap(activity, ViewIds.btnTextTop, 100, 100);
        // Gives the note just placed at (100,100) its text.
        activity.setAnnotationText("rit.");
        tap(activity, ViewIds.btnStampTop, 200, 300);
        assertEquals(2, activity.annotations.size());
        // Undo takes off the stamp, the last mark, and redo puts it back, so two marks are saved.
        activity.findViewById(ViewIds.btnUndo).performClick();
        assertEquals(1, activity.annotations.size());
        activity.findViewById(ViewIds.btnRedo).performClick();
        assertEquals(2, activity.annotations.size());
        activity.findViewById(ViewIds.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<Annotation> found = savedAnnotations();
        assertEquals(2, found.size());
        TextAnnotation text = null;
        StampAnnotation stamp = null;
        for (Annotation a : found) {
            if (a instanceof TextAnnotation) text = (TextAnnotation) a;
            if (a instanceof StampAnnotation) stamp = (StampAnnotation) a;
        }
        assertEquals("rit.", text.getText());
        assertNotNull(stamp);
    }

    /** Picks the named row of a tool panel's list, as a tap on it does. */
    private static void pick(SpinnerWrapper list, String choice) {
        // Sets the selection and then calls the listener itself, so the choice takes effect at
        // once instead of on a later layout pass; the test fails when no row's text matches.
        Spinner spinner = list.getSpinner();
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(choice)) {
                spinner.setSelection(i);
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                return;
            }
        fail(choice + " is not listed");
    }

    @Test
    public void eachToolPanelListHoldsItsChoicesAndAChoiceSetsTheNextMark() {
        AnnotationsActivity activity = openEditor();
        AnnotationToolbarHelper tools = activity.toolbarHelper;
        activity.findViewById(ViewIds.btnDrawTop).performClick();
        // Colours are picked on the pen panel before the stroke, so the stroke's colour shows the
        // pick reached the next mark.
        pick(tools.penPanel.drawColorSpinner, "Red");
        pick(tools.penPanel.fillColorSpinner, "Green");
        stroke(activity, 10, 10, 30, 40, 50, 60);
        assertEquals(Color.RED, activity.annotations.get(0).getColor());
        activity.findViewById(ViewIds.btnHighlightTop).performClick();
        pick(tools.highlightPanel.drawColorSpinner, "Blue");
        // The highlight is drawn by AnnotWriteJobsTest's touch helper with its own tool button and
        // points.
        AnnotWriteJobsTest.touch(activity, ViewIds.btnHighlightTop, 10, 100, 60, 100, 110, 100);
        assertEquals(Color.BLUE, activity.annotations.get(1).getColor());
        // A note's font, text colour and fill, chosen on the text panel, are the next note's.
        tap(activity, ViewIds.btnTextTop, 100, 200);
        pick(tools.textEditorPanel.fontSpinner, "Serif");
        pick(tools.textEditorPanel.colorSpinner, "Red");
        pick(tools.textEditorPanel.fillSpinner, "Yellow");
        tap(activity, ViewIds.btnTextTop, 200, 300);
        // Index 3 is the second note: 0 is the stroke, 1 the highlight, 2 the note at (100,200)
        // whose panel set the choices.
        TextAnnotation next = (TextAnnotation) activity.annotations.get(3);
        assertEquals(3, next.getFontFamily());
        assertEquals(Color.RED, next.getColor());
        assertEquals(Color.YELLOW, next.getFillColor());
    }

    /** The text shown just before the view: the label that names it. */
    private static String label(View view) {
        // The label must be the sibling right before the view in the same parent; a view that is
        // its parent's first child has no label to read.
        ViewGroup parent = (ViewGroup) view.getParent();
        return ((TextView) parent.getChildAt(parent.indexOfChild(view) - 1)).getText().toString();
    }

    @Test
    public void textPanelAndGridDialogNameTheirValues() {
        AnnotationsActivity activity = openEditor();
        tap(activity, ViewIds.btnTextTop, 100, 200);
        TextEditorPanel panel = activity.toolbarHelper.textEditorPanel;
        assertEquals("Text size", label(panel.textSizeEdit));
        assertEquals("Border width", label(panel.borderWidthSlider));
        assertEquals("Opacity", label(panel.alphaSlider));
        assertEquals("Border", panel.borderCheck.getText().toString());
        assertEquals("Fit the font size to the box", panel.autoSizeCheck.getText().toString());
        AnnotWriteJobsTest.pickOption(activity, 8);
        assertEquals("Grid cell size", label(ShadowDialog.getLatestDialog().findViewById(ViewIds.sliderCellSize)));
    }

    @Test
    public void erasedStrokeIsGoneAndCancelDropsTheChanges() {
        AnnotationsActivity activity = openEditor();
        stroke(activity, 10, 10, 30, 40, 50, 60);
        stroke(activity, 200, 200, 220, 230, 240, 260);
        // The eraser tap at (30,40), a point of the first stroke, leaves only the second.
        tap(activity, ViewIds.btnEraserTop, 30, 40);
        assertEquals(1, activity.annotations.size());
        activity.findViewById(ViewIds.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, savedAnnotations().size());

        // The editor reopens on the saved page, and cancelEditing drops the new stroke, so the
        // stored count stays 1.
        activity = openEditorAgain();
        stroke(activity, 300, 300, 320, 330, 340, 360);
        activity.cancelEditing(true);
        assertEquals(1, savedAnnotations().size());
    }

    @Test
    public void strokeWrittenIntoThePdfReachesTheFileAndItsRowsAreCleared() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Nocturne.pdf");
        // A real one-page A4 file at the path the song points to, so the write has a PDF to
        // change.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(pdf);
        }
        long before = pdf.length();
        AnnotationsActivity activity = openEditor();
        stroke(activity, 10, 10, 30, 40, 50, 60);
        // The menu's write item asks to save first (Yes), then the write dialog's OK starts the task.
        activity.toolbarHelper.confirmSaveThenExport();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Async tasks now run on the calling thread, so the write ends before the asserts below.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file changed size and its page now holds one annotation, the stroke.
        assertNotEquals(before, pdf.length());
        try (PDDocument doc = org.apache.pdfbox.Loader.loadPDF(pdf)) {
            assertEquals(1, doc.getPage(0).getAnnotations().size());
        }
        // Once written into the file, the stroke no longer has a row in the database.
        assertEquals(0, savedAnnotations().size());
        // The written file still opens in the reader.
        db.closeDatabase();
        // The permission and the storage_dir preference let a new library start on the same
        // storage.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage_dir", StorageSettings.storageDir).commit();
        com.quabevel.mobilesheetspro.core.MainActivity main = Robolectric.buildActivity(com.quabevel.mobilesheetspro.core.MainActivity.class).setup().get();
        for (int i = 0; i < 1200 && main.getMenuController() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        main.getMainController().displaySong(app.database.songs.get(0), 0);
        // Waits, up to about 30 seconds, for the first page view to have image content, which
        // shows the written PDF still renders.
        for (int i = 0; i < 1200 && !(app.layoutEngine.getPageViewAt(0) != null && app.layoutEngine.getPageViewAt(0).hasImageContent()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(app.layoutEngine.getPageViewAt(0).hasImageContent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedStrokeIsDrawnOnThePageWhenTheSongIsOpenedAgain() {
        AnnotationsActivity activity = openEditor();
        stroke(activity, 10, 10, 30, 40, 50, 60);
        activity.findViewById(ViewIds.btnOK).performClick();
        // savedAnnotations reopens the database, so the song is taken from db only afterwards.
        savedAnnotations();
        Song song = db.songs.get(0);
        assertTrue(db.loadAnnotations(song, new Object[]{song.index}));
        Bitmap page = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Page 0's marks are drawn into a 100x100 bitmap; (30,40) lies on the stroke and must be
        // painted, while (80,20) lies away from it and must stay transparent.
        AnnotationRenderer.drawAnnotations(song, 0, new Canvas(page), 1, 1, 0, 0, 100, 100, false);
        assertNotEquals(0, Color.alpha(page.getPixel(30, 40)));
        assertEquals(0, Color.alpha(page.getPixel(80, 20)));
    }
}
