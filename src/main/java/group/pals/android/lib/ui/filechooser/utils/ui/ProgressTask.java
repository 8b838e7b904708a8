/*
 * Shows a progress dialog from just before the background work starts until that work finishes or
 * is cancelled. Subclasses supply the background work, and the dialog is built once, in the
 * constructor.
 */
package group.pals.android.lib.ui.filechooser.utils.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/** A background task that shows a progress message while it runs. */
public abstract class ProgressTask extends AsyncTask<Void, Void, Object> {

    final ProgressDialog dialog;

    /**
     * messageId is a string resource read at construction. cancelable only sets whether the dialog
     * itself can be dismissed by the user.
     */
    public ProgressTask(Context context, int messageId, boolean cancelable) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(messageId));
        dialog.setCancelable(cancelable);
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    /**
     * A subclass that overrides this must call super, or the dialog stays on screen.
     */
    @Override
    protected void onPostExecute(Object result) {
        dialog.dismiss();
    }

    @Override
    protected void onCancelled() {
        dialog.dismiss();
    }
}
