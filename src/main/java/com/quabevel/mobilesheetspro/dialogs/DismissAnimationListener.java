/*
 * Closes the notes popup's dialog only after the animation it listens to has finished, so the
 * dialog stays on screen while that animation runs; start and repeat events are ignored.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.annotation.SuppressLint;
import android.view.animation.Animation;

class DismissAnimationListener implements Animation.AnimationListener
{
    final NotesPopupDialog owner;

    DismissAnimationListener(NotesPopupDialog notesPopup)
    {
        this.owner = notesPopup;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onAnimationEnd(Animation animation)
    {
        owner.dialog.dismiss();
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }
}
