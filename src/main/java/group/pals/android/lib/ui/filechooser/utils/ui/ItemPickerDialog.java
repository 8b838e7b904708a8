/*
 * Shows the history stack in a list dialog with the newest entry first, and reports the picked
 * entry or a cancel to a ResultCallback.
 */
package group.pals.android.lib.ui.filechooser.utils.ui;

import android.app.AlertDialog;
import android.content.Context;

import group.pals.android.lib.ui.filechooser.ResourceIds;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.util.history.HistoryStack;

/**
 * Lists the visited locations, newest first; the picked one goes to the callback, and cancelling
 * hands it null.
 */
public class ItemPickerDialog {

    public static void show(Context context, HistoryStack<ChooserFile> history, ChooserFile current,
            ResultCallback callback) {
        int count = history.size();
        CharSequence[] labels = new CharSequence[count];
        for (int i = 0; i < count; i++)
            labels[i] = history.get(count - 1 - i).getAbsolutePath();
        // The click maps the row back by the same formula, using the count taken when the dialog
        // was built.
        new AlertDialog.Builder(context).setTitle(ResourceIds.afc_title_history)
                .setItems(labels, (dialog, which) -> callback.onFinish(true, history.get(count - 1 - which)))
                .setOnCancelListener(dialog -> callback.onFinish(false, null)).show();
    }
}
