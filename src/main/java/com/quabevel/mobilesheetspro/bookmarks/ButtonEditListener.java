/*
 * Handles the SmartButtonDialog that SmartButtonsWindow.onFileChosen reopens after a file is
 * picked. Saving again stores both elements on CoreApplication and reopens the picker. An update
 * that has an original writes the change to the database and swaps it into the current song's
 * list. An update with no original goes to the overlay as a new button.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.SmartButtonDialog;

class ButtonEditListener implements SmartButtonDialog.SmartButtonListener{
    final SmartButtonsWindow window;

    ButtonEditListener(SmartButtonsWindow window) {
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
        if(original != null){

            Song song = window.host.getCurrentSong();
            window.host.getHost().database.updateSmartButton(updated, original);

            // Replacing at the same index keeps the button's place in the list. If indexOf finds
            // no equal entry, the list is left as it is, even though the database was already
            // updated.
            int originalPos = song.bookmarks.indexOf(original);
            if(originalPos >= 0){
                song.bookmarks.remove(originalPos);
                song.bookmarks.add(originalPos, updated);
            }

            window.refreshList(song);
        }
        else{
            //This must be a new button
            window.host.getOverlayController().getSmartButtons().addSmartButton(updated);
            window.host.getOverlayController().refreshSmartButtons(true);
        }
    }
}
