/*
 * A named list of songs, saved through the SourceType tables and built from song ids looked up in
 * a pool. Each song found there gets a link back to this list. Lists compare by name through
 * LibrarySettings, and the Sortable key is the raw name, so reset and refresh have nothing to do.
 */
package com.quabevel.mobilesheetspro.database;

import android.content.Context;
import android.util.SparseArray;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.util.ArrayList;

public class SourceList extends SongList implements Comparable<SourceList> {
    /**
     * Names the list table with its name and id columns, then the join table with its list-id and
     * song-id columns.
     */
    public static TableInfo typeInfo = new TableInfo(
            "SourceType",
            "Type", "Id",
            "SourceTypeSongs",
            "SourceTypeId", "SongId");
    public String name;

    /**
     * Used only by copy, which sets every other field itself.
     */
    private SourceList(int id) {
        this.id = id;
    }

    /**
     * Both views are copied as new lists while sharing the Song objects. The songs are not linked
     * back to the copy.
     */
    @Override
    public SongList copy() {
        SourceList group = new SourceList(id);
        group.name = name;
        group.songs.addAll(songs);
        group.sortOrder = sortOrder;
        group.ascending = ascending;
        group.createdTime = createdTime;
        group.modifiedTime = modifiedTime;
        if (sortedSongs != null) {
            group.sortedSongs = new ArrayList<>(sortedSongs);
        }
        if (shuffledSongs != null) {
            group.shuffledSongs = new ArrayList<>(shuffledSongs);
        }

        return group;
    }

    @Override
    public TableInfo getTypeInfo() {
        return typeInfo;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getTitle(Context context) {
        // Returns the lowercased, localized word for this kind of list, not the list's own name,
        // which getTitle() with no arguments returns.
        return context.getString(StringResourceIds.source).toLowerCase(AppSettings.appLocale);
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public void setTitle(String title) {
        name = title;
    }

    public SourceList(int id, String name) {
        super(id);
        this.name = name;
        refresh();
    }

    public SourceList(int id, String name, int[] songs, SparseArray<Song> songPool) {
        super(id);
        this.name = name;
        // A null id array leaves the list empty. Ids missing from the pool are skipped.
        if (songs != null) {
            for (int songId : songs) {
                Song s = songPool.get(songId);
                if (s != null) {
                    this.songs.add(s);
                    s.addSourceType(this);
                }
            }
        }
        this.songs.trimToSize();

        refresh();
    }

    @Override
    public int getTypeId() {
        // 6 is this subclass's type id.
        return 6;
    }

    @Override
    public int compareTo(SourceList another) {
        // Ordering goes only by name, using LibrarySettings' comparison rules.
        return LibrarySettings.compare(name, another.name);
    }

    @Override
    public void reset() {

    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public void refresh() {
    }

}
