/*
 * Handles the password dialog's answer for a song's PDF and reloads its pages through
 * DocumentIo.reloadPages with a completion action. On submit, the entered password goes into
 * options.name and the PDF handle is left as it is. The password given at construction is the one
 * reloadPages receives.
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

final class SwapListenerWithRunnable implements PasswordDialog.PasswordListener {
    final DocumentIo.PageOptions options;
    final Handler handler;
    final Context context;
    final CoreApplication app;
    final Song song;
    final PdfHandle pdf;
    final String password;
    final SheetController sheetController;
    final Runnable completion;

    SwapListenerWithRunnable(DocumentIo.PageOptions options, Handler handler, Context context, CoreApplication app, Song song, PdfHandle pdf, String password, SheetController sheetController, Runnable completion) {
        this.options = options;
        this.handler = handler;
        this.context = context;
        this.app = app;
        this.song = song;
        this.pdf = pdf;
        this.password = password;
        this.sheetController = sheetController;
        this.completion = completion;
    }

    @Override
    public void onCancel(PasswordDialog sender) {
        AppUtils.showFormattedDialog(context, StringResourceIds.cannot_swap_error);
        // Cancel clears loaded and posts completion on the handler, so a waiting caller always
        // hears back even without a reload.
        options.loaded = false;
        if (completion != null) {
            handler.post(completion);
        }
    }

    @Override
    public void onSubmit(PasswordDialog sender) {
        options.dirty = sender.isSavePassword();
        options.reopen = true;
        options.name = sender.getPassword();

        // On submit, completion goes to reloadPages instead of being posted here.
        DocumentIo.reloadPages(handler, context, app, song, pdf, password, options, true, sheetController, completion);
    }
}
