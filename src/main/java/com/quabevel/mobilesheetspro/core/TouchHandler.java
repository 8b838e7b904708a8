package com.quabevel.mobilesheetspro.core;

import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;

/**
 * Base of the reader's input handlers (pedals and keys, tap zones): the reader they drive, and the
 * action codes that they hand on. viewController is the same reader when it is the main screen's
 * one, else null.
 */
public class TouchHandler {
    final SheetController sheetController;
    final SheetController controller;
    final SheetViewController viewController;

    public TouchHandler(SheetController controller) {
        this.sheetController = controller;
        this.controller = controller;
        this.viewController = controller instanceof SheetViewController ? (SheetViewController) controller : null;
    }

    /**
     * Codes that a subclass doesn't handle reach here, and are reported unhandled.
     */
    public boolean handleCommand(int action) {
        return false;
    }

    /**
     * Whether the handler takes input in the reader's present state.
     */
    protected boolean isActive() {
        return viewController == null || viewController.isShowing();
    }

    /**
     * A tap's action code runs as the app's pedal controller runs the same code from a pedal.
     */
    public boolean performAction(int action) {
        PedalController pedals = controller.getHost().pedalController;
        return pedals != null && pedals != this ? pedals.handleCommand(action) : handleCommand(action);
    }

    public boolean perform(int action) {
        return performAction(action);
    }

    /**
     * The reader's window goes back to its full-screen flags.
     */
    public void resetFullScreen() {
        ReaderOverlay.applySystemUiVisibility(controller.getActivity());
    }
}
