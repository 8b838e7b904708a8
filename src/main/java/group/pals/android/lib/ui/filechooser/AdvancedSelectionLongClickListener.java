/*
 * Long-pressing the view opens a choice dialog of the adapter's advanced-selection actions. The
 * chosen index then starts a FileAdapter.SelectionTask, which applies that action to the adapter
 * while a loading message shows.
 */
package group.pals.android.lib.ui.filechooser;

import android.view.View;

import group.pals.android.lib.ui.filechooser.utils.ui.ChoiceDialog;

class AdvancedSelectionLongClickListener implements View.OnLongClickListener {
	final FileAdapter adapter;
	AdvancedSelectionLongClickListener(FileAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public boolean onLongClick(View view) {
		ChoiceDialog.show(
				view.getContext(), ResourceIds.afc_title_advanced_selection,
				adapter.actionIds, which -> new FileAdapter.SelectionTask(
						view.getContext(), adapter,
						ResourceIds.afc_msg_loading, false, which).execute());
		// Returning true consumes the long press.
		return true;
	}
}
