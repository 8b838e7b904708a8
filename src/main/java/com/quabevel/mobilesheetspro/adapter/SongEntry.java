/*
 * Row model for a song list entry, holding a title, caption, icon flags, checked state and the
 * keys used to sort and group it. The sort key is computed lazily and cached, either from the
 * song's own key or from the title depending on a library setting. applyCustomSortKey can replace
 * it with a key from rawSortKey. compareTo uses the overriding key when set and otherwise the
 * song's raw key or title. The section and label helpers take uppercase leading characters from
 * the sort key or the title.
 */
package com.quabevel.mobilesheetspro.adapter;

import com.quabevel.mobilesheetspro.database.Sortable;
import com.quabevel.mobilesheetspro.database.SortTitle;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class SongEntry implements Comparable<SongEntry>
{
    public String title;
    public String caption;
    public String rawSortKey;
    public Sortable song;
    public boolean hasIcon = false;
    public boolean alternateIcon = false;
    public boolean checked = false;
    /**
     * When set, compareTo uses sortKey directly instead of the song key or title.
     */
    public boolean sortKeyOverridden = false;
    /**
     * Cache filled by getSortKey or applyCustomSortKey. Once filled it is not recomputed, even if
     * LibrarySettings changes.
     */
    public String sortKey = null;

    public String groupKey = null;
    public boolean useCustomSortKey = false;
    public boolean emptyGroup = false;

    public SongEntry(String title, String caption, Sortable song, boolean hasIcon, boolean alternateIcon) {
        this.title = title;
        this.caption = caption;
        this.song = song;
        this.hasIcon = hasIcon;
        this.alternateIcon = alternateIcon;
    }

    @Override
    public int compareTo(SongEntry another){
        // Key choice: the overriding sortKey, then the song's raw getKey(), then the title.
        // Non-overridden entries therefore compare unnormalized keys.
        String mySortKey = sortKeyOverridden ? this.sortKey : (this.song != null ? this.song.getKey() : this.title);
        String theirSortKey = another.sortKeyOverridden ? another.sortKey : (another.song != null ? another.song.getKey() : another.title);
        return LibrarySettings.compare(mySortKey, theirSortKey);
    }

    public Sortable getSong() {
        return song;
    }

    public String getGroupKey()
    {
        return groupKey;
    }

    public boolean hasIcon()
    {
        return hasIcon;
    }

    public String getInitial(){
        // Gives an empty string for an empty title.
        return (title.length() > 0)?Character.toString(Character.toUpperCase(title.charAt(0))):"";
    }

    public String getSectionLetter()
    {
        String key = getSortKey();

        // Both title and sort key must be non-empty. Song-backed entries use the first letter of
        // the key, others the first letter of the title.
        if ( title.length() > 0 && key.length() > 0 ) {
            if ( song != null && key.length() > 0 ) {
                return Character.toString(Character.toUpperCase(key.charAt(0)));
            } else if ( title.length() > 0 ) {
                return Character.toString(Character.toUpperCase(title.charAt(0)));
            }
        }

        return "";
    }

    public String getSortKey()
    {
        if ( sortKey == null ) {
            // With formatted-title sorting off, a song-backed entry sorts by its song key;
            // otherwise the displayed title is used.
            if ( !LibrarySettings.useFormattedTitlesForSorting ) {
                if ( song != null ) {
                    sortKey = SortTitle.normalizeTitle(song.getKey());
                } else {
                    sortKey = SortTitle.normalizeTitle(title);
                }
            } else {
                sortKey = SortTitle.normalizeTitle(title);
            }
        }

        return sortKey;
    }

    public String getTitle() {
        return this.title;
    }

    public String getShortLabel()
    {
        // Example: title "abc" gives "AB", title "a" gives "A", and an empty title gives the empty
        // initial.
        if ( title.length() > 1 ) {
            return title.toUpperCase(AppSettings.appLocale).substring(0, 2);
        } else if ( title.length() > 0 ) {
            return Character.toString(Character.toUpperCase(title.charAt(0)));
        }

        return getInitial();
    }

    public String getShortSectionKey()
    {
        String key = getSortKey();
        int keyLen = key.length();
        int titleLen = title.length();

        // Song-backed entries with a key of 2+ characters use its first two letters. Otherwise a
        // title of 2+ characters is used, then one letter of the key or title. Example: no song
        // and title "x" gives "X".
        if ( titleLen > 0 && keyLen > 0 ) {
            if ( song != null && keyLen > 1 ) {
                return key.toUpperCase(AppSettings.appLocale).substring(0, 2);
            } else if ( titleLen > 1 ) {
                return title.toUpperCase(AppSettings.appLocale).substring(0, 2);
            } else if ( song != null && keyLen > 0 ) {
                return Character.toString(Character.toUpperCase(key.charAt(0)));
            } else if ( titleLen > 0 ) {
                return Character.toString(Character.toUpperCase(title.charAt(0)));
            }
        }

        return "";
    }

    /**
     * Marks the entry as overridden and fills the cache, so getSortKey returns this key from now
     * on as well.
     */
    public void applyCustomSortKey()
    {
        sortKeyOverridden = true;
        if ( rawSortKey != null ) {
            this.sortKey = AppUtils.stripPunctuationAndMarks(rawSortKey, LibrarySettings.normalizeCharacters);
        } else {
            this.sortKey = SortTitle.normalizeTitle(title);
        }
    }

    public boolean isAlternateIcon() {
        return alternateIcon;
    }

    public String toString(){
        return title;
    }


    public String getCaption() {
        return this.caption;
    }

    public String getInitialAt(int index){
        String key = getSortKey();

        // The index must fit in both title and key. Example: a song-backed entry with key "abc"
        // and index 1 gives "B".
        if ( title.length() > index && key.length() > index ) {
            if ( song != null && key.length() > index ) {
                return Character.toString(Character.toUpperCase(key.charAt(index)));
            } else if ( title.length() > index ) {
                return Character.toString(Character.toUpperCase(title.charAt(index)));
            }
        }

        return "";
    }
}
