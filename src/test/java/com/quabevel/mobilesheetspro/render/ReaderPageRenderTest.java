/*
 * Renders pages with SongPageRenderer outside any activity, using only the application context. A
 * PDF with one A4 portrait page and one 792 by 612 landscape page is expected to give bitmaps
 * whose width and height follow each page's shape. A 60 by 80 PNG is expected to render too. Both
 * songs store only the file name, while the files lie in getFilesDir().
 */
package com.quabevel.mobilesheetspro.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A two-page PDF song's pages, and an image page, render outside the reader, as the editor renders them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPageRenderTest {
    @Test
    public void pdfPagesRenderInTheirShape() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "Two.pdf");
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage(PDRectangle.A4));
            // Width 792 and height 612, in PDF points, make this page wider than tall.
            pdf.addPage(new PDPage(new PDRectangle(792, 612)));
            pdf.save(file);
        }
        Song song = new Song();
        song.title = "Two";
        song.addSong(new PdfHandle(file.getName(), 0, 1, "1-2", 100, 5), false);
        SongPageRenderer renderer = new SongPageRenderer(context);
        // Both calls use the same handle and PointF(1, 1); only the page index differs, 0 then 1.
        Bitmap portrait = renderer.renderPage(song, song.songs.get(0), 0, new PointF(1f, 1f));
        Bitmap landscape = renderer.renderPage(song, song.songs.get(0), 1, new PointF(1f, 1f));
        assertNotNull(portrait);
        assertNotNull(landscape);
        assertTrue(portrait.getHeight() > portrait.getWidth());
        assertTrue(landscape.getWidth() > landscape.getHeight());
        renderer.closeAll();
    }

    @Test
    public void imagePageStoredByItsBareNameRenders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "Page.png");
        // The PNG is written with java.awt's ImageIO, which the test JVM provides.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(60, 80, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        Song song = new Song();
        song.addSong(new PdfHandle(file.getName(), 0, 0, "1-1", 100, 5), false);
        assertNotNull(new SongPageRenderer(context).renderPage(song, song.songs.get(0), 0, new PointF(1f, 1f)));
    }
}
