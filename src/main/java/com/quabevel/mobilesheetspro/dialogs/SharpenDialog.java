/*
 * Lets the user turn sharpening on or off for one song and pick its level, saving each change
 * through the host's database at once rather than on OK. The switch state is read from the song's
 * fitToWidth field and the level from its columnCount field; moves of the level seek bar go to
 * SharpenLevelListener. The dialog has no cancel button, since there is nothing left for OK to
 * commit.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.SheetController;

public class SharpenDialog extends DialogBase {
    final Song sharpenTarget;
    final SheetController controller;
    CompoundButton enableSwitch = null;
    SeekBar levelSeek = null;
    TextView levelValue = null;

    public SharpenDialog(Context context, SheetController controller, Song sharpenTarget) {
        super(context, LayoutIds.sharpen_dialog);
        this.controller = controller;
        this.sharpenTarget = sharpenTarget;
    }

    @Override
    protected void setupContent(View content, AlertDialog.Builder b) {
        enableSwitch = content.findViewById(ViewIds.sharpenSwitch);
        enableSwitch.setChecked(sharpenTarget.fitToWidth);
        // Toggling saves at once and re-renders the page and its scroll, so the effect shows while
        // the dialog is open.
        enableSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            controller.getHost().database.saveSharpen(sharpenTarget, isChecked);
            controller.refreshRender(false);
            controller.refreshScroll();
        });

        levelSeek = content.findViewById(ViewIds.levelSeek);
        levelValue = content.findViewById(ViewIds.levelValue);
        // The stored level is 0-based while the label shows it plus one, so a stored 0 reads as 1.
        levelSeek.setProgress(sharpenTarget.columnCount);
        levelValue.setText(String.valueOf(sharpenTarget.columnCount + 1));
        levelSeek.setOnSeekBarChangeListener(new SharpenLevelListener(this));
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.sharpenTitle);
    }

    /**
     * Nothing to commit: each change was already saved by the listeners.
     */
    @Override
    protected void onOk() {

    }

    @Override
    protected boolean hasCancelButton() {
        return false;
    }
}
