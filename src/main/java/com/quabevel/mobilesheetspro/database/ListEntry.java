/*
 * A labelled list entry with a display order, a visibility flag and an optional song, titled by
 * its label for sorting and ordered only by order.
 */
package com.quabevel.mobilesheetspro.database;

public class ListEntry extends SortTitle implements Comparable<ListEntry>
{
    public int id = -1;
    public int order = 0;
    public boolean visible = true;
    public String displayText;
    public Song song;
    public int sourceId = -1;
    public long firstSeen = 0;
    public long lastSeen = 0;

    public ListEntry(int id, String label, int order, int visible, Song song)
    {
        this.id = id;
        this.displayText = label;
        this.order = order;
        // Any positive value counts as visible, and 0 or a negative value hides the entry.
        this.visible = visible > 0;
        this.song = song;
    }

    @Override
    public int compareTo(ListEntry another) {
        // Integer.compare avoids the overflow that subtracting two orders could cause.
        return Integer.compare(this.order, another.order);
    }

    @Override
    public String getTitle()
    {
        return displayText;
    }

    @Override
    public ListEntry clone()
    {
        return new ListEntry(id, displayText, order, visible ? 1 : 0, song);
    }
}
