/*
 * Feeds a header line and then the body text to CsvImporter, and checks the songs it builds. Every
 * test calls parseHeader before readSongs; the header carries the separator and, when present, the
 * column names. Each resulting song has one file at the book path given to the constructor, with a
 * page count taken from the row's range.
 */
package com.quabevel.mobilesheetspro.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

/** A CSV song index gives one song a row, with its title, its page range in the book and its fields. */
@RunWith(RobolectricTestRunner.class)
public class CsvImporterTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps the text in a BufferedReader and returns the songs that readSongs appends to the list.
     */
    ArrayList<Song> read(CsvImporter importer, String rows) throws Exception {
        ArrayList<Song> songs = new ArrayList<>();
        importer.readSongs(new BufferedReader(new StringReader(rows)), songs);
        return songs;
    }

    @Test
    public void indexOfThreeRowsMakesThreeSongs() throws Exception {
        CsvImporter importer = new CsvImporter(context, "/scores/book.pdf");
        assertTrue(importer.parseHeader("Title;Pages;Sort Title"));
        // The blank line gives no song, the quoted "Blue; Moon" keeps its semicolon, and "Coda;6;"
        // has an empty sort title. Ranges 4-5 and 6 give 2 pages and 1 page.
        ArrayList<Song> songs = read(importer, "Autumn Leaves;1-3;Leaves\n\n\"Blue; Moon\";4-5;Moon\nCoda;6;\n");

        assertEquals(3, songs.size());
        assertEquals("Autumn Leaves", songs.get(0).title);
        assertEquals("Leaves", songs.get(0).titleSort);
        assertEquals("Blue; Moon", songs.get(1).title);
        assertEquals("/scores/book.pdf", songs.get(1).songs.get(0).getFilePath());
        assertEquals(2, songs.get(1).songs.get(0).getPageCount());
        assertEquals(1, songs.get(2).songs.get(0).getPageCount());
    }

    @Test
    public void pipeSeparatedIndexIsRead() throws Exception {
        CsvImporter importer = new CsvImporter(context, "/scores/book.pdf");
        assertTrue(importer.parseHeader("Title|Pages"));
        ArrayList<Song> songs = read(importer, "Autumn Leaves|1-3\n");
        assertEquals("Autumn Leaves", songs.get(0).title);
        // "1-3" gives three pages.
        assertEquals(3, songs.get(0).songs.get(0).getPageCount());
    }

    @Test
    public void headerWithoutPagesIsRefused() {
        CsvImporter importer = new CsvImporter(context, "/scores/book.pdf");
        // With no pages column the header is refused, and the error message is the
        // csv_pages_not_found string.
        assertFalse(importer.parseHeader("title;artists"));
        assertEquals(context.getString(StringResourceIds.csv_pages_not_found), importer.getErrorMessage());
    }

    @Test
    public void headerlessListTakesItsLastNumberAsPages() throws Exception {
        CsvImporter importer = new CsvImporter(context, "/scores/book.pdf");
        // A header line with no column names is accepted, and the last value is read as the page
        // range: the row's "3-4" gives 2 pages.
        assertTrue(importer.parseHeader("Intro,Band,2"));
        ArrayList<Song> songs = read(importer, "Verse,Band,3-4\n");
        assertEquals("Verse", songs.get(0).title);
        assertEquals(2, songs.get(0).songs.get(0).getPageCount());
    }

    @Test
    public void unreadablePageRangeFallsBackToTheFirstPage() throws Exception {
        CsvImporter importer = new CsvImporter(context, "/scores/book.pdf");
        assertTrue(importer.parseHeader("title,pages"));
        ArrayList<Song> songs = read(importer, "Solo,x\n");
        // "x" is not a range, so the page count falls back to one page.
        assertEquals(1, songs.get(0).songs.get(0).getPageCount());
    }
}
