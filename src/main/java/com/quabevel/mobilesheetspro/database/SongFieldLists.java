package com.quabevel.mobilesheetspro.database;

import java.util.ArrayList;

/**
 * The library items a ChordPro or text file's directives name, gathered for the song they are
 * imported into: its keys, artists, composers, years, books, signatures, setlists, genres,
 * collections, source types and custom groups.
 */
public class SongFieldLists {
    public final ArrayList<Key> keys = new ArrayList<>();
    public final ArrayList<Artist> artists = new ArrayList<>();
    public final ArrayList<Composer> composers = new ArrayList<>();
    public final ArrayList<Year> years = new ArrayList<>();
    public final ArrayList<Book> books = new ArrayList<>();
    public final ArrayList<Signature> signatures = new ArrayList<>();
    public final ArrayList<Setlist> setlists = new ArrayList<>();
    public final ArrayList<Genre> genres = new ArrayList<>();
    public final ArrayList<Collection> collections = new ArrayList<>();
    public final ArrayList<SourceList> sources = new ArrayList<>();
    public final ArrayList<CustomGroup> customGroups = new ArrayList<>();
}
