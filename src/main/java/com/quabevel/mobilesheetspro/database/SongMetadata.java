/*
 * Collects a song's group memberships into one list per kind so they can be combined and checked.
 * The Song constructor copies ten of the song's arrays, leaving setlists empty. merge then adds,
 * list by list, the other's entries that this one lacks, matching them by equals.
 */
package com.quabevel.mobilesheetspro.database;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The groups a song belongs to, as lists: books, artists, genres and the rest, and the setlists
 * an import puts it in. Built empty, or from a song's own groups.
 */
public class SongMetadata {
    public ArrayList<Book> books = new ArrayList<>();
    public ArrayList<Artist> artists = new ArrayList<>();
    public ArrayList<Genre> genres = new ArrayList<>();
    public ArrayList<SourceList> sourceTypes = new ArrayList<>();
    public ArrayList<CustomGroup> customGroups = new ArrayList<>();
    public ArrayList<Composer> composers = new ArrayList<>();
    public ArrayList<Year> years = new ArrayList<>();
    public ArrayList<Collection> collections = new ArrayList<>();
    public ArrayList<Key> keys = new ArrayList<>();
    public ArrayList<Signature> signatures = new ArrayList<>();
    /**
     * Not filled from a song; set directly or through merge.
     */
    public ArrayList<Setlist> setlists = new ArrayList<>();

    public SongMetadata() {
    }

    /**
     * A null array on the song leaves that list empty, and the lists hold the song's own group
     * objects rather than copies.
     */
    public SongMetadata(Song song) {
        add(books, song.books);
        add(artists, song.artists);
        add(genres, song.genres);
        add(sourceTypes, song.sourceTypes);
        add(customGroups, song.customGroups);
        add(composers, song.composers);
        add(years, song.years);
        add(collections, song.collections);
        add(keys, song.keys);
        add(signatures, song.signatures);
    }

    /**
     * Skips a null array; otherwise appends every element in order.
     */
    static <T> void add(ArrayList<T> list, T[] items) {
        if (items != null)
            list.addAll(Arrays.asList(items));
    }

    /** Adds each group of other that this one lacks. */
    public void merge(SongMetadata other) {
        addNew(books, other.books);
        addNew(artists, other.artists);
        addNew(genres, other.genres);
        addNew(sourceTypes, other.sourceTypes);
        addNew(customGroups, other.customGroups);
        addNew(composers, other.composers);
        addNew(years, other.years);
        addNew(collections, other.collections);
        addNew(keys, other.keys);
        addNew(signatures, other.signatures);
        addNew(setlists, other.setlists);
    }

    /**
     * Each item is checked against the list as it grows, so list [A] with items [A, B, B] becomes
     * [A, B]; duplicates already in the list stay, and each contains is a linear scan.
     */
    static <T> void addNew(ArrayList<T> list, ArrayList<T> items) {
        for (T item : items)
            if (!list.contains(item))
                list.add(item);
    }

    /** True when no group of any kind is set. */
    public boolean isEmpty() {
        // Checks all eleven lists, setlists included.
        return books.isEmpty() && artists.isEmpty() && genres.isEmpty() && sourceTypes.isEmpty() && customGroups.isEmpty()
                && composers.isEmpty() && years.isEmpty() && collections.isEmpty() && keys.isEmpty() && signatures.isEmpty()
                && setlists.isEmpty();
    }
}
