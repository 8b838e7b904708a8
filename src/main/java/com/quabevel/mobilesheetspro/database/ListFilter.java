/*
 * Holds one record of values plus two ids, can be copied, and can be compared with another record
 * by its values alone. The two ids are left out of that comparison.
 */
package com.quabevel.mobilesheetspro.database;

import com.quabevel.mobilesheetspro.settings.ScoreSettings;

/**
 * A song's notes (SongNotes row; SetlistSongEntry adds a setlist's SetlistSongNotes): groupId is
 * the row Id, name the Notes, enabled ShowNotesOnLoad, sortMode the DisplayTime, minValue the
 * TextSize and maxValue the Alignment.
 */
public class ListFilter {
    public int groupId = -1;
    public int songId = -1;
    public String name = "";
    public boolean enabled = false;
    public int sortMode = 0;
    /**
     * Both defaults are read from ScoreSettings each time an instance is created, so a later
     * change to those settings affects only new records.
     */
    public int minValue = ScoreSettings.songNotesTextSize;
    public int maxValue = ScoreSettings.songNotesTextAlignment;

    public ListFilter() {
    }

    /**
     * Ids are ignored. A record with an empty name matches a null record or any record with an
     * empty name, whatever its other fields hold. Otherwise name, enabled, sortMode, minValue and
     * maxValue must all be equal. A null other matches only when this name is empty.
     */
    public boolean matchesFilter(ListFilter other) {
        return (other == null || other.name.length() == 0) && name.length() == 0 ||
                (other != null && name.equals(other.name) && enabled == other.enabled &&
                        sortMode == other.sortMode && maxValue == other.maxValue && minValue == other.minValue);
    }

    @Override
    public ListFilter clone() {
        return new ListFilter(
                groupId,
                songId,
                name,
                enabled,
                sortMode,
                minValue,
                maxValue
        );
    }

    public ListFilter(int groupId, int songId, String name, boolean enabled,
                      int sortMode, int minValue, int maxValue) {
        this.groupId = groupId;
        this.songId = songId;
        this.name = name;
        this.enabled = enabled;
        this.sortMode = sortMode;
        this.minValue = minValue;
        this.maxValue = maxValue;

        // The name is never null after this constructor, so matchesFilter can call length and
        // equals on it without a check.
        if (this.name == null) {
            this.name = "";
        }
    }

}
