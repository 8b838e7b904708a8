/*
 * Animator listener that blocks title updates during a title view fade and, when the fade ends,
 * restores full opacity before redrawing the title.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ViewFadeListener extends AnimatorListenerAdapter {
    @Override
    public void onAnimationStart(Animator animation) {
        owner.titleOverridden = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        owner.titleOverridden = false;
        owner.titleView.clearAnimation();
        owner.titleView.setAlpha(1);
        owner.updateTitle();
    }

    final AudioPlayerControls owner;

    ViewFadeListener(AudioPlayerControls owner)
    {
        this.owner = owner;
    }
}
