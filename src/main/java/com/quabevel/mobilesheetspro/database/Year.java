/*
 * Represents a year as a song list whose name serves as both its title and its sort key, so
 * refresh and reset have no cache to keep up to date. The loading constructor links each song
 * found back through addYear, and copy duplicates the list state into a new instance.
 */
package com.quabevel.mobilesheetspro.database;

import android.content.Context;
import android.util.SparseArray;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.util.ArrayList;

public class Year extends SongList implements Comparable<Year>
{
    public String name;
    public static TableInfo schema = new TableInfo("Years","Name","Id",
            "YearsSongs","YearId", "SongId");

    /**
     * Used by copy, so the new instance's fields are set directly.
     */
    private Year(int id)
    {
        this.id = id;
    }

    /**
     * Ids missing from songLookup are skipped without error, and a null songIds array gives an
     * empty list. Each song found gets a back-link to this year through addYear.
     */
    public Year(int id, String name, int[] songIds, SparseArray<Song> songLookup)
    {
        super(id);
        this.name = name;
        if(songIds != null)
        {
            for(int songId : songIds)
            {
                Song tmp = songLookup.get(songId);
                if(tmp != null)
                {
                    songs.add(tmp);
                    tmp.addYear(this);
                }
            }
        }
        // Trims capacity to the songs actually added.
        songs.trimToSize();

        refresh();
    }

    public Year(int id, String name)
    {
        super(id);
        this.name = name;
        refresh();
    }

    @Override
    public void refresh() {
        // We don't need to do anything.
    }

    @Override
    public void reset() {
        // Nothing to do
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public void setTitle(String title) {
        this.name = title;
    }

    @Override
    public int compareTo(Year another) {
        // Compares the names through LibrarySettings.compare, and getKey hands out the same name
        // unnormalized.
        return LibrarySettings.compare(name,another.name);
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public SongList copy()
    {
        Year out = new Year(id);
        out.name = name;
        // The new list holds the same Song objects without calling addYear on them, and
        // sortedSongs and shuffledSongs are copied into new lists only when present.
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
        return out;
    }

    @Override
    public TableInfo getTypeInfo() {
        return schema;
    }

    @Override
    public int getTypeId() {
        // Type id of this list kind, where Artist returns 2 and Book returns 3.
        return 10;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public String getTitle(Context context) {
        // Returns the lowercased, localized label for the list type rather than the year's name.
        return context.getString(StringResourceIds.year).toLowerCase(AppSettings.appLocale);
    }
}
