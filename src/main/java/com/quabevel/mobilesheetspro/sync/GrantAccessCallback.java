/*
 * Relays restore progress into the connection panel's log. When the restore finishes, it asks the
 * user to grant folder access and names StorageSettings.sdCardRoot in the prompt. Choosing OK
 * opens the system folder picker with request code 882, which SyncActivity.onActivityResult hands
 * back to the session.
 */
package com.quabevel.mobilesheetspro.sync;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.RestoreController;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

class GrantAccessCallback implements RestoreController.RestoreListener {

    final SyncConnection syncSession;

    GrantAccessCallback(SyncConnection syncSession)
    {
        this.syncSession = syncSession;
    }

    @Override
    public void onRestoreStatus(String msg) {
        syncSession.connectionPanel.postLogText(msg);
    }

    @Override
    public void onRestoreComplete() {

        final SyncActivity activity = (SyncActivity)syncSession.connectionPanel.getHost().getContext();
        // The dialog work is posted with runOnUiThread, so it runs on the UI thread no matter
        // which thread reports completion.
        activity.runOnUiThread(() -> {

            AlertDialog.Builder dlg = new AlertDialog.Builder(
                    activity);

            LayoutInflater vi = activity.getLayoutInflater();
            View dialogView = vi.inflate(LayoutIds.saf_hint_dialog, null);
            TextView tView = (TextView) dialogView.findViewById(ViewIds.msg);
            tView.setText(activity.getString(StringResourceIds.grant_access_message, StorageSettings.sdCardRoot));

            dlg.setView(dialogView);

            dlg.setPositiveButton(activity.getString(android.R.string.ok), (dialog, which) -> {
                // Set before launching so SyncActivity's onPause and onResume leave the wake lock
                // and connection alone while the picker is in front.
                activity.awaitingResult = true;
                // let the user pick the folder to grant access to
                activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 882);
            });
            dlg.setNegativeButton(activity.getString(android.R.string.cancel), null);
            dlg.show();
        });
    }

}
