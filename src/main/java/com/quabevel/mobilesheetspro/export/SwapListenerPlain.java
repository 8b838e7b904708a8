/*
 * Handles the password dialog's answer for a song's PDF. On submit, the options are marked dirty
 * only if the password is to be saved, and reopen is set. The entered password is passed to the
 * handle's setPath, and DocumentIo.updatePages reruns with the same handler, context, database,
 * song and sheet controller.
 */
package com.quabevel.mobilesheetspro.export;

import android.content.Context;
import android.os.Handler;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.dialogs.PasswordDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;

final class SwapListenerPlain implements PasswordDialog.PasswordListener {
    final DocumentIo.PageOptions options;
    final PdfHandle pdf;
    final Handler handler;
    final Context context;
    final SongDatabase database;
    final Song song;
    final SheetController sheetController;

    SwapListenerPlain(DocumentIo.PageOptions options, PdfHandle pdf, Handler handler, Context context, SongDatabase database, Song song, SheetController sheetController) {
        this.options = options;
        this.pdf = pdf;
        this.handler = handler;
        this.context = context;
        this.database = database;
        this.song = song;
        this.sheetController = sheetController;
    }

    @Override
    public void onCancel(PasswordDialog sender) {
        // Cancel shows the cannot-swap error and changes nothing else: the options stay as they
        // were and no update runs.
        AppUtils.showFormattedDialog(context, StringResourceIds.cannot_swap_error);
    }

    @Override
    public void onSubmit(PasswordDialog sender) {
        options.dirty = sender.isSavePassword();
        options.reopen = true;
        pdf.setPath(sender.getPassword());
        DocumentIo.updatePages(handler, context, database, song, pdf, options, true, sheetController);
    }
}
