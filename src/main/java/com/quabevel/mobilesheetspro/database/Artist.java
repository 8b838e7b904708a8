/*
 * Represents an artist as a song list whose title is its name, with a cached sort key. refresh
 * rebuilds the key through SortTitle.normalizeTitle only when the name or either LibrarySettings
 * sort flag differs from the values stored at the last rebuild, and getKey returns that cache. The
 * loading constructor links songs in both directions, while copy duplicates the list state and the
 * cache without recomputing.
 */
package com.quabevel.mobilesheetspro.database;

import android.content.Context;
import android.util.SparseArray;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.util.ArrayList;

public class Artist extends SongList implements Comparable<Artist>
{
    String sortKey = "";
    String lastSortSource = "";
    private boolean ignoreArticles = false;
    private boolean normalizeCharacters = false;
    public String name;

    /**
     * Skips refresh, because copy fills the cache fields itself.
     */
    private Artist(int id)
    {
        this.id = id;
    }

    /**
     * Ids missing from songLookup are skipped, and a null songIds array gives an empty list. Each
     * song found is linked back through addArtist.
     */
    public Artist(int id, String title, int[] songIds, SparseArray<Song> songLookup)
    {
        super(id);
        this.name = title;
        if(songIds != null)
        {
            for(int songId : songIds)
            {
                Song tmp = songLookup.get(songId);
                if(tmp != null)
                {
                    songs.add(tmp);
                    tmp.addArtist(this);
                }
            }
        }
        // Shrinks the backing array to the number of songs found.
        songs.trimToSize();

        refresh();
    }

    public Artist(int id, String title)
    {
        super(id);
        this.name = title;
        refresh();
    }

    public static TableInfo schema = new TableInfo("Artists","Name","Id",
            "ArtistsSongs","ArtistId", "SongId");

    @Override
    public void refresh()
    {
        // The name must not be null, since equals is called on it.
        String fieldValue = getTitle();
        // With the settings unchanged, a second refresh on the same name keeps the old key, but
        // turning enableSortIgnore on makes the next refresh rebuild it.
        if (!fieldValue.equals(lastSortSource)
                || ignoreArticles != LibrarySettings.enableSortIgnore
                || normalizeCharacters != LibrarySettings.normalizeCharacters)
        {
            sortKey = SortTitle.normalizeTitle(fieldValue);
            lastSortSource = fieldValue;
            ignoreArticles = LibrarySettings.enableSortIgnore;
            normalizeCharacters = LibrarySettings.normalizeCharacters;
        }
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public void setTitle(String title) {
        name = title;
    }

    @Override
    public SongList copy()
    {
        Artist out = new Artist(id);
        out.name = name;
        // The new list holds the same Song objects, and unlike the loading constructor it does not
        // call addArtist on them.
        out.songs.addAll(songs);
        out.sortOrder = sortOrder;
        out.ascending = ascending;
        out.createdTime = createdTime;
        out.modifiedTime = modifiedTime;

        if(sortedSongs != null)
        {
            out.sortedSongs = new ArrayList<>(sortedSongs);
        }
        if(shuffledSongs != null)
        {
            out.shuffledSongs = new ArrayList<>(shuffledSongs);
        }
        out.sortKey = this.sortKey;
        out.lastSortSource = this.lastSortSource;
        out.ignoreArticles = this.ignoreArticles;
        out.normalizeCharacters = this.normalizeCharacters;

        return out;
    }

    @Override
    public TableInfo getTypeInfo() {
        return schema;
    }

    @Override
    public int getTypeId() {
        return 2;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public String getTitle(Context context) {
        // Returns the lowercased, localized label of the list type, not the artist name.
        return context.getString(StringResourceIds.artist).toLowerCase(AppSettings.appLocale);
    }

    @Override
    public int compareTo(Artist another)
    {
        // Orders by the raw names through LibrarySettings.compare, not by the cached sort key.
        return LibrarySettings.compare(name, another.name);
    }

    @Override
    public String getKey() {
        return sortKey;
    }

    @Override
    public void reset() {
        // Clearing the stored source and flags makes the next refresh see a change, unless the
        // name is empty and both flags are off.
        sortKey = "";
        lastSortSource = "";
        ignoreArticles = false;
        normalizeCharacters = false;
    }
}
