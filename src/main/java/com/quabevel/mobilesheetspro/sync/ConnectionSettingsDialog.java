/*
 * Edits the sync options of an existing ConnectionManager. setupContent copies the manager's
 * fields into the controls. onOk writes the controls back to the manager and saves the match mode
 * and the three permissions to "connect_devices_settings". The group name is only set on the
 * manager and is not stored in these preferences.
 */
package com.quabevel.mobilesheetspro.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;

public class ConnectionSettingsDialog extends DialogBase {

    ClearableEditText deviceNameEdit;
    Spinner matchSongsSpinner;
    CheckBox turnPagesBox, loadSongsBox, syncSongsBox;
    ConnectionManager syncManager;

    public ConnectionSettingsDialog(Context context, ConnectionManager syncManager) {
        super(context, LayoutIds.connection_settings_dialog);
        this.syncManager = syncManager;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.connection_settings_title);
    }

    @Override
    protected void setupContent(View view, AlertDialog.Builder builder) {
        deviceNameEdit = (ClearableEditText) view.findViewById(ViewIds.editDeviceName);
        turnPagesBox = view.findViewById(ViewIds.cbLetMasterTurnPages);
        loadSongsBox = view.findViewById(ViewIds.cbLetMasterLoad);
        syncSongsBox = view.findViewById(ViewIds.cbLetMasterSyncSongs);
        matchSongsSpinner = view.findViewById(ViewIds.spinnerMatchSongs);

        deviceNameEdit.setText(syncManager.groupName);
        turnPagesBox.setChecked(syncManager.pageEventsEnabled);
        loadSongsBox.setChecked(syncManager.songEventsEnabled);
        syncSongsBox.setChecked(syncManager.rangeEventsEnabled);
        // matchMode is used directly as a spinner position, so it must be a valid index for the
        // spinner's entries.
        matchSongsSpinner.setSelection(syncManager.matchMode, true);
    }

    @Override
    protected void onShown() {

    }

    @Override
    protected void onOk() {
        syncManager.groupName = deviceNameEdit.getText().toString();
        // An empty name falls back to Build.BRAND and Build.DEVICE joined by a space.
        if (syncManager.groupName.length() == 0) {
            syncManager.groupName = Build.BRAND + " " + Build.DEVICE;
        }
        syncManager.pageEventsEnabled = turnPagesBox.isChecked();
        syncManager.songEventsEnabled = loadSongsBox.isChecked();
        syncManager.rangeEventsEnabled = syncSongsBox.isChecked();
        syncManager.matchMode = matchSongsSpinner.getSelectedItemPosition();

        // Mode 0 is MODE_PRIVATE; apply writes to disk in the background.
        SharedPreferences.Editor editor = context.getSharedPreferences("connect_devices_settings", 0).edit();
        editor.putInt("match_songs_using", syncManager.matchMode);
        editor.putBoolean("let_master_turn_pages", syncManager.pageEventsEnabled);
        editor.putBoolean("let_master_load_songs", syncManager.songEventsEnabled);
        editor.putBoolean("let_master_sync_songs", syncManager.rangeEventsEnabled);
        editor.apply();
    }
}
