package com.quabevel.mobilesheetspro.sync;

import java.util.ArrayList;

/**
 * A setlist as it goes over the wire (message 111): its name and, per song, the eight fields that
 * the drivers write in this order.
 */
public class PageData {
    String name;
    ArrayList<SongEntry> songs = new ArrayList<>();

    static class SongEntry {
        String title;
        String titleSort;
        int index;
        int rotation;
        String fileName;
        int totalPages;
        String subtitle;
        String filePath;
    }
}
