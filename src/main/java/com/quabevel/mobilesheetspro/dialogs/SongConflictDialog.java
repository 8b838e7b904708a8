/*
 * Dialog that asks how to handle a song matching an existing one: it shows the song name, a
 * single-choice list of actions from song_conflict_actions with the first row preselected, and an
 * apply-to-all checkbox. OK reports the checked row and checkbox state to SongConflictListener,
 * cancel reports onCancelled, and dismissal reports onDismissed.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

public class SongConflictDialog extends DialogBase {
    public interface SongConflictListener {
        void onActionChosen(int action, boolean applyToAll);
        void onCancelled();
        void onDismissed();
    }

    String songName;
    ListView conflictList;
    TextView messageView;
    CheckBox applyAllCheck;

    SongConflictListener listener;

    public SongConflictDialog(Context c, String title, SongConflictListener listener) {
        super(c, LayoutIds.song_conflict_dialog);
        songName = title;
        this.listener = listener;
    }

    @Override
    protected void setupContent(View content, AlertDialog.Builder builder) {
        messageView = (TextView)content.findViewById(ViewIds.msg);
        conflictList = (ListView)content.findViewById(ViewIds.listConflictActions);
        applyAllCheck = (CheckBox)content.findViewById(ViewIds.checkApplyAll);

        messageView.setText(context.getString(StringResourceIds.song_match_found, songName));
        String[] actions = context.getResources().getStringArray(ResourceIds.song_conflict_actions);

        conflictList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(conflictList.getContext(), android.R.layout.simple_list_item_single_choice, actions);
        conflictList.setAdapter(adapter);
        // Preselecting row 0 means OK reports that row unless another is picked, never no
        // position.
        conflictList.setItemChecked(0, true);
    }

    @Override
    protected void onShown() {

    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.song_match_title);
    }

    @Override
    protected void onCancel() {
        if(listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    protected void onOk() {
        if(listener != null) {
            // action is the row index in song_conflict_actions order.
            listener.onActionChosen(conflictList.getCheckedItemPosition(), applyAllCheck.isChecked());
        }
    }

    @Override
    protected void onDialogCreated(AlertDialog dlg) {
        // This replaces any dismiss listener set on the dialog before, so dismissListener is
        // called from here as well, after onDismissed.
        dlg.setOnDismissListener(dialog -> {
            if(listener != null) {
                listener.onDismissed();
            }
            if(dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        });
        // Touching outside the dialog does not close it.
        dlg.setCanceledOnTouchOutside(false);
    }
}
