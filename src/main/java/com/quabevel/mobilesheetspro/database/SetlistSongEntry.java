/*
 * Adds a column index to a ListFilter. matchesStyle defers to matchesFilter, so columnIndex plays
 * no part in matching, and clone rebuilds the entry from the inherited fields plus the column.
 */
package com.quabevel.mobilesheetspro.database;

public class SetlistSongEntry extends ListFilter {
    public int columnIndex;

    public SetlistSongEntry() { }

    public boolean matchesStyle(SetlistSongEntry style) {
        return matchesFilter(style);
    }

    public SetlistSongEntry(int type, int itemId, int colIndex, String text, boolean ena, int sort, int min, int max) {
        super(type, itemId, text, ena, sort, min, max);
        columnIndex = colIndex;
    }

    @Override
    public SetlistSongEntry clone() {
        return new SetlistSongEntry(groupId, songId, columnIndex, name, enabled, sortMode, minValue, maxValue);
    }
}
