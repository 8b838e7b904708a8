/*
 * Answers the next-up banner's queries from the reader's host: the following song in the setlist,
 * whether the banner should appear now, and how to title a song. The banner is due only on the
 * last sub-page of a song that has another song after it in the setlist.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

class NextUpProviderAdapter implements NextUpController.NextUpProvider {
    final ReaderOverlay owner;

    NextUpProviderAdapter(ReaderOverlay owner) {
        this.owner = owner;
    }

    @Override
    public Song getNextSong() {
        Setlist setlist = owner.host.getSetlist();
        return setlist == null ? null : setlist.getSongAt(owner.host.getCurrentSongIndex() + 1);
    }

    @Override
    public boolean hasNextSong() {
        Song current = owner.host.getCurrentSong();
        SongList setlist = owner.host.getSetlist();
        if (owner.app.currentActivity == null || current == null || setlist == null) {
            return false;
        }
        // True on the last page of a song that is followed by another one
        int currentSubPage = owner.host.getCurrentSubPage();
        // A 3-page song on sub-page 2 at index 4 of 6 songs gives true; at index 5 it gives false.
        if (currentSubPage == current.totalPages - 1) {
            int currentIndex = owner.host.getCurrentSongIndex();
            if (currentIndex + 1 < setlist.songs.size()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getSongTitle(Song song) {
        // With formatted titles on, the primary list's formatter builds the title; otherwise the
        // plain song title is used.
        if (ScoreSettings.showFormattedTitles) {
            return owner.app.primaryList.format(song);
        }
        return song.title;
    }
}
