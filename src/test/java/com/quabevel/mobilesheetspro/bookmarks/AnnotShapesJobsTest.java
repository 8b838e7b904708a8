/*
 * Draws with the pen and highlighter draw types and fills, then checks the kind of each mark, its
 * pixels on screen, and what the write choice puts into the PDF. Opening the editor and the song,
 * screenshots, screen positions and drags come from the AnnotPlaceJobsTest and AnnotWriteJobsTest
 * helpers. The first test follows one set of shapes from the editor, through OK and back to the
 * reader, and then through the write choice into Two.pdf. The last two tests check which panel
 * each tool shows and that a More item toggles its panel.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.ReaderViewJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotPlaceJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotWriteJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.Annotation;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity;
import com.quabevel.mobilesheetspro.ui.annotations.FreehandAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.OvalShape;
import com.quabevel.mobilesheetspro.ui.annotations.PolylineAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.ShapeRectAnnotation;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.HashMap;

/** The annotation editor's pen and highlighter shapes and its tool panels, opened by the reader's annotate button on the PDF song opened from the Songs tab. */
@RunWith(RobolectricTestRunner.class)
public class AnnotShapesJobsTest {
    /**
     * Supplies openEditor and main, the reader activity whose files directory the written PDF is
     * read from.
     */
    final AnnotPlaceJobsTest app = new AnnotPlaceJobsTest();

