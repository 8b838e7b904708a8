/*
 * JUnit tests under Robolectric cover the annotation model without an editor screen. One test
 * saves a stroke, a stamp and a rectangle for page 0 of a one-song library, closes the database
 * and opens it again to compare what loads; another calls the freehand eraser with boxes over
 * small straight strokes; the last records one UndoManager entry and checks which callbacks run.
 * stroke and open are helpers shared by these tests.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import static org.junit.Assert.*;

import android.content.Context;

import com.quabevel.mobilesheetspro.database.AnnotationLayers;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Iterator;

/** The annotation kinds through the library (save and load), the eraser and undo/redo. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationModelTest {
    /**
     * Every stroke in these tests shares these fixed settings and differs only in its points; the
     * save test checks that the color 0xFF0000FF comes back.
     */
    static FreehandAnnotation stroke(float... pts) {
        return new FreehandAnnotation(-1, 0, 0, pts, pts.length, 0xFF0000FF, 3, false, 1, 255, 0, 1f, 1f, 1f);
    }

    /**
     * Opens the library on whatever database file exists now; the helper is built for its effect
     * on db, and reloadAll must succeed.
     */
    private SongDatabase open(Context context) {
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        return db;
    }

    @Test
    public void strokeStampAndRectangleOfAPageAreSavedAndLoadedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting the database file and clearing statusFlags start the test from an empty
        // library.
        context.deleteDatabase(AppSettings.databaseFile);
        AppSettings.statusFlags = 0;
        // The PDF path below sits in this folder; no PDF is ever written, because only database
        // rows are saved and read.
        StorageSettings.storageDir = "/music";
        SongDatabase db = open(context);
        Song draft = new Song();
        draft.title = "Nocturne";
        draft.addSong(new PdfHandle("/music/Nocturne.pdf", 0, 1, "1-2", 100, 5), false);
        Song song = db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);

        AnnotationLayers layers = new AnnotationLayers();
        layers.addAnnotation(0, stroke(10, 10, 20, 25, 30, 40));
        layers.addAnnotation(0, new StampAnnotation(-1, 0, 0, new float[]{50, 60}, 4, 120, "", 200, 1f, 1f, 1f));
        layers.addAnnotation(0, new ShapeRectAnnotation(-1, 0, 0, new float[]{5, 5, 40, 30}, 0xFF00FF00, 0x3300FF00, 2, false, 0, 255, 1f, 1f, 1f));
        // The three annotations are stored as page 0 of the saved song.
        assertTrue(db.saveAnnotationPage(song, layers, 0));
        // Closing here and opening a new SongDatabase makes the checks read what was stored, not
        // objects still held in memory.
        db.closeDatabase();

        db = open(context);
        Song loaded = db.songs.get(0);
        // Annotations are loaded for the song by its index.
        assertTrue(db.loadAnnotations(loaded, new Object[]{loaded.index}));
        ArrayList<Annotation> found = new ArrayList<>();
        for (Iterator<Annotation> it = loaded.getPage(0).annotations.iterator(); it.hasNext(); )
            found.add(it.next());
        assertEquals(3, found.size());
        FreehandAnnotation f = null;
        StampAnnotation s = null;
        ShapeRectAnnotation r = null;
        // Each kind is picked out by its class, so the order in which they load does not matter.
        for (Annotation a : found) {
            if (a instanceof FreehandAnnotation) f = (FreehandAnnotation) a;
            if (a instanceof StampAnnotation) s = (StampAnnotation) a;
            if (a instanceof ShapeRectAnnotation) r = (ShapeRectAnnotation) a;
        }
        assertArrayEquals(new float[]{10, 10, 20, 25, 30, 40}, f.getPointArray(), 0.001f);
        assertEquals(0xFF0000FF, f.getColor());
        // getAnchorX returns 4, the value passed after the point array, and getSizePercent returns
        // 120.
        assertEquals(4, s.getAnchorX());
        assertEquals(120, s.getSizePercent());
        assertEquals(0xFF00FF00, r.getBorderColor());
    }

    @Test
    public void eraserCutsAStrokeOrRemovesItWhole() {
        // Five points along the x axis, at x 0, 10, 20, 30 and 40.
        FreehandAnnotation f = stroke(0, 0, 10, 0, 20, 0, 30, 0, 40, 0);
        EraseResult result = new EraseResult();
        // The box from x 15 to 25 holds only the middle point, so eraseRegion returns false (the
        // stroke stays), sets result.changed and leaves no point at x 20.
        assertFalse(f.eraseRegion(15, -5, 25, 5, result, null));
        assertTrue(result.changed);
        for (int i = 0; i < f.getPointArray().length; i += 2)
            assertNotEquals(20f, f.getPointArray()[i], 0.001f);

        FreehandAnnotation g = stroke(0, 0, 10, 0);
        // A box around both points of a two-point stroke makes eraseRegion return true: the stroke
        // goes whole.
        assertTrue(g.eraseRegion(-5, -5, 15, 5, new EraseResult(), null));
        // A box well away from the stroke leaves it alone and returns false.
        assertFalse(stroke(0, 0, 10, 0).eraseRegion(100, 100, 110, 110, new EraseResult(), null));
    }

    @Test
    public void undoRemovesTheLastActionAndRedoBringsItBack() {
        ArrayList<String> applied = new ArrayList<>();
        // The callbacks only record which action ran; canUndo and canRedo always answer true.
        UndoManager<Object> undo = new UndoManager<>(new UndoManager.UndoCallback<Object>() {
            public void applyRedo(String name, Object value) { applied.add("redo " + name); }
            public boolean canRedo() { return true; }
            public void afterRedo() { }
            public void applyUndo(String name, Object value) { applied.add("undo " + name); }
            public boolean canUndo() { return true; }
            public void afterUndo() { }
        });
        Annotation a = stroke(0, 0, 1, 1);
        // One entry: its undo runs under the name "Delete" and its redo under "Create", with the
        // same annotation as both values.
        undo.recordAction(new UndoEntry<>("Delete", "Create", a, a));
        assertTrue(undo.undo());
        assertTrue(undo.redo());
        assertEquals("[undo Delete, redo Create]", applied.toString());
        // After one undo and one redo nothing is left to redo, though canRedo still answers true,
        // so the manager's own record decides.
        assertFalse(undo.redo());
    }
}
