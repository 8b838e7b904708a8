package com.quabevel.mobilesheetspro.core;

import com.quabevel.mobilesheetspro.database.Song;

/**
 * Takes the page a tap action points at: its song, its position in the setlist and its page in the
 * song.
 */
public interface PageActionHandler {
    void handle(Song song, int position, int pageNo);
}
