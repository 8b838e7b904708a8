/*
 * Keeps an ordered, named list of songs with a running page count, so a page position across the
 * whole set maps back to a song, its index and a page within it. The add, insert and remove
 * overrides keep totalLength in step, and addSong also extends shuffledSongs when one exists. The
 * sort key comes from SortTitle.normalizeTitle on the name and is cached against the title and two
 * LibrarySettings flags. The copies differ in depth: copy shares Song objects, copyWithSongs
 * optionally shares them, and deepCopy clones each distinct Song once.
 */
package com.quabevel.mobilesheetspro.database;

import android.content.Context;
import android.util.SparseArray;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.common.StringResourceIds;

import java.util.ArrayList;
import java.util.Locale;

public class Setlist extends SongList implements Comparable<Setlist> {
    public static TableInfo setlistTable;

    static
    {
        // name, id, cross table, owner id, target id
        setlistTable = new TableInfo("Setlists", "Name", "Id", "SetlistSong", "SetlistId", "SongId");
    }

    /**
     * Counted in pages. It goes stale when a song's totalPages changes later, until
     * recalculateLength runs.
     */
    public int totalLength;                // cache for total length for all the songs
    public int sortMode;
    public int displayMode;
    public String name;
    /**
     * cachedSortKey holds the title sortKey was built from; with the two cached flags it lets
     * refresh skip normalizing when nothing changed.
     */
    String sortKey;
    String cachedSortKey;

    public SparseArray<SetlistSongEntry> songStyles;

    private boolean cachedSortFlag;
    private boolean cachedLocaleFlag;

    public Setlist(String name)
    {
        totalLength = 0;
        sortMode = 0;
        displayMode = 0;
        sortKey = "";
        cachedSortKey = "";
        songStyles = null;
        cachedSortFlag = false;
        cachedLocaleFlag = false;

        this.name = name;
        this.sortOrder = 0;
        refresh();
    }

    /**
     * Each id is looked up in songList. Ids with no Song are skipped, and a repeated id adds the
     * song again along with its pages.
     */
    public Setlist(int id, String name, int[] songs, SparseArray<Song> songList, int order)
    {
        super(id);
        totalLength = 0;
        sortMode = 0;
        displayMode = 0;
        sortKey = "";
        cachedSortKey = "";
        songStyles = null;
        cachedSortFlag = false;
        cachedLocaleFlag = false;

        this.name = name;
        this.sortOrder = order;
        if(songs != null) {
            for (int song : songs) {
                Song s = songList.get(song);
                if (s != null) {
                    this.songs.add(s);
                    totalLength += s.totalPages;
                }
            }
        }
        this.songs.trimToSize();

        refresh();
    }

    /**
     * Starts an unsaved setlist with id -1 holding one song; starter must be non-null because its
     * totalPages is read.
     */
    public Setlist(Song starter, String name)
    {
        super();
        totalLength = 0;
        sortMode = 0;
        displayMode = 0;
        sortKey = "";
        cachedSortKey = "";
        songStyles = null;
        cachedSortFlag = false;
        cachedLocaleFlag = false;

        this.name = name;
        this.id = -1;
        songs.add(starter);
        this.totalLength = starter.totalPages;
        this.sortOrder = 0;

        refresh();
    }

    /**
     * Skips refresh and leaves sortKey empty; copy() fills the sort cache from the source.
     */
    private Setlist(int id)
    {
        super();
        totalLength = 0;
        sortMode = 0;
        displayMode = 0;
        sortKey = "";
        cachedSortKey = "";
        songStyles = null;
        cachedSortFlag = false;
        cachedLocaleFlag = false;

        this.id = id;
    }

    @Override
    public TableInfo getTypeInfo() { return setlistTable; }

    @Override
    public boolean addSong(Song newSong)
    {
        if(newSong == null) {
            return false;
        }
        songs.add(newSong);
        if(shuffledSongs != null) {
            shuffledSongs.add(newSong);
        }
        totalLength += newSong.totalPages;
        return true;
    }

    @Override
    public boolean removeSong(Song oldSong)
    {
        if(super.removeSong(oldSong)) {
            totalLength -= oldSong.totalPages;
            return true;
        }
        return false;
    }

    /**
     * Maps a page offset across the whole set to a page within its song. With songs of 3 and 5
     * pages, offset 4 passes the first song and returns 1. An offset at or past the total comes
     * back unchanged.
     */
    public int toSongOffset(int offset) {
        int prev = 0;
        for(Song song : songs) {
            int pages = song.totalPages;
            if(offset < (prev + pages)) {
                return (offset - prev);
            }
            prev += pages;
        }
        return offset;
    }

