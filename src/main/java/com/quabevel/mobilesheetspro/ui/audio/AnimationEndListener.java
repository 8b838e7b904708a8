/*
 * Animation listener that keeps AudioPlayerControls from redrawing its title while an animation
 * runs on the title view. It sets titleOverridden on start; on end it clears the flag, refreshes
 * the title and removes the animation.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.Animation;

class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
        owner.titleOverridden = true;
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onAnimationEnd(Animation animation) {
        owner.titleOverridden = false;
        owner.updateTitle();
        owner.titleView.clearAnimation();
        // The layer type is reset in a posted call, so the reset runs after this animation
        // callback has returned.
        owner.titleView.post(() -> {
            owner.titleView.setLayerType(View.LAYER_TYPE_NONE, null);
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    final AudioPlayerControls owner;

    AnimationEndListener(AudioPlayerControls owner)
    {
        this.owner = owner;
    }

}
