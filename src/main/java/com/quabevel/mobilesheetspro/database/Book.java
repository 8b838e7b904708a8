/*
 * Represents a book as a song list titled by its name, which its schema describes through the
 * Books and BookSongs tables. Its sort key comes from SortTitle.normalizeTitle and is cached.
 * refresh rebuilds it when the title or a LibrarySettings sort flag differs from the stored
 * values, and getKey returns it. Copies carry the cache across instead of recomputing it.
 */
package com.quabevel.mobilesheetspro.database;

import android.content.Context;
import android.util.SparseArray;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.util.ArrayList;

public class Book extends SongList implements Comparable<Book>
{
    String sortKey = "";
    String lastSortSource = "";
    private boolean ignoreArticles = false;
    private boolean normalizeCharacters = false;
    public String name;

    /**
     * Leaves out refresh, since copy sets the cache fields itself.
     */
    private Book(int id)
    {
        this.id = id;
    }

    public static TableInfo schema = new TableInfo("Books","Title","Id",
            "BookSongs","BookId", "SongId");

    /**
     * Ids missing from songLookup are skipped, and a null songIds array gives an empty list. Each
     * song found is linked back through addBook.
     */
    public Book(int id, String title, int[] songIds, SparseArray<Song> songLookup)
    {
        super(id);
        this.name = title;
        if(songIds != null)
        {
            for(int songId : songIds)
            {
                // SparseArray.get returns null for an id it does not hold, so the check below
                // drops such ids.
                Song tmp = songLookup.get(songId);
                if(tmp != null)
                {
                    songs.add(tmp);
                    tmp.addBook(this);
                }
            }
        }
        // Frees unused capacity once loading is done.
        songs.trimToSize();

        refresh();
    }

    public Book(int id, String title)
    {
        super(id);
        this.name = title;
        refresh();
    }

    @Override
    public void refresh()
    {
        // Requires a non-null name, since equals is called on it.
        String fieldValue = getTitle();
        if (!fieldValue.equals(lastSortSource)
                || ignoreArticles != LibrarySettings.enableSortIgnore
                || normalizeCharacters != LibrarySettings.normalizeCharacters)
        {
            sortKey = SortTitle.normalizeTitle(fieldValue);
            lastSortSource = fieldValue;
            normalizeCharacters = LibrarySettings.normalizeCharacters;
        }
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public SongList copy()
    {
        Book out = new Book(id);
        out.name = name;
        // Puts the same Song objects in a new list, and addBook is not called for them.
        out.songs.addAll(songs);
        out.sortOrder = sortOrder;
        out.ascending = ascending;
        out.createdTime = createdTime;
        out.modifiedTime = modifiedTime;

        // Sorted and shuffled orders are copied only when present, so the copy shares none of
        // these lists with the source.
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
        return 3;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public String getTitle(Context context) {
        // Gives a lowercased, localized label for the list type, independent of the name.
        return context.getString(StringResourceIds.album).toLowerCase(AppSettings.appLocale);
    }

    @Override
    public void setTitle(String title) {
        name = title;
    }

    @Override
    public int compareTo(Book another)
    {
        // Compares names with LibrarySettings.compare rather than through getKey.
        return LibrarySettings.compare(name, another.name);
    }

    @Override
    public String getKey() {
        return sortKey;
    }

    @Override
    public void reset() {
        // Emptying the key and its recorded source normally forces the next refresh to rebuild it,
        // and getKey returns an empty string until then.
        sortKey = "";
        lastSortSource = "";
        ignoreArticles = false;
        normalizeCharacters = false;
    }
}
