/*
 * Makes an empty database, writes a ChordPro file holding title, artist, composer, key, album and
 * meta directives, and lays it out. applyDirectives then fills a new Song and SongFieldLists from
 * the layout, and the test checks the artist, composer, album, key, genre and page count they end
 * up with.
 */
package com.quabevel.mobilesheetspro.chordpro;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongFieldLists;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** A ChordPro file's directives filled into the song it is imported as. */
@RunWith(RobolectricTestRunner.class)
public class ReaderChordProDirectivesTest {
    @Test
    public void directivesBecomeTheSongsLibraryItemsAndFields() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The database file is deleted first, so the test starts from an empty library.
        context.deleteDatabase(AppSettings.databaseFile);
        SongDatabase db = new SongDatabase(context, null);
        // Built only for the work its constructor does on db.
        new DatabaseHelper(context, db, new DatabaseOptions());

        File file = File.createTempFile("song", ".cho");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{title: Etude}\n{artist: Someone}\n{composer: Bach}\n{key: G}\n{album: Hits}\n"
                    + "{meta: keywords calm}\n{meta: rating 4}\n[G]La [D]la\n");
        }
        // applyDirectives reads the loader's layout, so layoutDocument has to run before it.
        TextPageLoader loader = ChordProDocument.load(context, file, 0);
        PdfHandle handle = new PdfHandle(file.getAbsolutePath(), 0, 3, "");
        loader.layoutDocument(handle, 800, 1200);

        Song song = new Song();
        SongFieldLists lists = new SongFieldLists();
        ChordProDocument.applyDirectives(loader.getLayout(), db, song, lists, handle);

        assertEquals("Someone", lists.artists.get(0).toString());
        assertEquals("Bach", lists.composers.get(0).toString());
        // The album directive is expected in the books list.
        assertEquals("Hits", lists.books.get(0).toString());
        assertEquals(1, lists.keys.size());
        // The keywords meta value is expected as the song's genre.
        assertEquals("calm", song.genre);
        assertEquals(4, song.pageCount);
        db.closeDatabase();
    }
}
