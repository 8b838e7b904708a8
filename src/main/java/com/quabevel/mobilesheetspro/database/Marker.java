/*
 * A marker tied either to a song or to a setlist; song markers take their type from the static
 * nextId, setlist markers from defaultType.
 */
package com.quabevel.mobilesheetspro.database;

/**
 * Data structure for a marker
 */

public class Marker {
    public int id;
    public int type;
    public Song owner = null;
    public Setlist link = null;
    public static int nextId;
    public static int defaultType = 1;

    public Marker(int id, Song song) {
        this.id = id;
        this.type = nextId;
        this.owner = song;
    }

    public Marker(int id, Setlist list) {
        this.id = id;
        this.type = defaultType;
        link = list;
    }
}
