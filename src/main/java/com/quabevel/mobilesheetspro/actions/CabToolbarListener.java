/*
 * Passes contextual action bar events to the main screen controller: opening the bar shows the
 * selection toolbar, and closing it restores the normal toolbar buttons.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.core.ActionBarManager;

class CabToolbarListener implements ActionBarManager.ActionBarListener {

    private final MainScreenController controller;

    CabToolbarListener(MainScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onCabOpened(ActionBarManager abManager) {
        controller.showSelectionToolbar();
    }

    @Override
    public void onCabClosed(ActionBarManager abManager) {
        controller.showToolbarButtons();
    }
}
