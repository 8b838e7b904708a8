/*
 * Writes song text to temporary files, lets ChordProDocument.load choose a loader, lays it out on
 * an 800 by 1200 page and flattens each finished line into bracketed item texts, such as
 * "[C][G][Am]" for a chord row. The tests use these strings to check the title rows, transposing
 * by a settings offset or by a directive, a chord line holding a highlight, a repeated chorus, a
 * song running onto a second page and comments inside a chorus. One test instead checks that
 * fitting a text file that wraps at every size stops.
 */
package com.quabevel.mobilesheetspro.chordpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/** ChordPro and text files laid out into pages, as the reader shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderChordProPagesTest {
    /**
     * Title, artist and key, one chord line of three chords, and a chorus of one chord line.
     */
    private static final String SONG = "{title: Amazing}\n{artist: Someone}\n{key: C}\n[C]Hello [G]world [Am]again\n"
            + "{soc}\n[F]Chorus [C]line\n{eoc}\n";

    private static File write(String text, String extension) throws IOException {
        File file = File.createTempFile("song", extension);
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /** Lays the file out on an 800 by 1200 page and gives each laid-out line's texts. */
    private static TextPageLoader layout(File file, DisplaySettings settings, ArrayList<String> lines) {
        TextPageLoader loader = ChordProDocument.load(RuntimeEnvironment.getApplication(), file, 0);
        PdfHandle handle = new PdfHandle(file.getAbsolutePath(), 0, 3, "");
        // The tests hand their DisplaySettings in here; one test reads bottomMargin back from that
        // same object after fitting.
        handle.setBookmarks(settings);
        assertTrue(loader.layoutDocument(handle, 800, 1200));
        for (TextPageLayout page : loader.pages) {
            for (LineLayout line : page.finishedLines) {
                StringBuilder text = new StringBuilder();
                for (TextItem item : line.elements)
                    text.append('[').append(item.text.trim()).append(']');
                lines.add(text.toString());
            }
        }
        return loader;
    }

    @Test
    public void chordProSongShowsTitleChordsAndChorusTransposedUpTwo() throws IOException {
        DisplaySettings settings = new DisplaySettings(-1);
        settings.dirty = true;
        // An offset of 2 moves C to D, G to A and Am to Bm, and in the chorus F to G and C to D.
        settings.offset = 2;
        ArrayList<String> lines = new ArrayList<>();
        TextPageLoader loader = layout(write(SONG, ".cho"), settings, lines);

        assertTrue(loader instanceof ChordProDocument);
        assertEquals(1, loader.getPageCount());
        assertEquals("[Amazing]", lines.get(0));
        assertEquals("[Someone]", lines.get(1));
        assertEquals("[D][A][Bm]", lines.get(2));
        // The lyric comes as one item whose words may be separated by more than one space, hence
        // the pattern.
        assertTrue(lines.get(3), lines.get(3).matches("\\[Hello +world +again\\]"));
        assertTrue(lines.contains("[Chorus]"));
        assertTrue(lines.contains("[G][D]"));
    }

    @Test
    public void chordsStayWithoutTransposeAndMoveByTheTransposeDirective() throws IOException {
        ArrayList<String> plain = new ArrayList<>();
        layout(write(SONG, ".cho"), new DisplaySettings(-1), plain);
        assertTrue(plain.contains("[C][G][Am]"));

        ArrayList<String> directed = new ArrayList<>();
        // The directive alone, with no settings offset, moves C and G up to D and A.
        layout(write("{transpose: 2}\n[C]Hello [G]world\n", ".cho"), new DisplaySettings(-1), directed);
        assertTrue(directed.toString(), directed.contains("[D][A]"));
    }

    @Test
    public void chordLineWithAnInlineHighlightShowsEachChordOnceWithLyricsHidden() throws IOException {
        DisplaySettings settings = new DisplaySettings(-1);
        settings.twoPage = false;
        ArrayList<String> lines = new ArrayList<>();
        layout(write("{title: Riff}\n[C] [G] [Am] [F] [{highlight:x}] [D] [E] [G]\n", ".cho"), settings, lines);
        assertEquals("[C][G][Am][F][D][E][G]", lines.get(1));
    }

    @Test
    public void repeatedChorusKeepsTheLinesUnderItsChordLines() throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        layout(write("{title: Round}\n{soc}\n[C] [G]\nHello there\n[Am] [F]\n[D]Sing along\n{eoc}\n{chorus}\n", ".cho"),
                new DisplaySettings(-1), lines);
        // The last "[Chorus]" label starts the repeat; the lines between index 2 and it must be
        // repeated unchanged after it.
        int repeat = lines.lastIndexOf("[Chorus]");
        assertTrue(lines.toString(), lines.contains("[Hello there]") && repeat > 1);
        assertEquals(lines.subList(2, repeat), lines.subList(repeat + 1, lines.size()));
    }

    @Test
    public void textThatWrapsAtEverySizeStopsShrinkingAtTheSmallest() throws Exception {
        // One line of 3000 characters with no space, so it wraps at every font size.
        File file = write("x".repeat(3000) + "\n", ".txt");
        PdfHandle handle = new PdfHandle(file.getAbsolutePath(), 0, 2, "");
        DisplaySettings settings = new DisplaySettings(-1);
        handle.setBookmarks(settings);
        // Runs on a daemon thread joined for at most 60 seconds, so a fit that never ends fails
        // the assertion instead of hanging the run.
        Thread fit = new Thread(() -> TextPageLoader.showDocumentAt(RuntimeEnvironment.getApplication(), handle, 800, 1200));
        fit.setDaemon(true);
        fit.start();
        fit.join(60000);
        assertFalse(fit.isAlive());
        assertTrue(String.valueOf(settings.bottomMargin), settings.bottomMargin <= 4);
    }

    @Test
    public void longSongFlowsOntoMorePages() throws IOException {
        StringBuilder text = new StringBuilder("{title: Long}\n");
        for (int i = 0; i < 200; i++)
            text.append("[C]Line number ").append(i).append('\n');
        ArrayList<String> lines = new ArrayList<>();
        TextPageLoader loader = layout(write(text.toString(), ".cho"), new DisplaySettings(-1), lines);
        // 200 lines of chords and lyrics are expected to fill exactly two pages.
        assertEquals(2, loader.getPageCount());
        // Every source line reaches a page once: the title, then a chord row and a lyric row each.
        assertEquals(1 + 2 * 200, lines.size());
        assertTrue(lines.get(lines.size() - 1).contains("Line number 199"));
    }

    @Test
    public void commentsInAChorusKeepTheirTextWhenTheyGoOnTheNextPage() throws IOException {
        // A boxed comment wider than the page leaves its column no room for another beside it.
        StringBuilder text = new StringBuilder("{soc}\n");
        // The wide boxed comment comes just before Note 70, and every note, before and after it,
        // must still be found as "[Note][i]".
        for (int i = 0; i < 200; i++) {
            if (i == 70)
                text.append("{cb: ").append("All sing this last chorus twice, ".repeat(6)).append("}\n");
            text.append("{c: Note ").append(i).append("}\n");
        }
        ArrayList<String> lines = new ArrayList<>();
        layout(write(text.append("{eoc}\n").toString(), ".cho"), new DisplaySettings(-1), lines);
        for (int i = 0; i < 200; i++)
            assertTrue("Note " + i + " in " + lines, lines.contains("[Note][" + i + "]"));
    }
}
