/*
 * A song list for one musical key, named by its key string and ordered by LibrarySettings.compare
 * on that name. Its table layout comes from one static TableInfo built from the names Key, Name,
 * Id, KeySongs, KeyId and SongId. copy produces a duplicate whose song lists are independent of
 * this one's.
 */
package com.quabevel.mobilesheetspro.database;

import android.content.Context;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.util.ArrayList;

public class Key extends SongList implements Comparable<Key> {

    /**
     * 34 spellings, sharp and flat forms both included: for each note the major name sits at an
     * even index and its minor, ending in m, follows it.
     */
    public static final String[] keyNames = {
            "C", "Cm",
            "C#", "C#m",
            "Db", "Dbm",
            "D", "Dm",
            "D#", "D#m",
            "Eb", "Ebm",
            "E", "Em",
            "F", "Fm",
            "F#", "F#m",
            "Gb", "Gbm",
            "G", "Gm",
            "G#", "G#m",
            "Ab", "Abm",
            "A", "Am",
            "A#", "A#m",
            "Bb", "Bbm",
            "B", "Bm"};

    public String name;

    /**
     * Used only by copy, which sets every other field itself.
     */
    private Key(int id) {
        this.id = id;
    }

    public static TableInfo columns = null;
    static {
        columns = new TableInfo("Key", "Name", "Id", "KeySongs", "KeyId", "SongId");
    }

    @Override
    public int compareTo(Key otherKey) {
        return LibrarySettings.compare(this.name, otherKey.name);
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public TableInfo getTypeInfo() {
        return columns;
    }

    /**
     * New lists are made for songs, sortedSongs and shuffledSongs, so changing the copy's lists
     * leaves this key's lists alone; the Song objects themselves are shared.
     */
    @Override
    public SongList copy() {
        Key newKey = new Key(id);
        newKey.name = name;
        newKey.songs.addAll(songs);
        newKey.sortOrder = sortOrder;
        newKey.ascending = ascending;
        newKey.createdTime = createdTime;
        newKey.modifiedTime = modifiedTime;
        if (sortedSongs != null) {
            newKey.sortedSongs = new ArrayList<Song>(sortedSongs);
        }
        if (shuffledSongs != null) {
            newKey.shuffledSongs = new ArrayList<Song>(shuffledSongs);
        }
        return newKey;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getTitle(Context ctx) {
        // The localized word for the category, lowercased with the app locale rather than the
        // device default.
        return ctx.getString(StringResourceIds.key).toLowerCase(AppSettings.appLocale);
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public void setTitle(String name) {
        this.name = name;
    }

    public Key(int id, String key) {
        super(id);
        this.name = key;
        refresh();
    }

    @Override
    public void reset() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public int getTypeId() {
        return 5;
    }
}
