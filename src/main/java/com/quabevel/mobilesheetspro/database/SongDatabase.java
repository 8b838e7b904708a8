/*
 * Keeps in-memory lists of songs, setlists and the other list items in step with the SQLite tables
 * behind the inherited database handle, and writes per-song settings, notes, annotations, MIDI
 * commands and file links. The list items come in eleven types numbered 0 to 10, and
 * createItemByType, lookupItem, findItemByColumn, removeItemFromSong and deleteItem all dispatch
 * on that one numbering. Most write methods update rows by song or item id and then call
 * touchSong, and many take an externalTransaction flag so a caller can wrap several writes in one
 * transaction it begins and ends itself. Load-on-receive MIDI triggers are cached by trigger type
 * in midiCommandsByType, with their owning song in midiCommandOwners; saveMidiCommand and
 * removeSongFromCaches change those caches and the getMidiCommandsFor methods read them, all under
 * this object's monitor. Static helpers delete, rotate and restore the library file and its two
 * backup copies.
 */
package com.quabevel.mobilesheetspro.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.AnnotationCache;
import com.quabevel.mobilesheetspro.core.InputSequence;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.ui.annotations.Annotation;
import com.quabevel.mobilesheetspro.ui.annotations.StampAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.StrokedShape;
import com.quabevel.mobilesheetspro.ui.annotations.TextAnnotation;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The database handle, lastError, listener, and the by-id SparseArrays such as songsById and
 * setlistsById are inherited; the public lists here mirror them for ordered access.
 */
public class SongDatabase extends SongDatabase2 {
    /**
     * Static, so every instance shares it; updateSongLastPage and saveSetlistPosition wait at most
     * 100 ms for it and give up with false when another thread holds it.
     */
    static final ReentrantLock dbLock = new ReentrantLock();
    /**
     * Added to by saveSong and removed from by deleteSongFiles, both under this object's monitor,
     * and refilled by reloadAll through loadSongs.
     */
    public final ArrayList<Song> songs = new ArrayList<>();
    /**
     * Setlists are re-sorted with Collections.sort each time createSetlist or saveSetlistWithSongs
     * adds one.
     */
    public final ArrayList<Setlist> setlists = new ArrayList<>();
    /**
     * Each item list from here on is re-sorted after its add override inserts into it, and
     * deleteListItem removes entries from the list and its by-id cache together.
     */
    public final ArrayList<Genre> genres = new ArrayList<>();
    public final ArrayList<Artist> artists = new ArrayList<>();
    public final ArrayList<Book> books = new ArrayList<>();
    public final ArrayList<CustomGroup> customGroups = new ArrayList<>();
    public final ArrayList<Composer> composers = new ArrayList<>();
    public final ArrayList<Key> keys = new ArrayList<>();
    public final ArrayList<Year> years = new ArrayList<>();
    public final ArrayList<Signature> signatures = new ArrayList<>();
    public final ArrayList<SourceList> sourceTypes = new ArrayList<>();
    /**
     * Newest entry first. The methods here that change it lock on this list itself rather than on
     * this object.
     */
    public final ArrayList<Marker> recents = new ArrayList<>();
    public final ArrayList<Collection> collections = new ArrayList<>();
    /**
     * Receive-trigger caches keyed by trigger type. The constructor creates lists for keys 0 to 7
     * only, so get() returns null for any other type and filing a trigger there would throw.
     */
    public final SparseArray<ArrayList<MidiTrigger>> midiCommandsByType = new SparseArray<>();
    /**
     * Stand-alone MIDI actions, appended by loadMidiActions and addMidiAction.
     */
    public final ArrayList<InputSequence> midiActions = new ArrayList<>();
    /**
     * Each cached receive trigger mapped to the song it belongs to; entries are put and removed
     * alongside the matching entry in midiCommandsByType.
     */
    public final HashMap<MidiTrigger, Song> midiCommandOwners = new HashMap<>();
    public AnnotationCache annotationCache = null;

    /**
     * The base constructor runs first; the eight receive lists must exist before
     * loadMidiListenCommands or saveMidiCommand file a trigger by type, since neither checks for a
     * missing list.
     */
    public SongDatabase(Context context, SongDatabase2.DatabaseListener listener) {
        super(context, listener);
        this.midiCommandsByType.put(0, new ArrayList<>());
        this.midiCommandsByType.put(1, new ArrayList<>());
        this.midiCommandsByType.put(2, new ArrayList<>());
        this.midiCommandsByType.put(3, new ArrayList<>());
        this.midiCommandsByType.put(4, new ArrayList<>());
        this.midiCommandsByType.put(5, new ArrayList<>());
        this.midiCommandsByType.put(6, new ArrayList<>());
        this.midiCommandsByType.put(7, new ArrayList<>());
    }

