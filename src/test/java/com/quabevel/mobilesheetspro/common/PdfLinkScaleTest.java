/*
 * Builds a two-page PDF with PDFBox whose first page carries one link to the second page, opens it
 * through Document and a PdfHandle, and asks PdfLibrary.getLinks for the first page's links at a
 * requested page height. The checks cover the target page index, the link rectangle scaled to that
 * height and measured from the top left, and the empty result for a page the document lacks.
 */
package com.quabevel.mobilesheetspro.common;

import static org.junit.Assert.assertEquals;

import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.ui.common.PdfLink;
import com.quabevel.mobilesheetspro.ui.common.PdfLinkInternal;
import com.radaee.pdf.Document;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The page view's link loader, on the non-quality path, gets links scaled to the page height it gives. */
@RunWith(RobolectricTestRunner.class)
public class PdfLinkScaleTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the saved PDF never
     * outlives the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void linksScaleToTheGivenPageHeight() throws Exception {
        File file = folder.newFile("linked.pdf");
        try (PDDocument pdf = new PDDocument()) {
            // Both pages are 200 by 400 points, so a requested height of 800 means a scale of 2.
            PDPage first = new PDPage(new PDRectangle(200, 400));
            PDPage second = new PDPage(new PDRectangle(200, 400));
            pdf.addPage(first);
            pdf.addPage(second);
            PDAnnotationLink link = new PDAnnotationLink();
            // PDRectangle(x, y, width, height) in PDF space, where the origin is at the bottom
            // left: the link spans x 10 to 60 and y 300 to 320.
            link.setRectangle(new PDRectangle(10, 300, 50, 20));
            PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(second);
            link.setDestination(dest);
            first.getAnnotations().add(link);
            pdf.save(file);
        }
        Document doc = new Document();
        // The test stops here unless doc.a returns 0 for the saved file.
        assertEquals(0, doc.a(file.getPath(), ""));
        PdfHandle handle = new PdfHandle(file.getPath(), 0, 0, "");
        handle.setDocument(doc);

        PdfLink[] links = PdfLibrary.getLinks(handle, 0, 0, 800);
        assertEquals(1, links.length);
        // The destination is the second page, so a target of 1 shows that pages are counted from
        // zero.
        assertEquals(1, ((PdfLinkInternal) links[0]).mPage);
        // Twice the page height doubles the rectangle, measured from the page's top left.
        assertEquals(20f, links[0].mRect.left, 0.01f);
        // Top is (400 - 320) * 2 = 160 and bottom is (400 - 300) * 2 = 200; left and right are 10
        // * 2 and 60 * 2.
        assertEquals(160f, links[0].mRect.top, 0.01f);
        assertEquals(120f, links[0].mRect.right, 0.01f);
        assertEquals(200f, links[0].mRect.bottom, 0.01f);
        // Page index 5 is past the two pages and yields an empty array rather than an exception.
        assertEquals(0, PdfLibrary.getLinks(handle, 5, 0, 800).length);
    }
}
