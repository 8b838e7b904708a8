/*
 * Lists the song's audio files in a drag-sortable list, adds more through the system content
 * picker, a built-in file browser or a cloud source, and trims the selected file with a range seek
 * bar. onEditorReady wires the views and listeners, builds the EditorMediaPlayer and selects the
 * first item. selectItem loads an item into the player and maps its millisecond offsets onto the
 * bar in whole seconds; TrimRangeListener writes the bar back. Moves and removals change the lists
 * and then call refreshList. refreshList replaces listAdapter, so any selected position must be
 * read before it runs. Picked files come back to the host activity under the request codes given
 * to startActivityForResult.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.adapter.TitleCaptionAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.ui.common.ItemPickerDialog;
import com.quabevel.mobilesheetspro.ui.common.RangeSeekBar;
import com.quabevel.mobilesheetspro.ui.common.PickerItem;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

import java.io.File;
import java.util.ArrayList;

/**
 * The audio tab of the song editor. editorManager.mediaPaths, newMediaPaths and song.annotations are
 * parallel lists, so every removal or move must touch all three at the same index.
 */
public class AudioEditorFragment extends SongEditorFragmentBase
        implements View.OnClickListener, DragSortListView.DropListener,
        DragSortListView.RemoveListener {

    /**
     * Each button starts one way of adding audio; onClick tells them apart by object identity.
     */
    ImageButton chooserButton = null;
    ImageButton browseButton = null;
    ImageButton cloudButton = null;

    DragSortListView fileList = null;
    TextView startValueView = null;
    RangeSeekBar rangeSeekBar = null;
    TextView endValueView = null;
    /**
     * Replaced by a new instance on every refreshList call, so a selected position read from it is
     * only valid until the next rebuild; TrimRangeListener reads it to find the item being
     * trimmed.
     */
    TitleCaptionAdapter listAdapter = null;

    /**
     * Null before onEditorReady and after releasePlayer, which is why several callers check it
     * first.
     */
    EditorMediaPlayer player = null;

    CheckBox autoStartCheck = null;

    /**
     * Stays true until onUserVisibleChanged has copied song.dirty into the check box once; if the
     * tab becomes visible before the check box exists, the copy is retried on the next visible
     * change.
     */
    boolean autoStartPending = true;

    @Override
    protected void onEditorReady() {
        // The player is created before the list is filled, so the first selectItem below can load
        // a track into it.
        editorManager.setAudioFragment(this);
        player = new EditorMediaPlayer(this.editorManager);

        chooserButton = rootView.findViewById(ViewIds.btnChooser);
        browseButton = rootView.findViewById(ViewIds.btnBrowse);
        cloudButton = rootView.findViewById(ViewIds.btnAudioCloud);

        fileList = rootView.findViewById(ViewIds.audioFilesList);

        startValueView = rootView.findViewById(ViewIds.startValue);
        rangeSeekBar = rootView.findViewById(ViewIds.seekbarStartEnd);
        endValueView = rootView.findViewById(ViewIds.endValue);

        autoStartCheck = rootView.findViewById(ViewIds.autoStartCheck);

        chooserButton.setOnClickListener(this);
        browseButton.setOnClickListener(this);
        cloudButton.setOnClickListener(this);

        fileList.setDropListener(this);
        fileList.setRemoveListener(this);
        fileList.setOnItemClickListener(
            (parent, view, position, id) -> selectItem(position)
        );

        rangeSeekBar.setOnRangeSeekBarChangeListener(
                new TrimRangeListener(this)
        );
        // The list is built without a kept selection and the bar is disabled first; row 0 is then
        // selected only when at least one annotation exists, which loads it into the player and
        // sets the bar range.
        refreshList(false);
        resetRangeSeekBar();
        if (editorManager.song.annotations.size() > 0) {
            selectItem(0);
        }

        // keep the song's auto-start flag in sync with the check box
        autoStartCheck.setOnCheckedChangeListener(
            (buttonView, isChecked) -> editorManager.song.dirty = isChecked
        );
    }

    /**
     * Disables the bar and spreads it over its current max, leaving the max itself unchanged; used
     * when no item is selected or the selected item has no known length.
     */
    public void resetRangeSeekBar() {
        rangeSeekBar.setEnabled(false);
        rangeSeekBar.setStartValue(0);
        rangeSeekBar.setEndValue(rangeSeekBar.getMax());

        if (player != null) {
            player.resetUi();
        }
    }

    @Override
    public void remove(int which) {
        editorManager.mediaPaths.remove(which);
        editorManager.newMediaPaths.remove(which);
        editorManager.song.annotations.remove(which);
        // Must be read from the old adapter before refreshList replaces it, because
        // refreshList(false) does not carry the selection over.
        int sIdx = listAdapter.getSelectedPosition();
        refreshList(false);

        // Only removing the selected row moves the selection: it stays on the same index, which
        // now holds the next item, or steps back one when the last row went. Example: rows A, B, C
        // with C selected; removing index 2 leaves a count of 2, so index 1 (B) is selected.
        // Removing the only row gives -1 and just clears the player UI.
        if (which == sIdx) {
            if (which >= listAdapter.getCount()) which--;
            if (which >= 0) {
                selectItem(which);
            } else {
                player.resetUi();
            }
        }
        editorManager.modified = true;
    }

    /**
     * Positions outside either the annotation list or the list view are ignored. Offsets are kept
     * in milliseconds while the bar works in whole seconds, so values are divided by 1000 and
     * truncated: a start offset of 90500 shows as 90.
     */
    public void selectItem(int position) {
        if (position < editorManager.song.annotations.size() && position < fileList.getCount() && position >= 0) {
            listAdapter.setSelectedPosition(position);
            SetlistItem song = editorManager.song.annotations.get(position);
            if (player != null) {
                player.loadSong(
                        song
                );
            }

            listAdapter.notifyDataSetChanged();

            rangeSeekBar.setStartValue(song.getStartOffset() / 1000);
            // A positive sort order is used as the track length; loadSong stores the probed
            // duration there when the item had none. The max is at least 1, so a 500 ms clip gets
            // max 1 instead of 0. Without a length the bar is reset and disabled.
            if (song.getSortOrder() > 0) {
                rangeSeekBar.setMax(
                        Math.max(song.getSortOrder() / 1000, 1)
                );
                rangeSeekBar.setEndValue(song.getEndOffset() / 1000);
                rangeSeekBar.setEnabled(true);
            } else {
                resetRangeSeekBar();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        if (player != null) {
            player.stopPlayers(true, null);
        }
        return false;
    }

    @Override
    public void afterPause() {
        // Unless AudioSettings.playAudioInBack is set, the player is paused before the base class
        // pauses and resumed only after the base class resumes; with the setting on, the player is
        // left alone.
        if (player != null && !AudioSettings.playAudioInBack) {
            player.onHostPause();
        }
        super.afterPause();
    }

    @Override
    public void afterResume() {
        super.afterResume();
        if (player != null && !AudioSettings.playAudioInBack) {
            player.onHostResume();
        }
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.song_editor_audio_fragment;
    }

    @Override
    public void onClick(View v) {
        // Request code 204 is used for the system content picker and 205 for the built-in browser;
        // every cloud entry reuses 205.
        if (v == chooserButton) {
            Intent intent = new Intent(
                    Intent.ACTION_GET_CONTENT
            );
            // Any audio MIME type is accepted, and the chooser title comes from a string resource.
            intent.setType("audio/*");
            editorManager.activity.startActivityForResult(
                    Intent.createChooser(
                            intent,
                            editorManager.activity.getString(StringResourceIds.select_audio_file)
                    ),
                    204
            );
        } else if (v == browseButton) {
            // The browser opens at the path stored under lastAudioPath, else at the public Music
            // directory, else at the root when that directory is unavailable.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(editorManager.activity);
            File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            String lastPath = pref.getString("lastAudioPath", publicDir != null ? publicDir.getAbsolutePath() : "/");
            // Only files are selectable, and only those whose names end in one of the listed audio
            // extensions; the (?si) flags make the match case-insensitive.
            FileUtils.startChooserForResult(editorManager.activity, 205, lastPath, null, FileChooserModes.SelectionMode.FilesOnly, true,
                    "(?si).*\\.(mp3|3gp|mp4|m4a|aac|ts|flac|mid|xmf|mxmf|rtttl|rtx|ota|imy|ogg|mkv|wav|wave|wma)$", true,
                    0, false, false);
        } else if (v == cloudButton) {
            showCloudMenu();
        }
    }

    /**
     * Drops the reference after releasing, so later null-checked calls skip all player work.
     */
    public void releasePlayer() {
        if (player != null) {
            player.releasePlayers(false);
            this.player = null;
        }
    }

    /**
     * Items are added in the order Dropbox, Google Drive, OneDrive, and the click handler relies
     * on that order for which 0, 1 and 2. Each branch builds the same audio file filter and
     * differs only in the numeric argument and the extra that picks the cloud source.
     */
    private void showCloudMenu() {
        ItemPickerDialog cloudMenu = new ItemPickerDialog(
                editorManager.activity
        );

        PickerItem dbItem = new PickerItem();
        dbItem.setLabel(editorManager.activity.getString(StringResourceIds.ab_dropbox_file));
        dbItem.setIcon(
                ContextCompat.getDrawable(
                editorManager.activity,
                DrawableIds.ab_dropbox
        ));

        PickerItem gItem = new PickerItem();
        gItem.setLabel(editorManager.activity.getString(StringResourceIds.ab_drive_file));
        gItem.setIcon(
                ContextCompat.getDrawable(
                editorManager.activity,
                DrawableIds.ab_drive
        ));

        PickerItem oItem = new PickerItem();
        oItem.setLabel(editorManager.activity.getString(StringResourceIds.ab_one_drive_file));
        oItem.setIcon(
                ContextCompat.getDrawable(
                editorManager.activity,
                DrawableIds.one_drive
        ));

        cloudMenu.addItem(dbItem);
        cloudMenu.addItem(gItem);
        cloudMenu.addItem(oItem);
        cloudMenu.setOnItemClickListener(
            (dialog, which, id) -> {
                if (which == 0) {
                    Intent intent = FileUtils.buildChooserIntent(
                            editorManager.activity,
                            null,
                            null,
                            FileChooserModes.SelectionMode.FilesOnly,
                            true,
                            "(?si).*\\.(mp3|3gp|mp4|m4a|aac|ts|flac|mid|xmf|mxmf|rtttl|rtx|ota|imy|ogg|mkv|wav|wave|wma)$",
                            true,
                            1,
                            false,
                            false
                    );
                    intent.putExtra(
                            FileChooserActivity.EXTRA_DROPBOX,
                            true
                    );
                    editorManager.activity.startActivityForResult(
                            intent,
                            205
                    );
                } else if (which == 1) {
                    Intent intent = FileUtils.buildChooserIntent(
                        editorManager.activity,
                        null,
                        null,
                        FileChooserModes.SelectionMode.FilesOnly,
                        true,
                        "(?si).*\\.(mp3|3gp|mp4|m4a|aac|ts|flac|mid|xmf|mxmf|rtttl|rtx|ota|imy|ogg|mkv|wav|wave|wma)$",
                        true,
                        2,
                        false,
                        false
                    );
                    intent.putExtra(
                            FileChooserActivity.EXTRA_GOOGLE_DRIVE,
                            true
                    );
                    editorManager.activity.startActivityForResult(
                            intent,
                            205
                    );
                } else if (which == 2) {
                    Intent intent = FileUtils.buildChooserIntent(
                        editorManager.activity,
                        null,
                        null,
                        FileChooserModes.SelectionMode.FilesOnly,
                        true,
                        "(?si).*\\.(mp3|3gp|mp4|m4a|aac|ts|flac|mid|xmf|mxmf|rtttl|rtx|ota|imy|ogg|mkv|wav|wave|wma)$",
                        true,
                        4,
                        false,
                        false
                    );
                    intent.putExtra(
                        FileChooserActivity.EXTRA_ONEDRIVE,
                        true
                    );
                    editorManager.activity.startActivityForResult(
                            intent,
                        205
                    );
                }
            }
        );
        cloudMenu.showAt(cloudButton);
    }

    @Override
    public void onUserVisibleChanged(boolean visible) {
        super.onUserVisibleChanged(visible);

        if (visible) {
            if (autoStartPending) {
                if (autoStartCheck != null) {
                    // Setting the box fires the listener from onEditorReady, which writes the same
                    // value back to song.dirty.
                    autoStartCheck.setChecked(
                            editorManager.song.dirty
                    );
                    autoStartPending = false;
                }
            }
        }
    }

    @Override
    public void drop(final int from, final int to) {
        // stop any playback before we change anything.  When playback
        // finishes, it will call the callback to finish this operation
        player.stopPlayers(
                false,
                () -> {
                    // All three lists move the same way before the adapter is rebuilt. Example:
                    // rows A, B, C with from 0 and to 2; removing A leaves B, C, and inserting at
                    // 2 gives B, C, A.
                    ArrayList paths = editorManager.mediaPaths;
                    paths.add(to, paths.remove(from));
                    ArrayList names = editorManager.newMediaPaths;
                    names.add(to, names.remove(from));
                    ArrayList items = editorManager.song.annotations;
                    items.add(to, items.remove(from));
                    // Read before refreshList replaces the adapter; only a selected row that was
                    // dragged keeps its selection, moved to the drop index.
                    int sIdx = listAdapter.getSelectedPosition();
                    refreshList(false);
                    if (sIdx == from) {
                        selectItem(to);
                    }
                    editorManager.modified = true;
                }
        );
    }

    /**
     * Builds a fresh adapter from the annotations on every call. With keepSelection the old
     * selected index is reused if still in range, otherwise the bar is reset. Without it nothing
     * is carried over and the bar is left untouched, so callers select or reset afterwards.
     */
    public void refreshList(boolean keepSelection) {
        int idx = -1;
        if (listAdapter != null && keepSelection) {
            idx = listAdapter.getSelectedPosition();
        }
        // re-generate the list title adapter
        ArrayList<SongEntry> entries = new ArrayList<>();
        for (SetlistItem item : editorManager.song.annotations) {
            entries.add(
                    new SongEntry(
                            item.getDisplayTitle(),
                            item.getFilePath(),
                            null,
                            false,
                            false
                    )
            );
        }
        listAdapter = new TitleCaptionAdapter(
                editorManager.activity,
                entries,
                true,
                false
        );
        if (keepSelection) {
            if (idx >= 0 && idx < listAdapter.getCount()) {
                listAdapter.setSelectedPosition(idx);
            } else {
                resetRangeSeekBar();
            }
        }
        fileList.setAdapter(listAdapter);
    }
}