    /**
     * Counts distinct setlists that contain the song. A song can be linked several times in one
     * setlist, so repeated SetlistId values are collapsed with a SparseBooleanArray: rows with ids
     * 4, 4 and 9 give 2.
     */
    public int countSetlistsForSong(Song source) {
        String[] projection = {"SetlistId"};
        String selection = "SongId = ?";
        // SongId is bound as a long object, the form the query method takes for its arguments.
        Object[] selectionArgs = {Long.valueOf(source.index)};
        Cursor cursor = database.query("SetlistSong", projection, selection, selectionArgs, null, null, null);
        int count = 0;
        SparseBooleanArray dups = new SparseBooleanArray();
        if (cursor.moveToFirst()) {
            do {
                try {
                    int setlistId = cursor.getInt(0);
                    if (!dups.get(setlistId)) {
                        count++;
                        dups.put(setlistId, true);
                    }
                } catch (Exception e) {
                    // A row that fails to read is skipped and only recorded in lastError, so the
                    // count can come out lower instead of the call throwing.
                    this.lastError = e.toString();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return count;
    }

    /**
     * Reads the song's SongNotes row into a ListFilter and also assigns it to source.songNotes, so
     * when no row exists the song's notes are set to null.
     */
    public ListFilter loadSongNotes(Song source) {
        ListFilter result = null;
        if (source == null) {
            return null;
        }
        String[] projection = {"Id", "ShowNotesOnLoad", "DisplayTime", "Notes", "TextSize", "Alignment"};
        String selection = "SongId = ?";
        Object[] selectionArgs = {(long) source.index};
        Cursor cursor = database.query("SongNotes", projection, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    // Arguments are not in projection order: Notes (column 3) goes before
                    // ShowNotesOnLoad (1) and DisplayTime (2), followed by TextSize (4) and
                    // Alignment (5). ShowNotesOnLoad counts as true for any positive value.
                    result = new ListFilter(cursor.getInt(0), source.index, cursor.getString(3), cursor.getInt(1) > 0, cursor.getInt(2), cursor.getInt(4), cursor.getInt(5));
                } catch (Exception e) {
                    this.lastError = e.toString();
                    e.printStackTrace();
                }
            } while (result == null && cursor.moveToNext());
        }
        source.songNotes = result;
        cursor.close();
        return result;
    }

    /**
     * Loads every per-song detail table into source once. locked is tested first and set last, so
     * a song that finished loading is never read again here, and deleteSongFiles checks it to
     * decide whether to load before collecting files.
     */
    public void loadSongData(Song source) {
        // A negative index means the song has no stored row, and a closed or missing database
        // handle leaves the song untouched.
        if (source == null || source.locked || this.database == null || source.index < 0) {
            return;
        }
        // One argument array is shared by all the loaders that take it; the id is bound as a long.
        Object[] filterSet = {(long) source.index};
        try {
            loadSongFlags(source, filterSet);
            loadZoomPerPage(source, filterSet);
            loadCrops(source, filterSet);
            loadBookmarks(source, filterSet);
            loadLinks(source, filterSet);
            loadSmartButtons(source, filterSet);
            loadAnnotations(source, filterSet);
            loadAutoScroll(source, filterSet);
            loadMetronomeSettings(source, filterSet);
            loadMidiCommands(source, filterSet);
            loadSongDisplaySettings(source);
            loadTextDisplaySettings(source);
            // Runs after loadAnnotations so the stamps it looks for are already on the pages.
            updateStampPositions(source);
            // Notes that an earlier loadSongNotes call already filled in are kept rather than read
            // again.
            if (source.songNotes == null) {
                loadSongNotes(source);
            }
            // Reached only when every loader returned. An IllegalStateException from any of them
            // skips this, is swallowed, and leaves the song to be loaded again on the next call;
            // other exception types reach the caller.
            source.locked = true;
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Type 3 shapes are StampAnnotation, as in saveAnnotationData. Their bitmap comes from
     * annotationCache, keyed by getAnchorX() and getSizePercent(), the values stored as
     * StampIndex and StampSize. While annotationCache is null, stamps keep their current
     * bitmap.
     */
    public void updateStampPositions(Song song) {
        // Pages with no AnnotationLayers object are skipped, as are null entries inside a layer.
        for (PageSettings page : song.pages) {
            AnnotationLayers groups = page.annotations;
            if (groups != null) {
                int numGroups = groups.layers.size();
                for (int i = 0; i < numGroups; i++) {
                    ArrayList<Annotation> shapes = groups.layers.get(i);
                    int shapesSize = shapes.size();
                    for (int j = 0; j < shapesSize; j++) {
                        Annotation shape = shapes.get(j);
                        if (shape != null && shape.getType() == 3) {
                            StampAnnotation stamp = (StampAnnotation) shape;
                            AnnotationCache annotationCache = this.annotationCache;
                            if (annotationCache != null) {
                                stamp.setBitmap(annotationCache.getBitmap(stamp.getAnchorX(), stamp.getSizePercent()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes cached receive triggers tied to the song. A cached trigger leaves its type list and
     * midiCommandOwners when its channel equals the channel of any trigger in song.links, so the
     * song's links must be in memory for anything to be found.
     */
    protected void removeSongFromCaches(Song song) {
        // Reentrant: deleteSongCascade, deleteSongFiles and saveSongAudio already hold this
        // monitor when they call here.
        synchronized (this) {
            int numTriggers = song.links.size();
            for (int i = 0; i < numTriggers; i++) {
                MidiTrigger trigger = song.links.get(i);
                int numLists = this.midiCommandsByType.size();
                for (int j = 0; j < numLists; j++) {
                    ArrayList<MidiTrigger> midiCommands = this.midiCommandsByType.valueAt(j);
                    // Walked backwards so removing index k does not shift the element that is
                    // tested next.
                    for (int k = midiCommands.size() - 1; k >= 0; k--) {
                        MidiTrigger entry = midiCommands.get(k);
                        if (trigger.channel == entry.channel) {
                            midiCommands.remove(k);
                            this.midiCommandOwners.remove(entry);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes metronome.accentFirst as 1 or 0 to the song's MetronomeSettings row.
     */
    public boolean saveAccentFirst(Song song) {
        boolean result = true;
        try {
            if (song != null && song.metronome != null) {
                ContentValues values = new ContentValues();
                values.put("AccentFirst", Integer.valueOf(song.metronome.accentFirst ? 1 : 0));
                int count = this.database.update("MetronomeSettings", values, "SongId = ?", new String[]{String.valueOf(song.index)});
                // update returns the number of changed rows, so only a negative count fails here;
                // a song with no MetronomeSettings row still reports true and is touched.
                if (count < 0) {
                    result = false;
                }
                if (result) {
                    touchSong(song);
                }
                return result;
            }
            // A null song or a song without metronome settings writes nothing and gives false; any
            // exception also gives false.
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same write-then-touch step as saveAccentFirst for Sig1, but with no try block, so a database
     * exception reaches the caller instead of becoming false.
     */
    public boolean saveSig1(Song song) {
        boolean result = false;
        if (song != null && song.metronome != null) {
            ContentValues values = new ContentValues();
            values.put("Sig1", Integer.valueOf(song.metronome.sig1));
            int count = this.database.update("MetronomeSettings", values, "SongId = ?", new String[]{String.valueOf(song.index)});
            if (count >= 0) {
                result = true;
            }
            if (result) {
                touchSong(song);
            }
        }
        return result;
    }

    /**
     * Same pattern as saveAccentFirst, writing metronome.sig2 to Sig2.
     */
    public boolean saveSig2(Song song) {
        boolean result = true;
        try {
            if (song != null && song.metronome != null) {
                ContentValues values = new ContentValues();
                values.put("Sig2", Integer.valueOf(song.metronome.sig2));
                int count = this.database.update("MetronomeSettings", values, "SongId = ?", new String[]{String.valueOf(song.index)});
                if (count < 0) {
                    result = false;
                }
                if (result) {
                    touchSong(song);
                }
                return result;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs count > 0, so a missing Songs row gives false, and touchSong is not called. A null
     * song throws inside the try and also comes back as false.
     */
    public boolean saveTitle(Song song) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("Title", song.title);
            int count = this.database.update("Songs", values, "Id = ?", new String[]{String.valueOf(song.index)});
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same pattern as saveAccentFirst, writing metronome.soundFx to SoundFX.
     */
    public boolean saveSoundFx(Song song) {
        boolean result = true;
        try {
            if (song != null && song.metronome != null) {
                ContentValues values = new ContentValues();
                values.put("SoundFX", Integer.valueOf(song.metronome.soundFx));
                int count = this.database.update("MetronomeSettings", values, "SongId = ?", new String[]{String.valueOf(song.index)});
                if (count < 0) {
                    result = false;
                }
                if (result) {
                    touchSong(song);
                }
                return result;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same pattern as saveAccentFirst, writing metronome.subdivision to Subdivision.
     */
    public boolean saveSubdivision(Song song) {
        boolean result = true;
        try {
            if (song != null && song.metronome != null) {
                ContentValues values = new ContentValues();
                values.put("Subdivision", Integer.valueOf(song.metronome.subdivision));
                int count = this.database.update("MetronomeSettings", values, "SongId = ?", new String[]{String.valueOf(song.index)});
                if (count < 0) {
                    result = false;
                }
                if (result) {
                    touchSong(song);
                }
                return result;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rewrites the song's file links and page rows in one transaction: saveSongFiles runs first,
     * then the zoom, crop, bookmark and beats-per-page rows are deleted and each page is written
     * again through saveSongPage.
     */
    public boolean deleteSongData(Song song) {
        try {
            this.database.beginTransaction();
            String[] selectionArgs = {String.valueOf(song.index)};
            saveSongFiles(song, false, true);
            this.database.delete("ZoomPerPage", "SongId = ?", selectionArgs);
            this.database.delete("Crop", "SongId = ?", selectionArgs);
            this.database.delete("Bookmarks", "SongId = ?", selectionArgs);
            this.database.delete("MetronomeBeatsPerPage", "SongId = ?", selectionArgs);
            for (PageSettings ps : song.pages) {
                saveSongPage(song, ps, false);
            }
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            return true;
        } catch (Exception e) {
            // Ending without setTransactionSuccessful rolls back every step above. isOpen and
            // inTransaction are checked so endTransaction is not called on a closed database or
            // when begin itself failed.
            if (isOpen() && this.database.inTransaction()) {
                this.database.endTransaction();
            }
            return false;
        }
    }

    /**
     * Moves an entry to the front of the recent list, in the Recent table and in memory.
     */
    public boolean saveRecent(Marker setting) {
        try {
            synchronized (this.recents) {
                // The stored id depends on the type: for Marker.nextId it is the owning song's
                // index, for every other type the linked item's id.
                int id = setting.type == Marker.nextId ? setting.owner.index : setting.link.id;
                // Any row for the same id and type is deleted first, so each pair is stored at
                // most once and reopening an item does not add a second row.
                this.database.delete("Recent", "Song = ? AND RecentType = ?", new String[]{String.valueOf(id), String.valueOf(setting.type)});
                ContentValues values = new ContentValues();
                values.put("Song", Integer.valueOf(id));
                values.put("RecentType", Integer.valueOf(setting.type));
                // insert returns -1 on failure; the marker then keeps its old id but is still put
                // at the front below.
                int rowId = (int) this.database.insert("Recent", null, values);
                if (rowId >= 0) {
                    setting.id = rowId;
                }
                // At most one older in-memory entry is removed. A song entry matches by owner
                // identity and a defaultType entry by link id; entries of any other type match
                // nothing here.
                Iterator<Marker> it = this.recents.iterator();
                while (it.hasNext()) {
                    Marker rec = it.next();
                    if ((setting.type == Marker.nextId && rec.type == Marker.nextId && rec.owner == setting.owner) || (setting.type == Marker.defaultType && rec.type == Marker.defaultType && rec.link.id == setting.link.id)) {
                        it.remove();
                        break;
                    }
                }
                // Index 0 holds the newest entry.
                this.recents.add(0, setting);
                return true;
            }
        } catch (Exception e) {
            this.lastError = e.toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets song.fitToWidth and stores it in the Sharpen column as 1 or 0. The field changes before
     * the write and is left changed if the write throws.
     */
    public boolean saveSharpen(Song song, boolean sharpen) {
        if (song == null) {
            return false;
        }
        song.fitToWidth = sharpen;
        ContentValues values = new ContentValues();
        values.put("Sharpen", Integer.valueOf(sharpen ? 1 : 0));
        try {
            int result = this.database.update("Songs", values, "Id = ?", new String[]{String.valueOf(song.index)});
            // As in the metronome savers, zero matched rows still counts as success.
            boolean success = result >= 0;
            if (success) {
                touchSong(song);
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The base call creates the row and the object. On success the composer joins the in-memory
     * list, which is re-sorted; a null from the base leaves the list unchanged.
     */
    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public Composer addComposer(String name) {
        Composer composer = super.addComposer(name);
        if (composer != null) {
            this.composers.add(composer);
            Collections.sort(this.composers);
        }
        return composer;
    }

    /**
     * Same add-then-sort step as addComposer, for custom groups.
     */
    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public CustomGroup addCustomGroup(String name) {
        CustomGroup customGroup = super.addCustomGroup(name);
        if (customGroup != null) {
            this.customGroups.add(customGroup);
            Collections.sort(this.customGroups);
        }
        return customGroup;
    }

    /**
     * Same add-then-sort step as addComposer, for genres.
     */
    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public Genre addGenre(String name) {
        Genre genre = super.addGenre(name);
        if (genre != null) {
            this.genres.add(genre);
            Collections.sort(this.genres);
        }
        return genre;
    }

    /**
     * Same add-then-sort step as addComposer, for keys.
     */
    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public Key addKey(String name) {
        Key key = super.addKey(name);
        if (key != null) {
            this.keys.add(key);
            Collections.sort(this.keys);
        }
        return key;
    }

    /**
     * Same add-then-sort step as addComposer, for signatures.
     */
    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public Signature addSignature(String name) {
        Signature signature = super.addSignature(name);
        if (signature != null) {
            this.signatures.add(signature);
            Collections.sort(this.signatures);
        }
        return signature;
    }

    /**
     * Same add-then-sort step as addComposer, for source types.
     */
    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public SourceList addSourceType(String name) {
        SourceList st = super.addSourceType(name);
        if (st != null) {
            this.sourceTypes.add(st);
            Collections.sort(this.sourceTypes);
        }
        return st;
    }

    /**
     * Same add-then-sort step as addComposer, for years.
     */
    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public Year addYear(String name) {
        Year year = super.addYear(name);
        if (year != null) {
            this.years.add(year);
            Collections.sort(this.years);
        }
        return year;
    }

    /**
     * Reads four view columns of the song's Songs row and passes them to setView; Sharpen becomes
     * true only when stored exactly as 1. With no row the song is left as it was.
     */
    public void loadSongFlags(Song source, Object[] filterSet) {
        SQLiteDatabase sQLiteDatabase = this.database;
        String[] strArr = {"OrientationLock", "VerticalZoom", "Sharpen", "SharpenLevel"};
        Cursor cursor = sQLiteDatabase.query("Songs", strArr, "Id = ?", filterSet, null, null, null);
        if (cursor.moveToFirst()) {
            try {
                source.setView(cursor.getInt(0), cursor.getFloat(1), cursor.getInt(2) == 1, cursor.getInt(3));
            } catch (Exception e) {
                this.lastError = e.toString();
                e.printStackTrace();
            }
        }
        cursor.close();
    }

    /**
     * Delete and clear happen under the list's lock, which saveRecent also takes, so no entry can
     * be added between the two. If the delete throws, the list stays as it was and false is
     * returned.
     */
    public boolean clearRecents() {
        try {
            synchronized (this.recents) {
                this.database.delete("Recent", null, null);
                this.recents.clear();
            }
            return true;
        } catch (Exception e) {
            this.lastError = e.toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Calls reset on each item; the lists themselves keep their entries.
     */
    protected <T extends Sortable> void releaseItems(ArrayList<T> items) {
        Iterator<T> it = items.iterator();
        while (it.hasNext()) {
            T item = it.next();
            item.reset();
        }
    }

    /**
     * Synchronized, so a reload cannot interleave with the MIDI cache readers and writers that
     * share this monitor.
     */
    public synchronized boolean reloadAll() {
        if (this.database == null) {
            return false;
        }
        DatabaseListener databaseListener = this.listener;
        if (databaseListener != null) {
            databaseListener.onLoadStarted();
        }
        try {
            // Songs are loaded first, before the lists and MIDI triggers that refer to them;
            // loadMidiListenCommands drops any trigger whose SongId is not found in songsById.
            loadSongs(this.songs);
            // Once songs have loaded, an exception in any later loader is printed and true is
            // still returned, so the loaders after the failing one are skipped while the caller
            // sees success.
            try {
                loadBooks(this.books);
                loadArtists(this.artists);
                loadGenres(this.genres);
                loadCustomGroups(this.customGroups);
                loadComposers(this.composers);
                loadSourceTypes(this.sourceTypes);
                loadKeys(this.keys);
                loadYears(this.years);
                loadSignatures(this.signatures);
                loadSetlists(this.setlists);
                loadRecentItems(this.recents);
                loadCollections(this.collections);
                // These two append to midiCommandsByType and midiActions without clearing them
                // first.
                loadMidiListenCommands();
                loadMidiActions();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds one InputSequence per MidiAction row, in Id order, with its steps read by
     * loadMidiActionCommands; a row that throws is skipped and recorded in lastError.
     */
    public void loadMidiActions() {
        String[] projection = {"Id", "Action"};
        Cursor cursor = this.database.query("MidiAction", projection, null, null, null, null, "Id");
        if (cursor.moveToFirst()) {
            do {
                try {
                    int id = cursor.getInt(0);
                    int action = cursor.getInt(1);
                    ArrayList<MidiTrigger> midiCommands = loadMidiActionCommands(id);
                    InputSequence of = new InputSequence(id, action, midiCommands);
                    this.midiActions.add(of);
                } catch (Exception e) {
                    this.lastError = e.toString();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Cache lookup only; SparseArray.get gives null for an id that is not cached.
     */
    public Song getSongById(int id) {
        return this.songsById.get(id);
    }

    /**
     * Reads the steps of one MIDI action from BatchMidiAction. Type 3 rows are sysex steps whose
     * bytes come from getMidiActionSysex by the row id, and a row with no bytes is left out; every
     * other type is built from the numeric columns. If the query itself throws, the empty list is
     * returned.
     */
    public ArrayList<MidiTrigger> loadMidiActionCommands(int id) {
        ArrayList<MidiTrigger> commands = new ArrayList<>();
        try {
            String[] projection = {"Id", "CommandType", "Cable", "Channel", "MSB", "LSB", "Value", "CustomField", "SendMSB", "SendLSB", "SendValue", "InputPort", "Label"};
            Cursor cursor = this.database.query("BatchMidiAction", projection, "ParentId = ?", new Object[]{Long.valueOf(id)}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        int index = cursor.getInt(0);
                        int type = cursor.getInt(1);
                        String text = cursor.getString(12);
                        if (type == 3) {
                            byte[] sysexBytes = getMidiActionSysex(index);
                            if (sysexBytes != null) {
                                int cable = cursor.getInt(2);
                                int channel = cursor.getInt(3);
                                String port = cursor.getString(11);
                                // The second boolean argument is false here, where
                                // loadMidiListenCommands passes true in the same slot.
                                MidiTrigger midiTrigger = new MidiTrigger(text, index, cable, channel, sysexBytes, false, false, port, "");
                                commands.add(midiTrigger);
                            }
                        } else {
                            int commandId = cursor.getInt(0);
                            int commandType = cursor.getInt(1);
                            int cable = cursor.getInt(2);
                            int channel = cursor.getInt(3);
                            int msb = cursor.getInt(4);
                            int lsb = cursor.getInt(5);
                            int value = cursor.getInt(6);
                            int customField = cursor.getInt(7);
                            // Send flags are stored as integers, and any positive value means
                            // true; saveBatchMidiCommands writes them as Boolean, which comes back
                            // as 1 or 0.
                            boolean sendMSB = cursor.getInt(8) > 0;
                            boolean sendLSB = cursor.getInt(9) > 0;
                            boolean sendValue = cursor.getInt(10) > 0;
                            String port = cursor.getString(11);
                            MidiTrigger midiTrigger = new MidiTrigger(text, commandId, commandType, cable, channel, msb, lsb, value, customField, false, false, sendMSB, sendLSB, sendValue, port, "");
                            commands.add(midiTrigger);
                        }
                    } catch (Exception e) {
                        this.lastError = e.toString();
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
        }
        return commands;
    }

    // Numeric values are matched exactly, anything else with LIKE
    public ArrayList<Song> findSongsByCustom(String value) {
        // Any text Integer.parseInt accepts, such as 42 or -7, is matched with =; 4.5, 1e3 or a
        // number too large for an int fail to parse and go through LIKE, where % and _ act as
        // wildcards.
        boolean numeric = false;
        try {
            Integer.parseInt(value);
            numeric = true;
        } catch (NumberFormatException e) {
        }
        return findSongsByColumn(value, "Custom", !numeric);
    }

    // Numeric values are matched exactly, anything else with LIKE
    public ArrayList<Song> findSongsByCustom2(String value) {
        // Same numeric test as findSongsByCustom, applied to the Custom2 column.
        boolean numeric = false;
        try {
            Integer.parseInt(value);
            numeric = true;
        } catch (NumberFormatException e) {
        }
        return findSongsByColumn(value, "Custom2", !numeric);
    }

    /**
     * LIKE match, so letter case is ignored for ASCII letters and % or _ in the argument act as
     * wildcards.
     */
    public ArrayList<Song> findSongsBySortTitle(String sortTitle) {
        return findSongsByColumn(sortTitle, "SortTitle", true);
    }

    /**
     * LIKE match on Title, with the same case and wildcard behaviour as findSongsBySortTitle.
     */
    public ArrayList<Song> findSongsByTitle(String title) {
        return findSongsByColumn(title, "Title", true);
    }

    /**
     * Finds songs that reference a given PDF path, by a loose query and then an exact check per
     * row.
     */
    public ArrayList<Song> getSongsByFilePath(String path) {
        ArrayList<Song> result = new ArrayList<>();
        // With no database handle an empty list is returned.
        if (this.database == null) {
            return result;
        }
        String relativePath = makeRelativePath(path);
        // The pattern only requires the stored path to end with the relative path. Each slash or
        // backslash becomes _, the single-character LIKE wildcard, so one pattern fits either
        // separator: c/d.pdf becomes %c_d.pdf, matching both a/c/d.pdf and a\c\d.pdf.
        String searchTerm = "%" + relativePath.replace('\\', '_').replace('/', '_');
        String[] selectionArgs = {searchTerm};
        Cursor cursor = this.database.query("Files", new String[]{"SongId", "Path"}, "Path LIKE ?", selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    Song song = this.songsById.get(cursor.getInt(0));
                    String filePath = resolvePath(cursor.getString(1));
                    // A bare file name (path not starting with /) is accepted when it equals the
                    // stored file's name. Otherwise the resolved path must equal path, or differ
                    // from it only in letter case while a file exists at path.
                    if (song == null || path.startsWith("/") || !path.equals(FileUtils.getFileName(filePath))) {
                        if (song != null && (path.equals(filePath) || (path.equalsIgnoreCase(filePath) && new File(path).exists()))) {
                            result.add(song);
                        }
                    } else {
                        result.add(song);
                    }
                } catch (Exception e) {
                    this.lastError = e.toString();
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Same two-stage match as getSongsByFilePath, against the File column of AudioFiles; this one
     * has no check for a missing database handle.
     */
    public ArrayList<Song> getSongsByAudioFile(String path) {
        ArrayList<Song> result = new ArrayList<>();
        String relativePath = makeRelativePath(path);
        String searchTerm = "%" + relativePath.replace('\\', '_').replace('/', '_');
        String[] selectionArgs = {searchTerm};
        Cursor cursor = this.database.query("AudioFiles", new String[]{"SongId", "File"}, "File LIKE ?", selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    Song song = this.songsById.get(cursor.getInt(0));
                    String filePath = resolvePath(cursor.getString(1));
                    if (song == null || path.startsWith("/") || !path.equals(FileUtils.getFileName(filePath))) {
                        if (song != null && (path.equals(filePath) || (path.equalsIgnoreCase(filePath) && new File(path).exists()))) {
                            result.add(song);
                        }
                    } else {
                        result.add(song);
                    }
                } catch (Exception e) {
                    this.lastError = e.toString();
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Saves a new song built from source, passing its file, audio and page lists and null for all
     * ten group lists; the overridden saveSong then adds the copy to songs.
     */
    public Song copySong(Song song) {
        return saveSong(null, null, null, null, null, null, song.songs, song.annotations, song.pages, null, null, null, null, song);
    }

    /**
     * Fills the receive caches from MIDI rows with LoadOnRecv = 1, filing each trigger under its
     * type and recording its owning song. A row whose SongId is not in songsById is logged and
     * skipped, so songs must already be loaded.
     */
    public void loadMidiListenCommands() {
        String[] listenColumns = {"Id", "CommandType", "Cable", "Channel", "MSB", "LSB", "Value", "CustomField", "SongId", "SendMSB", "SendLSB", "SendValue", "InputPort", "Label"};
        Cursor cursor = this.database.query("MIDI", listenColumns, "LoadOnRecv = 1", null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    int owner = cursor.getInt(8);
                    Song song = this.songsById.get(owner);
                    if (song == null) {
                        Log.d("SongDb", "Error looking up midi listen command for song id " + owner);
                    } else {
                        int index = cursor.getInt(0);
                        int type = cursor.getInt(1);
                        String text = cursor.getString(13);
                        // Types 8 and above are ignored, since lists exist only for 0 to 7.
                        if (type < 8) {
                            MidiTrigger midiTrigger;
                            if (type == 3) {
                                byte[] sysexBytes = getMidiSysex(cursor.getInt(0));
                                if (sysexBytes == null) {
                                    // continue inside a do-while jumps to the while test, so
                                    // moveToNext still runs and the next row is read; a sysex
                                    // trigger without bytes is just dropped.
                                    continue;
                                }
                                int cable = cursor.getInt(2);
                                int channel = cursor.getInt(3);
                                String port = cursor.getString(12);
                                midiTrigger = new MidiTrigger(text, index, cable, channel, sysexBytes, false, true, port, "");
                            } else if (type == 7) {
                                // Type 7 triggers carry a nested command list from
                                // getBatchMidiCommands in place of data bytes.
                                ArrayList<MidiTrigger> midiCommands = getBatchMidiCommands(index);
                                int cable = cursor.getInt(2);
                                int channel = cursor.getInt(3);
                                String port = cursor.getString(12);
                                midiTrigger = new MidiTrigger(text, index, cable, channel, midiCommands, false, true, port, "");
                            } else {
                                int cable = cursor.getInt(2);
                                int channel = cursor.getInt(3);
                                int msb = cursor.getInt(4);
                                int lsb = cursor.getInt(5);
                                int value = cursor.getInt(6);
                                int customField = cursor.getInt(7);
                                boolean sendMSB = cursor.getInt(9) > 0;
                                boolean sendLSB = cursor.getInt(10) > 0;
                                boolean sendValue = cursor.getInt(11) > 0;
                                String port = cursor.getString(12);
                                midiTrigger = new MidiTrigger(text, index, type, cable, channel, msb, lsb, value, customField, false, true, sendMSB, sendLSB, sendValue, port, "");
                            }
                            // Filed under getType() of the built trigger, the same key
                            // saveMidiCommand uses.
                            this.midiCommandsByType.get(midiTrigger.getType()).add(midiTrigger);
                            this.midiCommandOwners.put(midiTrigger, song);
                        }
                    }
                } catch (Exception e) {
                    this.lastError = e.toString();
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Only resets each item through releaseItems; nothing is read from the database here, and
     * recents is not touched.
     */
    public void reloadSongLists() {
        releaseItems(this.songs);
        releaseItems(this.setlists);
        releaseItems(this.genres);
        releaseItems(this.artists);
        releaseItems(this.books);
        releaseItems(this.customGroups);
        releaseItems(this.composers);
        releaseItems(this.keys);
        releaseItems(this.years);
        releaseItems(this.signatures);
        releaseItems(this.sourceTypes);
        releaseItems(this.collections);
    }

    /**
     * Counts AudioFiles rows that point at the file in this library and, when more than one
     * library exists and a context is given, in each other library's database as well.
     */
    public int countAudioRefs(Context context, String file) {
        String relativePath = makeRelativePath(file);
        String[] columns = {"Id"};
        // Exact match on the relative path, unlike the LIKE search in getSongsByAudioFile.
        Cursor cursor = this.database.query("AudioFiles", columns, "File = ?", new String[]{relativePath}, null, null, null);
        int results = cursor.getCount();
        cursor.close();
        if (AppSettings.libraryCount <= 1 || context == null) {
            return results;
        }
        for (StringPair item : AppSettings.libraries) {
            // The current library was already counted above, so it is skipped.
            if (!item.value.equals(AppSettings.databaseFile)) {
                try {
                    DatabaseOptions opts = new DatabaseOptions();
                    File dataFile = AppUtils.getDataFile(context, item.value);
                    // Each other library is opened, queried and closed by try-with-resources; any
                    // failure is ignored, so a library that cannot be read adds nothing to the
                    // count.
                    try (SQLiteDatabase otherDb = SQLiteDatabase.openOrCreateDatabase(dataFile.getAbsolutePath(), null, opts);
                         Cursor otherCursor = otherDb.query("AudioFiles", columns, "File = ?", new String[]{relativePath}, null, null, null)) {
                        results += otherCursor.getCount();
                    }
                } catch (Exception e) {
                }
            }
        }
        return results;
    }

    /**
     * Same as countAudioRefs for the Path column of Files; deleteSongFiles uses both counts to
     * keep files that another song still references.
     */
    public int countFileRefs(Context context, String file) {
        String relativePath = makeRelativePath(file);
        String[] columns = {"Id"};
        Cursor cursor = this.database.query("Files", columns, "Path = ?", new String[]{relativePath}, null, null, null);
        int results = cursor.getCount();
        cursor.close();
        if (AppSettings.libraryCount <= 1 || context == null) {
            return results;
        }
        for (StringPair item : AppSettings.libraries) {
            if (!item.value.equals(AppSettings.databaseFile)) {
                try {
                    DatabaseOptions opts = new DatabaseOptions();
                    File dataFile = AppUtils.getDataFile(context, item.value);
                    try (SQLiteDatabase otherDb = SQLiteDatabase.openOrCreateDatabase(dataFile.getAbsolutePath(), null, opts);
                         Cursor otherCursor = otherDb.query("Files", columns, "Path = ?", new String[]{relativePath}, null, null, null)) {
                        results += otherCursor.getCount();
                    }
                } catch (Exception e) {
                }
            }
        }
        return results;
    }

    /**
     * Sets VerticalZoom to 1.0 for every song in the setlist in one transaction. A song with no
     * row makes the result false, but the transaction is still committed, so the other songs keep
     * the change, and touchSong runs for every song either way.
     */
    public boolean resetVerticalZoom(Setlist setlist) {
        this.database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("VerticalZoom", Float.valueOf(1.0f));
        boolean result = true;
        for (Song song : setlist.songs) {
            int updated = this.database.update("Songs", values, "Id = ?", new String[]{String.valueOf(song.index)});
            result &= updated >= 1;
            touchSong(song);
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        return result;
    }

    /**
     * Writes the setlist row and then, when that row exists, rebuilds the setlist's per-song notes
     * and rewrites its song links through saveItem.
     */
    public boolean saveSetlist(Setlist setlist) {
        ContentValues values = new ContentValues();
        setlist.modifiedTime = System.currentTimeMillis();
        values.put("Name", setlist.name);
        // The columns hold other fields: LastPage stores sortMode and LastIndex stores
        // displayMode, as in copyItem, while saveSetlistPosition writes a page and a song index to
        // the same two columns.
        values.put("LastPage", Integer.valueOf(setlist.sortMode));
        values.put("LastIndex", Integer.valueOf(setlist.displayMode));
        values.put("SortBy", Integer.valueOf(setlist.sortOrder));
        values.put("Ascending", Integer.valueOf(setlist.ascending ? 1 : 0));
        values.put("LastModified", Long.valueOf(setlist.modifiedTime));
        int count = this.database.update("Setlists", values, "Id = ?", new String[]{String.valueOf(setlist.id)});
        if (count > 0) {
            // The note cache is loaded first when missing, so notes never read into memory are not
            // lost by the delete that follows.
            if (setlist.songStyles == null) {
                loadSetlistSongNotes(setlist);
            }
            // false keeps the in-memory entries so the loop below can write them back.
            clearSetlistNotes(setlist, false);
            if (setlist.songStyles != null && setlist.songStyles.size() > 0) {
                for (int i = 0; i < setlist.songStyles.size(); i++) {
                    SetlistSongEntry entry = setlist.songStyles.valueAt(i);
                    if (entry.name.length() > 0) {
                        // Each entry still holds its old row id. After the delete the update on
                        // that id changes nothing, so upsertSetlistNote inserts a fresh row and
                        // stores the new id in groupId.
                        upsertSetlistNote(setlist, entry);
                    }
                }
            }
        }
        // saveItem runs even when the row update failed; the result needs both to succeed.
        boolean saved = saveItem(setlist);
        return saved && count > 0;
    }

    /**
     * Resets every ZoomPerPage row of each song in the setlist to 100 percent zoom with no pan, in
     * both orientations, inside one transaction.
     */
    public boolean saveEverything(Setlist setlist) {
        this.database.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("LandZoom", Float.valueOf(100.0f));
            contentValues.put("LandPanX", Float.valueOf(0.0f));
            contentValues.put("LandPanY", Float.valueOf(0.0f));
            contentValues.put("Zoom", Float.valueOf(100.0f));
            contentValues.put("PortPanX", Float.valueOf(0.0f));
            contentValues.put("PortPanY", Float.valueOf(0.0f));
            Iterator<Song> it = setlist.songs.iterator();
            boolean success = true;
            while (it.hasNext()) {
                Song song = it.next();
                int updated = this.database.update("ZoomPerPage", contentValues, "SongId = ?", new String[]{String.valueOf(song.index)});
                success &= updated >= 1;
                // success is cumulative: once one song has no ZoomPerPage row, the later songs are
                // still updated but no longer touched. With songs A, B, C where B has no rows,
                // only A is touched.
                if (success) {
                    touchSong(song);
                }
            }
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            return success;
        } catch (Exception e) {
            // Ending without setTransactionSuccessful rolls back every update made so far.
            e.printStackTrace();
            this.database.endTransaction();
            return false;
        }
    }

    /**
     * Stores song.columnCount, set from sharpenLevel, in the SharpenLevel column; as in
     * saveSharpen, zero matched rows still counts as success.
     */
    public boolean saveSharpenLevel(Song song, int sharpenLevel) {
        if (song == null) {
            return false;
        }
        song.columnCount = sharpenLevel;
        ContentValues values = new ContentValues();
        values.put("SharpenLevel", Integer.valueOf(sharpenLevel));
        try {
            int result = this.database.update("Songs", values, "Id = ?", new String[]{String.valueOf(song.index)});
            boolean success = result >= 0;
            if (success) {
                touchSong(song);
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts a Setlists row and, on success, puts the setlist in the list and the id cache and
     * re-sorts the list. A failed insert returns null and caches nothing.
     */
    public Setlist createSetlist(String name) {
        Setlist result = new Setlist(name);
        // Sets createdTime and modifiedTime before they are written as DateCreated and
        // LastModified.
        result.updateTimestamps();
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("LastPage", 0);
        values.put("LastIndex", 0);
        values.put("SortBy", 0);
        values.put("DateCreated", Long.valueOf(result.createdTime));
        values.put("LastModified", Long.valueOf(result.modifiedTime));
        values.put("Ascending", Integer.valueOf(result.ascending ? 1 : 0));
        int id = (int) this.database.insert("Setlists", null, values);
        if (id >= 0) {
            result.id = id;
            this.setlists.add(result);
            this.setlistsById.put(result.id, result);
            result.refresh();
            Collections.sort(this.setlists);
            return result;
        }
        return null;
    }

    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public Artist addArtist(String name) {
        Artist tag = super.addArtist(name);
        if (tag != null) {
            this.artists.add(tag);
            Collections.sort(this.artists);
        }
        return tag;
    }

    /**
     * Adds the song returned by the base save to songs under this monitor. Any exception gives
     * null; when it comes from refresh, the base has already saved the song but it is not added to
     * the list here.
     */
    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public Song saveSong(ArrayList<Book> books, ArrayList<Artist> artists, ArrayList<Genre> markers, ArrayList<SourceList> sourceTypes, ArrayList<Composer> composers, ArrayList<CustomGroup> customGroups, ArrayList<PdfHandle> highlights, ArrayList<SetlistItem> bookmarks, ArrayList<PageSettings> pageSettings, ArrayList<Key> keys, ArrayList<Signature> signatures, ArrayList<Year> years, ArrayList<Collection> collections, Song source) {
        try {
            Song newSong = super.saveSong(books, artists, markers, sourceTypes, composers, customGroups, highlights, bookmarks, pageSettings, keys, signatures, years, collections, source);
            if (newSong != null) {
                newSong.refresh();
                synchronized (this) {
                    this.songs.add(newSong);
                }
            }
            return newSong;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates a new item with the same type and name, copies sort settings and timestamps onto it
     * and writes them to its row. With includeSongs a setlist copy also gets the original's
     * non-empty per-song notes; song links themselves are not copied here.
     */
    public SongList copyItem(SongList orig, boolean includeSongs) {
        if (orig == null) {
            return null;
        }
        beginTransaction();
        SongList copy = createItemByType(orig.toString(), orig.getTypeId());
        copy.sortOrder = orig.sortOrder;
        copy.ascending = orig.ascending;
        copy.createdTime = orig.createdTime;
        copy.modifiedTime = orig.modifiedTime;
        // Type 0 is the setlist, the only type with display settings and per-song notes.
        if (copy.getTypeId() == 0) {
            Setlist copySetlist = (Setlist) copy;
            Setlist origSetlist = (Setlist) orig;
            copySetlist.sortMode = origSetlist.sortMode;
            copySetlist.displayMode = origSetlist.displayMode;
            ContentValues values = new ContentValues();
            values.put("SortBy", Integer.valueOf(copySetlist.sortOrder));
            values.put("LastPage", Integer.valueOf(copySetlist.sortMode));
            values.put("LastIndex", Integer.valueOf(copySetlist.displayMode));
            values.put("DateCreated", Long.valueOf(copySetlist.createdTime));
            values.put("LastModified", Long.valueOf(copySetlist.modifiedTime));
            values.put("Ascending", Integer.valueOf(copySetlist.ascending ? 1 : 0));
            this.database.update("Setlists", values, "Id = ?", new String[]{String.valueOf(copySetlist.id)});
            if (includeSongs && origSetlist.songStyles != null) {
                copySetlist.songStyles = AppUtils.cloneSparseArray(origSetlist.songStyles);
                ArrayList<SetlistSongEntry> validStyles = new ArrayList<>();
                for (int i = 0; i < copySetlist.songStyles.size(); i++) {
                    SetlistSongEntry style = copySetlist.songStyles.valueAt(i);
                    // Entries with empty text are left out, matching the rule in upsertSetlistNote
                    // that empty text means no stored note.
                    if (style.name.length() > 0) {
                        validStyles.add(style);
                    }
                }
                int stylesSize = validStyles.size();
                for (int i = 0; i < stylesSize; i++) {
                    upsertSetlistNote(copySetlist, validStyles.get(i));
                }
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("SortBy", Integer.valueOf(copy.sortOrder));
            values.put("DateCreated", Long.valueOf(copy.createdTime));
            values.put("LastModified", Long.valueOf(copy.modifiedTime));
            values.put("Ascending", Integer.valueOf(copy.ascending ? 1 : 0));
            // orig's table info is used for the copy's row; both share one type and therefore one
            // table.
            this.database.update(orig.getTypeInfo().table, values, orig.getTypeInfo().idColumn + " = ?", new String[]{String.valueOf(copy.id)});
        }
        endTransaction(true);
        return copy;
    }

    /**
     * Deletes an action's step rows, the sysex rows of its type 3 steps, and then the action row.
     * Sysex rows are keyed by each step's channel, which saveBatchMidiCommands sets to the step's
     * inserted row id. The action stays in midiActions.
     */
    public boolean deleteMidiAction(InputSequence action) {
        String[] selArgs = {String.valueOf(action.setId)};
        // Step rows are deleted only when the in-memory step list is non-empty.
        if (action.steps.size() > 0) {
            this.database.delete("BatchMidiAction", "ParentId = ?", selArgs);
            for (MidiTrigger entry : action.steps) {
                if (entry.type == 3) {
                    this.database.delete("MidiActionSysex", "MidiId = ?", new String[]{String.valueOf(entry.channel)});
                }
            }
        }
        int numDel = this.database.delete("MidiAction", "Id = ?", selArgs);
        return numDel > 0;
    }

    /**
     * Writes lineIndex and lineCount to FirstHalfY and SecondHalfY of the page's ZoomPerPage row,
     * matched by song and ps.y. The transaction is committed even when no row matched.
     */
    public boolean saveHalfPageSettings(Song song, PageSettings ps) {
        ContentValues values = new ContentValues();
        values.put("FirstHalfY", Integer.valueOf(ps.lineIndex));
        values.put("SecondHalfY", Integer.valueOf(ps.lineCount));
        this.database.beginTransaction();
        int numChanged = this.database.update("ZoomPerPage", values, "SongId = ? AND Page = ?", new String[]{String.valueOf(song.index), String.valueOf(ps.y)});
        boolean result = numChanged >= 1;
        if (result) {
            touchSong(song);
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        return result;
    }

    /**
     * Writes the song's metronome flags, then the page's beats-per-page value from ps.pageOffset.
     * The second write runs only when the first was accepted, and no transaction wraps them, so
     * the first stays written if the second fails.
     */
    public boolean saveMetronomeAndBeats(Song song, PageSettings ps) {
        boolean result;
        try {
            if (song != null && song.metronome != null) {
                ContentValues values = new ContentValues();
                values.put("AutoStart", Integer.valueOf(song.metronome.autoStart ? 1 : 0));
                values.put("CountIn", Integer.valueOf(song.metronome.countIn ? 1 : 0));
                values.put("NumberCount", Integer.valueOf(song.metronome.numberCount));
                values.put("AutoTurn", Integer.valueOf(song.metronome.autoTurn ? 1 : 0));
                int updated = this.database.update("MetronomeSettings", values, "SongId = ?", new String[]{String.valueOf(song.index)});
                boolean settingsSaved = updated >= 0;
                if (settingsSaved) {
                    touchSong(song);
                    values.clear();
                    values.put("BeatsPerPage", Integer.valueOf(ps.pageOffset));
                    // The page row is found by song index and ps.y, the page number used by the
                    // other per-page writers.
                    int beatsUpdated = this.database.update("MetronomeBeatsPerPage", values, "SongId = ? AND Page = ?", new String[]{String.valueOf(song.index), String.valueOf(ps.y)});
                    result = beatsUpdated >= 0;
                } else {
                    result = settingsSaved;
                }
                return result;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same add-then-sort step as addComposer, for books.
     */
    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public Book addBook(String name) {
        Book attachment = super.addBook(name);
        if (attachment != null) {
            this.books.add(attachment);
            Collections.sort(this.books);
        }
        return attachment;
    }

    /**
     * Writes the same four metronome columns for a list of songs in one transaction. Songs without
     * metronome settings are skipped and do not affect the result.
     */
    public boolean saveMetronomeForSongs(ArrayList<Song> songs) {
        if (songs == null) {
            return false;
        }
        this.database.beginTransaction();
        boolean result = true;
        Iterator<Song> it = songs.iterator();
        while (it.hasNext()) {
            Song song = it.next();
            if (song.metronome != null) {
                ContentValues values = new ContentValues();
                values.put("AutoStart", Integer.valueOf(song.metronome.autoStart ? 1 : 0));
                values.put("CountIn", Integer.valueOf(song.metronome.countIn ? 1 : 0));
                values.put("NumberCount", Integer.valueOf(song.metronome.numberCount));
                values.put("AutoTurn", Integer.valueOf(song.metronome.autoTurn ? 1 : 0));
                int updated = this.database.update("MetronomeSettings", values, "SongId = ?", new String[]{String.valueOf(song.index)});
                result &= updated >= 0;
                // result is cumulative, so after the first rejected write the remaining songs are
                // written but not touched.
                if (result) {
                    touchSong(song);
                }
            }
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        return result;
    }

    /**
     * Type numbers: 0 setlist, 1 collection, 2 artist, 3 book, 4 genre, 5 key, 6 source type, 7
     * custom group, 8 composer, 9 signature, 10 year. Any other number gives null.
     */
    public SongList createItemByType(String name, int type) {
        if (type == 3) {
            return addBook(name);
        }
        if (type == 2) {
            return addArtist(name);
        }
        if (type == 8) {
            return addComposer(name);
        }
        if (type == 7) {
            return addCustomGroup(name);
        }
        if (type == 4) {
            return addGenre(name);
        }
        if (type == 5) {
            return addKey(name);
        }
        if (type == 9) {
            return addSignature(name);
        }
        if (type == 6) {
            return addSourceType(name);
        }
        if (type == 0) {
            return createSetlist(name);
        }
        if (type == 1) {
            return addCollection(name);
        }
        if (type == 10) {
            return addYear(name);
        }
        return null;
    }

    /**
     * Exact match of the number, as text, against the SongId column of Songs; no collection table
     * is queried.
     */
    public ArrayList<Song> getSongsByIdInCollection(int filterId) {
        return findSongsByColumn(String.valueOf(filterId), "SongId", false);
    }

    /**
     * Creates a new setlist row and its SetlistSong links in one transaction. The setlist joins
     * the caches right after the row insert, before the links are written, and failed link inserts
     * make the result false but are still committed.
     */
    public boolean saveSetlistWithSongs(Setlist setlist) {
        setlist.updateTimestamps();
        ContentValues values = new ContentValues();
        values.put("Name", setlist.name);
        // Position and sort columns start at 0, as in createSetlist.
        values.put("LastPage", 0);
        values.put("LastIndex", 0);
        values.put("SortBy", 0);
        values.put("DateCreated", Long.valueOf(setlist.createdTime));
        values.put("LastModified", Long.valueOf(setlist.modifiedTime));
        values.put("Ascending", Integer.valueOf(setlist.ascending ? 1 : 0));
        this.database.beginTransaction();
        int id = (int) this.database.insert("Setlists", null, values);
        if (id >= 0) {
            setlist.id = id;
            this.setlists.add(setlist);
            this.setlistsById.put(setlist.id, setlist);
            setlist.refresh();
            Collections.sort(this.setlists);
            boolean success = true;
            Iterator<Song> it = setlist.songs.iterator();
            while (it.hasNext()) {
                Song song = it.next();
                ContentValues linkValues = new ContentValues();
                linkValues.put("SetlistId", Integer.valueOf(setlist.id));
                linkValues.put("SongId", Integer.valueOf(song.index));
                long newId = this.database.insert("SetlistSong", null, linkValues);
                success &= newId >= 0;
            }
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            return success;
        }
        // A failed row insert ends the transaction without commit; nothing was cached.
        this.database.endTransaction();
        return false;
    }

    /**
     * Writes one tempo by its index; an index at or above tempos.count is refused without touching
     * the database.
     */
    public boolean saveTempoValue(Song song, int index) {
        boolean result = false;
        if (index < song.metronome.tempos.count) {
            ContentValues values = new ContentValues();
            values.put("Tempo", Integer.valueOf(song.metronome.tempos.getTempo(index)));
            int updated = this.database.update("Tempos", values, "SongId = ? AND TempoIndex = ?", new String[]{String.valueOf(song.index), String.valueOf(index)});
            if (updated >= 0) {
                result = true;
            }
            if (result) {
                touchSong(song);
            }
        }
        return result;
    }

    /**
     * LIKE match, so letter case is ignored for ASCII letters. The loop does not stop early, so
     * with several matching rows the song from the last row is returned.
     */
    public Song findSongByTitle(String title) {
        String[] selectionArgs = {title};
        Cursor cursor = this.database.query("Songs", new String[]{"Id"}, "Title LIKE ?", selectionArgs, null, null, null);
        Song result = null;
        if (cursor.moveToFirst()) {
            do {
                try {
                    result = this.songsById.get(cursor.getInt(0));
                } catch (Exception e) {
                    this.lastError = e.toString();
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Unlike findSongByTitle, stops at the first row whose id is in setlistsById.
     */
    public Setlist findSetlistByName(String name) {
        String[] selectionArgs = {name};
        Cursor cursor = this.database.query("Setlists", new String[]{"Id"}, "Name LIKE ?", selectionArgs, null, null, null);
        Setlist result = null;
        if (cursor.moveToFirst()) {
            do {
                try {
                    result = this.setlistsById.get(cursor.getInt(0));
                } catch (Exception e) {
                    this.lastError = e.toString();
                    e.printStackTrace();
                }
            } while (result == null && cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Deletes the song's MIDI, sysex and batch MIDI rows and drops its triggers from the receive
     * caches. With externalTransaction the caller begins and ends the transaction; otherwise this
     * opens its own and ends it without commit on an exception.
     */
    public boolean deleteSongCascade(Song song, boolean externalTransaction) {
        if (!externalTransaction) {
            this.database.beginTransaction();
        }
        try {
            String[] selectionArgs = {String.valueOf(song.index)};
            this.database.delete("MIDI", "SongId = ?", selectionArgs);
            this.database.delete("MidiSysex", "SongId = ?", selectionArgs);
            this.database.delete("BatchMIDI", "SongId = ?", selectionArgs);
            this.database.delete("BatchMidiSysex", "SongId = ?", selectionArgs);
            synchronized (this) {
                // The caches change before the commit, so a rollback after this point does not
                // bring the cached triggers back.
                removeSongFromCaches(song);
            }
            if (!externalTransaction) {
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
                return true;
            }
            return true;
        } catch (Exception e) {
            if (!externalTransaction) {
                this.database.endTransaction();
                return false;
            }
            return false;
        }
    }

    /**
     * Copies hs.flags into every highlight of every song and writes it to the Radius column of all
     * Links rows, so one value applies across the whole library. A null hs or one with a negative
     * pageId is refused.
     */
    public boolean saveRadius(PageTransform hs) {
        if (hs == null || hs.pageId < 0) {
            return false;
        }
        this.database.beginTransaction();
        for (Song song : this.songs) {
            boolean updated = false;
            Iterator<PageTransform> it = song.highlights.iterator();
            while (it.hasNext()) {
                PageTransform link = it.next();
                if (link.flags != hs.flags) {
                    link.flags = hs.flags;
                    updated = true;
                }
            }
            // Only songs whose in-memory value actually changed are touched.
            if (updated) {
                touchSong(song);
            }
        }
        ContentValues values = new ContentValues();
        values.put("Radius", Integer.valueOf(hs.flags));
        this.database.update("Links", values, null, null);
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        return true;
    }

    /**
     * Inserts a Collections row and registers the collection, as createSetlist does for setlists,
     * without the position columns; refresh runs before it joins the list.
     */
    public Collection addCollection(String name) {
        Collection result = new Collection(name);
        result.updateTimestamps();
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("DateCreated", Long.valueOf(result.createdTime));
        values.put("LastModified", Long.valueOf(result.modifiedTime));
        values.put("Ascending", Integer.valueOf(result.ascending ? 1 : 0));
        int id = (int) this.database.insert("Collections", null, values);
        if (id >= 0) {
            result.id = id;
            result.refresh();
            this.collections.add(result);
            this.collectionsById.put(result.id, result);
            Collections.sort(this.collections);
            return result;
        }
        return null;
    }

    /**
     * Deletes a song and, when asked, its PDF and audio files. Files are chosen before anything is
     * deleted, counting references across libraries; a count of 1 or less means only this song
     * uses the file, so it is queued.
     */
    public boolean deleteSongFiles(Context context, Handler handler, Activity activity, Song song, boolean includePdfs, boolean includeAudio) {
        if (!song.locked) {
            loadSongData(song);
        }
        ArrayList<File> filesToDelete = new ArrayList<>();
        ArrayList<File> parentDirs = new ArrayList<>();
        if (includePdfs) {
            for (PdfHandle entry : song.songs) {
                // PDF entries that are not loaded are skipped and their files kept.
                if (entry.isLoaded()) {
                    File file = entry.getFile();
                    // Only delete files no other song references
                    if (countFileRefs(activity != null ? activity : context, entry.getFilePath()) <= 1) {
                        File parentFile = file.getParentFile();
                        filesToDelete.add(file);
                        if (parentFile != null) {
                            parentDirs.add(parentFile);
                        }
                    }
                }
            }
        }
        if (includeAudio) {
            for (SetlistItem entry : song.annotations) {
                File file = entry.getFile();
                // Audio entries are counted without an isLoaded test.
                if (countAudioRefs(activity != null ? activity : context, entry.getFilePath()) <= 1) {
                    File parentFile = file.getParentFile();
                    filesToDelete.add(file);
                    if (parentFile != null) {
                        parentDirs.add(parentFile);
                    }
                }
            }
        }
        // deleteSong and the cleanup deletes below share one transaction; when deleteSong fails,
        // it ends without commit and no file has been deleted.
        this.database.beginTransaction();
        boolean deleted = deleteSong(song);
        int i = 0;
        if (deleted) {
            for (File file : filesToDelete) {
                // A file that cannot be removed is reported but does not stop the other files or
                // the database cleanup.
                if (!FileUtils.deleteFile(file) && (context != null || activity != null)) {
                    Context messageContext;
                    if (activity != null) {
                        messageContext = activity;
                    } else {
                        messageContext = context;
                    }
                    String message = messageContext.getString(StringResourceIds.delete_group_failed,
                            messageContext.getString(StringResourceIds.afc_file), file.getAbsolutePath());
                    // The dialog must be shown on the UI thread: directly when already on the main
                    // looper, otherwise through the activity, else posted to handler. With none of
                    // these, no message appears.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        AppUtils.showMessageDialog(messageContext, message);
                        continue;
                    }
                    if (activity != null) {
                        activity.runOnUiThread(() -> AppUtils.showMessageDialog(activity, message));
                        continue;
                    }
                    if (handler != null) {
                        handler.post(() -> AppUtils.showMessageDialog(context, message));
                    }
                }
            }
            // Parent folders are tried after their files; for plain folders File.delete fails
            // while anything is left inside, so folders still holding other files remain.
            for (File dir : parentDirs) {
                if (SafFileUtils.isSafFile(dir)) {
                    SafFileUtils.deleteFile(dir);
                    continue;
                }
                dir.delete();
            }
            synchronized (this) {
                this.songs.remove(song);
            }
            this.songsById.remove(song.index);
            String[] selArgs = {String.valueOf(song.index)};
            // Errors from these two deletes and the cache update are ignored so the rest of the
            // cleanup still runs.
            try {
                this.database.delete("MIDI", "SongId = ?", selArgs);
                this.database.delete("MidiSysex", "SongId = ?", selArgs);
                synchronized (this) {
                    removeSongFromCaches(song);
                }
            } catch (Exception e) {
            }
            this.database.delete("BatchMIDI", "SongId = ?", selArgs);
            this.database.delete("BatchMidiSysex", "SongId = ?", selArgs);
            this.database.delete("SmartButtons", "SongId = ?", selArgs);
            this.database.delete("SmartButtonMIDI", "SongId = ?", selArgs);
            this.database.delete("SmartMidiSysex", "SongId = ?", selArgs);
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            // Recent entries owned by the song are removed from memory only, after the commit. i--
            // and size-- keep the loop on the element that shifted into position i.
            synchronized (this.recents) {
                int size = this.recents.size();
                for (; i < size; i++) {
                    if (this.recents.get(i).owner == song) {
                        this.recents.remove(i);
                        i--;
                        size--;
                    }
                }
                return true;
            }
        }
        this.database.endTransaction();
        return false;
    }

    /**
     * Replaces the steps of an existing action. Step sysex rows are deleted first, while the
     * subquery can still find their ids through BatchMidiAction; then the step rows, then the
     * action number is updated and the current steps are inserted.
     */
    public boolean saveMidiCommandBatch(InputSequence action) {
        this.database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("Action", Integer.valueOf(action.sequenceNumber));
            String[] selArgs = {String.valueOf(action.setId)};
            this.database.delete("MidiActionSysex", "MidiId IN (SELECT Id FROM BatchMidiAction WHERE ParentId = ?)", selArgs);
            this.database.delete("BatchMidiAction", "ParentId = ?", selArgs);
            this.database.update("MidiAction", values, "Id = ?", selArgs);
            if (!saveBatchMidiCommands(action)) {
                // Returning here still runs finally, which ends the transaction without commit and
                // undoes the deletes above.
                return false;
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return true;
    }

    /**
     * Rewrites an item's song links: every existing link row for the item is deleted and one row
     * per song in item.songs is inserted, in list order, duplicates included.
     */
    public boolean saveItemSongs(SongList item, boolean externalTransaction) {
        if (!externalTransaction) {
            this.database.beginTransaction();
        }
        boolean success;
        try {
            TableInfo ti = item.getTypeInfo();
            // An item with a negative id has no stored row, so there is nothing to delete.
            if (item.id >= 0) {
                String[] selArgs = {String.valueOf(item.id)};
                this.database.delete(ti.linkTable, ti.linkIdColumn + " = ?", selArgs);
            }
            boolean inserted = true;
            Iterator<Song> it = item.songs.iterator();
            while (it.hasNext()) {
                Song song = it.next();
                ContentValues v = new ContentValues();
                v.put(ti.linkIdColumn, Integer.valueOf(item.id));
                v.put(ti.linkSongColumn, Integer.valueOf(song.index));
                long rowid = this.database.insert(ti.linkTable, null, v);
                inserted &= rowid >= 0;
            }
            // Non-short-circuit &, so updateItemTimestamp runs even when an insert failed; the
            // result needs both.
            success = updateItemTimestamp(item, true) & inserted;
            if (!externalTransaction) {
                this.database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            this.lastError = e.toString();
            success = false;
        }
        // After an exception in its own transaction, ending without commit also undoes the link
        // delete.
        if (!externalTransaction) {
            this.database.endTransaction();
        }
        return success;
    }

    /**
     * Inserts each step of the action as a BatchMidiAction row and writes the new row id back into
     * entry.channel, the key deleteMidiCommand and deleteMidiAction later use. Field mapping by
     * this code: port to Cable, group to Channel, data1 to MSB, data3 to LSB, data2 to Value,
     * value to CustomField.
     */
    public boolean saveBatchMidiCommands(InputSequence action) {
        try {
            boolean success = true;
            Iterator<MidiTrigger> it = action.steps.iterator();
            while (it.hasNext()) {
                MidiTrigger entry = it.next();
                ContentValues v = new ContentValues();
                v.put("ParentId", Integer.valueOf(action.setId));
                v.put("CommandType", Integer.valueOf(entry.type));
                v.put("Cable", Integer.valueOf(entry.port));
                v.put("Channel", Integer.valueOf(entry.group));
                v.put("MSB", Integer.valueOf(entry.data1));
                v.put("LSB", Integer.valueOf(entry.data3));
                v.put("Value", Integer.valueOf(entry.data2));
                v.put("CustomField", Integer.valueOf(entry.value));
                // Boolean values go through ContentValues and are stored as 1 or 0, which the > 0
                // tests in loadMidiActionCommands read back as flags.
                v.put("SendMSB", Boolean.valueOf(entry.noteOn));
                v.put("SendLSB", Boolean.valueOf(entry.noteOff));
                v.put("SendValue", Boolean.valueOf(entry.lastOne));
                v.put("InputPort", entry.filter);
                v.put("Label", entry.name);
                entry.channel = (int) this.database.insert("BatchMidiAction", null, v);
                // success is cumulative, so one failed insert makes the result false while later
                // steps are still inserted.
                success &= entry.channel >= 0;
                if (entry.channel >= 0 && entry.type == 3) {
                    v.clear();
                    v.put("MidiId", Integer.valueOf(entry.channel));
                    byte[] sysex = entry.getSysex();
                    if (sysex == null) {
                        // A type 3 step without bytes gets an empty array, stored and also set on
                        // the entry, so every stored type 3 step has a sysex row.
                        sysex = new byte[0];
                        entry.setSysex(sysex);
                    }
                    v.put("SysexBytes", sysex);
                    // The sysex insert's result does not count toward success.
                    this.database.insert("MidiActionSysex", null, v);
                }
            }
            return success;
        } catch (Exception e) {
            this.lastError = e.toString();
            return false;
        }
    }

    /**
     * Deletes the setlist row and links, then its recent entries in memory and in the Recent
     * table, then its per-song notes. The result reflects deleteListItem only.
     */
    public boolean deleteSetlist2(Setlist setlist) {
        if (setlist == null) {
            return false;
        }
        boolean result = deleteListItem(setlist, this.setlists, this.setlistsById, "SetlistSong", "SetlistId", "Setlists", "Id");
        synchronized (this.recents) {
            for (int i = this.recents.size() - 1; i >= 0; i--) {
                Marker marker = this.recents.get(i);
                // Recent entries are matched by object identity with the setlist.
                if (marker.type == Marker.defaultType && marker.link == setlist) {
                    this.recents.remove(i);
                    this.database.delete("Recent", "Song = ? AND RecentType = ?", new String[]{String.valueOf(setlist.id), String.valueOf(marker.type)});
                }
            }
        }
        this.database.delete("SetlistSongNotes", "SetlistId = ?", new String[]{String.valueOf(setlist.id)});
        return result;
    }

    /**
     * Stores the last viewed page under dbLock with a 100 ms limit. A busy lock or an interrupt
     * leaves the page unsaved and returns false; an update failure inside is swallowed and also
     * gives false, and touchSong is not called.
     */
    public boolean updateSongLastPage(Song song, int page) {
        boolean success = false;
        try {
            if (dbLock.tryLock(100L, TimeUnit.MILLISECONDS)) {
                try {
                    this.database.beginTransaction();
                    try {
                        String[] selArgs = {String.valueOf(song.index)};
                        ContentValues values = new ContentValues();
                        values.put("LastPage", Integer.valueOf(page));
                        this.database.update("Songs", values, "Id = ?", selArgs);
                        this.database.setTransactionSuccessful();
                        success = true;
                    } catch (Exception e) {
                    }
                    this.database.endTransaction();
                } finally {
                    dbLock.unlock();
                }
            }
        } catch (InterruptedException e) {
        }
        return success;
    }

    /**
     * Collects type 2 triggers whose getData2() equals needle, then type 0 triggers that send
     * only a value (no MSB, no LSB) equal to needle. filter is cleared first. The text rule shared
     * by all these lookups: an empty reqNote or an empty trigger text matches anything, and
     * otherwise the texts must be equal. These methods are synchronized because saveMidiCommand
     * and removeSongFromCaches change the same lists under this monitor.
     */
    public synchronized void getMidiCommandsForType2(int needle, ArrayList<MidiTrigger> filter, String reqNote) {
        filter.clear();
        Iterator<MidiTrigger> it = this.midiCommandsByType.get(2).iterator();
        while (it.hasNext()) {
            MidiTrigger midiCommand = it.next();
            if (midiCommand.getType() == 2 && midiCommand.getData2() == needle && (reqNote.length() <= 0 || midiCommand.getName().length() <= 0 || reqNote.equals(midiCommand.getName()))) {
                filter.add(midiCommand);
            }
        }
        Iterator<MidiTrigger> valueIt = this.midiCommandsByType.get(0).iterator();
        while (valueIt.hasNext()) {
            MidiTrigger valueCommand = valueIt.next();
            // For example, a type 0 trigger with noteOn and noteOff false, lastOne true and data2
            // 64 joins the result for needle 64.
            if (!valueCommand.noteOn && !valueCommand.noteOff && valueCommand.lastOne && valueCommand.data2 == needle && (reqNote.length() <= 0 || valueCommand.getName().length() <= 0 || reqNote.equals(valueCommand.getName()))) {
                filter.add(valueCommand);
            }
        }
    }

    /**
     * Type 6 triggers whose getData2() equals needle, with the shared text rule; filter is cleared
     * first.
     */
    public synchronized void getMidiCommandsForType6(int needle, ArrayList<MidiTrigger> filter, String reqNote) {
        filter.clear();
        Iterator<MidiTrigger> it = this.midiCommandsByType.get(6).iterator();
        while (it.hasNext()) {
            MidiTrigger midiCommand = it.next();
            if (midiCommand.getType() == 6 && midiCommand.getData2() == needle && (reqNote.length() <= 0 || midiCommand.getName().length() <= 0 || reqNote.equals(midiCommand.getName()))) {
                filter.add(midiCommand);
            }
        }
    }

    /**
     * Runs saveItemSongs in its own transaction.
     */
    public boolean saveItem(SongList item) {
        return saveItemSongs(item, false);
    }

    /**
     * Removes the item from the song's list of that type. Setlists (type 0) have no branch, so for
     * them only touchSong can run; save decides whether touchSong runs.
     */
    public void removeItemFromSong(SongList item, Song song, boolean save) {
        int typeId = item.getTypeId();
        if (typeId == 3) {
            song.removeBook((Book) item);
        } else if (typeId == 2) {
            song.removeArtist((Artist) item);
        } else if (typeId == 8) {
            song.removeComposer((Composer) item);
        } else if (typeId == 7) {
            song.removeCustomGroup((CustomGroup) item);
        } else if (typeId == 4) {
            song.removeGenre((Genre) item);
        } else if (typeId == 5) {
            song.removeKey((Key) item);
        } else if (typeId == 9) {
            song.removeSignature((Signature) item);
        } else if (typeId == 6) {
            song.removeSourceType((SourceList) item);
        } else if (typeId == 10) {
            song.removeYear((Year) item);
        } else if (typeId == 1) {
            song.removeCollection((Collection) item);
        }
        if (save) {
            touchSong(song);
        }
    }

    /**
     * Writes one setlist note. An entry with an id is updated; when it has none or the update
     * matches nothing, a new row is inserted and its id stored in groupId. A null argument or a
     * setlist with a negative id gives false.
     */
    public boolean upsertSetlistNote(Setlist setlist, SetlistSongEntry entry) {
        boolean result = false;
        if (setlist != null && entry != null && setlist.id >= 0) {
            // Empty notes remove the stored entry
            if (entry.name.length() == 0) {
                int entryId = entry.groupId;
                if (entryId >= 0) {
                    this.database.delete("SetlistSongNotes", "Id = ?", new String[]{String.valueOf(entryId)});
                }
                SparseArray<SetlistSongEntry> styles = setlist.songStyles;
                if (styles != null) {
                    // The cache is keyed by song index.
                    styles.remove(entry.songId);
                }
                return true;
            }
            ContentValues values = new ContentValues();
            // Field mapping: enabled is ShowNotesOnLoad, sortMode DisplayTime, name Notes,
            // minValue TextSize, maxValue Alignment.
            values.put("ShowNotesOnLoad", Integer.valueOf(entry.enabled ? 1 : 0));
            values.put("DisplayTime", Integer.valueOf(entry.sortMode));
            values.put("Notes", entry.name);
            values.put("TextSize", Integer.valueOf(entry.minValue));
            values.put("SongId", Integer.valueOf(entry.songId));
            values.put("Alignment", Integer.valueOf(entry.maxValue));
            values.put("SetlistId", Integer.valueOf(setlist.id));
            try {
                if (entry.groupId >= 0 && this.database.update("SetlistSongNotes", values, "Id = ?", new String[]{String.valueOf(entry.groupId)}) > 0) {
                    return true;
                }
                long insert = this.database.insert("SetlistSongNotes", null, values);
                // A failed insert stores -1 in groupId, so the next call inserts again rather than
                // updating.
                entry.groupId = (int) insert;
                return insert >= 0L ? true : result;
            } catch (Exception e) {
                this.lastError = e.toString();
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Writes zoom and pan for both orientations of each given page, matched by song and ps.y;
     * success needs every page to have a row. One ContentValues serves all pages because every key
     * is overwritten each pass.
     */
    public boolean savePageZoom(Song song, boolean externalTransaction, HashSet<PageSettings> pages) {
        if (!externalTransaction) {
            this.database.beginTransaction();
        }
        String songIndex = String.valueOf(song.index);
        try {
            ContentValues values = new ContentValues();
            boolean success = true;
            for (PageSettings ps : pages) {
                values.put("LandZoom", Float.valueOf(ps.zoomY));
                values.put("LandPanX", Float.valueOf(ps.fineOffsetX));
                values.put("LandPanY", Float.valueOf(ps.fineOffsetY));
                values.put("Zoom", Float.valueOf(ps.zoomX));
                values.put("PortPanX", Float.valueOf(ps.offsetX));
                values.put("PortPanY", Float.valueOf(ps.offsetY));
                success &= this.database.update("ZoomPerPage", values, "SongId = ? AND Page = ?", new String[]{songIndex, String.valueOf(ps.y)}) >= 1;
            }
            if (!externalTransaction) {
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
            }
            // touchSong runs even when some pages had no row, and after the commit when this owns
            // the transaction.
            touchSong(song);
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            if (!externalTransaction) {
                this.database.endTransaction();
            }
            return false;
        }
    }

    /**
     * Songs lose the collection in memory before the delete, whatever its result; deleteBook and
     * most of the other typed deletes unlink only after a successful delete.
     */
    public boolean deleteCollection(Collection collection) {
        if (collection == null) {
            return false;
        }
        for (Song song : collection.songs) {
            song.removeCollection(collection);
        }
        return deleteListItem(collection, this.collections, this.collectionsById, "CollectionSong", "CollectionId", "Collections", "Id");
    }

    /**
     * Exact name match through findItemByColumn on each type's TableInfo. Unknown types give
     * null.
     */
    public SongList lookupItem(String name, int type) {
        SongList item = null;
        switch (type) {
            case 0:
                // Each TableInfo names the table and the title column that findItemByColumn
                // queries for that type.
                item = findItemByColumn(Setlist.setlistTable, name, type);
                break;
            case 1:
                item = findItemByColumn(Collection.schema, name, type);
                break;
            case 2:
                item = findItemByColumn(Artist.schema, name, type);
                break;
            case 3:
                item = findItemByColumn(Book.schema, name, type);
                break;
            case 4:
                item = findItemByColumn(Genre.schema, name, type);
                break;
            case 5:
                item = findItemByColumn(Key.columns, name, type);
                break;
            case 6:
                item = findItemByColumn(SourceList.typeInfo, name, type);
                break;
            case 7:
                item = findItemByColumn(CustomGroup.schema, name, type);
                break;
            case 8:
                item = findItemByColumn(Composer.schema, name, type);
                break;
            case 9:
                item = findItemByColumn(Signature.signatureTable, name, type);
                break;
            case 10:
                item = findItemByColumn(Year.schema, name, type);
                break;
            default:
                break;
        }
        return item;
    }

    /** findItemByName on the cache of the item type, numbered as lookupItem numbers the types. */
    public SongList findItemByName(TableInfo info, String name, int type) {
        SparseArray<?>[] caches = {setlistsById, collectionsById, artistsById, booksById, genresById, keysById,
                sourceTypesById, customGroupsById, composersById, signaturesById, yearsById};
        // Numbers outside 0 to 10 return null before the array is indexed.
        if (type < 0 || type >= caches.length) return null;
        return findItemByName(info, name, (SparseArray<? extends SongList>) caches[type]);
    }

    /**
     * Like savePageZoom, but writes only one orientation, chosen by landscape, and always opens
     * its own transaction.
     */
    public boolean updateSetlistPositionsOf(Song song, HashSet<PageSettings> pages, boolean landscape) {
        this.database.beginTransaction();
        String songIndex = String.valueOf(song.index);
        try {
            ContentValues values = new ContentValues();
            boolean success = true;
            Iterator<PageSettings> it = pages.iterator();
            while (it.hasNext()) {
                PageSettings ps = it.next();
                if (landscape) {
                    values.put("LandZoom", Float.valueOf(ps.zoomY));
                    values.put("LandPanX", Float.valueOf(ps.fineOffsetX));
                    values.put("LandPanY", Float.valueOf(ps.fineOffsetY));
                } else {
                    values.put("Zoom", Float.valueOf(ps.zoomX));
                    values.put("PortPanX", Float.valueOf(ps.offsetX));
                    values.put("PortPanY", Float.valueOf(ps.offsetY));
                }
                String whereClause = "SongId = ? AND Page = ?";
                int numRows = this.database.update("ZoomPerPage", values, whereClause, new String[]{songIndex, String.valueOf(ps.y)});
                success &= numRows >= 1;
            }
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            touchSong(song);
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            this.database.endTransaction();
            return false;
        }
    }

    /**
     * Deletes a library's database file, its copy in the app database folder when exposeDatabase
     * is set, and both automatic backups. Where supported, deleteDatabase also removes SQLite side
     * files; otherwise only the main file is deleted.
     */
    public static boolean deleteDatabaseFiles(Context context, String databaseFile) {
        boolean success = true;
        File path = AppUtils.getDataFile(context, databaseFile);
        if (DeviceCapabilities.supportsDeleteDatabase()) {
            try {
                SQLiteDatabase.deleteDatabase(path);
            } catch (Exception e) {
            }
        } else if (path != null) {
            path.delete();
        }
        // Checked after the attempt because exceptions from deleteDatabase are ignored. Only a
        // main file or exposed copy that still exists makes the result false; leftover backups are
        // just logged.
        if (path != null && path.exists() && !path.delete()) {
            Log.d("mbs_pro", "Unable to delete primary database: " + path.getAbsolutePath());
            success = false;
        }
        if (StorageSettings.exposeDatabase) {
            File dbPath = context.getDatabasePath(databaseFile);
            if (DeviceCapabilities.supportsDeleteDatabase()) {
                try {
                    SQLiteDatabase.deleteDatabase(dbPath);
                } catch (Exception e) {
                }
            } else if (dbPath != null) {
                dbPath.delete();
            }
            if (dbPath != null && dbPath.exists() && !dbPath.delete()) {
                Log.d("mbs_pro", "Unable to delete primary database backup: " + dbPath.getAbsolutePath());
                success = false;
            }
        }
        File backupPath = context.getDatabasePath(SongDatabase2.toAutoBackupName(databaseFile));
        if (!backupPath.delete() && backupPath.exists()) {
            Log.d("mbs_pro", "Unable to delete database backup: " + backupPath.getAbsolutePath());
        }
        File secondBackupPath = context.getDatabasePath(SongDatabase2.toSecondBackupName(databaseFile));
        if (!secondBackupPath.delete() && secondBackupPath.exists()) {
            Log.d("mbs_pro", "Unable to delete database backup 2: " + secondBackupPath.getAbsolutePath());
        }
        return success;
    }

    /**
     * Needs at least one changed row to succeed, and leaves the in-memory song unchanged.
     */
    public boolean saveVerticalZoom(Song song, float verticalZoom) {
        ContentValues values = new ContentValues();
        values.put("VerticalZoom", Float.valueOf(verticalZoom));
        int numChanged = this.database.update("Songs", values, "Id = ?", new String[]{String.valueOf(song.index)});
        boolean success = numChanged >= 1;
        if (success) {
            touchSong(song);
        }
        return success;
    }

    /**
     * Applies an edited copy (song) to a stored song (original). The copy takes original.index,
     * the Songs columns are updated, each group list is synced against original's arrays, the
     * copy's lists are replaced, tempos are rewritten, and saveSongAudio rewrites files, pages,
     * links and MIDI; all of it shares one transaction unless the caller provides one.
     */
    public boolean updateSongFields(Song song, Song original, ArrayList<Book> books, ArrayList<Artist> artists, ArrayList<Genre> markers, ArrayList<Composer> composers, ArrayList<CustomGroup> customGroups, ArrayList<Key> highlights, ArrayList<Signature> links, ArrayList<SourceList> sourceTypes, ArrayList<Year> songLinks, ArrayList<Collection> notes, boolean externalTransaction) {
        if (!externalTransaction) {
            this.database.beginTransaction();
        }
        long time = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // Several columns hold fields with other names: Difficulty takes year, Keywords genre,
        // Custom subtitle, Custom2 filePath, Duration sortKey, Stars pageCount, AutoStartAudio
        // dirty and SongId rotation; the loaders must read them back the same way.
        values.put("Title", song.title);
        values.put("SortTitle", song.titleSort);
        values.put("Difficulty", Integer.valueOf(song.year));
        values.put("Keywords", song.genre);
        values.put("Custom", song.subtitle);
        values.put("Custom2", song.filePath);
        values.put("VerticalZoom", Float.valueOf(song.zoomLevel));
        values.put("OrientationLock", Integer.valueOf(song.viewMode));
        values.put("Sharpen", Boolean.valueOf(song.fitToWidth));
        values.put("SharpenLevel", Integer.valueOf(song.columnCount));
        values.put("Duration", Integer.valueOf(song.sortKey));
        values.put("Stars", Integer.valueOf(song.pageCount));
        values.put("AutoStartAudio", Integer.valueOf(song.dirty ? 1 : 0));
        values.put("SongId", Integer.valueOf(song.rotation));
        song.modifiedTime = time;
        values.put("LastModified", Long.valueOf(song.modifiedTime));
        try {
            // Set before the update so the Id filter and every later write target the stored
            // song's row.
            song.index = original.index;
            int numUpdated = this.database.update("Songs", values, "Id = ?", new String[]{String.valueOf(song.index)});
            // No changed row means the song is not stored; an own transaction ends without commit.
            if (numUpdated <= 0) {
                if (!externalTransaction) {
                    this.database.endTransaction();
                }
                return false;
            }
            String[] selArgs = {String.valueOf(original.index)};
            // syncItems receives original as the song to unlink and link, so relations change on
            // the stored object.
            syncItems(books, original.books, song, original, true);
            syncItems(artists, original.artists, song, original, true);
            syncItems(markers, original.genres, song, original, true);
            syncItems(composers, original.composers, song, original, true);
            syncItems(customGroups, original.customGroups, song, original, true);
            syncItems(highlights, original.keys, song, original, true);
            syncItems(links, original.signatures, song, original, true);
            syncItems(sourceTypes, original.sourceTypes, song, original, true);
            syncItems(songLinks, original.years, song, original, true);
            syncItems(notes, original.collections, song, original, true);
            song.setBooks(books);
            song.setArtists(artists);
            song.setGenres(markers);
            song.setComposers(composers);
            song.setSourceTypes(sourceTypes);
            song.setCustomGroups(customGroups);
            song.setKeys(highlights);
            song.setSignatures(links);
            song.setYears(songLinks);
            song.setCollections(notes);
            // Tempos are deleted and reinserted, so their indexes are renumbered from 0 to count
            // minus 1.
            this.database.delete("Tempos", "SongId = ?", selArgs);
            for (int i = 0; i < song.tempos.count; i++) {
                saveTempo(song.tempos.getTempo(i), i, song);
            }
            // The metronome then shares the song's tempo object.
            song.metronome.tempos = song.tempos;
            boolean result = saveSongAudio(song, original, true);
            if (result) {
                // titleSort must not be null. A changed sort title clears original.cachedKey, so its sort key is made again.
                if (!song.titleSort.equals(original.titleSort)) {
                    original.cachedKey = "";
                }
                if (!externalTransaction) {
                    this.database.setTransactionSuccessful();
                    this.database.endTransaction();
                }
                return true;
            }
            if (!externalTransaction) {
                this.database.endTransaction();
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // isOpen and inTransaction guard endTransaction as in deleteSongData.
            if (!externalTransaction && isOpen() && this.database.inTransaction()) {
                this.database.endTransaction();
            }
            return false;
        }
    }

    /**
     * Type 5 triggers whose getData2() equals needle, with the shared text rule; filter is cleared
     * first.
     */
    public synchronized void getMidiCommandsForType5(int needle, ArrayList<MidiTrigger> filter, String reqNote) {
        filter.clear();
        Iterator<MidiTrigger> it = this.midiCommandsByType.get(5).iterator();
        while (it.hasNext()) {
            MidiTrigger midiCommand = it.next();
            if (midiCommand.getType() == 5 && midiCommand.getData2() == needle && (reqNote.length() <= 0 || midiCommand.getName().length() <= 0 || reqNote.equals(midiCommand.getName()))) {
                filter.add(midiCommand);
            }
        }
    }

    /**
     * Rewrites every per-song detail table from song: file links, page rows, display settings,
     * audio, links, smart buttons (from song.bookmarks) and MIDI commands. Each table is cleared
     * by SongId and refilled, so afterwards the rows match memory.
     */
    public boolean saveSongAudio(Song song, Song original, boolean externalTransaction) {
        try {
            if (!externalTransaction) {
                this.database.beginTransaction();
            }
            String[] selArgs = {String.valueOf(song.index)};
            saveSongFiles(song, false, true);
            this.database.delete("ZoomPerPage", "SongId = ?", selArgs);
            this.database.delete("Crop", "SongId = ?", selArgs);
            this.database.delete("Bookmarks", "SongId = ?", selArgs);
            this.database.delete("MetronomeBeatsPerPage", "SongId = ?", selArgs);
            saveSongDisplaySettings(song);
            // When an edited copy is saved over original, the original pages' annotation layers
            // are deleted first, and saveSongPage is told the two objects differ.
            if (original != song) {
                for (PageSettings ps : original.pages) {
                    if (ps.annotations != null && ps.annotations.size() > 0) {
                        deleteAnnotationLayers(ps.annotations, true);
                    }
                }
            }
            Iterator<PageSettings> pageIt = song.pages.iterator();
            while (pageIt.hasNext()) {
                PageSettings ps = pageIt.next();
                saveSongPage(song, ps, original != song);
            }
            saveAudioFiles(song, false, true);
            this.database.delete("Links", "SongId = ?", selArgs);
            Iterator<PageTransform> linkIt = song.highlights.iterator();
            while (linkIt.hasNext()) {
                PageTransform hs = linkIt.next();
                insertLink(hs);
            }
            this.database.delete("MIDI", "SongId = ?", selArgs);
            this.database.delete("MidiSysex", "SongId = ?", selArgs);
            this.database.delete("BatchMIDI", "SongId = ?", selArgs);
            this.database.delete("BatchMidiSysex", "SongId = ?", selArgs);
            this.database.delete("SmartButtons", "SongId = ?", selArgs);
            this.database.delete("SmartButtonMIDI", "SongId = ?", selArgs);
            this.database.delete("SmartMidiSysex", "SongId = ?", selArgs);
            for (DrawElement sb : song.bookmarks) {
                insertDrawElement(song, sb);
            }
            // original's cached triggers are dropped before the new commands are saved;
            // saveMidiCommand then files those that report isToggle(), with original as owner.
            synchronized (this) {
                removeSongFromCaches(original);
            }
            Iterator<MidiTrigger> triggerIt = song.links.iterator();
            while (triggerIt.hasNext()) {
                MidiTrigger entry = triggerIt.next();
                saveMidiCommand(entry, original);
            }
            if (!externalTransaction) {
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
                return true;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (!externalTransaction && isOpen() && this.database.inTransaction()) {
                this.database.endTransaction();
            }
            return false;
        }
    }

    /**
     * Only triggers reporting isToggle() (load on receive) enter the receive caches. They are filed under getType(),
     * which must be 0 to 7.
     */
    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public synchronized boolean saveMidiCommand(MidiTrigger midiTrigger, Song song) {
        // The receive caches change only after the base save succeeded.
        boolean success = super.saveMidiCommand(midiTrigger, song);
        if (success) {
            if (midiTrigger.isToggle()) {
                this.midiCommandsByType.get(midiTrigger.getType()).add(midiTrigger);
                this.midiCommandOwners.put(midiTrigger, song);
            }
            return true;
        }
        return false;
    }

    /**
     * Inserts the action row, stores its id in setId, then inserts the steps. A failed step insert
     * returns false, and finally ends the transaction without commit.
     */
    public boolean addMidiAction(InputSequence action) {
        this.database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("Action", Integer.valueOf(action.sequenceNumber));
            action.setId = (int) this.database.insert("MidiAction", null, values);
            if (!saveBatchMidiCommands(action)) {
                return false;
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        // Only an action whose row id is valid joins midiActions.
        if (action.setId >= 0) {
            this.midiActions.add(action);
        }
        return action.setId >= 0;
    }

    /**
     * Deletes one action step by the row id held in channel, and its sysex row for type 3;
     * in-memory lists are left unchanged.
     */
    public boolean deleteMidiCommand(MidiTrigger midiTrigger) {
        String[] selArgs = {String.valueOf(midiTrigger.channel)};
        if (midiTrigger.type == 3) {
            this.database.delete("MidiActionSysex", "MidiId = ?", selArgs);
        }
        int numDeleted = this.database.delete("BatchMidiAction", "Id = ?", selArgs);
        return numDeleted > 0;
    }

    /**
     * Stores the password in the handle's path field and in the Files row whose id is currentPage;
     * the field changes even when no row matches.
     */
    public boolean savePassword(PdfHandle file, String password) {
        file.path = password;
        ContentValues values = new ContentValues();
        values.put("Password", password);
        return this.database.update("Files", values, "Id = ?", new String[]{String.valueOf(file.currentPage)}) > 0;
    }

    public boolean updateSortFields(SongList item, TableInfo ti) {
        ContentValues values = new ContentValues();
        values.put("SortBy", Integer.valueOf(item.sortOrder));
        values.put("Ascending", Integer.valueOf(item.ascending ? 1 : 0));
        String[] whereArgs = {String.valueOf(item.id)};
        // Any non-negative count passes, including no matching row.
        return this.database.update(ti.table, values, ti.idColumn + " = ?", whereArgs) >= 0;
    }

    /**
     * Brings the stored relations of song in line with list. Items in oldList but not in list lose
     * the song in memory and in the link table; items in list that oldList lacks get the song
     * added; items in both are left alone.
     */
    public <T extends SongList> void syncItems(ArrayList<T> list, T[] oldList, Song otherSong, Song song, boolean externalTransaction) {
        boolean added;
        if (!externalTransaction) {
            this.database.beginTransaction();
        }
        if (oldList != null && oldList.length > 0) {
            for (T st : oldList) {
                // Removal tests membership with contains, which uses equals, while the addition
                // check below compares by identity.
                if (st != null && !list.contains(st)) {
                    // Repeats until removeSong reports nothing left, so duplicate entries all go.
                    while (st.removeSong(song)) {
                    }
                    // -1 skips the positional removal in removeSongFromItem, since the song is
                    // already out of the item's list.
                    removeSongFromItem(st, song, -1, true);
                }
            }
        }
        for (T st : list) {
            if (oldList == null) {
                added = false;
            } else {
                added = false;
                int length = oldList.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    } else if (oldList[i] == st) {
                        added = true;
                        break;
                    } else {
                        i++;
                    }
                }
            }
            if (!added) {
                // In updateSongFields song is the stored original; otherSong is used only when
                // song is null.
                addAttachmentTo(st, song != null ? song : otherSong, true, true);
            }
        }
        if (!externalTransaction) {
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
        }
    }

    public boolean removeSongFromItem(SongList item, Song song, int index, boolean externalTransaction) {
        boolean singleSongOnly;
        // Refused unless item and song exist, the item has a row, index is at most
        // item.songs.size() and the database is open; index -1 skips the positional removal.
        if (item != null && item.id >= 0 && song != null && index <= item.songs.size() && isOpen()) {
            TableInfo ti = item.getTypeInfo();
            if (!externalTransaction) {
                this.database.beginTransaction();
            }
            // When the item keeps an order (a setlist) and indexOfSong(song, true) is not 0, every link row of
            // the item is deleted and the remaining in-memory songs are written back. Other items
            // delete only this song's rows.
            if (item.supportsSorting() && item.indexOfSong(song, true) != 0) {
                singleSongOnly = true;
            } else {
                singleSongOnly = false;
            }
            if (singleSongOnly) {
                // Rewrite all link rows from the in-memory list
                int numDeleted = this.database.delete(ti.linkTable, ti.linkIdColumn + " = ?", new String[]{String.valueOf(item.id)});
                // No link rows means nothing changes; an own transaction ends without commit.
                if (numDeleted > 0) {
                    if (index >= 0) {
                        item.removeSongAt(index);
                    }
                    removeItemFromSong(item, song, true);
                    // The remaining songs are copied into a snapshot for the reinsertion; one
                    // ContentValues is reused with only the song column changing.
                    ArrayList<Song> tempSongs = new ArrayList<>(item.songs);
                    ContentValues v = new ContentValues();
                    v.put(ti.linkIdColumn, Integer.valueOf(item.id));
                    Iterator<Song> it = tempSongs.iterator();
                    while (it.hasNext()) {
                        Song songKey = it.next();
                        v.put(ti.linkSongColumn, Integer.valueOf(songKey.index));
                        this.database.insert(ti.linkTable, null, v);
                    }
                    // If the song no longer appears anywhere in the setlist, its setlist note is
                    // removed as well; a song listed twice keeps its note when one copy goes.
                    if (!tempSongs.contains(song) && item.getTypeId() == 0) {
                        removeSongFromSetlist((Setlist) item, song);
                    }
                    updateItemTimestamp(item, true);
                    if (!externalTransaction) {
                        this.database.setTransactionSuccessful();
                        this.database.endTransaction();
                        return true;
                    }
                    return true;
                } else if (!externalTransaction) {
                    this.database.endTransaction();
                    return false;
                } else {
                    return false;
                }
            }
            // This deletes every link row for the pair, so a song linked twice loses both rows at
            // once.
            int relativeCount = this.database.delete(ti.linkTable, ti.linkIdColumn + " = ? AND " + ti.linkSongColumn + " = ?", new String[]{String.valueOf(item.id), String.valueOf(song.index)});
            if (relativeCount > 0) {
                if (item.getTypeId() == 0) {
                    removeSongFromSetlist((Setlist) item, song);
                }
                if (index >= 0) {
                    item.removeSongAt(index);
                }
                removeItemFromSong(item, song, true);
                updateItemTimestamp(item, true);
                if (!externalTransaction) {
                    this.database.setTransactionSuccessful();
                    this.database.endTransaction();
                    return true;
                }
                return true;
            } else if (!externalTransaction) {
                this.database.endTransaction();
            }
        }
        return false;
    }

    /**
     * With a loaded note cache the note is removed by emptying its text and calling
     * upsertSetlistNote; without one the row is deleted directly. Returns whether a note existed.
     */
    public boolean removeSongFromSetlist(Setlist setlist, Song song) {
        if (setlist.songStyles != null) {
            SetlistSongEntry style = setlist.songStyles.get(song.index);
            if (style != null) {
                style.name = "";
                upsertSetlistNote(setlist, style);
                return true;
            }
            return false;
        }
        int numDeleted = this.database.delete("SetlistSongNotes", "SetlistId = ? AND SongId = ?", new String[]{String.valueOf(setlist.id), String.valueOf(song.index)});
        return numDeleted > 0;
    }

    /**
     * Stores the current song index and page under dbLock with the same 100 ms limit as
     * updateSongLastPage; index must be below the song count. A setlist without a row writes
     * nothing yet reports success.
     */
    public boolean saveSetlistPosition(Setlist setlist, int index, int page) {
        boolean success = false;
        if (setlist != null && index < setlist.songs.size()) {
            try {
                if (dbLock.tryLock(100L, TimeUnit.MILLISECONDS)) {
                    try {
                        this.database.beginTransaction();
                        try {
                            if (setlist.id >= 0) {
                                ContentValues values = new ContentValues();
                                values.put("LastPage", Integer.valueOf(page));
                                values.put("LastIndex", Integer.valueOf(index));
                                this.database.update("Setlists", values, "Id = ?", new String[]{String.valueOf(setlist.id)});
                            }
                            this.database.setTransactionSuccessful();
                            success = true;
                        } catch (Exception e) {
                        }
                        this.database.endTransaction();
                    } finally {
                        dbLock.unlock();
                    }
                }
            } catch (InterruptedException e) {
            }
        }
        return success;
    }

    /**
     * Like saveSetlistWithSongs for collections, with a try: an exception before the commit ends
     * the transaction without commit and returns false. The collection joins the caches before its
     * links are written, so it stays cached after such a rollback.
     */
    public boolean saveCollectionWithSongs(Collection collection) {
        if (collection == null) {
            return false;
        }
        this.database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            collection.updateTimestamps();
            values.put("Name", collection.name);
            values.put("DateCreated", Long.valueOf(collection.createdTime));
            values.put("LastModified", Long.valueOf(collection.modifiedTime));
            values.put("Ascending", Integer.valueOf(collection.ascending ? 1 : 0));
            int id = (int) this.database.insert("Collections", null, values);
            if (id >= 0) {
                collection.id = id;
                collection.refresh();
                this.collections.add(collection);
                this.collectionsById.put(collection.id, collection);
                Collections.sort(this.collections);
                boolean success = true;
                for (Song song : collection.songs) {
                    ContentValues v = new ContentValues();
                    v.put("CollectionId", Integer.valueOf(collection.id));
                    v.put("SongId", Integer.valueOf(song.index));
                    long rowId = this.database.insert("CollectionSong", null, v);
                    success &= rowId >= 0;
                }
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
                return success;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.database.endTransaction();
        return false;
    }

    /**
     * Queries Songs for ids where column equals or is LIKE key and maps them to cached songs,
     * dropping ids not in songsById.
     */
    public ArrayList<Song> findSongsByColumn(String key, String column, boolean fuzzy) {
        String noEquals;
        String[] selectionArgs = {key};
        if (fuzzy) {
            noEquals = " LIKE ?";
        } else {
            noEquals = " = ?";
        }
        // column is placed into the SQL text as given, so callers pass fixed column names; only
        // key is bound as an argument.
        String selection = column + noEquals;
        Cursor cursor = this.database.query("Songs", new String[]{"Id"}, selection, selectionArgs, null, null, null);
        ArrayList<Song> result = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                try {
                    Song song = this.songsById.get(cursor.getInt(0));
                    if (song != null) {
                        result.add(song);
                    }
                } catch (Exception e) {
                    this.lastError = e.toString();
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Sets viewMode in memory before the write; success needs the Songs row to exist.
     */
    public boolean saveOrientationLock(Song song, int orientation) {
        song.viewMode = orientation;
        boolean success = true;
        String[] selArgs = {String.valueOf(song.index)};
        ContentValues values = new ContentValues();
        values.put("OrientationLock", Integer.valueOf(orientation));
        int numUpdated = this.database.update("Songs", values, "Id = ?", selArgs);
        if (numUpdated <= 0) {
            success = false;
        }
        if (success) {
            touchSong(song);
        }
        return success;
    }

    /**
     * Updates only TextSize and Alignment of an existing note row. A note without a row id
     * (groupId below 0) is not inserted and gives false.
     */
    public boolean saveSongNote(Song song, ListFilter lf) {
        if (lf == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("TextSize", Integer.valueOf(lf.minValue));
        values.put("Alignment", Integer.valueOf(lf.maxValue));
        try {
            if (lf.groupId >= 0) {
                int updateRes = this.database.update("SongNotes", values, "Id = ?", new String[]{String.valueOf(lf.groupId)});
                if (updateRes > 0) {
                    if (song != null) {
                        touchSong(song);
                    }
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            this.lastError = e.toString();
            return false;
        }
    }

    /**
     * Applies one text size and alignment to every song note and setlist note row, then touches
     * each song whose notes are loaded and updates each setlist with loaded note entries; rows
     * never loaded into memory change in the tables without a touch.
     */
    public void updateAllNotes(int textSize, int alignment) {
        this.database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("TextSize", Integer.valueOf(textSize));
        values.put("Alignment", Integer.valueOf(alignment));
        try {
            this.database.update("SongNotes", values, null, null);
        } catch (Exception e) {
        }
        ContentValues setlistNoteValues = new ContentValues();
        setlistNoteValues.put("TextSize", Integer.valueOf(textSize));
        setlistNoteValues.put("Alignment", Integer.valueOf(alignment));
        try {
            this.database.update("SetlistSongNotes", setlistNoteValues, null, null);
        } catch (Exception e) {
            this.lastError = e.toString();
        }
        for (Song song : this.songs) {
            if (song.songNotes != null) {
                touchSong(song);
            }
        }
        for (Setlist sl : this.setlists) {
            if (sl.songStyles != null && sl.songStyles.size() > 0) {
                updateItemTimestamp(sl, true);
            }
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }

    /**
     * Deletes every note row of the setlist. With cache true it also clears songStyles, which must
     * then be non-null.
     */
    public boolean clearSetlistNotes(Setlist setlist, boolean cache) {
        boolean success = true;
        int numDeleted = this.database.delete("SetlistSongNotes", "SetlistId = ?", new String[]{String.valueOf(setlist.id)});
        if (numDeleted < 0) {
            success = false;
        }
        if (cache) {
            setlist.songStyles.clear();
        }
        return success;
    }

    /**
     * Like saveSongNote for setlist notes; on success the owning setlist's timestamp is updated.
     */
    public boolean saveSetlistNote(Setlist owner, SetlistSongEntry style) {
        if (style == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("TextSize", Integer.valueOf(style.minValue));
        values.put("Alignment", Integer.valueOf(style.maxValue));
        try {
            if (style.groupId >= 0) {
                int numUpdated = this.database.update("SetlistSongNotes", values, "Id = ?", new String[]{String.valueOf(style.groupId)});
                if (numUpdated > 0) {
                    if (owner != null) {
                        updateItemTimestamp(owner, true);
                    }
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            this.lastError = e.toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Like deleteCollection, songs lose the artist before the delete and regardless of its result.
     */
    public boolean deleteArtist(Artist item) {
        if (item == null) {
            return false;
        }
        Iterator<Song> it = item.songs.iterator();
        while (it.hasNext()) {
            Song s = it.next();
            s.removeArtist(item);
        }
        return deleteListItem(item, this.artists, this.artistsById, "ArtistsSongs", "ArtistId", "Artists", "Id");
    }

    /**
     * Songs lose the book only after the rows are gone; the typed deletes below follow this order
     * with their own link and item tables.
     */
    public boolean deleteBook(Book item) {
        if (item == null) {
            return false;
        }
        boolean result = deleteListItem(item, this.books, this.booksById, "BookSongs", "BookId", "Books", "Id");
        if (result) {
            for (Song s : item.songs) {
                s.removeBook(item);
            }
        }
        return result;
    }

    public boolean deleteGenre(Genre item) {
        if (item == null) {
            return false;
        }
        boolean result = deleteListItem(item, this.genres, this.genresById, "GenresSongs", "GenreId", "Genres", "Id");
        if (result) {
            for (Song s : item.songs) {
                s.removeGenre(item);
            }
        }
        return result;
    }

    /**
     * The item table is SourceType, singular, with links in SourceTypeSongs.
     */
    public boolean deleteSourceType(SourceList item) {
        if (item == null) {
            return false;
        }
        boolean result = deleteListItem(item, this.sourceTypes, this.sourceTypesById, "SourceTypeSongs", "SourceTypeId", "SourceType", "Id");
        if (result) {
            for (Song s : item.songs) {
                s.removeSourceType(item);
            }
        }
        return result;
    }

    /**
     * The item table is Key, with links in KeySongs.
     */
    public boolean deleteKey(Key item) {
        if (item == null) {
            return false;
        }
        boolean result = deleteListItem(item, this.keys, this.keysById, "KeySongs", "KeyId", "Key", "Id");
        if (result) {
            for (Song s : item.songs) {
                s.removeKey(item);
            }
        }
        return result;
    }

    public boolean deleteComposer(Composer item) {
        if (item == null) {
            return false;
        }
        boolean result = deleteListItem(item, this.composers, this.composersById, "ComposerSongs", "ComposerId", "Composer", "Id");
        if (result) {
            for (Song s : item.songs) {
                s.removeComposer(item);
            }
        }
        return result;
    }

    /**
     * The link column here is GroupId.
     */
    public boolean deleteCustomGroup(CustomGroup item) {
        if (item == null) {
            return false;
        }
        boolean result = deleteListItem(item, this.customGroups, this.customGroupsById, "CustomGroupSongs", "GroupId", "CustomGroup", "Id");
        if (result) {
            for (Song s : item.songs) {
                s.removeCustomGroup(item);
            }
        }
        return result;
    }

    public boolean deleteYear(Year item) {
        if (item == null) {
            return false;
        }
        boolean result = deleteListItem(item, this.years, this.yearsById, "YearsSongs", "YearId", "Years", "Id");
        if (result) {
            for (Song s : item.songs) {
                s.removeYear(item);
            }
        }
        return result;
    }

    public boolean deleteSignature(Signature item) {
        if (item == null) {
            return false;
        }
        boolean result = deleteListItem(item, this.signatures, this.signaturesById, "SignatureSongs", "SignatureId", "Signature", "Id");
        if (result) {
            for (Song s : item.songs) {
                s.removeSignature(item);
            }
        }
        return result;
    }

    /**
     * Deletes the item's link rows, then its own row, then drops it from the id cache and list. No
     * transaction wraps the two deletes, and the caches change only after both succeed.
     */
    protected <T extends SongList> boolean deleteListItem(T item, ArrayList<T> items, SparseArray<T> itemCache, String linkTable, String linkIdColumn, String idTable, String idColumn) {
        if (item == null) {
            return false;
        }
        try {
            String[] selArgs = {String.valueOf(item.id)};
            this.database.delete(linkTable, linkIdColumn + " = ?", selArgs);
            this.database.delete(idTable, idColumn + " = ?", selArgs);
            itemCache.delete(item.id);
            items.remove(item);
            return true;
        } catch (Exception e) {
            this.lastError = e.toString();
            return false;
        }
    }

    /**
     * Moves the songs of one into two and removes one. Link rows for two are added and one's rows
     * deleted inside the transaction; after commit deleteItem drops one from its list and cache,
     * and addItemToSong links each song to two in memory.
     */
    public boolean mergeItems(SongList one, SongList two) {
        if (one == null || two == null) {
            return false;
        }
        try {
            this.database.beginTransaction();
            for (Song s : one.songs) {
                // Songs already in two are not linked a second time.
                if (!two.songs.contains(s)) {
                    addAttachmentTo(two, s, true, false);
                }
            }
            TableInfo tiOne = one.getTypeInfo();
            String[] selArgs = {String.valueOf(one.id)};
            this.database.delete(tiOne.linkTable, tiOne.linkIdColumn + " = ?", selArgs);
            this.database.delete(tiOne.table, tiOne.idColumn + " = ?", selArgs);
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            // The row deletes inside deleteItem now match nothing; it still removes one from its
            // list, id cache and, depending on type, from its songs.
            deleteItem(one);
            for (Song s : one.songs) {
                addItemToSong(two, s, true);
            }
            updateItemTimestamp(two, true);
            return true;
        } catch (Exception e) {
            this.lastError = e.toString();
            this.database.endTransaction();
            return false;
        }
    }

    /**
     * Renames the item's row through its table info. The in-memory title changes and the
     * transaction commits only when a row was updated.
     */
    public boolean saveItemName(SongList item, String newName) {
        boolean success = false;
        if (item == null) {
            return false;
        }
        this.database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            TableInfo ti = item.getTypeInfo();
            values.put(ti.titleColumn, newName);
            item.modifiedTime = System.currentTimeMillis();
            values.put("LastModified", Long.valueOf(item.modifiedTime));
            int numUpdated = this.database.update(ti.table, values, ti.idColumn + " = ?", new String[]{String.valueOf(item.id)});
            if (numUpdated > 0) {
                success = true;
            }
        } catch (Exception e) {
            this.lastError = e.toString();
        }
        if (success) {
            item.setTitle(newName);
            this.database.setTransactionSuccessful();
        }
        this.database.endTransaction();
        return success;
    }

    /**
     * Dispatches to the typed delete by type number. Their results are ignored: true comes back
     * unless one throws, and an unknown type also gives true.
     */
    public boolean deleteItem(SongList item) {
        try {
            int typeId = item.getTypeId();
            if (typeId == 0) {
                deleteSetlist2((Setlist) item);
            } else if (typeId == 1) {
                deleteCollection((Collection) item);
            } else if (typeId == 2) {
                deleteArtist((Artist) item);
            } else if (typeId == 3) {
                deleteBook((Book) item);
            } else if (typeId == 4) {
                deleteGenre((Genre) item);
            } else if (typeId == 5) {
                deleteKey((Key) item);
            } else if (typeId == 6) {
                deleteSourceType((SourceList) item);
            } else if (typeId == 7) {
                deleteCustomGroup((CustomGroup) item);
            } else if (typeId == 8) {
                deleteComposer((Composer) item);
            } else if (typeId == 9) {
                deleteSignature((Signature) item);
            } else if (typeId == 10) {
                deleteYear((Year) item);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends SongList> void addItemByName(TableInfo ti, String name, int type, ArrayList<T> collection) {
        // Exact title match; an item already in collection is not added a second time.
        SongList item = findItemByColumn(ti, name, type);
        if (item == null) {
            ((ArrayList) collection).add(createItemByType(name, type));
        } else if (!collection.contains(item)) {
            ((ArrayList) collection).add(item);
        }
    }

    /**
     * Finds a cached item whose title column equals value exactly. Rows are tried until one id is
     * found in that type's cache; an unknown type closes the cursor and returns null at the first
     * row.
     */
    public SongList findItemByColumn(TableInfo ti, String value, int type) {
        SongList item = null;
        if (this.database == null || ti == null) {
            return null;
        }
        Cursor cursor = this.database.query(ti.table, new String[]{ti.idColumn}, ti.titleColumn + " = ?", new String[]{value}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    if (type == 3) {
                        item = this.booksById.get(cursor.getInt(0));
                    } else if (type == 2) {
                        item = this.artistsById.get(cursor.getInt(0));
                    } else if (type == 8) {
                        item = this.composersById.get(cursor.getInt(0));
                    } else if (type == 7) {
                        item = this.customGroupsById.get(cursor.getInt(0));
                    } else if (type == 4) {
                        item = this.genresById.get(cursor.getInt(0));
                    } else if (type == 5) {
                        item = this.keysById.get(cursor.getInt(0));
                    } else if (type == 9) {
                        item = this.signaturesById.get(cursor.getInt(0));
                    } else if (type == 6) {
                        item = this.sourceTypesById.get(cursor.getInt(0));
                    } else if (type == 0) {
                        item = this.setlistsById.get(cursor.getInt(0));
                    } else if (type == 1) {
                        item = this.collectionsById.get(cursor.getInt(0));
                    } else if (type == 10) {
                        item = this.yearsById.get(cursor.getInt(0));
                    } else {
                        cursor.close();
                        return null;
                    }
                } catch (Exception e) {
                    this.lastError = e.toString();
                }
            } while (item == null && cursor.moveToNext());
        }
        cursor.close();
        return item;
    }

    /**
     * Resolves each name to a stored item by exact match; with add set, a missing non-empty name
     * is created. A name given twice yields the same item twice.
     */
    @SuppressWarnings("unchecked")
    public <T extends SongList> ArrayList<T> getItemsByNames(ArrayList<String> names, int type, boolean add) {
        SongList item;
        ArrayList result = new ArrayList<>();
        if (names != null) {
            Iterator<String> it = names.iterator();
            while (it.hasNext()) {
                String name = it.next();
                SongList existing = lookupItem(name, type);
                if (existing != null) {
                    result.add(existing);
                } else if (add && name.length() > 0) {
                    switch (type) {
                        case 0:
                            item = createSetlist(name);
                            break;
                        case 1:
                            item = addCollection(name);
                            break;
                        case 2:
                            item = addArtist(name);
                            break;
                        case 3:
                            item = addBook(name);
                            break;
                        case 4:
                            item = addGenre(name);
                            break;
                        case 5:
                            item = addKey(name);
                            break;
                        case 6:
                            item = addSourceType(name);
                            break;
                        case 7:
                            item = addCustomGroup(name);
                            break;
                        case 8:
                            item = addComposer(name);
                            break;
                        case 9:
                            item = addSignature(name);
                            break;
                        case 10:
                            item = addYear(name);
                            break;
                        default:
                            item = null;
                            break;
                    }
                    if (item != null) {
                        result.add(item);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Inserts each annotation of the layers for one page: base row first, then the type-specific
     * rows. It stops at the first failure and returns false, leaving the rows written so far to
     * the caller's transaction.
     */
    @Override // com.quabevel.mobilesheetspro.database.SongDatabase2
    public boolean saveAnnotationPage(Song song, AnnotationLayers layers, int pageId) {
        // One ContentValues is shared; each helper clears it before filling it.
        ContentValues values = new ContentValues();
        Iterator it = layers.annotationIterator();
        while (it.hasNext()) {
            Annotation shape = (Annotation) it.next();
            if (!saveAnnotationBase(song, shape, pageId, values) || !saveAnnotationData(shape, values)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The new row id becomes the shape's id, which the point and detail rows then reference.
     * Version is written as 0.
     */
    boolean saveAnnotationBase(Song song, Annotation shape, int pageId, ContentValues values) {
        values.clear();
        values.put("SongId", Integer.valueOf(song.index));
        values.put("Page", Integer.valueOf(pageId));
        values.put("Type", Integer.valueOf(shape.getType()));
        values.put("GroupNum", Integer.valueOf(shape.getGroupId()));
        values.put("Alpha", Integer.valueOf(shape.getAlpha()));
        values.put("Zoom", Float.valueOf(shape.getZoom()));
        values.put("ZoomY", Float.valueOf(shape.getZoomY()));
        values.put("Version", Integer.valueOf(0));
        long id = this.database.insert("AnnotationsBase", null, values);
        if (id >= 0) {
            shape.setId((int) id);
            return true;
        }
        return false;
    }

    boolean saveAnnotationData(Annotation shape, ContentValues values) {
        // Old point rows for this id are deleted before new ones are written.
        this.database.delete("AnnotationPoints", "AnnotationId = ?", new String[]{String.valueOf(shape.getId())});
        int shapeType = shape.getType();
        // Types 1 and 2 are stroked shapes, 3 stamps and 0 text; any other type returns false and
        // stops the page save.
        if (shapeType == 1 || shapeType == 2) {
            return saveDrawAnnotation((StrokedShape) shape, values);
        }
        if (shapeType == 3) {
            return saveStampAnnotation((StampAnnotation) shape, values);
        }
        if (shapeType == 0) {
            return saveTextAnnotation((TextAnnotation) shape, values);
        }
        return false;
    }

    boolean saveDrawAnnotation(StrokedShape shape, ContentValues values) {
        int pointCount = shape.getPointCount();
        // pointBuffer grows to the shape's point count and is reused across shapes; only
        // floatCount values are written from it.
        if (pointCount > this.pointBuffer.length) {
            this.pointBuffer = new float[pointCount];
        }
        float[] points = this.pointBuffer;
        int floatCount = shape.getPoints(points);
        if (!saveAnnotationPoints(shape.getId(), points, floatCount, values)) {
            return false;
        }
        values.clear();
        values.put("BaseId", Integer.valueOf(shape.getId()));
        values.put("LineColor", Integer.valueOf(shape.getStrokeColor()));
        values.put("FillColor", Integer.valueOf(shape.getFillColor()));
        values.put("LineWidth", Integer.valueOf(shape.getStrokeWidth()));
        values.put("DrawMode", Integer.valueOf(shape.getDrawMode()));
        values.put("PenMode", Integer.valueOf(shape.getCapStyle()));
        values.put("SmoothMode", Integer.valueOf(shape.getKind()));
        long id = this.database.insert("DrawAnnotations", null, values);
        if (id >= 0) {
            shape.setDetailId((int) id);
            return true;
        }
        return false;
    }

    // Points are stored as little-endian doubles, x and y interleaved
    boolean saveAnnotationPoints(int id, float[] points, int numPoints, ContentValues values) {
        values.clear();
        values.put("AnnotationId", Integer.valueOf(id));
        // One 8-byte buffer is reused: putDouble at offset 0 overwrites it and its backing array
        // is copied out.
        ByteBuffer b = ByteBuffer.allocate(8);
        b.order(ByteOrder.LITTLE_ENDIAN);
        // Sized at 8 bytes per float; each x,y pair fills 16 bytes at pos * 16. With numPoints 5
        // the loop writes two pairs (32 bytes) and the last 8 bytes stay zero.
        byte[] doubles = new byte[numPoints * 8];
        byte[] barray = b.array();
        int pos = 0;
        for (int i = 0; i < numPoints - 1; i += 2) {
            b.putDouble(0, points[i]);
            System.arraycopy(barray, 0, doubles, pos * 16, 8);
            b.putDouble(0, points[i + 1]);
            System.arraycopy(barray, 0, doubles, (pos * 16) + 8, 8);
            pos++;
        }
        values.put("Points", doubles);
        // Count holds the float count passed in, not the number of pairs.
        values.put("Count", Integer.valueOf(numPoints));
        long rowId = this.database.insert("AnnotationPoints", null, values);
        if (rowId >= 0) {
            return true;
        }
        return false;
    }

    boolean saveStampAnnotation(StampAnnotation shape, ContentValues values) {
        int points = shape.getPointCount();
        if (points > this.pointBuffer.length) {
            this.pointBuffer = new float[points];
        }
        int count = shape.getPoints(this.pointBuffer);
        if (!saveAnnotationPoints(shape.getId(), this.pointBuffer, count, values)) {
            return false;
        }
        values.clear();
        String custom = shape.getStampName();
        values.put("BaseId", Integer.valueOf(shape.getId()));
        // StampIndex stores getAnchorX() and StampSize getSizePercent(), the pair
        // updateStampPositions uses to fetch the bitmap; a null stamp name is stored as an empty
        // string.
        values.put("StampIndex", Integer.valueOf(shape.getAnchorX()));
        values.put("CustomSymbol", custom == null ? "" : custom);
        values.put("StampSize", Integer.valueOf(shape.getSizePercent()));
        long id = this.database.insert("StampAnnotations", null, values);
        if (id >= 0) {
            shape.setDetailId((int) id);
            return true;
        }
        return false;
    }

    boolean saveTextAnnotation(TextAnnotation shape, ContentValues values) {
        int points = shape.getPointCount();
        if (points > this.pointBuffer.length) {
            this.pointBuffer = new float[points];
        }
        int count = shape.getPoints(this.pointBuffer);
        if (!saveAnnotationPoints(shape.getId(), this.pointBuffer, count, values)) {
            return false;
        }
        values.clear();
        values.put("BaseId", Integer.valueOf(shape.getId()));
        values.put("TextColor", Integer.valueOf(shape.getColor()));
        values.put("Text", shape.getText());
        values.put("FontFamily", Integer.valueOf(shape.getFontFamily()));
        // The text size is truncated: 14.7 is stored as 14.
        values.put("FontSize", Integer.valueOf((int) shape.getTextSize()));
        values.put("FontStyle", Integer.valueOf(shape.getFontStyle()));
        values.put("FillColor", Integer.valueOf(shape.getFillColor()));
        values.put("BorderColor", Integer.valueOf(shape.getBorderColor()));
        values.put("TextAlign", Integer.valueOf(shape.getAlignmentCode()));
        values.put("HasBorder", Integer.valueOf(shape.hasBorder() ? 1 : 0));
        values.put("BorderWidth", Integer.valueOf(shape.getStrokeWidth()));
        values.put("AutoSize", Integer.valueOf(shape.isAutoSize() ? 1 : 0));
        values.put("Density", Float.valueOf(shape.getTextScale()));
        long id = this.database.insert("TextboxAnnotations", null, values);
        if (id >= 0) {
            shape.setDetailId((int) id);
            return true;
        }
        return false;
    }

    /**
     * Replaces one page's annotations in a transaction: the old layers' rows go, then every base
     * row for the song and page, then the new layers are saved. Any failure ends without commit,
     * keeping the old rows.
     */
    public synchronized boolean replaceAnnotations(Song song, int pageId, AnnotationLayers original, AnnotationLayers shapes) {
        if (song == null) {
            return false;
        }
        this.database.beginTransaction();
        try {
            deleteAnnotationLayers(original, false);
            this.database.delete("AnnotationsBase", "SongId = ? AND Page = ?", new String[]{String.valueOf(song.index), String.valueOf(pageId)});
            if (saveAnnotationPage(song, shapes, pageId)) {
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
                return true;
            }
        } catch (Exception e) {
            this.lastError = e.toString();
        }
        if (isOpen() && this.database.inTransaction()) {
            this.database.endTransaction();
        }
        return false;
    }

    /**
     * With exposeDatabase set, first copies the live library file over its copy in the app
     * database folder. Then, if that folder copy exists, the first backup is copied into the
     * second slot once isOlderThanDays reports the second slot older than seven days, and the
     * first backup is replaced with a fresh copy.
     */
    public synchronized void rotateBackups(Context context, String databaseFile) {
        if (StorageSettings.exposeDatabase) {
            File sourceParent = AppUtils.getDataFile(context, databaseFile);
            File backupParent = context.getDatabasePath(databaseFile);
            try {
                if (sourceParent.exists()) {
                    backupParent.getParentFile().mkdirs();
                    if (DeviceCapabilities.supportsDeleteDatabase()) {
                        try {
                            SQLiteDatabase.deleteDatabase(backupParent);
                        } catch (Exception e) {
                        }
                    } else {
                        backupParent.delete();
                    }
                    // The file copy is made while a transaction is open on the live database;
                    // failures anywhere in this block are ignored.
                    this.database.beginTransaction();
                    try {
                        FileUtils.copyFileChannel(sourceParent.getAbsolutePath(), backupParent.getAbsolutePath());
                        this.database.setTransactionSuccessful();
                    } finally {
                        this.database.endTransaction();
                    }
                }
            } catch (Exception e) {
            }
        }
        File sourcePath = context.getDatabasePath(databaseFile);
        File firstBackup = context.getDatabasePath(SongDatabase2.toAutoBackupName(databaseFile));
        if (sourcePath.exists()) {
            File secondBackup = context.getDatabasePath(SongDatabase2.toSecondBackupName(databaseFile));
            if (firstBackup.exists() && FileUtils.isOlderThanDays(secondBackup, TimeUnit.DAYS, 7L)) {
                try {
                    secondBackup.delete();
                    FileUtils.copyFileChannel(firstBackup.getAbsolutePath(), secondBackup.getAbsolutePath());
                } catch (Exception e) {
                }
            }
            // The first backup is deleted before the copy, so a failed copy leaves that slot empty
            // until the next rotation.
            firstBackup.delete();
            try {
                FileUtils.copyFileChannel(sourcePath.getAbsolutePath(), firstBackup.getAbsolutePath());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Restores the library file from backup slot 0 (the automatic backup) or 1 (the second
     * backup); 2 and above give false, and a negative number acts like 1. The open database is
     * closed first.
     */
    public static boolean restoreDatabaseSlot(SongDatabase db, Context context, int which, String databaseFile) {
        if (which >= 2) {
            return false;
        }
        if (db != null && db.isOpen()) {
            db.closeDatabase();
        }
        File source = AppUtils.getDataFile(context, databaseFile);
        File backupPath = which == 0 ? context.getDatabasePath(SongDatabase2.toAutoBackupName(databaseFile)) : context.getDatabasePath(SongDatabase2.toSecondBackupName(databaseFile));
        // Slot 0 falls back to the second backup when the automatic one is missing.
        if (!backupPath.exists() && which == 0) {
            backupPath = context.getDatabasePath(SongDatabase2.toSecondBackupName(databaseFile));
        }
        if (!backupPath.exists()) {
            return false;
        }
        // The current file is deleted before copying, so a failed copy leaves no library file in
        // place.
        FileUtils.deleteFile(source);
        if (DeviceCapabilities.supportsDeleteDatabase()) {
            try {
                SQLiteDatabase.deleteDatabase(source);
            } catch (Exception e) {
            }
        } else {
            // Without deleteDatabase support only the journal file beside it is removed.
            File temp = new File(source.getParent() + "/" + SongDatabase2.toJournalName(databaseFile));
            if (temp.exists()) {
                FileUtils.deleteFile(temp);
            }
        }
        try {
            // Files that isSafFile reports are copied with SafFileUtils.copyFile; others by file
            // channel.
            if (SafFileUtils.isSafFile(source)) {
                SafFileUtils.copyFile(context, backupPath, source);
                return true;
            }
            FileUtils.copyFileChannel(backupPath.getAbsolutePath(), source.getAbsolutePath());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tries slot 0, then slot 1. Since slot 0 already falls back to the second backup, slot 1 only
     * helps when slot 0 failed for another reason, such as a copy error.
     */
    public static boolean restoreDatabase(SongDatabase db, Context context, String databaseFile) {
        int which = 0;
        while (which < 2) {
            if (restoreDatabaseSlot(db, context, which, databaseFile)) {
                return true;
            }
            which++;
        }
        return false;
    }

    /**
     * Writes playback settings of one audio entry by entryId: groupId is APosition, sectionId
     * BPosition, hidden ABEnabled, plus start, end, pitch and tempo. Needs a changed row to
     * succeed and touch the song.
     */
    public boolean saveAudioFile(Song song, SetlistItem audio) {
        ContentValues values = new ContentValues();
        values.put("APosition", Integer.valueOf(audio.groupId));
        values.put("ABEnabled", Integer.valueOf(audio.hidden ? 1 : 0));
        values.put("BPosition", Integer.valueOf(audio.sectionId));
        values.put("EndPos", Integer.valueOf(audio.endOffset));
        values.put("StartPos", Integer.valueOf(audio.startOffset));
        values.put("PitchShift", Integer.valueOf(audio.transpose));
        values.put("TempoSpeed", Float.valueOf(audio.tempo));
        try {
            int count = this.database.update("AudioFiles", values, "Id = ?", new String[]{String.valueOf(audio.entryId)});
            boolean success = count > 0;
            if (success) {
                touchSong(song);
            }
            return success;
        } catch (Exception e) {
            this.lastError = e.toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The handle's size and time are set before the id check, so a handle without a row
     * (currentPage below 0) keeps them while false is returned.
     */
    public boolean saveFileStats(PdfHandle pdf, long size, long lastModified) {
        pdf.fileSize = size;
        pdf.lastModified = lastModified;
        if (pdf.currentPage < 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("FileSize", Long.valueOf(size));
        values.put("LastModified", Long.valueOf(lastModified));
        try {
            int count = this.database.update("Files", values, "Id = ?", new String[]{String.valueOf(pdf.currentPage)});
            return count > 0;
        } catch (Exception e) {
            this.lastError = e.toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as saveFileStats for audio: fileSize goes into dateAdded and lastModified into
     * dateModified in memory.
     */
    public boolean saveAudioStats(SetlistItem audio, long fileSize, long lastModified) {
        audio.dateAdded = fileSize;
        audio.dateModified = lastModified;
        if (audio.entryId < 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("FileSize", Long.valueOf(fileSize));
        values.put("LastModified", Long.valueOf(lastModified));
        try {
            int count = this.database.update("AudioFiles", values, "Id = ?", new String[]{String.valueOf(audio.entryId)});
            return count > 0;
        } catch (Exception e) {
            this.lastError = e.toString();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Matches the channel, and getData2() against reqProgram, plus the text rule.
     */
    public synchronized void getMidiCommandsForType1(int reqChannel, int reqProgram, ArrayList<MidiTrigger> filter, String reqNote) {
        filter.clear();
        // getType() is not rechecked here, as in the type 4 and type 0 lookups; the list is taken
        // to hold only its own type.
        Iterator<MidiTrigger> it = this.midiCommandsByType.get(1).iterator();
        while (it.hasNext()) {
            MidiTrigger midiCommand = it.next();
            if (midiCommand.getGroup() == reqChannel && midiCommand.getData2() == reqProgram && (reqNote.length() <= 0 || midiCommand.getName().length() <= 0 || reqNote.equals(midiCommand.getName()))) {
                filter.add(midiCommand);
            }
        }
    }

    /**
     * Matches getData1() against reqBook, plus the text rule.
     */
    public synchronized void getMidiCommandsForType4(int reqBook, ArrayList<MidiTrigger> filter, String reqNote) {
        filter.clear();
        Iterator<MidiTrigger> it = this.midiCommandsByType.get(4).iterator();
        while (it.hasNext()) {
            MidiTrigger midiCommand = it.next();
            if (midiCommand.getData1() == reqBook && (reqNote.length() <= 0 || midiCommand.getName().length() <= 0 || reqNote.equals(midiCommand.getName()))) {
                filter.add(midiCommand);
            }
        }
    }

    /**
     * For example, with existsOnly true, reqChannel 2 and reqProgram 10, a trigger flagged noteOn
     * and lastOne passes only when its group is 2 and its data2 is 10.
     */
    public synchronized void getMidiCommandsForType0(int reqChannel, int reqCable, int reqProgram, ArrayList<MidiTrigger> filter, boolean existsOnly, String reqNote) {
        filter.clear();
        Iterator<MidiTrigger> it = this.midiCommandsByType.get(0).iterator();
        while (it.hasNext()) {
            MidiTrigger midiCommand = it.next();
            // A trigger is skipped as soon as any test here holds. Plain keys pass only when
            // existsOnly is set and the channel matches. Note keys pass only when existsOnly is
            // set and the cable matches. CC keys pass only when getData2() equals reqProgram. A
            // trigger of none of these kinds passes unless its text conflicts with reqNote.
            if ((midiCommand.isNoteOn() && (!existsOnly || midiCommand.getGroup() != reqChannel))
                    || (midiCommand.isNoteOff() && (!existsOnly || midiCommand.getPort() != reqCable))
                    || (midiCommand.isLastOne() && midiCommand.getData2() != reqProgram)
                    || (reqNote.length() > 0 && midiCommand.getName().length() > 0 && !reqNote.equals(midiCommand.getName()))) {
                continue;
            }
            filter.add(midiCommand);
        }
    }

    /**
     * Returns cached type 3 triggers whose bytes equal data exactly and whose text passes the
     * shared rule; Arrays.equals also treats two null arrays as equal.
     */
    public synchronized void getMidiCommandsBySysex(byte[] data, ArrayList<MidiTrigger> filter, String reqNote) {
        filter.clear();
        Iterator<MidiTrigger> it = this.midiCommandsByType.get(3).iterator();
        while (it.hasNext()) {
            MidiTrigger midiCommand = it.next();
            if (midiCommand.getType() == 3 && ((reqNote.length() <= 0 || midiCommand.getName().length() <= 0 || reqNote.equals(midiCommand.getName())) && Arrays.equals(data, midiCommand.getSysex()))) {
                filter.add(midiCommand);
            }
        }
    }
}
