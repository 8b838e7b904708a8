/*
 * Handles the password dialog's answer for a song's PDF, then reloads its pages through
 * DocumentIo.reloadPages with a completion action. On submit, the options are marked dirty only if
 * the password is to be saved, reopen is set, and the entered password is passed to the handle's
 * setPath. The password given at construction is the one reloadPages receives.
 */
package com.quabevel.mobilesheetspro.export;

import android.content.Context;
import android.os.Handler;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.PasswordDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;

final class SwapListenerWithCallback implements PasswordDialog.PasswordListener {
    final DocumentIo.PageOptions options;
    final PdfHandle pdf;
    final Handler handler;
    final Context context;
    final CoreApplication app;
    final Song song;
    final String password;
    final SheetController sheetController;
    final Runnable completion;

    SwapListenerWithCallback(DocumentIo.PageOptions options, PdfHandle pdf, Handler handler, Context context, CoreApplication app, Song song, String password, SheetController sheetController, Runnable completion) {
        this.options = options;
        this.pdf = pdf;
        this.handler = handler;
        this.context = context;
        this.app = app;
        this.song = song;
        this.password = password;
        this.sheetController = sheetController;
        this.completion = completion;
    }

    @Override
    public void onCancel(PasswordDialog sender) {
        AppUtils.showFormattedDialog(context, StringResourceIds.cannot_swap_error);
        // Cancel marks the options as not loaded and still posts completion, so code waiting on it
        // is released even though nothing reloads.
        options.loaded = false;
        if (completion != null) {
            handler.post(completion);
        }
    }

    @Override
    public void onSubmit(PasswordDialog sender) {
        options.dirty = sender.isSavePassword();
        options.reopen = true;
        pdf.setPath(sender.getPassword());
        // Here completion is handed to reloadPages rather than posted, so reloadPages decides when
        // it runs.
        DocumentIo.reloadPages(handler, context, app, song, pdf, password, options, true, sheetController, completion);
    }
}
