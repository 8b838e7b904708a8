/*
 * Shows a banner naming the next song, with an optional capo label, and hides it again on a timer.
 * show() makes the layout visible and calls scheduleAutoHide, which posts showTask after a delay
 * picked by the style's fadeOut. showTask fades the layout out over one second and schedules
 * hideTask, which sets it gone and calls the hide listener. hideNow cancels both tasks at once.
 * The visible and hiding flags are shared by these steps, and style values persist in the
 * next_song_prefs preferences, which the constructor loads.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ResourceIds2;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.dialogs.NextUpSettingsDialog;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.AutoScaleTextView;

public class NextUpController implements View.OnClickListener, NextUpSettingsDialog.NextUpSettingsListener {
    /**
     * Supplies the next song, whether the banner is due now, and the title to display.
     */
    public interface NextUpProvider {
        String getSongTitle(Song song);
        Song getNextSong();
        boolean hasNextSong();
    }

    public interface HideListener {
        void onHidden();
    }

    /**
     * Defaults hold until loadStyle overrides them; mode is copied from ScoreSettings.nextUpMode
     * when the style is created.
     */
    public class NextUpStyle {
        public int textSize = 18;
        public int textColor = Color.WHITE;
        public int backColor = 0xFF546AAD;
        public int fadeOut = 0;
        public int mode = ScoreSettings.nextUpMode;
    }

    /**
     * visible tracks whether the layout is shown; hiding is set once an auto-hide timer is posted
     * and is cleared when the banner goes away.
     */
    boolean visible = false;
    boolean hiding = false;

    final Activity activity;
    final View layout;
    final AutoScaleTextView nextUpText;
    TextView capoText;
    final ImageButton settingsButton;
    final String nextUpLabel;
    String capoLabel;

    final NextUpStyle style;

    final Handler handler;
    HideListener hideListener;
    final NextUpProvider provider;

    int imageSize;

    @SuppressLint("InlinedApi")
    public NextUpController(Activity activity, NextUpProvider provider) {
        this.activity = activity;

        layout = activity.findViewById(ViewIds.next_up_layout);
        nextUpText = activity.findViewById(ViewIds.nextUpView);
        capoText = activity.findViewById(ViewIds.tvCapo);
        settingsButton = activity.findViewById(ViewIds.btnNextUpSettings);

        nextUpLabel = activity.getString(StringResourceIds.next_song);
        handler = new Handler();
        this.provider = provider;

        capoLabel = activity.getString(StringResourceIds.labelCapo);

        imageSize = activity.getResources().getDimensionPixelSize(ResourceIds2.image_size);

        nextUpText.setAutoScale(true);

        settingsButton.setOnClickListener(this);

        // Fades the layout from alpha 1 to 0 over 1000 ms and posts hideTask to run after another
        // 1000 ms.
        showTask = () -> {
            ViewUtils.animateAlpha(layout, 1.0f, 0.0f, 1000, true);
            scheduleHide();
        };

        hideTask = () -> {
            hiding = false;
            layout.setVisibility(View.GONE);
            visible = false;

            if (hideListener != null) {
                hideListener.onHidden();
            }
        };

        style = new NextUpStyle();
        loadStyle(activity, style);

        applyStyle();
    }

    protected static void saveStyle(Context context, NextUpStyle style) {
        // persist all settings
        SharedPreferences prefs = context.getSharedPreferences("next_song_prefs", 0);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putInt("text_size", style.textSize);
        prefsEdit.putInt("text_color", style.textColor);
        prefsEdit.putInt("back_color", style.backColor);
        prefsEdit.putInt("fade_out", style.fadeOut);
        AppUtils.applyPreferences(prefsEdit);

        // also save the main mode setting when it changed
        if (style.mode != ScoreSettings.nextUpMode) {
            SharedPreferences genPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor genPrefsEdit = genPrefs.edit();

            // The value written comes from ScoreSettings.nextUpMode: 0, 1 and 2 give Never, Before
            // and Always, and any other value writes nothing.
            if (ScoreSettings.nextUpMode == 0) {
                genPrefsEdit.putString("show_next_up_mode", "Never");
            } else if (ScoreSettings.nextUpMode == 1) {
                genPrefsEdit.putString("show_next_up_mode", "Before");
            } else if (ScoreSettings.nextUpMode == 2) {
                genPrefsEdit.putString("show_next_up_mode", "Always");
            }
            AppUtils.applyPreferences(genPrefsEdit);
        }
    }

    public void setHideListener(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    public boolean hideNow() {
        // Returns false and does nothing when already hidden. Otherwise both timers are removed
        // first, so a pending fade or hide cannot fire afterwards.
        if (visible) {
            handler.removeCallbacks(showTask);
            handler.removeCallbacks(hideTask);

            layout.clearAnimation();
            layout.setVisibility(View.GONE);
            visible = false;
            hiding = false;

            if (hideListener != null) {
                hideListener.onHidden();
            }
            return true;
        }
        return false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void updateCapoText() {
        if (ScoreSettings.showCapoOnNextUp) {
            // Should we show the capo label
            Song song = provider.getNextSong();
            if (song != null && song.hasLockedSong()) {
                // The capo value is the scrollOffset of the bookmarks on the first entry of the
                // next song's songs list. For example, 3 shows the label followed by " 3", while 0
                // or less hides the view.
                int capo = song.songs.get(0).getBookmarks().scrollOffset;
                if (capo > 0) {
                    String txt = capoLabel + " " + String.valueOf(capo);
                    capoText.setText(txt);
                    // Visibility is set only when it differs, so repeated calls avoid redundant
                    // visibility changes.
                    if (capoText.getVisibility() != View.VISIBLE) {
                        capoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (capoText.getVisibility() != View.GONE) {
                        capoText.setVisibility(View.GONE);
                    }
                }
            } else {
                if (capoText.getVisibility() != View.GONE) {
                    capoText.setVisibility(View.GONE);
                }
            }
        } else {
            if (capoText.getVisibility() != View.GONE) {
                capoText.setVisibility(View.GONE);
            }
        }
    }

    public void applyStyle() {
        // The size is converted from sp to pixels with the system display metrics before being
        // passed on.
        nextUpText.setTextSize(dpToPixels(TypedValue.COMPLEX_UNIT_SP, style.textSize));
        nextUpText.setText(nextUpText.getText(), TextView.BufferType.SPANNABLE);
        nextUpText.setTextColor(style.textColor);

        ViewUtils.setSwatchColor(layout, style.backColor);

        // Mode 0 always hides the banner. Mode 1 shows it only while the provider reports a next
        // song, and hides it otherwise. Any other mode only refreshes the auto-hide timer of a
        // banner that is already visible.
        if (ScoreSettings.nextUpMode == 0) {
            hideNow();
        } else if (ScoreSettings.nextUpMode == 1) {
            boolean showNextUp = false;
            if (provider != null) {
                showNextUp = provider.hasNextSong();
            }
            if (!showNextUp) {
                hideNow();
            } else {
                // force a show and update, unless we're already visible
                if (!visible) {
                    show(provider.getNextSong());
                } else {
                    // When the banner is already shown, only the timer is refreshed;
                    // scheduleAutoHide ignores the call while a hide is pending.
                    scheduleAutoHide();
                }
            }
        } else {
            if (visible) {
                scheduleAutoHide();
            }
        }

        updateCapoText();
    }

    public void scheduleHide() {
        // hideTask runs after 1000 ms, matching the one-second fade started by showTask.
        handler.postDelayed(hideTask, 1000);
    }

    @Override
    public void onClick(View view) {
        // The dialog starts from the current global mode, so saveStyle can tell whether the mode
        // changed.
        style.mode = ScoreSettings.nextUpMode;

        DialogBase dialog = new NextUpSettingsDialog(activity, style, this);
        dialog.setOnDismissListener(dialog1 -> {
            // Reapplies the reader's system UI visibility once the dialog closes.
            ReaderOverlay.applySystemUiVisibility(activity);
        });

        dialog.show();
    }

    final Runnable showTask;
    final Runnable hideTask;

    protected static void loadStyle(Context context, NextUpStyle style) {
        SharedPreferences prefs = context.getSharedPreferences("next_song_prefs", 0);
        // Each stored value falls back to the current field, so missing keys keep the NextUpStyle
        // defaults.
        style.textSize = prefs.getInt("text_size", style.textSize);
        style.textColor = prefs.getInt("text_color", style.textColor);
        style.backColor = prefs.getInt("back_color", style.backColor);
        style.fadeOut = prefs.getInt("fade_out", style.fadeOut);
    }

    public boolean show(Song next) {
        boolean newlyShown = false;

        // A null song hides the banner, and the method then returns false.
        if (next == null) {
            hideNow();
        } else {
            // Only a hidden banner is reset to full alpha, has its animation cleared and starts
            // the auto-hide timer; an already visible one just gets the new title. The return
            // value is true only on this transition.
            if (!visible) {
                newlyShown = true;
                layout.setVisibility(View.VISIBLE);
                ViewUtils.animateAlpha(layout, 0.0f, 1.0f, 0, true);
                layout.clearAnimation();
                visible = true;
                hiding = false;
                scheduleAutoHide();
            }
            String title;
            if (provider != null) {
                // The provider's title is used when a provider exists; otherwise the song's own
                // title fills the next-song format string.
                title = provider.getSongTitle(next);
            } else {
                title = next.title;
            }
            String nextMsg = String.format(nextUpLabel, title);
            nextUpText.setText(nextMsg, TextView.BufferType.SPANNABLE);
        }

        return newlyShown;
    }

    public int getImageSize() {
        return imageSize;
    }

    int dpToPixels(int unit, float size)
    {
        return (int) TypedValue.applyDimension(
                unit, size,
                Resources.getSystem().getDisplayMetrics());
    }

    public void scheduleAutoHide() {
        if (visible && !hiding) {
            // fadeOut values 1 to 5 mean 2, 3, 4, 5 or 10 seconds before the fade, while 0 or mode
            // 2 keeps the banner up. Setting hiding stops later calls from stacking more timers.
            if (style.fadeOut != 0 && ScoreSettings.nextUpMode != 2) {
                if (style.fadeOut == 1) {
                    handler.postDelayed(showTask, 2000);
                } else if (style.fadeOut == 2) {
                    handler.postDelayed(showTask, 3000);
                } else if (style.fadeOut == 3) {
                    handler.postDelayed(showTask, 4000);
                } else if (style.fadeOut == 4) {
                    handler.postDelayed(showTask, 5000);
                } else if (style.fadeOut == 5) {
                    handler.postDelayed(showTask, 10000);
                }
                hiding = true;
            }
        }
    }

    @Override
    public void onSettingsResult(boolean canceled, NextUpStyle style) {
        // Canceling leaves both the preferences and the displayed style untouched.
        if (!canceled) {
            saveStyle(activity, style);
            applyStyle();
        }
    }
}
