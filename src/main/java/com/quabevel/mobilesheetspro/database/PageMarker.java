package com.quabevel.mobilesheetspro.database;

/**
 * A mark that a song's page carries for the reader: the page it belongs to and the position on it.
 * The reader keeps the rendered bitmap of a marked page when it frees others.
 */
public class PageMarker {
    public int page;
    public int position;
}
