/*
 * Static helpers that show a message dialog with OK, a toast from a string id, or an error dialog
 * whose cancel runs a given listener.
 */
package group.pals.android.lib.ui.filechooser.utils.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/** Short messages of the file chooser. */
public class DialogUtils {

    /** Shows a message with an OK button; titleId 0 shows none. */
    public static void showMessage(Context context, String message, int titleId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        // Android never hands out 0 as a resource id, so 0 can stand for no title.
        if (titleId != 0)
            builder.setTitle(titleId);
        builder.show();
    }

    public static void showToast(Context context, int messageId, int duration) {
        Toast.makeText(context, messageId, duration).show();
    }

    public static void showErrorDialog(Context context, String message,
            DialogInterface.OnCancelListener cancelListener) {
        // The OK button's null listener only closes the dialog; the cancel listener runs on back
        // or an outside tap, not on OK.
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnCancelListener(cancelListener).show();
    }
}