    public Song getSongAt(int index)
    {
        if(index >= 0 && index < songs.size()) {
            return songs.get(index);
        }
        return null;
    }

    public Song getSongForPosition(int position)
    {
        int prev = 0;
        for(Song song : songs) {
            int pages = song.totalPages;
            if(position < (prev + pages)) {
                return song;
            }
            prev += pages;
        }
        return null;
    }

    /**
     * Same walk as getSongForPosition, but past the end it returns 0, the same value as for the
     * first song, where getSongForPosition returns null.
     */
    public int getSongIndexAt(int position)
    {
        int index = 0;
        int prev = 0;
        for(Song song : songs) {
            int pages = song.totalPages;
            if(position < (prev + pages)) {
                return index;
            }
            index++;
            prev += pages;
        }
        return 0;
    }

    public void recalculateLength() {
        totalLength = 0;
        for(Song song : songs) {
            totalLength += song.totalPages;
        }
    }

    /**
     * Songs are copied with Song.copyFrom and keyed by Song.index, so a song listed twice gets one
     * copy shared by both slots. sortedSongs and shuffledSongs are then rebuilt from those copies,
     * dropping any entry whose index is not in songs. shuffledSongs is still null during the
     * addSong loop, so no copy lands in it twice.
     */
    public Setlist deepCopy() {
        Setlist deepCopy = new Setlist(this.name);
        deepCopy.id = id;
        deepCopy.sortMode = sortMode;
        deepCopy.displayMode = displayMode;
        deepCopy.sortOrder = sortOrder;
        deepCopy.ascending = ascending;
        deepCopy.createdTime = createdTime;
        deepCopy.modifiedTime = modifiedTime;
        deepCopy.songStyles = AppUtils.cloneSparseArray(songStyles);

        SparseArray<Song> songs = new SparseArray<>();

        for(Song cur : this.songs) {
            Song copy = songs.get(cur.index);
            if(copy != null) {
                deepCopy.addSong(copy);
            }
            else {
                copy = new Song();
                copy.copyFrom(cur);
                deepCopy.addSong(copy);
                songs.put(cur.index, copy);
            }
        }

        if(sortedSongs != null) {
            deepCopy.sortedSongs = new ArrayList<>();
            for(Song cur : this.sortedSongs) {
                Song copy = songs.get(cur.index);
                if(copy != null) {
                    deepCopy.sortedSongs.add(copy);
                }
            }
        }

        if(shuffledSongs != null) {
            deepCopy.shuffledSongs = new ArrayList<>();
            for(Song cur : this.shuffledSongs) {
                Song copy = songs.get(cur.index);
                if(copy != null) {
                    deepCopy.shuffledSongs.add(copy);
                }
            }
        }

        return deepCopy;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Gives the page where the song at songIndex starts. With 3 and 5 pages, index 1 gives 3, and
     * an index past the end gives the total.
     */
    public int getStartOffset(int songIndex) {
        int offset = 0;
        int index = 0;
        for(Song song : songs) {
            if(songIndex == index) {
                return offset;
            }
            offset += song.totalPages;
            index++;
        }
        return offset;
    }

    @Override
    public String getTitle() { return name; }

    @Override
    public void setTitle(String title) { name = title; }

    @Override
    public String getTitle(Context context) {
        // the name is not lowercased for German
        if(!AppSettings.appLocale.equals(Locale.GERMAN) && !AppSettings.appLocale.equals(Locale.GERMANY)) {
            return context.getString(StringResourceIds.setlist).toLowerCase(AppSettings.appLocale);
        }
        return context.getString(StringResourceIds.setlist);
    }

    @Override
    public void refresh() {
        String title = getTitle();
        // Rebuilds the key only when the title or either LibrarySettings flag differs from the
        // cached values.
        if(!title.equals(cachedSortKey) || cachedSortFlag != LibrarySettings.enableSortIgnore || cachedLocaleFlag != LibrarySettings.normalizeCharacters) {
            sortKey = SortTitle.normalizeTitle(title);
            cachedSortKey = title;
            cachedSortFlag = LibrarySettings.enableSortIgnore;
            cachedLocaleFlag = LibrarySettings.normalizeCharacters;
        }
    }

    @Override
    public void reset() {
        sortKey = "";
        cachedSortKey = "";
        cachedSortFlag = false;
        cachedLocaleFlag = false;
    }

    @Override
    public boolean supportsSorting() { return true; }

    @Override
    public int getTypeId() { return 0; }

    /**
     * Shares Song objects with this setlist but owns new lists. SparseArray.clone copies only the
     * arrays, so the songStyles entries are shared.
     */
    @Override
    public SongList copy() {
        Setlist copy = new Setlist(this.id);
        copy.name = this.name;
        copy.songs.addAll(songs);
        copy.cachedSortKey = cachedSortKey;
        copy.sortKey = sortKey;
        copy.cachedSortFlag = cachedSortFlag;
        copy.cachedLocaleFlag = cachedLocaleFlag;

        copy.sortOrder = sortOrder;
        copy.ascending = ascending;
        copy.createdTime = createdTime;
        copy.modifiedTime = modifiedTime;

        if(sortedSongs != null) {
            copy.sortedSongs = new ArrayList<>(sortedSongs);
        }
        if(shuffledSongs != null) {
            copy.shuffledSongs = new ArrayList<>(shuffledSongs);
        }

        copy.totalLength = totalLength;
        copy.sortMode = sortMode;
        copy.displayMode = displayMode;
        if(songStyles != null) {
            copy.songStyles = songStyles.clone();
        }
        return copy;
    }

    @Override
    public boolean insertSong(Song song, int position) {
        // totalLength grows by the song's pages whatever super.insertSong returns, and this always
        // reports true.
        super.insertSong(song, position);
        totalLength += song.totalPages;
        return true;
    }

    /**
     * Orders by the cached sortKey, so refresh must have run after the last title change.
     */
    @Override
    public int compareTo(Setlist setlist) {
        return LibrarySettings.compare(sortKey, setlist.sortKey);
    }

    @Override
    public String getKey() {
        return sortKey;
    }

    @Override
    public Song removeSongAt(int position) {
        Song s = super.removeSongAt(position);
        if(s!=null) {
            totalLength -= s.totalPages;
        }
        return s;
    }

    /**
     * occurrence is zero-based and songs match by identity: in [A, B, A], occurrence 1 of A gives
     * 2. A null song gives 0, and a missing occurrence gives the last index, or -1 for an empty
     * list.
     */
    public int indexOfOccurrence(Song s, int occurrence) {
        int foundAtPos = -1;
        if(s == null) {
            return 0;
        }
        ArrayList<Song> songs = this.getSongs();
        int size=songs.size();
        for (int i = 0; i < size; i++)
        {
            Song ns = songs.get(i);
            if(ns == s)
            {
                foundAtPos++;
                if(foundAtPos == occurrence)
                {
                    return i;
                }
            }
        }
        return (size-1);
    }

    public Setlist copyWithSongs(boolean copySongs) {
        Setlist copy = new Setlist(this.name);
        copy.id = this.id;
        copy.sortMode = sortMode;
        copy.displayMode = displayMode;
        copy.sortOrder = sortOrder;
        copy.ascending = ascending;
        copy.createdTime = createdTime;
        copy.modifiedTime = modifiedTime;
        copy.songStyles = AppUtils.cloneSparseArray(songStyles);

        // sortedSongs is copied before the addSong loop and shuffledSongs after it, so addSong
        // cannot append to the shuffled list and its entries appear once.
        if(copySongs) {
            if(sortedSongs != null) {
                copy.sortedSongs = new ArrayList<>(sortedSongs);
            }
            for (Song cur : songs) {
                copy.addSong(cur);
            }
            if(shuffledSongs != null) {
                copy.shuffledSongs = new ArrayList<>(shuffledSongs);
            }
        }
        return copy;
    }

    /**
     * Rebuilds songs through addSong, which recomputes totalLength and refills an existing
     * shuffledSongs in list order. name, songStyles and sortedSongs keep their current values.
     */
    public void copyFrom(Setlist other) {
        this.id = other.id;
        sortMode = other.sortMode;
        displayMode = other.displayMode;
        sortOrder = other.sortOrder;
        ascending = other.ascending;
        createdTime = other.createdTime;
        modifiedTime = other.modifiedTime;
        songs.clear();
        totalLength = 0;
        if(shuffledSongs != null) {
            shuffledSongs.clear();
        }
        for (Song cur : other.songs) {
            addSong(cur);
        }
    }
}
