/*
 * Acts on the getting-started guide's choices. Its two link buttons open the user guide or the
 * full manual. Dismissing the guide asks whether the app should manage files.
 */
package com.quabevel.mobilesheetspro.actions;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.dialogs.GettingStartedDialog;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

class ManageFilesPromptListener implements GettingStartedDialog.Listener {

    private final MainScreenController controller;

    ManageFilesPromptListener(MainScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onGuideDismissed() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(controller.activity);
        builder.setMessage(controller.activity.getString(StringResourceIds.prompt_manage_files));
        builder.setTitle(controller.activity.getString(StringResourceIds.prompt_manage_files_title));
        // Yes has no handler, so the current setting is kept.
        builder.setPositiveButton(controller.activity.getString(StringResourceIds.yesText), null);
        // No turns the setting off both in memory and in the "manage_files" preference, so the
        // choice holds now and after the app restarts.
        builder.setNegativeButton(controller.activity.getString(StringResourceIds.noText), (dialog, which) -> {
            StorageSettings.manageFiles = false;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(controller.activity).edit();
            editor.putBoolean("manage_files", false);
            AppUtils.applyPreferences(editor);
        });
        // Only when openedFlag and showBooxMessage are set and the app is not ready does closing
        // this prompt, by either button, lead on to the controller's follow-up message.
        if (AppSettings.openedFlag && !controller.app.isReady && AppSettings.showBooxMessage) {
            builder.setOnDismissListener(dialog -> controller.showBooxMessage());
        }
        builder.show();
    }

    @Override
    public void onViewGuide() {
        controller.openUserGuide();
    }

    @Override
    public void onViewHelp() {
        controller.openFullManual();
    }
}
