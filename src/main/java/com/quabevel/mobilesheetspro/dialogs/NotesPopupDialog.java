/*
 * Shows a block of notes text in a popup with no title or buttons, and can fade it out after a set
 * number of seconds. Before Jelly Bean the fade uses a view AlphaAnimation with
 * DismissAnimationListener. On later versions it uses the view's property animator with
 * AnimationEndListener, which dismisses the dialog when the fade ends. The popup also closes on a
 * tap on the text, a touch outside or a key event. Dismissal removes the pending hide runnable and
 * forwards to dismissListener.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

public class NotesPopupDialog extends DialogBase {
    String notes;
    int durationSeconds;
    int textSize;
    int alignment;
    int screenHeight;
    View notesView;
    boolean dismissed;
    /**
     * Fades from fully visible to transparent; duration and listener are set only on pre-Jelly
     * Bean devices.
     */
    protected AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
    final Animation.AnimationListener fadeListener = new DismissAnimationListener(this);
    /**
     * One instance is kept so the runnable that was posted can later be removed with
     * removeCallbacks.
     */
    Runnable hideRunnable = this::startFadeOut;

    protected void startFadeOut() {
        if ( DeviceCapabilities.isApiBelow(Build.VERSION_CODES.JELLY_BEAN) ) {
            notesView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            notesView.startAnimation(fadeAnimation);
        }
        else {
            // The end listener is created once and reused if the fade starts again.
            if ( fadeAnimatorListener == null ) {
                fadeAnimatorListener = new AnimationEndListener(this);
            }

            notesView.animate().alpha(0.0f)
                    .setDuration(400)
                    .withLayer()
                    .setListener(fadeAnimatorListener);
        }
    }

    AnimatorListenerAdapter fadeAnimatorListener = null;

    public NotesPopupDialog(Context context, String notes, int secondsDuration, int textSize, int alignment) {
        super(context, LayoutIds.notes_popup);

        this.notes = notes;
        this.durationSeconds = secondsDuration;
        this.textSize = textSize;
        this.alignment = alignment;

        // This height bounds the text-shrinking loop in setupContent.
        screenHeight = ViewUtils.getScreenSize(context, false).y;

        if ( DeviceCapabilities.isApiBelow(Build.VERSION_CODES.JELLY_BEAN) ) {
            fadeAnimation.setFillAfter(false);
            fadeAnimation.setAnimationListener(fadeListener);
            fadeAnimation.setDuration(400);
        }
    }

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    protected boolean hasTitle() {
        return false;
    }

    @Override
    protected boolean hasOkButton() {
        return false;
    }

    @Override
    protected boolean hasCancelButton() {
        return false;
    }

    @Override
    protected boolean isCanceledOnTouchOutside() {
        return true;
    }

    @Override
    protected void onOk() {

    }

    public void dismissNotes() {
        dialog.dismiss();
    }

    @Override
    protected void setupContent(View content, AlertDialog.Builder builder) {
        // The whole content view is stored because it is the view that fades, takes the tap and
        // holds the posted runnable.
        this.notesView = content;
        TextView notesView = content.findViewById(ViewIds.tvNotes);
        notesView.setTextSize(textSize);
        notesView.setText(notes);

        if ( DeviceCapabilities.isApiBelow(Build.VERSION_CODES.JELLY_BEAN) ) {
            // Shrink the text until the estimated height of all lines fits on the screen.
            Paint paint = notesView.getPaint();
            float height = notesView.getLineHeight();
            // Lines are counted by newlines only, so wrapped lines are not counted. The estimate
            // is lines times line height plus half the spacing per line. For example, 10 lines of
            // height 40 with spacing 44 give 400 + 220 = 620, which exceeds a 600 screen and
            // starts shrinking.
            int lines = notes.split("\n").length;
            float measuredHeight = height*(float)lines + (paint.getFontSpacing() * notesView.getLineSpacingMultiplier() + notesView.getLineSpacingExtra()) / 2.0f * (float)lines;
            while(measuredHeight > screenHeight) {
                // Each pass lowers the paint's text size by 1 and recomputes with the new line
                // height.
                paint.setTextSize(paint.getTextSize() - 1);
                measuredHeight = (paint.getFontSpacing() * notesView.getLineSpacingMultiplier() + notesView.getLineSpacingExtra()) / 2.0f * (float)lines + notesView.getLineHeight()*(float)lines;
            }
        }

        if (durationSeconds > 0) {

            // Seconds become milliseconds, so 5 posts the fade after 5000 ms; zero or less posts
            // nothing, and the popup stays until dismissed.
            content.postDelayed(hideRunnable, durationSeconds * 1000);
        }

        // 1 centers and 2 right-aligns; other values keep the layout's gravity.
        if ( alignment == 1 ) {
            notesView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        else if ( alignment == 2 ) {
            notesView.setGravity(Gravity.RIGHT);
        }
    }

    @Override
    protected void onDialogCreated(AlertDialog alertDialog) {
        notesView.setOnClickListener(view -> {
            alertDialog.dismiss();
        });
        alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
            // The first key down or up event dismisses; the dismissed flag stops later events from
            // dismissing again, and returning false leaves the key unconsumed.
            if ( (event.getAction() == KeyEvent.ACTION_DOWN
                    || event.getAction() == KeyEvent.ACTION_UP) && !dismissed ) {
                dismissed = true;
                dialog.dismiss();
            }
            return false;
        });
        alertDialog.setOnDismissListener(dialog -> {
            try {
                // Removes a pending fade so it cannot start after the dialog is gone; any
                // exception here is ignored.
                notesView.removeCallbacks(hideRunnable);
            } catch (Exception e) {
                // ignored
            }
            if ( dismissListener != null ) {
                dismissListener.onDismiss(dialog);
            }
        });
    }
}
