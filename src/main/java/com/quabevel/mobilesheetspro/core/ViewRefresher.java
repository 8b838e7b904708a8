package com.quabevel.mobilesheetspro.core;

import androidx.core.view.ViewCompat;

import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.ui.views.PageView;

/**
 * With an active button, unlocks it, enters placing mode, marks the long press consumed, refreshes
 * the overlay and passes the displayed page view to ViewCompat.postInvalidateOnAnimation. Does nothing when no button is active.
 */
class ViewRefresher implements Runnable {
    final SmartButtons owner;

    ViewRefresher(SmartButtons owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SmartButtons owner = this.owner;
        DrawElement activeButton = owner.activeButton;
        if (activeButton != null) {
            activeButton.locked = false;
            owner.placing = true;
            owner.longPressConsumed = true;
            owner.host.getOverlayController().refreshSmartButtons(true);

            PageView pageView = this.owner.host.getPageView().getDisplayedView();
            if (pageView != null)
                ViewCompat.postInvalidateOnAnimation(pageView);
        }
    }
}
