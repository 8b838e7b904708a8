/*
 * Turns a delimited text file of song metadata into Song objects. parseHeader must run first. It
 * picks the separator, maps each header cell to a column type id through columnIds and fills
 * columns. When no header name is known, it falls back to a comma list of file name and page
 * count. readSongs then reads each later record into exactly one value per column, honouring
 * quotes, and parseRow sends each value by its type id to a Song field or to a helper that splits
 * on '|'. Setlist names go into setlistItems rather than onto the song.
 */
package com.quabevel.mobilesheetspro.export;

import android.content.Context;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.PageOrder;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class CsvImporter {
    /**
     * Setlist names read for each song, keyed by the Song object, filled by parseSetlists and
     * handed out by getSetlistItems; a second setlists value for the same song replaces the first
     * list.
     */
    HashMap<Song, ArrayList<Setlist>> setlistItems = new HashMap<>();

    /**
     * Header names, lower-cased and with quotes and '%' removed, mapped to the type ids that
     * parseRow switches on; pages ends up as 18, which parseHeader tests for directly.
     */
    static HashMap<String, Integer> columnIds = new HashMap<>();
    static {
        int id = 0;
        columnIds.put("title", id++);
        columnIds.put("artists", id++);
        columnIds.put("albums", id++);
        columnIds.put("genres", id++);
        columnIds.put("composers", id++);
        // No increment here, so the spelling without a space shares id 5; the same pattern gives
        // one id to both spellings of custom groups, sort title and audio files.
        columnIds.put("source types", id);
        columnIds.put("sourcetypes", id++);
        columnIds.put("custom groups", id);
        columnIds.put("customgroups", id++);
        columnIds.put("keys", id++);
        columnIds.put("signatures", id++);
        columnIds.put("custom", id++);
        columnIds.put("custom2", id++);
        columnIds.put("tempos", id++);
        columnIds.put("difficulty", id++);
        columnIds.put("duration", id++);
        columnIds.put("rating", id++);
        columnIds.put("years", id++);
        columnIds.put("sort title", id);
        columnIds.put("sorttitle", id++);
        columnIds.put("audio files", id);
        columnIds.put("audiofiles", id++);
        columnIds.put("pages", id++);
        columnIds.put("keywords", id++);
        columnIds.put("setlists", id++);
        columnIds.put("collections", id++);

        // underscore spellings of existing columns
        columnIds.put("page_order", 18);
        columnIds.put("source_types", 5);
        columnIds.put("custom_groups", 6);
    }

    /**
     * One entry per header cell, in header order, so the i-th value of a record is read by the
     * i-th spec; type is a columnIds id, or -1 for an unrecognised name, which parseRow skips.
     */
    static class ColumnSpec {
        public ColumnSpec(String name, int columnId) {
            this.name = name;
            this.type = columnId;
        }
        String name;
        int type;
    }
    String errorMessage;
    WeakReference<Context> contextRef;
    ArrayList<ColumnSpec> columns = new ArrayList<>();
    /**
     * separatorChar drives the character scan in readSongs and separator the header split;
     * detectSeparator and the headerless fallback set both together, starting from ';'.
     */
    char separatorChar = ';';
    String separator = ";";
    /**
     * Path given to every PdfHandle a parsed song receives, whether from a pages value or from the
     * default added in readSongs.
     */
    String basePath;

    /**
     * The context is held weakly and only used to look up error strings in parseHeader.
     */
    public CsvImporter(Context activity, String basePath) {
        contextRef = new WeakReference<>(activity);
        this.basePath = basePath;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns true only when both a title and a pages column were found; otherwise errorMessage
     * gets the reason, checked in the order no usable columns, no title, no pages. Specs are
     * appended to columns rather than replacing them, so a second call adds to the first call's
     * list.
     */
    public boolean parseHeader(String header) {
        boolean hasTitle = false;
        boolean hasPages = false;
        boolean hasColumns = false;

        // '%' characters are dropped from the whole row first, so they affect neither separator
        // detection nor column names.
        String headerU = header.replace("%", "");
        detectSeparator(headerU);
        // The separator is matched literally by split.
        String[] parts = headerU.trim().split(Pattern.quote(separator));

        // split drops trailing empty strings, so this is reached only when the trimmed row
        // consists of nothing but separators; an empty row still gives one empty part.
        if (parts.length == 0) {
            return false;
        }

        String columnLower;
        Integer column;
        for(String value : parts) {
            // Quotes and surrounding spaces are removed and the name lower-cased with Locale.US,
            // so a quoted "Sort Title" cell matches the key sort title.
            columnLower = value.replace("\"", "").trim().toLowerCase(Locale.US);
            column = columnIds.get(columnLower);
            if(column == null) {
                // Unknown cells still take a slot so later columns stay aligned with the values in
                // each record.
                columns.add(new ColumnSpec("invalid", -1));
            } else {
                if(column == 0) {
                    hasTitle = true;
                } else if(column == 18) {
                    hasPages = true;
                }
                hasColumns = true;
                columns.add(new ColumnSpec(columnLower, column));
            }
        }

        // if we didn't find any headers, but we have one column, then we
        // likely have a headerless CSV with just file names
        if(!hasColumns&&columns.size()==1
                &&columns.get(0).type == -1) {
            // The single unrecognised cell is treated as a data row, so the columns are rebuilt
            // from scratch with a comma separator.
            columns.clear();
            separatorChar = ',';
            separator = ",";
            // Re-splits the row on commas, since the first split used the separator detected
            // earlier.
            if(parts.length == 1) {
                parts = headerU.trim().split(separator);
            }
            // find the last column holding a positive number, which is used as the pages column
            int filePageCount = -1;
            // Scans from the right, so with "song.pdf,Intro,3" the part "3" wins and filePageCount
            // is 2; a row with no positive integer leaves hasColumns false and fails below with
            // the invalid-columns message.
            for(int j=parts.length-1; j>=0; --j) {
                if(AppUtils.parseIntOrDefault(parts[j], -1) > 0) {
                    filePageCount = j;
                    hasColumns = hasPages = true;
                    break;
                }
            }

            // Lays out title at index 0, invalid placeholders for each index in between, and pages
            // last: for filePageCount 2 this gives title, invalid, pages.
            if(hasColumns) {
                columns.add(new ColumnSpec("title", 0));
                for(int i=1; i<filePageCount; ++i) {
                    columns.add(new ColumnSpec("invalid", -1));
                }
                columns.add(new ColumnSpec("pages", 18));
                hasTitle = true;
            }
        }

        if(columns.size() == 0||!hasColumns) {
            errorMessage = contextRef.get().getString(StringResourceIds.csv_invalid_columns);
            return false;
        }

        if(!hasTitle) {
            errorMessage = contextRef.get().getString(StringResourceIds.csv_title_not_found);
            return false;
        }

        if(!hasPages) {
            errorMessage = contextRef.get().getString(StringResourceIds.csv_pages_not_found);
            return false;
        }

        return true;
    }

    /**
     * Changes the path used for the PdfHandles of songs parsed after this call.
     */
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Like the other list helpers, splits the cell on '|' (escaped because split takes a regex),
     * trims each piece and replaces the song's list. "Live | Studio" gives two entries, "a||b"
     * keeps an empty middle entry, and a trailing '|' adds nothing because split drops trailing
     * empty strings.
     */
    protected void parseCollections(Song song, String column) {
        String[] collections = column.split("\\|");
        ArrayList<Collection> collectionList = new ArrayList<>();

        for(String collection : collections) {
            collectionList.add(new Collection(collection.trim()));
        }
        song.setCollections(collectionList);
    }

    /**
     * Composers are created with id -1 and the trimmed name, as are the entries of the other
     * helpers that take an id.
     */
    protected void parseComposers(Song song, String column) {
        String[] composers = column.split("\\|");
        ArrayList<Composer> composerList = new ArrayList<>();

        for(String composer : composers) {
            composerList.add(new Composer(-1, composer.trim()));
        }
        song.setComposers(composerList);
    }

    protected void parseCustomGroups(Song song, String column) {
        String[] cgrpList = column.split("\\|");
        ArrayList<CustomGroup> customGroups = new ArrayList<>();

        for(String cgrp : cgrpList) {
            customGroups.add(new CustomGroup(-1, cgrp.trim()));
        }
        song.setCustomGroups(customGroups);
    }

    protected void parseGenres(Song song, String column) {
        String[] genres = column.split("\\|");
        ArrayList<Genre> genreList = new ArrayList<>();

        for(String genre : genres) {
            genreList.add(new Genre(-1, genre.trim()));
        }
        song.setGenres(genreList);
    }

    protected void parseKeys(Song song, String column) {
        String[] keys = column.split("\\|");
        ArrayList<Key> list = new ArrayList<>();

        for(String key : keys) {
            list.add(new Key(-1, key.trim()));
        }
        song.setKeys(list);
    }

    /**
     * Unlike the other list helpers, leaves the song untouched and records the names in
     * setlistItems under this song object.
     */
    protected void parseSetlists(Song song, String column) {
        String[] setlists = column.split("\\|");
        ArrayList<Setlist> list = new ArrayList<>();

        for(String setlist : setlists) {
            list.add(new Setlist(setlist.trim()));
        }
        setlistItems.put(song, list);
    }

    protected void parseSignatures(Song song, String column) {
        String[] signatures = column.split("\\|");
        ArrayList<Signature> list = new ArrayList<>();

        for(String key : signatures) {
            list.add(new Signature(-1, key.trim()));
        }
        song.setSignatures(list);
    }

    protected void parseSourceTypes(Song song, String column) {
        String[] types = column.split("\\|");
        ArrayList<SourceList> list = new ArrayList<>();

        for(String type : types) {
            list.add(new SourceList(-1, type.trim()));
        }
        song.setSourceTypes(list);
    }

    /**
     * Keeps only pieces that parse to a positive integer, so "120|fast|0|96" gives 120 and 96;
     * when none qualify, the song's existing tempos are left as they are rather than emptied.
     */
    protected void parseTempos(Song song, String column) {
        IntList tempos = new IntList();
        String[] parts = column.split("\\|");

        int temp;
        for(String tempo : parts) {
            temp = AppUtils.parseIntOrDefault(tempo.trim(), -1);
            if(temp > 0) {
                tempos.add(temp);
            }
        }
        if(tempos.count > 0) {
            song.tempos = tempos;
        }
    }

    protected void parseYears(Song song, String column) {
        String[] years = column.split("\\|");
        ArrayList<Year> list = new ArrayList<>();

        for(String year : years) {
            list.add(new Year(-1, year.trim()));
        }
        song.setYears(list);
    }

    /**
     * Uses the character right after the first "title", or else after "pages", skipping a closing
     * quote, as the separator:
     * "Title,Pages" gives ','. Returns false and keeps the current separator when neither word is
     * found or the word is followed by fewer than two characters.
     */
    public boolean detectSeparator(String headerRowStr) {
        int separatorPos;
        String headerRowLower = headerRowStr.toLowerCase(Locale.US);
        separatorPos = headerRowLower.indexOf("title");
        // Requires at least two characters after the five-letter word, which keeps the read at
        // pos+6 in range when a closing quote follows: in "Title;Pages" title is at 0, and 5 is
        // below 10, so the check passes.
        if(separatorPos < 0 || separatorPos +5 >= headerRowLower.length() -1) {
            // Reached when title is missing or too near the end: for "Pages;Title" title sits at 6
            // and 11 >= 10 fails, so pages at 0 supplies ';'.
            separatorPos = headerRowLower.indexOf("pages");
            if(separatorPos<0|| separatorPos +5 >= headerRowLower.length() -1) {
                return false;
            }
        }
        char separator = headerRowStr.charAt(separatorPos+5);
        if(separator == '\"') {
            separator = headerRowStr.charAt(separatorPos+6);
        }
        this.separatorChar = separator;
        this.separator = Character.toString(separator);
        return true;
    }

    /**
     * Only names that exist as files on the device are kept; each becomes a new SetlistItem
     * appended to song.annotations, so earlier annotations stay and missing files are dropped
     * silently.
     */
    protected void parseAudioFiles(Song song, String column) {
        String[] files = column.split("\\|");
        File file;
        for(String filename : files) {
            filename = filename.trim();
            file = new File(filename);
            if(file.exists()) {
                SetlistItem item = new SetlistItem(-1, "", filename, 1, 0L
                , 0L, 0, 0
                , 0, 0.75f, "", 0
                , 1.0f);
                song.annotations.add(item);
            }
        }
    }

    /**
     * Reads records until end of input and adds every Song that parseRow returns to importList. A
     * quote toggles quoted mode and is itself dropped, and separators inside quotes are kept as
     * text. A quoted value that reaches a line end continues on the next line, with the line break
     * removed. With columns title and pages, the record "Hello; World";3 yields Hello; World and
     * 3.
     */
    public void readSongs(BufferedReader reader, ArrayList<Song> importList) throws IOException {
        String line = reader.readLine();
        boolean inQuotes = false;
        // Reused for every record; each pass over the columns overwrites every slot, so no value
        // carries over from the previous record.
        String[] value = new String[columns.size()];
        int length, c=0;
        char chr;
        while(line != null) {
            line = line.trim();
            length = line.length();

            // Blank or whitespace-only lines are skipped and never produce a song.
            if(length == 0) {
                line = reader.readLine();
                continue;
            }
            c = 0;
            inQuotes = false;

            for(int i=0; i < columns.size(); ++i) {
                StringBuilder col = new StringBuilder(length);
                // A record with fewer values than columns runs out here, leaving the remaining
                // values as empty strings; values past the last column are never read.
                while(line != null&&c < length) {
                    chr = line.charAt(c);
                    if(chr == separatorChar&&!inQuotes) {
                        break;
                    }
                    if(chr == '\"') {
                        inQuotes = !inQuotes;
                    } else {
                        col.append(chr);
                    }
                    ++c;

                    // A quoted value ran past the line end, so parsing resumes at the start of the
                    // next line; if input ends instead, the remaining columns come out empty.
                    if(inQuotes&&c>= length) {
                        line = reader.readLine();
                        if(line == null) {
                            break;
                        }
                        length = line.length();
                        c = 0;
                    }
                }
                // Steps over the separator that stopped the scan.
                ++c;
                value[i] = col.toString().trim();
            }

            Song song = parseRow(value);
            if(song != null) {
                // A song whose record had no usable pages value still gets one PdfHandle, with
                // page order "1-1".
                if(song.songs.size() == 0) {
                    song.addSong(new PdfHandle(basePath, 1, 1, "1-1"), false);
                }
                importList.add(song);
            }
            line = reader.readLine();
        }
    }

    protected void parseArtists(Song song, String column) {
        String[] artists = column.split("\\|");
        ArrayList<Artist> artistList = new ArrayList<>();

        for(String artist : artists) {
            artistList.add(new Artist(-1, artist.trim()));
        }
        song.setArtists(artistList);
    }

    /**
     * Pairs the i-th value with the i-th column spec to fill a new Song. Unknown columns and empty
     * values are skipped so the field keeps its default, and values beyond the column count are
     * ignored. Returns null only for an empty array.
     */
    public Song parseRow(String[] value) {
        if(value.length ==0) {
            return null;
        }

        Song song = new Song();
        String currentColumn;
        int min = 0;
        int len = columns.size();
        for(String val : value) {
            if(min>=len) {
                break;
            }

            ColumnSpec spec = columns.get(min);
            ++min;
            if(spec.type==-1) {
                continue;
            }
            val = val.trim();
            if(val.length() ==0) {
                continue;
            }

            // Each case matches an id from columnIds; several ids land in fields named differently
            // from the header: custom goes to subtitle, custom2 to filePath, difficulty to year,
            // duration to sortKey, rating to pageCount and keywords to genre.
            switch(spec.type) {
                case 0:
                    song.title = val;
                    break;
                case 1:
                    parseArtists(song, val);
                    break;
                case 2:
                    parseAlbums(song, val);
                    break;
                case 3:
                    parseGenres(song, val);
                    break;
                case 4:
                    parseComposers(song, val);
                    break;
                case 5:
                    parseSourceTypes(song, val);
                    break;
                case 6:
                    parseCustomGroups(song, val);
                    break;
                case 7:
                    parseKeys(song, val);
                    break;
                case 8:
                    parseSignatures(song, val);
                    break;
                case 9:
                    song.subtitle = val;
                    break;
                case 10:
                    song.filePath = val;
                    break;
                case 11:
                    parseTempos(song, val);
                    break;
                case 12:
                    // Stored one lower than written and floored at 0: "3" gives 2, while "0" or
                    // non-numeric text gives -1, which becomes 0.
                    song.year = AppUtils.parseIntOrDefault(val, 0)-1;
                    if(song.year < 0) {
                        song.year = 0;
                    }
                    break;
                case 13:
                    song.sortKey = AppUtils.parseIntOrDefault(val, 0);
                    break;
                case 14:
                    // Same shift as difficulty: a rating of "5" is stored as 4.
                    song.pageCount = AppUtils.parseIntOrDefault(val, 0)-1;
                    if(song.pageCount < 0) {
                        song.pageCount = 0;
                    }
                    break;
                case 15:
                    parseYears(song, val);
                    break;
                case 16:
                    song.titleSort = val;
                    break;
                case 17:
                    parseAudioFiles(song, val);
                    break;
                case 18:
                    // An invalid page order falls back to "1-1"; each pages value adds another
                    // PdfHandle at basePath rather than replacing one.
                    if(new PageOrder(val).isValid()) {
                        currentColumn = val;
                    } else {
                        currentColumn = "1-1";
                    }
                    song.addSong(new PdfHandle(basePath, 1, 1, currentColumn), false);
                    break;
                case 19:
                    song.genre = val;
                    break;
                case 20:
                    parseSetlists(song, val);
                    break;
                case 21:
                    parseCollections(song, val);
                    break;
            }
        }
        return song;
    }

    /**
     * Returns the map itself, so later parsing keeps changing what the caller holds.
     */
    public HashMap<Song, ArrayList<Setlist>> getSetlistItems() {
        return setlistItems;
    }

    /**
     * Albums become Book entries with id -1 and the trimmed name.
     */
    protected void parseAlbums(Song song, String column) {
        String[] albums = column.split("\\|");
        ArrayList<Book> albumList = new ArrayList<>();

        for(String album : albums) {
            albumList.add(new Book(-1, album.trim()));
        }
        song.setBooks(albumList);
    }
}
