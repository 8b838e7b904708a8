/*
 * Sets up a new device group with this device as master. setupContent restores the last choices
 * from "connect_devices_settings", falling back to defaults. The book-mode switch turns the
 * per-event checkboxes on or off and shows or hides the book-only controls. On OK the choices are
 * saved back, along with a mark that this device is master, and then passed to the
 * NewMasterListener. Without a listener, OK neither saves nor reports anything.
 */
package com.quabevel.mobilesheetspro.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;

import org.jraf.android.backport.switchwidget.Switch;

public class NewMasterDialog extends DialogBase {

    public interface NewMasterListener {
        void onSave(String groupName, boolean rangeEvents, boolean songEvents,
                    boolean pageEvents, boolean songMatching, boolean tempSetlist,
                    boolean bookMode, boolean separateSongs, int pageTurnMode);
    }

    View pageTurnLayout;
    ClearableEditText groupNameEdit;
    Spinner pageTurnSpinner;
    CheckBox turnPagesBox, loadSongsBox, keepOnSamePageBox, syncSongChangesBox,
            createTempSetlistBox, separateSongsBox;
    Switch bookModeSwitch;
    NewMasterListener listener;

    public NewMasterDialog(Context context, NewMasterListener listener) {
        super(context, LayoutIds.new_master_dialog);

        this.listener = listener;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.new_device_group_title);
    }

    @Override
    protected void setupContent(View view, AlertDialog.Builder builder) {
        groupNameEdit = (ClearableEditText) view.findViewById(ViewIds.editGroupName);
        bookModeSwitch = view.findViewById(ViewIds.bookModeSwitch);
        turnPagesBox = view.findViewById(ViewIds.cbTurnPages);
        loadSongsBox = view.findViewById(ViewIds.cbLoadSongs);
        keepOnSamePageBox = view.findViewById(ViewIds.cbKeepOnSamePage);
        syncSongChangesBox = view.findViewById(ViewIds.cbSyncSongChanges);
        createTempSetlistBox = view.findViewById(ViewIds.cbCreateTempSetlist);
        separateSongsBox = view.findViewById(ViewIds.cbSeparateSongs);
        pageTurnSpinner = view.findViewById(ViewIds.spinnerPageTurnMode);
        pageTurnLayout = view.findViewById(ViewIds.pageTurnLayout);

        // In book mode the four event boxes are disabled, and the separate-songs box and page-turn
        // row are shown. With book mode off the reverse holds.
        bookModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            turnPagesBox.setEnabled(!isChecked);
            loadSongsBox.setEnabled(!isChecked);
            keepOnSamePageBox.setEnabled(!isChecked);
            syncSongChangesBox.setEnabled(!isChecked);
            separateSongsBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            pageTurnLayout.setVisibility(!isChecked ? View.GONE : View.VISIBLE);
        });

        // Load our preferences
        SharedPreferences settings = context.getSharedPreferences("connect_devices_settings", 0);
        // Defaults apply until the first save: "Group 1", turn pages and load songs on, the other
        // boxes off, page-turn mode 1.
        String groupName = settings.getString("device_group_name", "Group 1");
        final boolean bookMode = settings.getBoolean("book_mode", false);
        final boolean turnPages = settings.getBoolean("turn_pages", true);
        final boolean loadSongs = settings.getBoolean("load_songs", true);
        final boolean keepSamePage = settings.getBoolean("keep_on_same_page", false);
        final boolean syncSongChanges = settings.getBoolean("sync_song_changes", false);
        final boolean createTempSetlist = settings.getBoolean("create_temp_setlist", false);
        final boolean separateSongs = settings.getBoolean("separate_songs", false);
        final int pageTurnMode = settings.getInt("page_turn_mode", 1);
        groupNameEdit.setText(groupName);
        bookModeSwitch.setChecked(bookMode);
        turnPagesBox.setChecked(turnPages);
        loadSongsBox.setChecked(loadSongs);
        keepOnSamePageBox.setChecked(keepSamePage);
        syncSongChangesBox.setChecked(syncSongChanges);
        createTempSetlistBox.setChecked(createTempSetlist);
        separateSongsBox.setChecked(separateSongs);
        // The saved mode is used as a spinner position and must stay within the spinner's entries.
        pageTurnSpinner.setSelection(pageTurnMode, true);
    }

    @Override
    protected void onOk() {
        // With no listener, OK closes without saving.
        if (listener != null) {
            String groupName = groupNameEdit.getText().toString();
            boolean bookMode = bookModeSwitch.isChecked();
            boolean rangeEvents = turnPagesBox.isChecked();
            boolean pageEvents = loadSongsBox.isChecked();
            boolean keepOnSamePage = keepOnSamePageBox.isChecked();
            boolean songEvents = syncSongChangesBox.isChecked();
            boolean createTempSetlist = createTempSetlistBox.isChecked();
            boolean separateSongs = separateSongsBox.isChecked();
            int pageTurnMode = pageTurnSpinner.getSelectedItemPosition();
            // An empty name becomes "Group 1", matching the load default, and that fallback is
            // what gets saved and reported.
            if (groupName.length() == 0) {
                groupName = "Group 1";
            }

            // Save our preferences
            SharedPreferences.Editor editor = context.getSharedPreferences("connect_devices_settings", 0).edit();
            editor.putString("device_group_name", groupName);
            editor.putBoolean("book_mode", bookMode);
            editor.putBoolean("turn_pages", rangeEvents);
            editor.putBoolean("load_songs", pageEvents);
            editor.putBoolean("keep_on_same_page", keepOnSamePage);
            editor.putBoolean("sync_song_changes", songEvents);
            editor.putBoolean("create_temp_setlist", createTempSetlist);
            editor.putBoolean("separate_songs", separateSongs);
            editor.putInt("page_turn_mode", pageTurnMode);

            // These two keys record this device as the master with no address or name to join,
            // unlike the choices above, which only restore the form.
            editor.putString("ip_or_name", "None");
            editor.putBoolean("is_master", true);

            AppUtils.applyPreferences(editor);

            listener.onSave(groupName, rangeEvents, pageEvents, keepOnSamePage, songEvents, createTempSetlist, bookMode, separateSongs, pageTurnMode);
        }
    }

    @Override
    protected void onShown() {

    }
}
