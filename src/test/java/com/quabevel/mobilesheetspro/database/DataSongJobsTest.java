/*
 * Robolectric tests of single-song and single-item operations on a SongDatabase opened the way the
 * app opens it. fresh() deletes the library file, clears the license flags and sets storageDir to
 * "/music", the root that saveSong builds paths under and that the relative-path test strips. Most
 * tests close and reopen the library so the asserts read stored rows. The file-sharing test points
 * storageDir at a real cache folder and adds a second library file. It restores the libraries list
 * and libraryCount in a finally block.
 */
package com.quabevel.mobilesheetspro.database;

import static org.junit.Assert.*;

import android.content.Context;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** A saved song's copy, delete, groups, setlist position, links, MIDI, backups and paths. */
@RunWith(RobolectricTestRunner.class)
public class DataSongJobsTest {
    private Context context;

    @Before
    public void fresh() {
        context = RuntimeEnvironment.getApplication();
        context.deleteDatabase(AppSettings.databaseFile);
        AppSettings.statusFlags = 0;
        // "/music" is the root that makeRelativePath is expected to strip in
        // pathsUnderTheRootAreStoredRelative.
        StorageSettings.storageDir = "/music";
    }

    private SongDatabase open() {
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        return db;
    }

    /**
     * A single PDF handle under storageDir, with no artists or collections.
     */
    private Song saveSong(SongDatabase db, String title) {
        Song draft = new Song();
        draft.title = title;
        draft.addSong(new PdfHandle(StorageSettings.storageDir + "/" + title + ".pdf", 0, 1, "1-4", 100, 5), false);
        return db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
    }

    @Test
    public void songIsCopiedAndDeleted() {
        SongDatabase db = open();
        Song song = saveSong(db, "Etude");
        Song copy = db.copySong(song);
        assertNotEquals(song.index, copy.index);
        assertEquals(2, db.songs.size());
        // Deleting the original with both trailing flags false removes its row; the copy is still
        // there after reopening.
        assertTrue(db.deleteSongFiles(context, null, null, song, false, false));
        db.closeDatabase();
        db = open();
        assertEquals(1, db.songs.size());
        assertEquals(copy.index, db.songs.get(0).index);
        // The copy points at the original's file path, so copying does not duplicate the file
        // reference.
        assertEquals("/music/Etude.pdf", db.songs.get(0).songs.get(0).getFilePath());
    }

    @Test
    public void groupIsRenamedAndDeleted() {
        SongDatabase db = open();
        Artist artist = db.addArtist("Satie");
        Genre genre = db.addGenre("Minimal");
        assertTrue(db.saveItemName(artist, "Erik Satie"));
        db.closeDatabase();
        db = open();
        assertEquals("Erik Satie", db.artists.get(0).getTitle());
        // The genre is found by name through Genre.schema and the genresById map, after a reopen.
        assertNotNull(db.findItemByName(Genre.schema, "Minimal", db.genresById));
        assertTrue(db.deleteItem(db.artists.get(0)));
        db.closeDatabase();
        assertTrue(open().artists.isEmpty());
    }

    @Test
    public void setlistPositionLinksAndMidiCommandsAreKept() {
        SongDatabase db = open();
        Song song = saveSong(db, "Nocturne");
        Setlist setlist = db.createSetlist("Gig");
        db.addAttachmentTo(setlist, song);
        // The 2 passed here is read back as the setlist's sortMode.
        assertTrue(db.saveSetlistPosition(setlist, 0, 2));
        PageTransform link = new PageTransform(-1, 0.1f, 0.2f, 0.3f, 0.4f, 0, 3, 1, 1, 1, 1, song, 30);
        // insertLink stores the PageTransform; after reloading it appears in song.highlights with
        // index 3 and flags 30.
        assertTrue(db.insertLink(link));
        MidiTrigger program = new MidiTrigger("Patch", -1, 2, 1, 5, 0, 0, 42, 0, true, false, false, false, true, "in", "out");
        // saveMidiCommand stores the trigger; after reloading it appears in song.links with its
        // name, group 5, data2 42, filter "in" and label "out".
        assertTrue(db.saveMidiCommand(program, song));
        db.closeDatabase();

        db = open();
        Setlist back = db.setlists.get(0);
        assertEquals(2, back.sortMode);
        Song s = db.songs.get(0);
        db.loadSongData(s);
        assertEquals(1, s.highlights.size());
        assertEquals(3, s.highlights.get(0).index);
        assertEquals(30, s.highlights.get(0).getFlags());
        assertEquals(1, s.links.size());
        MidiTrigger m = s.links.get(0);
        assertEquals("Patch", m.getName());
        assertEquals(5, m.getGroup());
        assertEquals(42, m.getData2());
        assertEquals("in", m.getFilter());
        assertEquals("out", m.getLabel());
    }

