/*
 * Keeps a list's songs in stored order and builds two derived views from them: a title or
 * timestamp sort and a random shuffle. sortOrder picks which view getSongs returns. Mode 2 gives
 * the shuffle, modes 1, 3 and 4 give the sorted view, and any other value gives the stored list.
 * The add, insert and remove methods keep shuffledSongs in step by appending or removing, but they
 * leave sortedSongs as it was until a sort rebuilds it. Subclasses supply the type id, table info,
 * titles and copy.
 */
package com.quabevel.mobilesheetspro.database;

import android.content.Context;

import com.quabevel.mobilesheetspro.actions.TemplateFormatter;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.adapter.SongEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public abstract class SongList implements Sortable {
    public int id = -1;
    public ArrayList<Song> songs = new ArrayList<>();
    /**
     * The default of 1 selects the title sort built by buildSortedList.
     */
    public int sortOrder = 1;
    public boolean ascending = true;
    public long createdTime = 0;
    public long modifiedTime = 0;

    /**
     * Stays null until getSortedSongs or one of the sort methods builds it, so getSongs returns
     * null for modes 1, 3 and 4 before that.
     */
    public ArrayList<Song> sortedSongs = null;
    public ArrayList<Song> shuffledSongs = null;

    public abstract int getTypeId();

    public abstract SongList copy();

    public abstract TableInfo getTypeInfo();

    public abstract String getTitle(Context context);

    public abstract void setTitle(String title);

    public boolean supportsSorting() {
        return false;
    }

    public boolean addSong(Song song) {
        // Null songs are refused. A new song goes at the end of the shuffled view rather than at a
        // random place, and the sorted view is not updated.
        if (song == null)
            return false;

        songs.add(song);
        if (shuffledSongs != null) {
            shuffledSongs.add(song);
        }

        return true;
    }

    public boolean removeSong(Song song) {
        // ArrayList.remove(Object) removes only the first equal entry, so a song listed twice
        // stays once.
        boolean result = songs.remove(song);
        if (shuffledSongs != null) {
            shuffledSongs.remove(song);
        }

        return result;
    }

    public void sortByDateAdded(TemplateFormatter formatter) {
        sortSongs(formatter, true);
    }

    public void sortByDateModified(TemplateFormatter formatter) {
        sortSongs(formatter, false);
    }

    // Mode 2 is shuffled; modes 1, 3 and 4 use the sorted list
    public ArrayList<Song> getSongs() {
        int mode = sortOrder;

        if (mode == 2) {
            if (shuffledSongs == null)
                shuffle();

            return shuffledSongs;
        } else if (mode == 1 || mode == 3 || mode == 4) {
            return sortedSongs;
        }

        // Any other mode, such as 0, returns the stored list itself, so changes to the result
        // change the list.
        return songs;
    }

    public void updateTimestamps() {
        // Both times get the same instant, so a list reads as created and modified together.
        createdTime = modifiedTime = System.currentTimeMillis();
    }

    public void shuffle() {
        // The shuffled list is reused when it exists, and is refilled from the stored order before
        // Collections.shuffle reorders it.
        if (shuffledSongs == null) {
            shuffledSongs = new ArrayList<>();
        } else {
            shuffledSongs.clear();
        }

        shuffledSongs.addAll(songs);

        Collections.shuffle(shuffledSongs);
    }

    public boolean insertSong(Song song, int index) {
        // An index at or past the end appends. A negative index makes ArrayList.add throw. The
        // shuffled view always gets the song at its end.
        if (index >= songs.size()) {
            songs.add(song);
        } else {
            songs.add(index, song);
        }

        if (shuffledSongs != null) {
            shuffledSongs.add(song);
        }

        return true;
    }

    public boolean addSongs(ArrayList<Song> list) {
        // Null returns false and an empty list returns true with nothing changed.
        if (list == null)
            return false;

        if (list.size() == 0)
            return true;

        int numSongs = list.size();
        for (int i = 0; i < numSongs; i++) {
            songs.add(list.get(i));
        }

        if (shuffledSongs != null) {
            shuffledSongs.addAll(list);
        }

        return true;
    }

    public Song removeSongAt(int futureIndex) {
        // An index out of range returns null without change. In the shuffled view only the first
        // equal entry is removed.
        if (futureIndex >= 0 && futureIndex < songs.size()) {
            Song song = songs.remove(futureIndex);
            if (song != null && shuffledSongs != null) {
                shuffledSongs.remove(song);
            }
            return song;
        }
        return null;
    }

    public ArrayList<Song> getSortedSongs(TemplateFormatter formatter) {
        int sortOrder = this.sortOrder;

        // Mode 2 calls getSongs first so that the shuffle exists before it is copied below.
        if (sortOrder == 2) {
            getSongs();
        }
        // The sorted view is built only when absent, so an existing one is reused even if songs or
        // ascending changed since it was built.
        if (sortedSongs == null) {
            if (sortOrder == 1) {
                buildSortedList(formatter);
            } else if (sortOrder == 3) {
                sortByDateAdded(formatter);
            } else if (sortOrder == 4) {
                sortByDateModified(formatter);
            }
        }

        // The caller gets a copy, so changing it never changes the stored views.
        ArrayList<Song> songs = new ArrayList<>(getSongs());

        // Mode 0 has no sorted view, so a descending order is made by reversing the copy. For
        // example, songs A, B, C with ascending false give C, B, A.
        if (sortOrder == 0 && !ascending) {
            Collections.reverse(songs);
        }

        return songs;
    }

    /**
     * Wraps each song in a SongEntry titled by the formatter, with flags for one or more and for
     * more than one annotation. SectionedListBuilder sorts these entries, and the songs are then
     * read back out of them in the new order.
     */
    protected void buildSortedList(final TemplateFormatter formatter) {
        if (sortedSongs == null)
            sortedSongs = new ArrayList<>();

        SectionedListBuilder builder = new SectionedListBuilder();
        builder.ascending = ascending;

        SongEntry se = null;

        int numSongs = songs.size();

        boolean formatTitle = formatter.startsWithTitle();
        for (int i = 0; i < numSongs; i++) {
            Song s = songs.get(i);

            String formattedTitle = formatter.format(s);
            se = new SongEntry(
                    formattedTitle,
                    formattedTitle,
                    s,
                    (s.annotations != null) && (s.annotations.size() > 0),
                    (s.annotations != null) && (s.annotations.size() > 1)
            );

            // Since && binds tighter than ||, a custom key is applied when the song has its own
            // titleSort, or when the format does not start with the title and the formatted-title
            // setting is on. A non-empty titleSort replaces the raw key first.
            if (!formatTitle && LibrarySettings.useFormattedTitlesForSorting || s.titleSort.length() > 0) {
                if (s.titleSort.length() > 0) {
                    se.rawSortKey = s.titleSort;
                }

                se.applyCustomSortKey();
            }

            builder.addItem(se);
        }

        builder.sortItems();
        sortedSongs = AppUtils.extractSongItems(builder.items);
    }

    /**
     * Builds the same entries as buildSortedList, then prefixes each entry title with the song's
     * creation or modification time and sorts by that time instead of by title.
     */
    protected void sortSongs(TemplateFormatter formatter, final boolean sortByAdded) {
        if (sortedSongs == null)
            sortedSongs = new ArrayList<>();

        SectionedListBuilder builder = new SectionedListBuilder();
        builder.ascending = ascending;

        SongEntry se;

        int numSongs = songs.size();

        boolean formatTitle = formatter.startsWithTitle();
        for (int i = 0; i < numSongs; i++) {
            Song s = songs.get(i);

            String formattedTitle = formatter.format(s);
            se = new SongEntry(
                    formattedTitle,
                    formattedTitle,
                    s,
                    (s.annotations != null) && (s.annotations.size() > 0),
                    (s.annotations != null) && (s.annotations.size() > 1)
            );

            if (!formatTitle && LibrarySettings.useFormattedTitlesForSorting || s.titleSort.length() > 0) {
                if (s.titleSort.length() > 0) {
                    se.rawSortKey = s.titleSort;
                }

                se.applyCustomSortKey();
            }

            builder.addItem(se);
        }

        Date date = new Date();

        // Each prefix is the time in brackets followed by a spaced dash, in the app locale, so
        // entries read as a timestamp followed by the formatted title.
        final SimpleDateFormat timeStampFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]  -  ", AppSettings.appLocale);

        for (SongEntry entry : builder.items) {
            Sortable sort = entry.getSong();

            // Entries without a song keep their title unchanged.
            if (sort == null)
                continue;

            Song song = (Song) sort;
            if (sortByAdded) {
                date.setTime(song.createdTime);
                entry.title = timeStampFormat.format(date).concat(entry.title);
            } else {
                date.setTime(song.modifiedTime);
                entry.title = timeStampFormat.format(date).concat(entry.title);
            }
        }

        Collections.sort(builder.items, (lhs, rhs) -> {
            Sortable sort1 = lhs.getSong();
            Sortable sort2 = rhs.getSong();

            // An entry without a song sorts after one with a song.
            if (sort1 == null)
                return 1;
            else if (sort2 == null)
                return -1;

            Song song1 = (Song) sort1;
            Song song2 = (Song) sort2;
            int diff;

            if (sortByAdded) {
                long time1 = song1.createdTime;
                long time2 = song2.createdTime;

                if (time1 == time2) {
                    diff = 0;
                } else if (time1 >= time2) {
                    diff = 1;
                } else {
                    diff = -1;
                }
            } else {
                long time1 = song1.modifiedTime;
                long time2 = song2.modifiedTime;

                if (time1 == time2) {
                    diff = 0;
                } else if (time1 >= time2) {
                    diff = 1;
                } else {
                    diff = -1;
                }
            }

            // diff is 1 when the left time is later. The -1 flips this so that ascending puts the
            // newest first. For example, times 100 and 200 give diff -1, so the result is 1 and
            // the 200 song comes first. With ascending false the older song comes first.
            return diff * -1 * (ascending ? 1 : -1);
        });

        // The extracted list replaces the one created at the top, so that first allocation only
        // serves a null check.
        sortedSongs = AppUtils.extractSongItems(builder.items);
    }

    public SongList() {

    }

    public SongList(int id) {
        this.id = id;
    }

    public void moveSong(int from, int to) {
        // from must be a valid index, or get throws. to counts positions after the removal. The
        // sorted and shuffled views are not updated.
        Song s = songs.get(from);

        if (s != null) {
            songs.remove(from);
            songs.add(to, s);
        }
    }

    // Counts matches of the song, stopping after the second one when repeat is set
    public int indexOfSong(Song song, boolean repeat) {
        // Matches are by identity, not equals. For example, a song listed three times gives 3, or
        // 2 when repeat is set, and an absent song gives 0.
        int index = 0;
        Iterator<Song> iterator = songs.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == song) {
                index++;
                if (index > 1 && repeat) {
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Copies all three lists by content while sharing the Song objects. A null view in other makes
     * the same view null here. id, sortOrder, ascending and both times are not copied.
     */
    public void copyFrom(SongList other) {
        songs.clear();
        songs.addAll(other.songs);

        if (other.sortedSongs == null) {
            sortedSongs = null;
        } else {
            if (sortedSongs == null) {
                sortedSongs = new ArrayList<>();
            }
            sortedSongs.clear();
            sortedSongs.addAll(other.sortedSongs);
        }

        if (other.shuffledSongs == null) {
            shuffledSongs = null;
        } else {
            if (shuffledSongs == null) {
                shuffledSongs = new ArrayList<>();
            }
            shuffledSongs.clear();
            shuffledSongs.addAll(other.shuffledSongs);
        }
    }
}
