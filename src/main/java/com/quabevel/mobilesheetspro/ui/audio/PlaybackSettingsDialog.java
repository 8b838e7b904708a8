/*
 * A dialog that shows the media panel's playback options. setupContent loads each control from the
 * panel, AudioSettings or the current song, and wires it to write changes back at once. Panel
 * fields are set directly, some AudioSettings values are also persisted to the default
 * SharedPreferences, and the song's auto-start flag is saved through the host's execute. When the
 * dialog is dismissed, the artist flag is read again and panel.saveSettings runs, then any
 * dismissListener. OK does nothing and there is no cancel button, so dismissing is what saves the
 * panel settings.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class PlaybackSettingsDialog extends DialogBase {
    final MediaPlayerPanel panel;
    /**
     * Set from the current song when the content is built.
     */
    Song playbackSettings;

    Spinner trackSpinner, fadeOutSpinner;
    CheckBox fadeOutCheck, autoPlayNextCheck, autoStartCheck, showArtistCheck, switchTrackCheck, advancedAudioCheck;
    CheckBox crossFadeCheck, showTimeCheck;
    SeekBar transparencySeekBar, crossfadeSeekBar;
    TextView transparencyValue, crossfadeValue;
    LinearLayout crossfadeLayout;

    public PlaybackSettingsDialog(final Activity context, final MediaPlayerPanel panel) {
        super(context, LayoutIds.playback_settings_dialog);
        this.panel = panel;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.audioPlayerSettingsTitle);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void setupContent(View v, AlertDialog.Builder builder) {
        builder.setCancelable(true);

        playbackSettings = panel.host.getCurrentSong();

        trackSpinner = (Spinner) v.findViewById(ViewIds.trackListSpinner);
        fadeOutSpinner = (Spinner) v.findViewById(ViewIds.fadeOutSpinner);

        fadeOutCheck = (CheckBox) v.findViewById(ViewIds.fadeOutCheck);
        transparencySeekBar = (SeekBar) v.findViewById(ViewIds.transparencySeekBar);
        transparencyValue = (TextView) v.findViewById(ViewIds.transparencyValue);
        autoPlayNextCheck = (CheckBox) v.findViewById(ViewIds.autoPlayNextCheck);
        switchTrackCheck = (CheckBox) v.findViewById(ViewIds.switchTrackCheck);
        showArtistCheck = (CheckBox) v.findViewById(ViewIds.showArtistCheck);
        crossFadeCheck = (CheckBox) v.findViewById(ViewIds.crossFadeCheck);
        autoStartCheck = (CheckBox) v.findViewById(ViewIds.autoStartCheck);
        showTimeCheck = (CheckBox) v.findViewById(ViewIds.showTimeOnPage);
        crossfadeSeekBar = (SeekBar) v.findViewById(ViewIds.cfSeekBar);
        crossfadeValue = (TextView) v.findViewById(ViewIds.cfValue);
        crossfadeLayout = (LinearLayout) v.findViewById(ViewIds.crossfadeLayout);
        advancedAudioCheck = (CheckBox) v.findViewById(ViewIds.cbUseAdvancedAudio);

        // Audio playback settings
        trackSpinner.setSelection(panel.playlistMode, true);
        fadeOutSpinner.setSelection(panel.fadeOut, true);
        // A checked box means fadeMode 0; only fadeMode 1 enables the transparency slider and its
        // label.
        fadeOutCheck.setChecked(panel.fadeMode == 0);
        advancedAudioCheck.setChecked(AudioSettings.enableExperimentalAudio);

        // transparency is a fraction, and the cast truncates: 0.456 gives 45.
        int transparencyVal = (int) (panel.transparency * 100);
        transparencySeekBar.setProgress(transparencyVal);
        transparencySeekBar.setEnabled(panel.fadeMode == 1);
        transparencyValue.setEnabled(panel.fadeMode == 1);

        transparencyValue.setText(transparencyVal + "%");
        autoPlayNextCheck.setChecked(panel.autoPlayNext);
        switchTrackCheck.setChecked(panel.changeWithSong);
        showArtistCheck.setChecked(panel.showArtistInTitle);
        showTimeCheck.setChecked(AudioSettings.showPlaybackOnPage);

        Song currentSong = panel.host.getCurrentSong();
        // Auto-start is read from the song's dirty flag and is unchecked when there is no current
        // song.
        autoStartCheck.setChecked(currentSong != null && currentSong.dirty);

        crossFadeCheck.setChecked(AudioSettings.enableCrossfade);
        // With crossfade on, the crossfade controls are shown and auto-play-next is hidden.
        if (AudioSettings.enableCrossfade) {
            crossfadeLayout.setVisibility(View.VISIBLE);
            autoPlayNextCheck.setVisibility(View.GONE);
        }
        // Progress is the duration minus one, so progress 0 means 1 s; a 5 s duration gives
        // progress 4.
        crossfadeSeekBar.setProgress(AudioSettings.crossfadeDuration - 1);
        crossfadeValue.setText(String.valueOf(AudioSettings.crossfadeDuration) + "s");

        // Switching tracks with the song is hidden when playlistMode is 0.
        if (panel.playlistMode == 0) switchTrackCheck.setVisibility(View.GONE);

        trackSpinner.setOnItemSelectedListener(new TrackSelectedListener(this));
        fadeOutSpinner.setOnItemSelectedListener(new FadeOutSelectedListener(this));
        fadeOutCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            panel.setFadeMode(isChecked ? 0 : 1);
            transparencySeekBar.setEnabled(!isChecked);
            transparencyValue.setEnabled(!isChecked);
        });
        transparencySeekBar.setOnSeekBarChangeListener(new TransparencySeekListener(this));
        autoPlayNextCheck.setOnCheckedChangeListener((buttonView, isChecked) -> panel.autoPlayNext = isChecked);
        switchTrackCheck.setOnCheckedChangeListener((buttonView, isChecked) -> panel.changeWithSong = isChecked);
        showArtistCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            panel.showArtistInTitle = isChecked;
            panel.updateTitle();
        });
        autoStartCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Song song = panel.host.getCurrentSong();
            if (song != null) {
                song.dirty = isChecked;
                // The save is passed to the host's execute rather than run inline in the listener.
                panel.host.execute(() -> panel.host.getHost().database.saveAutoStartAudio(song), true);
            }
        });

        showTimeCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The preference is written only when the value actually changes.
            if (AudioSettings.showPlaybackOnPage != isChecked) {
                AudioSettings.showPlaybackOnPage = isChecked;

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("show_playback_on_page", isChecked);
                AppUtils.applyPreferences(editor);
            }
        });

        crossFadeCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (AudioSettings.enableCrossfade != isChecked) {
                AudioSettings.enableCrossfade = isChecked;
                if (AudioSettings.enableCrossfade) {
                    // Secondary players are loaded as soon as crossfade is turned on.
                    panel.loadSecondaryPlayers();
                    autoPlayNextCheck.setVisibility(View.GONE);
                } else {
                    autoPlayNextCheck.setVisibility(View.VISIBLE);
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("enable_crossfade", isChecked);
                AppUtils.applyPreferences(editor);
            }
            // The layout's visibility is set on every toggle, even when the setting did not
            // change.
            crossfadeLayout.setVisibility(AudioSettings.enableCrossfade ? View.VISIBLE : View.GONE);
        });
        crossfadeSeekBar.setOnSeekBarChangeListener(new CrossfadeSeekListener(this));
        advancedAudioCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (AudioSettings.enableExperimentalAudio != advancedAudioCheck.isChecked()) {
                AudioSettings.enableExperimentalAudio = advancedAudioCheck.isChecked();
                // applyExperimentalAudio runs only when the setting really changes.
                panel.applyExperimentalAudio();
            }
        });
    }

    @Override
    protected boolean hasCancelButton() {
        return false;
    }

    @Override
    protected void onDialogCreated(AlertDialog dialog) {
        // Setting this listener replaces the dialog's dismiss listener, so dismissListener has to
        // be called from here.
        dialog.setOnDismissListener(dialogInterface -> {
            panel.showArtistInTitle = showArtistCheck.isChecked();
            panel.saveSettings();

            if (dismissListener != null)
                dismissListener.onDismiss(dialogInterface);
        });
    }

    @Override
    protected void onOk() {
    }
}