    @Test
    public void pedalActionSavedWithItsStepsRemovedLoadsNone() {
        SongDatabase db = open();
        ArrayList<MidiTrigger> steps = new ArrayList<>();
        steps.add(new MidiTrigger("Patch", -1, 2, 1, 5, 0, 0, 42, 0, true, false, false, false, true, "in", "out"));
        com.quabevel.mobilesheetspro.core.InputSequence action = new com.quabevel.mobilesheetspro.core.InputSequence(-1, 3, steps);
        assertTrue(db.addMidiAction(action));
        // Clearing the steps and batch-saving must remove the step stored by addMidiAction, so
        // loading by setId returns nothing.
        action.steps.clear();
        assertTrue(db.saveMidiCommandBatch(action));
        assertTrue(db.loadMidiActionCommands(action.setId).isEmpty());
    }

    @Test
    public void annotationsOfAPageAreKept() {
        SongDatabase db = open();
        Song song = saveSong(db, "Study");
        AnnotationLayers layers = new AnnotationLayers();
        layers.addAnnotation(0, new com.quabevel.mobilesheetspro.ui.annotations.OvalShape(-1, 2, 0,
                new float[]{10, 20, 110, 220}, 0xffff0000, 0xff00ff00, 3, false, 1, 255, 0, 1, 1));
        // The annotation is saved on page 2 only, so page 1 must come back with no annotations.
        assertTrue(db.saveAnnotationPage(song, layers, 2));
        db.closeDatabase();
        db = open();
        Song back = db.songs.get(0);
        db.loadSongData(back);
        assertTrue(back.pages.get(2).annotations.getLayer(0).get(0) instanceof com.quabevel.mobilesheetspro.ui.annotations.OvalShape);
        assertEquals(0xffff0000, back.pages.get(2).annotations.getLayer(0).get(0).getStrokeColor());
        assertTrue(back.pages.get(1).annotations == null || !back.pages.get(1).annotations.hasAnnotations());
    }

    @Test
    public void backupSlotRestoresTheLibrary() {
        SongDatabase db = open();
        saveSong(db, "Kept");
        // The snapshot is taken after "Kept" and before "Lost", so restoring slot 0 yields the
        // library with one song.
        db.rotateBackups(context, AppSettings.databaseFile);
        saveSong(db, "Lost");
        assertTrue(SongDatabase.restoreDatabaseSlot(db, context, 0, AppSettings.databaseFile));
        db = open();
        assertEquals(1, db.songs.size());
        assertEquals("Kept", db.songs.get(0).title);
        // The single rotation never filled slot 2, so restoring from it returns false.
        assertFalse(SongDatabase.restoreDatabaseSlot(db, context, 2, AppSettings.databaseFile));
    }

    @Test
    public void songFilesAreDeletedOnlyWhenNoOtherLibraryUsesThem() throws Exception {
        File root = new File(context.getCacheDir(), "music");
        root.mkdirs();
        StorageSettings.storageDir = root.getAbsolutePath();
        File shared = new File(root, "Shared.pdf");
        File own = new File(root, "Own.pdf");
        shared.createNewFile();
        own.createNewFile();
        String mainLibrary = AppSettings.databaseFile;
        // A second library file also references Shared.pdf; databaseFile is switched back before
        // the main library opens.
        AppSettings.databaseFile = "second.db";
        context.deleteDatabase("second.db");
        SongDatabase other = open();
        saveSong(other, "Shared");
        other.closeDatabase();
        AppSettings.databaseFile = mainLibrary;
        AppSettings.libraries = new ArrayList<>();
        for (String file : new String[]{mainLibrary, "second.db"}) {
            StringPair library = new StringPair();
            library.label = file;
            library.value = file;
            AppSettings.libraries.add(library);
        }
        // The count matches the two entries just added to libraries.
        AppSettings.libraryCount = 2;
        try {
            SongDatabase db = open();
            Song both = saveSong(db, "Shared");
            Song alone = saveSong(db, "Own");
            // With a context, countFileRefs also counts the other library and gives 2; with null,
            // it counts only this library and gives 1.
            assertEquals(2, db.countFileRefs(context, shared.getPath()));
            assertEquals(1, db.countFileRefs(null, shared.getPath()));
            assertTrue(db.deleteSongFiles(context, null, null, both, true, true));
            assertTrue(db.deleteSongFiles(context, null, null, alone, true, true));
            // Shared.pdf is still used by second.db, so only Own.pdf is removed from disk.
            assertTrue(shared.exists());
            assertFalse(own.exists());
        } finally {
            AppSettings.libraryCount = 0;
            AppSettings.libraries = null;
        }
    }

    @Test
    public void pathsUnderTheRootAreStoredRelative() {
        SongDatabase db = open();
        db.pathsRelative = true;
        // A path under storageDir loses the "/music/" prefix, resolvePath restores it, and a path
        // outside the root stays absolute.
        assertEquals("a/b.pdf", db.makeRelativePath("/music/a/b.pdf"));
        assertEquals("/music/a/b.pdf", db.resolvePath("a/b.pdf"));
        assertEquals("/other/c.pdf", db.makeRelativePath("/other/c.pdf"));
    }
}
