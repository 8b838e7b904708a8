/*
 * Shows the library help dialog, with buttons that open either the help or a guide. Opening either
 * one, or closing the dialog, records that the library has been viewed for the first time. It
 * clears two preference keys and the matching LibrarySettings statics. The helpDismissed flag
 * keeps the button paths from recording twice. On every dismissal the listener also gets
 * onGuideDismissed, and the base dismissListener is forwarded.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class GettingStartedDialog extends DialogBase {
    Listener listener = null;
    Button viewGuideButton;
    Button viewHelpButton;
    /**
     * Set by the button handlers before they dismiss, so the dismiss listener skips its own
     * markFirstTimeViewed.
     */
    boolean helpDismissed = false;

    public interface Listener {
        void onGuideDismissed();

        void onViewGuide();

        void onViewHelp();
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected void onShown() {
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected boolean hasCancelButton() {
        // No cancel button, and onOk is empty; closing relies on the dismiss listener for the
        // first-view bookkeeping.
        return false;
    }

    public GettingStartedDialog(Context context, Listener listener) {
        super(context, LayoutIds.library_getting_started);
        this.listener = listener;
    }

    /**
     * Writes false to both preference keys and mirrors them into the LibrarySettings statics, so
     * in-memory settings agree without rereading the preferences.
     */
    protected void markFirstTimeViewed() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putBoolean("first_time_viewing_library", false);
        LibrarySettings.firstTimeViewingLibrary = false;
        editor.putBoolean("show_help", false);
        LibrarySettings.showHelp = false;
        AppUtils.applyPreferences(editor);
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected void setupContent(View contentView, AlertDialog.Builder builder) {
        this.viewHelpButton = (Button) contentView.findViewById(ViewIds.viewHelpButton);
        this.viewGuideButton = (Button) contentView.findViewById(ViewIds.viewGuideButton);
        this.viewHelpButton.setOnClickListener(v -> {
            GettingStartedDialog.this.markFirstTimeViewed();
            Listener listener = GettingStartedDialog.this.listener;
            if (listener != null) {
                listener.onViewHelp();
            }
            // Must be set before dismiss() so the dismiss listener sees it. Note that
            // onGuideDismissed still fires after onViewHelp or onViewGuide.
            GettingStartedDialog.this.helpDismissed = true;
            GettingStartedDialog.this.dialog.dismiss();
        });
        this.viewGuideButton.setOnClickListener(v -> {
            GettingStartedDialog.this.markFirstTimeViewed();
            Listener listener = GettingStartedDialog.this.listener;
            if (listener != null) {
                listener.onViewGuide();
            }
            GettingStartedDialog.this.helpDismissed = true;
            GettingStartedDialog.this.dialog.dismiss();
        });
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected String getTitle() {
        return this.context.getString(StringResourceIds.helpTitle);
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected String getOkText() {
        return this.context.getString(StringResourceIds.closeText);
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected void onDialogCreated(AlertDialog dialog) {
        // This replaces any dismiss listener the dialog had, which is why the base dismissListener
        // is called explicitly at the end.
        dialog.setOnDismissListener(dialogInterface -> {
            if (!GettingStartedDialog.this.helpDismissed) {
                GettingStartedDialog.this.markFirstTimeViewed();
            }
            Listener listener = GettingStartedDialog.this.listener;
            if (listener != null) {
                listener.onGuideDismissed();
            }
            if (GettingStartedDialog.this.dismissListener != null) {
                GettingStartedDialog.this.dismissListener.onDismiss(dialogInterface);
            }
        });
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected void onOk() {
    }
}