    /** Picks a row of a panel's list, as a tap on it does. */
    static void pick(AnnotationsActivity editor, int panel, int list, int row) {
        Spinner spinner = editor.findViewById(panel).findViewById(list);
        // setSelection moves the spinner; the listener is then called directly, with a null row
        // view, so the choice takes effect before any layout pass.
        spinner.setSelection(row);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, row, row);
    }

    /** The colour that the view shows at x, y of the editor's drawing view. */
    static int shown(AnnotationsActivity editor, Bitmap shot, View view, int x, int y) {
        // The shot is of the given view, so the point is moved by the drawing view's offset within
        // it; for example, a drawing view 20 below that view puts point (120, 160) at pixel (120,
        // 180).
        return shot.getPixel(AnnotPlaceJobsTest.at(editor.drawingView)[0] - AnnotPlaceJobsTest.at(view)[0] + x,
                AnnotPlaceJobsTest.at(editor.drawingView)[1] - AnnotPlaceJobsTest.at(view)[1] + y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void penDrawTypesDrawTheirShapesWithTheFillInTheEditorTheReaderAndThePdf() throws Exception {
        AnnotationsActivity editor = app.openEditor();
        // The editor's page and the reader's pages are kept, so their screenshots can be compared
        // after OK.
        View editorPage = editor.findViewById(ViewIds.annotationsLayout), readerPages = ((CoreApplication) app.main.getApplication()).layoutEngine.getPageView();
        editor.findViewById(ViewIds.btnDrawTop).performClick();
        // Fill row 2 is the one the checks below expect to show as green.
        pick(editor, ViewIds.drawingWindow, ViewIds.drawSpinnerFillText, 2);
        // Line, Rectangle, Circle and Freeform, each drawn by a drag.
        float[][] drags = {{40, 40, 100, 50, 160, 60}, {60, 120, 120, 150, 180, 200}, {260, 300, 280, 300, 300, 300}, {60, 400, 120, 420, 180, 410}};
        for (int type = 0; type < 4; type++) {
            pick(editor, ViewIds.drawingWindow, ViewIds.spinnerDrawType, type);
            // Each drag runs after its own type is picked, so the four marks land in list order.
            AnnotWriteJobsTest.touch(editor, ViewIds.btnDrawTop, drags[type]);
        }
        // Index i of this array is the class expected for draw type i.
        Class<?>[] shapes = {PolylineAnnotation.class, ShapeRectAnnotation.class, OvalShape.class, FreehandAnnotation.class};
        for (int i = 0; i < 4; i++)
            assertEquals(shapes[i], editor.annotations.get(i).getClass());
        // The rectangle and the circle are filled with the chosen fill, inside their outline.
        Bitmap shot = AnnotPlaceJobsTest.shot(editorPage);
        assertEquals(Color.GREEN, shown(editor, shot, editorPage, 120, 160));
        // The fill shows at the circle's drag start (260, 300), but 50 pixels below that, at (260,
        // 350), the fill is not drawn.
        assertEquals(Color.GREEN, shown(editor, shot, editorPage, 260, 300));
        assertNotEquals(Color.GREEN, shown(editor, shot, editorPage, 260, 350));
        editor.findViewById(ViewIds.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The reader, as the editor returns to it, draws the saved shapes as the editor showed them.
        ReaderViewJobsTest.controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // changed is expected to find no difference between the editor's shot and the reader's.
        assertNull(AnnotPlaceJobsTest.changed(readerPages, shot, AnnotPlaceJobsTest.shot(readerPages)));

        // The write choice puts the rectangle and the circle into the PDF where they were drawn, filled green.
        editor = app.openEditor();
        // The page and drawing view positions let a PDF point be mapped back to the point it was
        // drawn at.
        int[] page = AnnotPlaceJobsTest.at(editor.viewer.getPageViewAt(0)), view = AnnotPlaceJobsTest.at(editor.drawingView);
        // The page's target width is the scale from PDF units to screen pixels.
        float zoom = editor.viewer.getPageViewAt(0).getPageData().targetWidth;
        // More row 9 is the write choice.
        AnnotWriteJobsTest.pickOption(editor, 9);
        // Background tasks now run inline, so the PDF is written before ok returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AnnotWriteJobsTest.ok();
        // Keyed by subtype, so for each subtype only the last annotation on the page is kept.
        HashMap<String, PDAnnotation> written = new HashMap<>();
        try (PDDocument pdf = Loader.loadPDF(new File(app.main.getFilesDir(), "Two.pdf"))) {
            // PDF y grows upward from the page's bottom, so y is flipped against the media box
            // height.
            float height = pdf.getPage(0).getMediaBox().getHeight();
            for (PDAnnotation a : pdf.getPage(0).getAnnotations())
                written.put(a.getSubtype(), a);
            for (String shape : new String[]{"Square", "Circle"}) {
                PDAnnotationSquareCircle a = (PDAnnotationSquareCircle) written.get(shape);
                PDRectangle r = a.getRectangle();
                float[] center = shape.equals("Square") ? new float[]{120, 160} : new float[]{260, 300};
                // The rectangle's centre in PDF units, times the zoom, plus the page's offset,
                // must land within 2 pixels of where it was drawn.
                assertEquals(shape, view[0] + center[0], page[0] + (r.getLowerLeftX() + r.getUpperRightX()) / 2 * zoom, 2);
                assertEquals(shape, view[1] + center[1], page[1] + (height - (r.getLowerLeftY() + r.getUpperRightY()) / 2) * zoom, 2);
                // An interior colour of (0, 1, 0) is pure green in RGB.
                assertArrayEquals(new float[]{0, 1, 0}, a.getInteriorColor().getComponents(), 0.01f);
                assertNotNull(a.getNormalAppearanceStream());
            }
            // The freehand stroke is written as an Ink annotation with its own appearance stream.
            assertNotNull(written.get("Ink").getNormalAppearanceStream());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWhiteFillShowsWhiteInsideTheRectangleAndTheCircleAndATextNoteKeepsItsOwnFill() throws Exception {
        AnnotationsActivity editor = app.openEditor();
        View editorPage = editor.findViewById(ViewIds.annotationsLayout);
        editor.findViewById(ViewIds.btnDrawTop).performClick();
        // Fill row 1 is the one expected to show as white.
        pick(editor, ViewIds.drawingWindow, ViewIds.drawSpinnerFillText, 1);
        float[][] drags = {{60, 120, 120, 150, 180, 200}, {260, 300, 280, 300, 300, 300}};
        for (int type = 1; type <= 2; type++) {
            pick(editor, ViewIds.drawingWindow, ViewIds.spinnerDrawType, type);
            // drags[type - 1] pairs type 1 with the rectangle's drag and type 2 with the circle's.
            AnnotWriteJobsTest.touch(editor, ViewIds.btnDrawTop, drags[type - 1]);
        }
        // Inside the black outlines, on the page's default tone.
        Bitmap shot = AnnotPlaceJobsTest.shot(editorPage);
        assertEquals(Color.WHITE, shown(editor, shot, editorPage, 120, 160));
        assertEquals(Color.WHITE, shown(editor, shot, editorPage, 260, 300));
        // The pen's fill stays the pen's: a text note placed next takes the text tool's fill.
        AnnotWriteJobsTest.touch(editor, ViewIds.btnTextTop, 100, 450, 100, 450);
        // The note's fill is not white, so the pen's fill did not carry over to the text tool.
        assertNotEquals(Color.WHITE, editor.annotations.get(2).getFillColor());
    }

    @Test
    public void highlighterDrawTypeDrawsItsShapeAndLeavesThePensAlone() throws Exception {
        AnnotationsActivity editor = app.openEditor();
        editor.findViewById(ViewIds.btnHighlightTop).performClick();
        // Draw type row 1 is the rectangle, picked in the highlighter's panel only.
        pick(editor, ViewIds.highlightWindow, ViewIds.spinnerDrawType, 1);
        AnnotWriteJobsTest.touch(editor, ViewIds.btnHighlightTop, 60, 120, 120, 150, 180, 200);
        AnnotWriteJobsTest.touch(editor, ViewIds.btnDrawTop, 60, 300, 120, 320, 180, 310);
        Annotation highlight = editor.annotations.get(0);
        assertEquals(ShapeRectAnnotation.class, highlight.getClass());
        // Type 2 marks the rectangle as a highlight mark.
        assertEquals(2, highlight.getType());
        // The pen still draws freehand, so the highlighter's draw type did not change the pen's.
        assertEquals(FreehandAnnotation.class, editor.annotations.get(1).getClass());
    }

    @Test
    public void pickingAToolShowsItsPanelAndHidesTheOthers() throws Exception {
        AnnotationsActivity editor = app.openEditor();
        int[] tools = {ViewIds.btnDrawTop, ViewIds.btnHighlightTop, ViewIds.btnStampTop, ViewIds.btnSelectTop};
        // There are three panels for four tools; the select tool, index 3, matches no panel, so it
        // leaves all three hidden.
        int[] panels = {ViewIds.drawingWindow, ViewIds.highlightWindow, ViewIds.floatingStampLayout};
        for (int tool = 0; tool < tools.length; tool++) {
            editor.findViewById(tools[tool]).performClick();
            for (int panel = 0; panel < panels.length; panel++)
                assertEquals(tool + " " + panel, tool == panel ? View.VISIBLE : View.GONE, editor.findViewById(panels[panel]).getVisibility());
        }
    }

    @Test
    public void oneTapOnAMoreItemHidesOrShowsItsToolsPanel() throws Exception {
        AnnotationsActivity editor = app.openEditor();
        int[] tools = {ViewIds.btnDrawTop, ViewIds.btnHighlightTop, ViewIds.btnStampTop};
        int[] panels = {ViewIds.drawingWindow, ViewIds.highlightWindow, ViewIds.floatingStampLayout};
        for (int tool = 0; tool < tools.length; tool++) {
            editor.findViewById(tools[tool]).performClick();
            // Each tap, the first one too, hides or shows the panel.
            for (int tap = 0; tap < 2; tap++) {
                int before = editor.findViewById(panels[tool]).getVisibility();
                // The More rows 0 to 2 belong to the tools in this order.
                AnnotWriteJobsTest.pickOption(editor, tool);
                assertNotEquals(tool + " " + tap, before, editor.findViewById(panels[tool]).getVisibility());
            }
        }
    }
}
