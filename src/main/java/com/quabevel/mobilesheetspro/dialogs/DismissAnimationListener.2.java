package com.quabevel.mobilesheetspro.dialogs;

import android.view.animation.Animation;

/**
 * Dismisses the notes popup when the view fade-out animation ends; start and repeat need no
 * action.
 */
class DismissAnimationListener implements Animation.AnimationListener {
    final NotesPopupDialog owner;

    DismissAnimationListener(NotesPopupDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.dialog.dismiss();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
