/*
 * Drives the annotation editor through the running app under Robolectric and checks where its
 * marks land. openEditor starts the app once, opens the PDF song's reader and builds the editor
 * from the intent the reader started. The tests then place ink, text and stamps with
 * AnnotWriteJobsTest's touches. Each mark's position comes from shot and changed, which diff two
 * renderings of a view into a window-space rectangle. That position is checked against the
 * reader's redraw and against the annotations and text that PDFBox reads back from the written
 * file.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.ReaderViewJobsTest;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/** Marks placed in the annotation editor, opened by the reader's annotate button on the PDF song opened from the Songs tab. */
@RunWith(RobolectricTestRunner.class)
public class AnnotPlaceJobsTest {
    /**
     * Null until the first openEditor call, which starts the app and keeps it here; later calls
     * reuse it, and a test that wants a fresh app sets it back to null first.
     */
    public MainActivity main;

    /**
     * Each call clicks the annotate button again and builds a new AnnotationsActivity, so a second
     * call reopens the editor over the same reader.
     */
    public AnnotationsActivity openEditor() throws Exception {
        if (main == null)
            ReaderViewJobsTest.openFromSongsTab(main = ReaderViewJobsTest.start(), "A Pdf");
        main.findViewById(ViewIds.btnAnnotations).performClick();
        // The reader is paused and stopped as if the editor covered it; the tests bring it back
        // later with restart().start().resume() on the same controller.
        ReaderViewJobsTest.controller.pause().stop();
        AnnotationsActivity editor = Robolectric.buildActivity(AnnotationsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Polls at most 1200 times, 25 ms apart (about 30 s), running queued main-looper work each
        // pass, until the first page view exists and has its image; it can be null before the
        // viewer has laid it out.
        for (int i = 0; i < 1200 && (page(editor) == null || !page(editor).hasImageContent()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Fails here, rather than in a later pixel check, if the page never rendered within the
        // wait.
        assertTrue(page(editor).hasImageContent());
        return editor;
    }

    static PageView page(AnnotationsActivity editor) {
        return editor.viewer.getPageViewAt(0);
    }

    /** Where a view lies in the window. */
    public static int[] at(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at;
    }

    /**
     * The view must already be laid out: a zero width or height makes createBitmap throw.
     */
    public static Bitmap shot(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /** The bounds, in the window, of the pixels that differ between two shots of the view. */
    public static Rect changed(View view, Bitmap before, Bitmap after) {
        // Stays null when no pixel differs, so callers can assertNull for an unchanged view.
        Rect found = null;
        int[] at = at(view);
        // Scans by before's size and reads after at the same coordinates, so after must be at
        // least as large; only the returned rectangle uses the view's window position.
        for (int y = 0; y < before.getHeight(); y++)
            for (int x = 0; x < before.getWidth(); x++)
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    if (found == null)
                        found = new Rect(at[0] + x, at[1] + y, at[0] + x, at[1] + y);
                    // union(x, y) only moves an edge out to the point, so right and bottom are the
                    // last differing pixel itself: pixels differing at x 10 to 19 give left 10,
                    // right 19 and width() 9.
                    found.union(at[0] + x, at[1] + y);
                }
        return found;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void strokeTextAndStampShowOnceWherePlacedInTheEditorTheReaderAndThePdf() throws Exception {
        AnnotationsActivity editor = openEditor();
        View readerPages = ((CoreApplication) main.getApplication()).layoutEngine.getPageView(), editorPage = editor.findViewById(ViewIds.annotationsLayout);
        Bitmap last = shot(editorPage);
        // Window position of the editor's first page, added below to the page-space positions read
        // from the PDF.
        int[] page = at(page(editor));
        // Scale from PDF units to the page's pixels: each PDF coordinate below is multiplied by it
        // before being compared with screen bounds.
        float zoom = page(editor).getPageData().targetWidth;
        // Each mark's bounds in the editor; the typed text shows alone once a tap beside it deselects it.
        HashMap<String, Rect> marks = new HashMap<>();
        AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 100, 100, 100);
        editor.setAnnotationText("rit.");
        AnnotWriteJobsTest.touch(editor, ViewIds.btnSelectTop, 290, 400, 290, 400);
        // Java evaluates arguments left to right, so changed gets the old shot and then last
        // becomes the new one; each diff thus holds only the mark made since the previous shot,
        // here the text once the tap at (290,400) has deselected it.
        marks.put("rit.", changed(editorPage, last, last = shot(editorPage)));
        AnnotWriteJobsTest.touch(editor, ViewIds.btnStampTop, 200, 300, 200, 300);
        marks.put("Stamp", changed(editorPage, last, last = shot(editorPage)));
        // A stroke through (60,40), (120,60) and (180,50): its smallest x and y are the first
        // point's, so its drawn bounds should start at that point.
        AnnotWriteJobsTest.touch(editor, ViewIds.btnDrawTop, 60, 40, 120, 60, 180, 50);
        marks.put("Ink", changed(editorPage, last, last = shot(editorPage)));
        // The stroke shows once, from where the finger went down.
        assertEquals(at(editor.drawingView)[0] + 60, marks.get("Ink").left, 3);
        assertEquals(at(editor.drawingView)[1] + 40, marks.get("Ink").top, 3);
        // OK closes the editor; idling then runs what the click queued on the main looper before
        // the reader is resumed.
        editor.findViewById(ViewIds.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The reader, as the editor returns to it, draws the marks as the editor showed them, pixel for pixel.
        ReaderViewJobsTest.controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmaps are compared in their own coordinates, so this holds only if the reader's
        // view is at least the editor's size and shows the marks at the same offsets within it.
        assertNull(changed(readerPages, last, shot(readerPages)));

        // So does the PDF that the editor's "write annotations" writes.
        // Nothing is left unsaved, so no save prompt comes: the write dialog's OK writes once, here.
        editor = openEditor();
        AnnotWriteJobsTest.pickOption(editor, 9);
        // AsyncTasks now run on the calling thread, so the write has finished by the time ok()
        // returns and the file is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AnnotWriteJobsTest.ok();
        HashMap<String, float[]> written = new HashMap<>();
        try (PDDocument pdf = Loader.loadPDF(new File(main.getFilesDir(), "Two.pdf"))) {
            // PDF y grows upward from the page's bottom, so the centre's y is taken from the
            // media-box height to match the screen's downward y.
            float height = pdf.getPage(0).getMediaBox().getHeight();
            // Keyed by subtype so that Ink and Stamp match the keys of marks; a second annotation
            // of the same subtype would replace the first.
            for (PDAnnotation a : pdf.getPage(0).getAnnotations()) {
                PDRectangle r = a.getRectangle();
                written.put(a.getSubtype(), new float[]{(r.getLowerLeftX() + r.getUpperRightX()) / 2, height - (r.getLowerLeftY() + r.getUpperRightY()) / 2, r.getWidth()});
            }
            // The typed text is looked for as page text rather than as an annotation; the first
            // glyph of the run holding it gives its adjusted x and y.
            new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> glyphs) {
                    if (text.contains("rit."))
                        written.put("rit.", new float[]{glyphs.get(0).getXDirAdj(), glyphs.get(0).getYDirAdj()});
                }
            }.getText(pdf);
        }
        // Each is found within a pixel or two of where the editor showed it (the text by its first glyph's base).
        for (String mark : marks.keySet()) {
            // Grows each bounds by 2 px per side, covering contains' open right and bottom edges
            // and the int truncation of the scaled point; width() rises by 4, which the stamp
            // check takes off again: a stamp over x 200 to 259 has width() 59, 63 after inset, 59
            // once 4 is subtracted.
            marks.get(mark).inset(-2, -2);
            assertTrue(mark + " " + marks.get(mark), marks.get(mark).contains(page[0] + (int) (written.get(mark)[0] * zoom), page[1] + (int) (written.get(mark)[1] * zoom)));
        }
        // The stamp is written as large as it is shown.
        assertEquals(marks.get("Stamp").width() - 4, written.get("Stamp")[2] * zoom, 1.5);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void typedTextNoteIsDrawnAtOnceWhereItStays() throws Exception {
        AnnotationsActivity editor = openEditor();
        View editorPage = editor.findViewById(ViewIds.annotationsLayout);
        AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 120, 200, 120, 200);
        editor.setAnnotationText("Fine");
        Bitmap typed = shot(editorPage);
        // The next touch, on the note, leaves it where it was drawn.
        AnnotWriteJobsTest.touch(editor, ViewIds.btnSelectTop, 125, 205, 125, 205);
        // A null diff means the select tool's tap on the note left every pixel of the layout as it
        // was when typed.
        assertNull(changed(editorPage, typed, shot(editorPage)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void marksWrittenIntoTheFileShowInTheReaderOnBackAfterEachWriteChoice() throws Exception {
        // Three write choices, each on a newly started app; choice is the spinner position set on
        // the write dialog below.
        for (int choice = 0; choice < 3; choice++) {
            // Each choice starts on a new library of the seeded songs.
            if (main != null)
                main.deleteDatabase(AppSettings.databaseFile);
            // With main null, openEditor starts the app again, on a library whose database was
            // just deleted.
            main = null;
            AnnotationsActivity editor = openEditor();
            View readerPages = ((CoreApplication) main.getApplication()).layoutEngine.getPageView(), editorPage = editor.findViewById(ViewIds.annotationsLayout);
            // blank is the reader before any mark; rendered is the first page's bitmap object,
            // kept to tell when the page has been rendered anew.
            Bitmap blank = shot(readerPages), last = shot(editorPage), rendered = ((CoreApplication) main.getApplication()).layoutEngine.getPageViewAt(0).getPageData().bitmap;
            HashMap<String, Rect> marks = new HashMap<>();
            AnnotWriteJobsTest.touch(editor, ViewIds.btnDrawTop, 60, 40, 120, 60, 180, 50);
            marks.put("Ink", changed(editorPage, last, last = shot(editorPage)));
            AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 100, 100, 100);
            editor.setAnnotationText("rit.");
            AnnotWriteJobsTest.touch(editor, ViewIds.btnSelectTop, 290, 400, 290, 400);
            marks.put("rit.", changed(editorPage, last, last = shot(editorPage)));
            AnnotWriteJobsTest.touch(editor, ViewIds.btnStampTop, 200, 300, 200, 300);
            // No mark follows, so last needs no new value here.
            marks.put("Stamp", changed(editorPage, last, shot(editorPage)));
            AnnotWriteJobsTest.pickOption(editor, 9);
            // Two OKs: the spinner is set on whichever dialog is latest after the first, and
            // AsyncTasks are made synchronous before the second, which writes the file.
            AnnotWriteJobsTest.ok();
            ((Spinner) ShadowDialog.getLatestDialog().findViewById(ViewIds.spinnerWriteAnn)).setSelection(choice);
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            AnnotWriteJobsTest.ok();
            editor.onBackPressed();
            // Back in the reader, the library holds no rows for the marks: the page shows them as drawn from the file.
            ReaderViewJobsTest.controller.restart().start().resume();
            PageView readerPage = ((CoreApplication) main.getApplication()).layoutEngine.getPageViewAt(0);
            // Waits up to 1200 passes of 25 ms until the page's bitmap is another object than
            // rendered (a reference test) and has its image; the page view is fetched again each
            // pass in case the engine has replaced it.
            for (int i = 0; i < 1200 && (readerPage.getPageData().bitmap == rendered || !readerPage.hasImageContent()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
                readerPage = ((CoreApplication) main.getApplication()).layoutEngine.getPageViewAt(0);
            }
            Bitmap shown = shot(readerPages);
            for (String mark : marks.keySet()) {
                Rect r = marks.get(mark);
                // Marks are in the editor's window coordinates; subtracting the reader's window
                // position maps them into the reader's bitmaps, which assumes both views lie at
                // the same place.
                int[] at = at(readerPages);
                boolean drawn = false;
                // Both bounds are inclusive, matching the last differing pixels that changed
                // recorded.
                for (int y = r.top; y <= r.bottom; y++)
                    for (int x = r.left; x <= r.right; x++)
                        drawn |= blank.getPixel(x - at[0], y - at[1]) != shown.getPixel(x - at[0], y - at[1]);
                // One differing pixel inside a mark's bounds is enough for it to count as drawn.
                assertTrue("choice " + choice + " " + mark + " " + r, drawn);
            }
        }
    }

    @Test
    public void strokePointsLieOnTheGridWithSnapOnAndWhereDrawnWithSnapOff() throws Exception {
        AnnotationsActivity editor = openEditor();
        // The grid settings are static and outlive the test, so they are saved here and restored
        // in finally.
        boolean snap = AnnotationSettings.snapToGrid;
        int size = AnnotationSettings.gridSize;
        try {
            AnnotWriteJobsTest.pickOption(editor, 8);
            Dialog grid = ShadowDialog.getLatestDialog();
            ((CheckBox) grid.findViewById(ViewIds.checkSnapToGrid)).setChecked(true);
            SeekBar cells = grid.findViewById(ViewIds.sliderCellSize);
            // Calls the slider's listener directly as if the user dragged it; the check below
            // expects progress 59 to give 60-pixel cells.
            shadowOf(cells).getOnSeekBarChangeListener().onProgressChanged(cells, 59, true);
            AnnotWriteJobsTest.touch(editor, ViewIds.btnDrawTop, 75, 95, 130, 150, 200, 170);
            // With snap on, every stored coordinate, x and y alike, must be a multiple of 60.
            for (float v : ((FreehandAnnotation) editor.annotations.get(0)).getPointArray())
                assertEquals(0, v % 60, 0.001);
            ((CheckBox) grid.findViewById(ViewIds.checkSnapToGrid)).setChecked(false);
            // The same stroke with snap off, after unticking the box on the dialog still held from
            // before.
            AnnotWriteJobsTest.touch(editor, ViewIds.btnDrawTop, 75, 95, 130, 150, 200, 170);
            // The page's pixels start where the page lies in the editor.
            int x = at(page(editor))[0] - at(editor.drawingView)[0], y = at(page(editor))[1] - at(editor.drawingView)[1];
            assertArrayEquals(new float[]{75 - x, 95 - y, 130 - x, 150 - y, 200 - x, 170 - y},
                    ((FreehandAnnotation) editor.annotations.get(1)).getPointArray(), 0.001f);
        } finally {
            // Restored even when an assertion fails, so later tests see the settings as they were.
            AnnotationSettings.snapToGrid = snap;
            AnnotationSettings.gridSize = size;
        }
    }
}
