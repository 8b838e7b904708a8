package com.quabevel.mobilesheetspro.ui.audio;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

/**
 * Crossfade slider of the playback settings. The bar is zero-based, so progress 4 is a fade of 5
 * seconds; the duration is kept in the default preferences when the drag ends.
 */
class CrossfadeSeekListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        AudioSettings.crossfadeDuration = progress + 1;
        owner.crossfadeValue.setText(AudioSettings.crossfadeDuration + "s");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(owner.context).edit();
        editor.putInt("crossfade_duration", AudioSettings.crossfadeDuration);
        AppUtils.applyPreferences(editor);
    }

    final PlaybackSettingsDialog owner;

    CrossfadeSeekListener(PlaybackSettingsDialog owner)
    {
        this.owner = owner;
    }
}
