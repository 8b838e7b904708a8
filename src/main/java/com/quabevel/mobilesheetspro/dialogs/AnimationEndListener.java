/*
 * Dismisses the owning notes popup's dialog once its property fade animation ends; the start
 * callback does nothing.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimationEndListener extends AnimatorListenerAdapter {
    final NotesPopupDialog owner;

    AnimationEndListener(NotesPopupDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        owner.dialog.dismiss();
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
