/*
 * Handles the SmartButtonDialog opened by long-pressing a button row. A save stores both elements
 * on CoreApplication and opens the file picker, as the other listeners do. An update writes the
 * change to the database, puts the new element at the old one's index in the current song's
 * bookmarks, and rebuilds the list.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.SmartButtonDialog;

class SongReplaceListener implements SmartButtonDialog.SmartButtonListener{
    final SmartButtonsWindow window;

    SongReplaceListener(SmartButtonsWindow window) {
        this.window = window;
    }

    @Override
    public void onButtonSaved(DrawElement original, DrawElement track){
        CoreApplication controller = window.host.getHost();
        //Store what we want
        controller.pendingPage = track;
        controller.previousTrack = original;

        //Let the user select a new file
        window.openFilePicker();
    }

    @Override
    public void onButtonUpdated(DrawElement updated, DrawElement original) {
        Song song = window.host.getCurrentSong();
        window.host.getHost().database.updateSmartButton(updated, original);

        // indexOf matches by equals; if no entry matches, the list is left unchanged, although the
        // database update has already run.
        int originalPos = song.bookmarks.indexOf(original);
        if(originalPos >= 0){
            song.bookmarks.remove(originalPos);
            song.bookmarks.add(originalPos, updated);
        }

        window.refreshList(song);
    }
}
