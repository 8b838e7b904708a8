/*
 * Confirms the save-as name typed into txtFileName after hiding the soft keyboard.
 */
package group.pals.android.lib.ui.filechooser;

import android.view.View;

import group.pals.android.lib.ui.filechooser.util.KeyboardUtils;

class PathInputClickListener implements View.OnClickListener {

    final FileChooserActivity activity;

    PathInputClickListener(FileChooserActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        // hide the soft-keyboard
        KeyboardUtils.hideSoftInput(activity, activity.txtFileName.getWindowToken());
        // Surrounding spaces are trimmed, so an input of only spaces reaches confirmSaveAs as an
        // empty string.
        String input = activity.txtFileName.getText().toString().trim();
        activity.confirmSaveAs(input);
    }
}
