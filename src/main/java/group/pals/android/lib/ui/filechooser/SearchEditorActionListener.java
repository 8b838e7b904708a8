/*
 * Makes the keyboard's Done action on the file-name field act like tapping the save button, hiding
 * the soft keyboard first.
 */
package group.pals.android.lib.ui.filechooser;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.util.KeyboardUtils;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final FileChooserActivity activity;

    SearchEditorActionListener(FileChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view,
            int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE is handled; returning false for other actions leaves them to the
        // default editor handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardUtils
                    .hideSoftInput(activity, activity.txtFileName.getWindowToken());
            activity.saveButton.performClick();
            return true;
        } else
            return false;
    }
}
