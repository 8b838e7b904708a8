/*
 * Edits the auto-scroll settings of one song and can copy them to selected songs, to all songs, or
 * to the global defaults. setupContent binds the controls and wires the read-only total-duration
 * box to a picker. It also wires the apply-to and set-default buttons, then calls loadSettings to
 * fill the controls from song.viewSettings. saveSettings and applyScrollSettings read the controls
 * back, clamp the numbers and write them into an AutoScrollSettings object, with OK saving the
 * current song to the database. totalDurationSeconds is shared by the picker, loadSettings and
 * both save paths, and is stored as baseInterval.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.ArrayResourceIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.AutoScrollSettings;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.settings.ScrollSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.TimeUtils;

import java.util.ArrayList;

public class AutoScrollDialog extends DialogBase {
    SongDatabase songDatabase;
    final Song song;
    Spinner scrollBehaviorSpinner;
    EditText pauseDurationEdit;
    Spinner speedSpinner;
    EditText fixedDurationEdit;
    EditText scrollAmountEdit;
    CheckBox scrollOnLoadCheck;
    CheckBox scrollBetweenSongsCheck;
    EditText timeBeforeScrollEdit;
    Button applyToButton;
    Button setDefaultButton;
    LinearLayout totalDurationLayout;
    EditText totalDurationEdit;
    /**
     * Total duration in seconds as chosen with the picker; loadSettings resets it to 180 unless
     * the stored mode is 3.
     */
    int totalDurationSeconds;
    /**
     * Songs used by the "selected songs" choice; the loop that copies settings skips song itself
     * if it is in this list.
     */
    ArrayList<Song> targetSongs;

    public AutoScrollDialog(Context context, SongDatabase songDatabase, ArrayList<Song> targetSongs, Song song) {
        super(context, LayoutIds.auto_scroll_settings_dialog);

        this.songDatabase = songDatabase;
        this.targetSongs = targetSongs;
        this.song = song;
        // Seeded from baseInterval here, but loadSettings replaces it with 180 unless the song's
        // scrollMode is 3.
        totalDurationSeconds = song.viewSettings.baseInterval;
    }

    @Override
    protected void setupContent(View content, AlertDialog.Builder builder) {
        builder.setCancelable(true);

        scrollBehaviorSpinner = (Spinner)content.findViewById(ViewIds.spinnerScrollBehavior);
        pauseDurationEdit = (EditText)content.findViewById(ViewIds.editPauseDuration);
        speedSpinner = (Spinner)content.findViewById(ViewIds.spinnerSpeed);
        fixedDurationEdit = (EditText)content.findViewById(ViewIds.editFixedDuration);
        scrollAmountEdit = (EditText)content.findViewById(ViewIds.editScrollAmount);
        scrollOnLoadCheck = (CheckBox)content.findViewById(ViewIds.checkScrollOnLoad);
        scrollBetweenSongsCheck = (CheckBox)content.findViewById(ViewIds.checkScrollBetweenSongs);
        applyToButton = (Button)content.findViewById(ViewIds.buttonApplyTo);
        setDefaultButton = (Button)content.findViewById(ViewIds.buttonSetDefault);
        timeBeforeScrollEdit = (EditText)content.findViewById(ViewIds.editTimeBeforeScroll);
        totalDurationLayout = (LinearLayout)content.findViewById(ViewIds.totalDurationLayout);
        totalDurationEdit = (EditText)content.findViewById(ViewIds.editTotalDuration);

        // With no key listener the box cannot be typed into, yet it stays focusable so the touch
        // listener below still receives events.
        totalDurationEdit.setKeyListener(null);
        totalDurationEdit.setFocusable(true);
        totalDurationEdit.setOnTouchListener((view, motionEvent) -> {
            // Only the finger-up event opens the picker, so one tap opens one picker; returning
            // false lets normal touch handling continue.
            if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                DurationPickerDialog dialog = new DurationPickerDialog(context, totalDurationSeconds,
                        (picker, hour, minute, second) -> {
                            // The picked time becomes the shared totalDurationSeconds, which the
                            // save paths later store as baseInterval.
                            totalDurationSeconds = DurationPickerDialog.toSeconds(hour, minute, second);
                            totalDurationEdit.setText(TimeUtils.formatTime(totalDurationSeconds));
                        });
                dialog.show();
            }
            return false;
        });

        applyToButton.setOnClickListener(view -> {
            AlertDialog.Builder applyToBuilder = AppUtils.createAlertDialogBuilder(context);
            // The chosen row index goes straight to applyScrollSettings: 0 is the current song, 1
            // the selected songs, and any other index all songs.
            applyToBuilder.setItems(ArrayResourceIds.applyToScroll, (d, which) -> {
                applyScrollSettings(which);
            });
            applyToBuilder.setTitle(context.getString(StringResourceIds.apply_to_title));
            applyToBuilder.show();
        });

        setDefaultButton.setOnClickListener(view -> {
            // Passing false writes the controls into the global ScrollSettings.scrollConfig
            // without touching the database or the scroll-between-songs preference.
            saveSettings(ScrollSettings.scrollConfig, false);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Each preference is written from the scrollConfig field that saveSettings filled from
            // the matching control, so keys and fields must stay paired exactly as written here.
            editor.putInt("scroll_behavior", ScrollSettings.scrollConfig.scrollMode);
            editor.putInt("fixed_duration", ScrollSettings.scrollConfig.minInterval);
            editor.putInt("page_percent", ScrollSettings.scrollConfig.startDelay);
            editor.putInt("pause_duration", ScrollSettings.scrollConfig.maxSpeed);
            editor.putBoolean("scroll_on_load", ScrollSettings.scrollConfig.loop);
            editor.putInt("scroll_speed", ScrollSettings.scrollConfig.stepSize);
            editor.putInt("time_before_scroll", ScrollSettings.scrollConfig.maxInterval);

            AppUtils.applyPreferences(editor);

            AppUtils.showToastFromResource(context, StringResourceIds.default_set, Toast.LENGTH_SHORT);
        });

        // The checkbox shows the global setting; saveSettings writes it back only when storing to
        // the database.
        scrollBetweenSongsCheck.setChecked(ScoreSettings.scrollBetweenSongs);

        loadSettings(song.viewSettings);
    }

    /**
     * Mode 0 is the only mode that enables the scroll amount. Mode 3 shows the total-duration row
     * and disables pause, speed and fixed duration. In every other mode the fixed duration is
     * editable only while speed position 8 is selected.
     */
    protected void updateScrollBehaviorControls(int scrollBehavior) {
        scrollAmountEdit.setEnabled(scrollBehavior == 0);
        totalDurationLayout.setVisibility(scrollBehavior == 3 ? View.VISIBLE : View.GONE);
        pauseDurationEdit.setEnabled(scrollBehavior != 3);
        fixedDurationEdit.setEnabled(scrollBehavior != 3 && speedSpinner.getSelectedItemPosition() == 8);
        speedSpinner.setEnabled(scrollBehavior != 3);
    }

    /**
     * Same fixed-duration rule as in updateScrollBehaviorControls, but the speed position is
     * passed in and the mode is read from its spinner.
     */
    protected void updateFixedDurationEnabled(int fixedSpeed) {
        fixedDurationEdit.setEnabled(scrollBehaviorSpinner.getSelectedItemPosition() != 3
                && fixedSpeed == 8);
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.autoScrollSettingsTitle);
    }

    @Override
    protected void onShown() {
        // Hides any soft keyboard when the dialog appears, using the pause box's window token; a
        // null manager skips this.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(pauseDurationEdit.getWindowToken(),0);
        }
    }

    @Override
    protected void onOk() {
        // OK writes the controls into the song's own settings and saves the song to the database.
        saveSettings(song.viewSettings, true);
    }

    @Override
    protected void onCancel() {

    }

    void applyScrollSettings(int which) {
        // Choice 0 does exactly what OK does.
        if (which == 0) { // current song
            saveSettings(song.viewSettings, true);
        }
        else {
            int scrollBehavior = scrollBehaviorSpinner.getSelectedItemPosition();
            // The box holds seconds and the value is stored as milliseconds: "2.5" gives 2500.
            // Results are capped at 500000, and the default argument, the current minInterval in
            // seconds, is used when parsing fails.
            int duration = (int)(AppUtils.parseFloatOrDefault(fixedDurationEdit.getText().toString(), (float)song.viewSettings.minInterval / 1000.0f) * 1000);
            if ( duration > 500000 ) {
                duration = 500000;
            }
            // Scroll amount is kept between 1 and 100: 0 becomes 1 and 150 becomes 100.
            int scrollAmount = AppUtils.parseIntOrDefault(scrollAmountEdit.getText().toString(), song.viewSettings.startDelay);
            if ( scrollAmount <= 0 ) {
                scrollAmount = 1;
            }
            else if ( scrollAmount > 100 ) {
                scrollAmount = 100;
            }
            // Whole seconds are scaled to milliseconds and capped like the fixed duration: "12"
            // gives 12000.
            int maxSpeed = AppUtils.parseIntOrDefault(pauseDurationEdit.getText().toString(), song.viewSettings.maxSpeed / 1000) * 1000;
            if ( maxSpeed > 500000 ) {
                maxSpeed = 500000;
            }
            boolean loop = scrollOnLoadCheck.isChecked();
            int stepSize = speedSpinner.getSelectedItemPosition();
            int maxInterval = AppUtils.parseIntOrDefault(timeBeforeScrollEdit.getText().toString(), song.viewSettings.maxInterval / 1000) * 1000;
            if ( maxInterval > 500000 ) {
                maxInterval = 500000;
            }

            // The current song is updated first so that its viewSettings can be the source for
            // copyFrom below.
            song.viewSettings.scrollMode = scrollBehavior;
            song.viewSettings.minInterval = duration;
            song.viewSettings.startDelay = scrollAmount;
            song.viewSettings.maxSpeed = maxSpeed;
            song.viewSettings.loop = loop;
            song.viewSettings.stepSize = stepSize;
            song.viewSettings.maxInterval = maxInterval;
            song.viewSettings.baseInterval = totalDurationSeconds;

            // In mode 3 the database receives the total duration in seconds in place of the fixed
            // duration in milliseconds.
            boolean baseDurationMode = scrollBehavior == 3;
            duration = baseDurationMode ? totalDurationSeconds : duration;

            if ( which == 1 ) { // selected songs
                // In-memory copies are updated only when the database call returns true; the
                // current song is skipped because it already holds the values.
                if ( songDatabase.saveAutoScrollForSongs(targetSongs, scrollBehavior, duration, scrollAmount, maxSpeed, loop, stepSize, maxInterval)) {
                    for ( Song s : targetSongs ) {
                        if ( s == song ) {
                            continue;
                        }
                        s.viewSettings.copyFrom(song.viewSettings);
                    }
                }
            }
            else { // all songs
                if ( songDatabase.updateAllAutoScrollSettings(scrollBehavior, duration, scrollAmount, maxSpeed, loop, stepSize, maxInterval)) {
                    for ( Song s : songDatabase.songs) {
                        if ( s == song ) {
                            continue;
                        }

                        // Songs whose viewSettings are null get no in-memory copy.
                        if ( s.viewSettings != null ) {
                            s.viewSettings.copyFrom(song.viewSettings);
                        }
                    }
                }
            }
        }

        // The toast appears for every choice, even when a database call returned false.
        AppUtils.showToastFromResource(context, StringResourceIds.settings_applied, Toast.LENGTH_SHORT);
    }

    @SuppressLint("SetTextI18n")
    void loadSettings(AutoScrollSettings settings) {
        // Stored milliseconds are shown as whole seconds by integer division: a maxSpeed of 2500
        // shows "2".
        scrollBehaviorSpinner.setSelection(settings.scrollMode, true);
        scrollAmountEdit.setText(String.valueOf(settings.startDelay));
        pauseDurationEdit.setText(String.valueOf(settings.maxSpeed / 1000));
        scrollOnLoadCheck.setChecked(settings.loop);
        timeBeforeScrollEdit.setText(String.valueOf(settings.maxInterval / 1000));
        speedSpinner.setSelection(settings.stepSize, true);

        // Enabled states are set directly here, and the spinner listeners are attached only
        // afterwards.
        updateScrollBehaviorControls(settings.scrollMode);
        updateFixedDurationEnabled(settings.stepSize);

        scrollBehaviorSpinner.setOnItemSelectedListener(new ScrollBehaviorSelectListener(this));
        speedSpinner.setOnItemSelectedListener(new SpinnerItemListener(this));

        // Only mode 3 keeps the stored baseInterval. Any other mode shows the fixed duration in
        // seconds (a minInterval of 2500 shows "2.5") and resets the total to 3:00, that is 180
        // seconds.
        if (settings.scrollMode == 3) {
            fixedDurationEdit.setText("1.0");
            totalDurationEdit.setText(TimeUtils.formatTime(settings.baseInterval));
        }
        else {
            fixedDurationEdit.setText(String.valueOf((float)settings.minInterval / 1000.0f));
            totalDurationEdit.setText("3:00");
            totalDurationSeconds = 180;
        }
    }

    void saveSettings(AutoScrollSettings scrollSettings, boolean storeInDatabase) {
        // Parses and clamps exactly as applyScrollSettings does, but falls back to the fields of
        // the passed settings object.
        int scrollBehavior = scrollBehaviorSpinner.getSelectedItemPosition();
        int duration = (int)(AppUtils.parseFloatOrDefault(fixedDurationEdit.getText().toString(), (float)scrollSettings.minInterval / 1000.0f) * 1000);
        if ( duration > 500000 ) {
            duration = 500000;
        }
        int scrollAmount = AppUtils.parseIntOrDefault(scrollAmountEdit.getText().toString(), scrollSettings.startDelay);
        if (scrollAmount <= 0) {
            scrollAmount = 1;
        } else if (scrollAmount > 100) {
            scrollAmount = 100;
        }
        int maxSpeed = AppUtils.parseIntOrDefault(pauseDurationEdit.getText().toString(), scrollSettings.maxSpeed / 1000) * 1000;
        if ( maxSpeed > 500000 ) {
            maxSpeed = 500000;
        }
        boolean loop = scrollOnLoadCheck.isChecked();
        int maxInterval = AppUtils.parseIntOrDefault(timeBeforeScrollEdit.getText().toString(), scrollSettings.maxInterval / 1000) * 1000;
        if ( maxInterval > 500000 ) {
            maxInterval = 500000;
        }
        int stepSize = speedSpinner.getSelectedItemPosition();

        scrollSettings.scrollMode = scrollBehavior;
        scrollSettings.minInterval = duration;
        scrollSettings.startDelay = scrollAmount;
        scrollSettings.maxSpeed = maxSpeed;
        scrollSettings.loop = loop;
        scrollSettings.stepSize = stepSize;
        scrollSettings.maxInterval = maxInterval;
        scrollSettings.baseInterval = totalDurationSeconds;

        // The database save always uses song, whichever settings object was filled.
        if ( storeInDatabase ) {
            songDatabase.saveAutoScroll(song);

            boolean scrollBetweenSongs = scrollBetweenSongsCheck.isChecked();
            // The preference is written, and the global value updated, only when the checkbox
            // differs from the global value.
            if ( scrollBetweenSongs != ScoreSettings.scrollBetweenSongs ) {
                ScoreSettings.scrollBetweenSongs = scrollBetweenSongs;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("scroll_between_songs", scrollBetweenSongs);
                editor.apply();
            }
        }
    }
}
