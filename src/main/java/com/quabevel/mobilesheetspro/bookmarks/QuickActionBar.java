/*
 * Manages a floating box of five toggle buttons over the sheet view for performance mode, audio
 * playback, the metronome, auto-scroll and a user-chosen action. Each click or long click does its
 * work, then calls showQuickActions, which syncs the four state buttons with the host, shows the
 * box and starts the hide timer. After 5000 ms fadeOutRunnable fades the box over 1000 ms and
 * schedules hideRunnable 1100 ms later to remove it. The user action index is kept in the
 * "tap_actions" preferences, and setAlignment pins the box to one of four corners.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.LinkSubject;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.AutoScrollDialog;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.dialogs.QuickFindDialog;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.activities.PedalActionActivity;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

public class QuickActionBar {

    TintableImageButton perfButton;
    TintableImageButton playerButton;
    TintableImageButton metronomeButton;
    TintableImageButton autoScrollButton;
    TintableImageButton userButton;

    View quickActionBox;
    /**
     * autoHideScheduled stops scheduleAutoHide from queueing a second fade while one is pending.
     * visible tracks whether the box is shown.
     */
    boolean autoHideScheduled = false;
    boolean visible = false;
    /**
     * Starts at 4, so calling setAlignment with 4 at construction leaves the inflated layout
     * untouched. Values 1 to 4 are top-left, top-right, bottom-left and bottom-right.
     */
    int position = 4;
    /**
     * Index into the user action list, 0 to 8, as handled by performUserAction.
     */
    int userAction = 0;
    SheetViewController host;
    final Runnable fadeOutRunnable;
    final Runnable hideRunnable;
    final Handler handler;

    public QuickActionBar(SheetViewController host) {
        this.host = host;
        // Created on the constructor's thread, so posted runnables, including the player's stop
        // callback, run on that thread's looper.
        handler = new Handler();

        // set up the quick action bar
        Activity activity = this.host.getActivity();
        quickActionBox = activity.findViewById(ViewIds.quickActionBox);
        perfButton = (TintableImageButton) activity.findViewById(ViewIds.btnQabPerf);
        playerButton = (TintableImageButton) activity.findViewById(ViewIds.btnQabPlayer);
        metronomeButton = (TintableImageButton) activity.findViewById(ViewIds.btnQabMetronome);
        autoScrollButton = (TintableImageButton) activity.findViewById(ViewIds.btnQabAutoScroll);
        userButton = (TintableImageButton) activity.findViewById(ViewIds.btnQabUser);

        // The performance button starts highlighted when performance mode is already on. Its
        // checked state is refreshed by showQuickActions.
        if (ScoreSettings.performanceMode) {
            perfButton.setHighlightColorFilter();
        }
        perfButton.setOnClickListener(v -> {
            ((MainActivity)this.host.getActivity()).getMainController().togglePerformanceMode();
            showQuickActions();
        });

        playerButton.setOnClickListener(v -> {
            // Stopping finishes through a callback that posts back to the handler to uncheck the
            // button. Starting leaves the checked state to showQuickActions, which runs right
            // after.
            if(this.host.getAudioPlayer().isActivelyPlaying()) {
                this.host.getAudioPlayer().stopPlayers(false, () -> handler.post(() -> playerButton.setChecked(false)));
            }
            else {
                this.host.getAudioPlayer().startPlayback();
            }

            showQuickActions();
        });

        playerButton.setOnLongClickListener(v -> {
            this.host.getAudioPlayer().show();
            showQuickActions();
            return true;
        });

        metronomeButton.setOnClickListener(v -> {
            // While playing with a count-in active, the first click only skips the count-in and
            // shows a toast; a later click stops playback.
            if (this.host.getGestureController().playing) {
                if (this.host.getGestureController().countInActive) { //count in option
                    this.host.getGestureController().countInActive = false;
                    AppUtils.showToastFromResource(this.host.getActivity(), StringResourceIds.skip_count_in, Toast.LENGTH_SHORT);
                } else {
                    this.host.getGestureController().stop();
                }
            } else {
                this.host.getGestureController().start();
            }

            showQuickActions();
        });

        metronomeButton.setOnLongClickListener(v -> {
            this.host.getOverlayController().metronomeSettings.show();
            showQuickActions();
            return true;
        });

        autoScrollButton.setOnClickListener(v -> {
            // Stopping asks the sync manager to send a sync request. Starting queues the pages,
            // asks sync for the first page and checks the button at once. Each sync call happens
            // only when a sync manager exists.
            if(this.host.getAutoScroller().isScrolling()) {
                this.host.getAutoScroller().stopScrolling();

                if (this.host != null && this.host.getHost() != null && this.host.getHost().syncManager != null) {
                    this.host.getHost().syncManager.sendSyncRequest();
                }
            }
            else {
                this.host.getAutoScroller().queuePages();
                if(this.host.getHost() != null && this.host.getHost().syncManager != null) this.host.getHost().syncManager.requestFirstPage();
                autoScrollButton.setChecked(true);
            }

            showQuickActions();
        });

        autoScrollButton.setOnLongClickListener(v -> {
            // Opens the auto-scroll dialog for the current pages and song. On dismiss the reader's
            // system UI visibility is applied again.
            DialogBase autoscrollDialog = new AutoScrollDialog(this.host.getActivity(),
                    this.host.getHost().database,
                    this.host.getCurrentPages(),
                    this.host.getCurrentSong());
            autoscrollDialog.setOnDismissListener(dialog -> ReaderOverlay.applySystemUiVisibility(this.host.getActivity()));
            autoscrollDialog.show();
            showQuickActions();
            return true;
        });

        userButton.setOnClickListener(v -> {
            performUserAction();
            showQuickActions();
        });

        userButton.setOnLongClickListener(v -> {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this.host.getActivity());
            // The single-choice list is preselected at the current action. Picking an entry stores
            // it in userAction and saves it under "user_action". It also sets the button icon: one
            // drawable for action 0, another for any other value.
            builder.setSingleChoiceItems(ResourceIds.user_actions, userAction, (dlgInterface, which) -> {
                userAction = which;

                SharedPreferences.Editor editor = this.host.getActivity().getSharedPreferences("tap_actions", Context.MODE_PRIVATE).edit();
                editor.putInt("user_action", userAction);
                AppUtils.applyPreferences(editor);

                if (userAction != 0)
                    userButton.setImageDrawable(ContextCompat.getDrawable(this.host.getActivity(), DrawableIds.qab_user_button));
                else
                    userButton.setImageDrawable(ContextCompat.getDrawable(this.host.getActivity(), DrawableIds.setlist_button));

                dlgInterface.dismiss();
            });

            builder.setOnDismissListener((DialogInterface.OnDismissListener) dialog -> ReaderOverlay.applySystemUiVisibility(this.host.getActivity()));

            builder.show();
            showQuickActions();
            return true;
        });

        // Fades the box from full to zero alpha over 1000 ms, then schedules the 1100 ms hide, so
        // the box goes just after the fade ends.
        fadeOutRunnable = () -> {
            quickActionBox.clearAnimation();
            ViewUtils.animateAlpha(quickActionBox, 1.0f, 0.0f, 1000, true);
            scheduleHide();
        };

        // Clears the scheduled flag so the next showQuickActions can start a fresh timer.
        hideRunnable = () -> {
            quickActionBox.clearAnimation();
            autoHideScheduled = false;
            quickActionBox.setVisibility(View.GONE);
            visible = false;
        };

        // Restores the saved action at startup. With the default 0, the icon from the layout is
        // kept.
        userAction = activity.getSharedPreferences("tap_actions", Context.MODE_PRIVATE).getInt("user_action", 0);
        if(userAction != 0)
            userButton.setImageDrawable(ContextCompat.getDrawable(this.host.getActivity(), DrawableIds.qab_user_button));

        // Applies the configured corner; because position starts at 4, a setting of 4 leaves the
        // layout alone.
        setAlignment(ScoreSettings.qabLocation);
    }

    /**
     * Cancels any pending fade or hide and any running animation before showing. A click during
     * the fade-out therefore brings the box back at full alpha and restarts the 5000 ms timer.
     */
    public void showQuickActions() {
        // properly set up the buttons
        metronomeButton.setChecked(host.getGestureController().playing);
        autoScrollButton.setChecked(host.getAutoScroller().isScrolling());
        perfButton.setChecked(ScoreSettings.performanceMode);
        playerButton.setChecked(host.getAudioPlayer().isActivelyPlaying());

        quickActionBox.clearAnimation();
        handler.removeCallbacks(fadeOutRunnable);
        handler.removeCallbacks(hideRunnable);

        quickActionBox.setVisibility(View.VISIBLE);
        // A 0 ms animation sets full alpha at once.
        ViewUtils.animateAlpha(quickActionBox, 0.0f, 1.0f, 0, true);
        visible = true;
        // The flag is cleared because the pending fade was just cancelled; without this,
        // scheduleAutoHide would return without posting.
        autoHideScheduled = false;
        scheduleAutoHide();
    }

    public void enableAutoScrollButton() {
        autoScrollButton.setChecked(true);
    }

    /**
     * Runs the stored action: 0 table of contents, 1 bookmarks, 2 and 3 scroll, 4 find song, 5
     * two-page mode, 6 next page, 7 pedal actions, 8 A-B loop. Any other value does nothing.
     */
    protected void performUserAction() {
        Activity activity = host.getActivity();
        switch (userAction) {
            case 0: //Toggle toc
                host.getOverlayController().toggleTableOfContents();
                break;
            case 1: //Toggle bookmarks
                host.getOverlayController().toggleBookmarks();
                break;
            case 2: //Scroll up
                host.canScrollBackward();
                break;
            case 3: //Scroll down
                host.canScrollForward();
                break;
            case 4: { //Find song
                // The chosen song is selected in the main controller, then inserted at its saved
                // current page when auto-reload is on, or at page 0 otherwise. The dialog is also
                // registered as an observer of the activity.
                QuickFindDialog dialog = new QuickFindDialog(activity, host.getHost(), activity.getString(StringResourceIds.find_song_title), (Song song, int actionIndex) -> {
                    // change song
                    ((MainActivity)host.getActivity()).getMainController().selectSong(song);
                    if (LibrarySettings.autoReloadLastPage) {
                        host.insertSong(song, song.currentPage);
                    } else
                        host.insertSong(song, 0);
                });
                ((LinkSubject) host.getActivity()).addObserver(dialog);
                dialog.setOnDismissListener(dialog1 -> ReaderOverlay.applySystemUiVisibility(host.getActivity()));
                dialog.show();
                break;
            }
            case 5: //Toggle 2 pages
                host.getOverlayController().toggleTwoPageMode();
                break;
            case 6: //Next page
                host.getOverlayController().nextPage();
                break;
            case 7: { //Pedal Actions
                Intent pedalActions = new Intent(activity, PedalActionActivity.class);
                // Rendering is paused before the pedal activity starts with request code 120.
                host.pauseRendering();
                activity.startActivityForResult(pedalActions, 120);
                break;
            }
            case 8: //loop section
                host.getAudioPlayer().toggleAbRepeat();
                break;
        }
    }

    public void scheduleHide() {
        handler.postDelayed(hideRunnable, 1100);
    }

    public void disableAutoScrollButton() {
        autoScrollButton.setChecked(false);
    }

    public void scheduleAutoHide() {
        // Does nothing while hidden or while a fade is already queued, so repeated calls never
        // stack timers.
        if(!visible || autoHideScheduled) return;
        handler.postDelayed(fadeOutRunnable, 5000);
        autoHideScheduled = true;
    }

    /**
     * Keeps whichever horizontal margin is set, checking left first, then right. It then removes
     * all four parent alignments, zeroes the margins and applies that margin to both sides of the
     * new corner. Example: a left margin of 16 moved to corner 4 becomes right and bottom margins
     * of 16. A value outside 1 to 4 leaves no alignment rules and zero margins.
     */
    public void setAlignment(int align) {
        if (align != position) {
            position = align;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) quickActionBox.getLayoutParams();
            // first determine which margin is set
            int margin = 0;
            if (layoutParams.leftMargin != 0) margin = layoutParams.leftMargin;
            else if (layoutParams.rightMargin != 0) margin = layoutParams.rightMargin;

            // clear all the rules
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

            layoutParams.setMargins(0, 0, 0, 0);
            // top left
            if (position == 1) {
                layoutParams.leftMargin = margin;
                layoutParams.topMargin = margin;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            // top right
            else if (position == 2) {
                layoutParams.rightMargin = margin;
                layoutParams.topMargin = margin;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            // bottom left
            else if (position == 3) {
                layoutParams.leftMargin = margin;
                layoutParams.bottomMargin = margin;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            // bottom right
            else if (position == 4) {
                layoutParams.rightMargin = margin;
                layoutParams.bottomMargin = margin;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            quickActionBox.setLayoutParams(layoutParams);
        }
    }
}
