package com.quabevel.mobilesheetspro.bookmarks;

import static org.junit.Assert.*;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotPlaceJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotWriteJobsTest;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity;
import com.quabevel.mobilesheetspro.ui.annotations.FreehandAnnotation;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;

/** The pen's pen mode, chosen in its panel of the annotation editor opened by the reader's annotate button on the PDF song opened from the Songs tab. */
@RunWith(RobolectricTestRunner.class)
public class AnnotPenModeJobsTest {
    final AnnotPlaceJobsTest app = new AnnotPlaceJobsTest();

    @Test
    public void thePensModeHoldsThroughTheHighlighterAndItsStrokeIsDrawnInThePdf() throws Exception {
        AnnotationsActivity editor = app.openEditor();
        editor.findViewById(ViewIds.btnDrawTop).performClick();
        // Square, a pen mode that the PDF writer draws as a path, not as ink.
        AnnotShapesJobsTest.pick(editor, ViewIds.drawingWindow, ViewIds.spinnerPenMode, 2);
        editor.findViewById(ViewIds.btnHighlightTop).performClick();
        // Back to the pen, a freehand stroke.
        AnnotWriteJobsTest.touch(editor, ViewIds.btnDrawTop, 60, 300, 120, 320, 180, 310);
        FreehandAnnotation stroke = (FreehandAnnotation) editor.annotations.get(0);
        assertEquals(2, stroke.getCapStyle());

        AnnotWriteJobsTest.pickOption(editor, 9);
        AnnotWriteJobsTest.ok();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AnnotWriteJobsTest.ok();
        try (PDDocument pdf = Loader.loadPDF(new File(app.main.getFilesDir(), "Two.pdf"))) {
            // The page drawn with its marks differs from the page drawn with its links alone.
            PDFRenderer renderer = new PDFRenderer(pdf);
            BufferedImage marked = renderer.renderImage(0);
            renderer.setAnnotationsFilter(a -> a instanceof PDAnnotationLink);
            BufferedImage plain = renderer.renderImage(0);
            int drawn = 0;
            for (int y = 0; y < marked.getHeight(); y++)
                for (int x = 0; x < marked.getWidth(); x++)
                    if (marked.getRGB(x, y) != plain.getRGB(x, y)) drawn++;
            assertTrue(drawn > 0);
        }
    }
}
