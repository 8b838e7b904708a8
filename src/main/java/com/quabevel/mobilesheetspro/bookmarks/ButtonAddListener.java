/*
 * Handles the callbacks of a SmartButtonDialog opened to add a button. A save stores both elements
 * on the shared CoreApplication and opens the file picker; SmartButtonsWindow.onFileChosen later
 * reads those fields. An update hands the button to the overlay's smart buttons and redraws them.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.dialogs.SmartButtonDialog;

class ButtonAddListener implements SmartButtonDialog.SmartButtonListener{
    final SmartButtonsWindow window;

    ButtonAddListener(SmartButtonsWindow window) {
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
        window.host.getOverlayController().getSmartButtons().addSmartButton(updated);
        window.host.getOverlayController().refreshSmartButtons(true);
    }
}
