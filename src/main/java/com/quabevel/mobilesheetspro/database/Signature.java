/*
 * Keeps a named group of songs with type id 9, stored through the Signature and SignatureSongs
 * tables. The id-list constructor links both ways by also registering the signature on each song.
 * Its sort key and ordering use the raw name through LibrarySettings.compare, with no normalized
 * key cached. copy gives a new object whose lists hold the same Song objects.
 */
package com.quabevel.mobilesheetspro.database;

import android.content.Context;
import android.util.SparseArray;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.common.StringResourceIds;

import java.util.ArrayList;

public class Signature extends SongList implements Comparable<Signature> {
    public static TableInfo signatureTable;

    static
    {
        // name, id, cross table, owner id, target id
        signatureTable = new TableInfo("Signature", "Name", "Id", "SignatureSongs", "SignatureId", "SongId");
    }

    public String name;

    /**
     * Each song found is also registered with this signature through addSignature. Ids with no Song in
     * songList are skipped.
     */
    public Signature(int id, String name, int[] songs, SparseArray<Song> songList)
    {
        super(id);
        this.name = name;
        if(songs != null) {
            for (int index : songs) {
                Song song = songList.get(index);
                if (song != null) {
                    this.songs.add(song);
                    song.addSignature(this);
                }
            }
        }
        this.songs.trimToSize();
        refresh();
    }

    public Signature(int id, String name) {
        super(id);
        this.name = name;
        refresh();
    }

    /**
     * Used by copy(), which does not call addSignature, so a copy is not registered on its songs.
     */
    private Signature(int id)
    {
        this.id = id;
    }

    @Override
    public TableInfo getTypeInfo() { return signatureTable; }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public int getTypeId() { return 9; }

    @Override
    public int compareTo(Signature signature) {
        // Orders by the raw name with no normalization or cache, which is why refresh and reset
        // have nothing to do.
        return LibrarySettings.compare(name, signature.name);
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void reset() {
    }

    @Override
    public SongList copy() {
        // The copy's songs, sortedSongs and shuffledSongs are new lists holding the same Song
        // objects.
        Signature copy = new Signature(this.id);
        copy.name = this.name;
        copy.songs.addAll(this.songs);
        copy.sortOrder = this.sortOrder;
        copy.ascending = this.ascending;
        copy.createdTime = createdTime;
        copy.modifiedTime = modifiedTime;

        if(sortedSongs != null) {
            copy.sortedSongs = new ArrayList<>(sortedSongs);
        }
        if(shuffledSongs != null) {
            copy.shuffledSongs = new ArrayList<>(shuffledSongs);
        }

        return copy;
    }

    public String getTitle() {
        return name;
    }

    @Override
    public void setTitle(String title) {
        name = title;
    }

    @Override
    public String getTitle(Context context) { return context.getString(StringResourceIds.sig).toLowerCase(AppSettings.appLocale); }
}
