package com.quabevel.mobilesheetspro.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.R;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;

/**
 * Edits chosen fields of several songs at once (request 124, extra "song_ids"). Each plain field
 * has a check box that its watcher ticks on an edit; the group inputs share modifyCheckBox. Only
 * ticked fields are written to each song.
 */
public class BatchEditActivity extends AppCompatActivity {
    static final int[] FIELD_IDS = {ViewIds.keywordsEdit, ViewIds.difficultySpinner, ViewIds.customEdit,
            ViewIds.custom2Edit, ViewIds.durationEdit, ViewIds.temposEdit, ViewIds.songIdEdit, 0,
            ViewIds.customSortTitleEdit, ViewIds.titleEdit};
    static final int[] CHECK_IDS = {ViewIds.checkKeywords, ViewIds.checkDifficulty, ViewIds.checkCustom,
            ViewIds.checkCustom2, ViewIds.checkDuration, ViewIds.checkTempos, ViewIds.checkSongId, 0,
            ViewIds.checkCustomSort, ViewIds.checkUpdateTitle};

    CoreApplication app;
    final ArrayList<Song> songs = new ArrayList<>();
    final CheckBox[] fieldChecks = new CheckBox[FIELD_IDS.length];
    BatchEditStateListener fields;
    /** Holds the groups that all the songs shared when the screen opened. */
    BatchEditStateListener shared;
    CheckBox modifyCheckBox;
    int defaultTextColor;
    boolean fieldHighlighted = false;
    boolean fieldsModified = false;
    boolean collectionsModified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CoreApplication) getApplicationContext();
        int[] ids = getIntent().getIntArrayExtra("song_ids");
        if (app.database != null && ids != null) {
            for (int id : ids) {
                Song song = app.database.getSongById(id);
                if (song != null) {
                    // Loads the song's details (metronome, tempos...) that the save writes back, as the song editor does
                    app.database.loadSongData(song);
                    songs.add(song);
                }
            }
        }
        // Nothing to edit: refuse the request
        if (songs.isEmpty()) {
            AppUtils.showToast(this, getString(StringResourceIds.no_song_found), Toast.LENGTH_SHORT);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setTitle(getString(StringResourceIds.batch_edit_activity_name));
        setContentView(R.layout.batch_edit_activity);
        View root = findViewById(ViewIds.batchScrollView);

        TextWatcher[] watchers = {new FieldWatcher0(this), null, new FieldWatcher2(this), new FieldWatcher3(this),
                new FieldWatcher4(this), new FieldWatcher5(this), new FieldWatcher6(this), null,
                new FieldWatcher8(this), new FieldWatcher9(this)};
        for (int i = 0; i < FIELD_IDS.length; i++) {
            if (CHECK_IDS[i] != 0)
                fieldChecks[i] = findViewById(CHECK_IDS[i]);
            if (watchers[i] != null)
                ((EditText) findViewById(FIELD_IDS[i])).addTextChangedListener(watchers[i]);
        }
        Spinner difficulty = findViewById(ViewIds.difficultySpinner);
        com.quabevel.mobilesheetspro.storage.ViewUtils.populateSpinner(this, difficulty, R.array.difficulties);
        difficulty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean first = true;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call comes from the layout pass, not from the user
                if (!first)
                    onFieldChanged(1);
                first = false;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        modifyCheckBox = findViewById(ViewIds.checkApplyAll);
        defaultTextColor = modifyCheckBox.getCurrentTextColor();
        fields = new BatchEditStateListener(this, this, app);
        fields.initViews(root);
        shared = new BatchEditStateListener(this, this, app);
        // The inputs start with the groups that all the songs share
        fields.albumList = new ArrayList<>(shared.albumList = common(s -> s.books));
        fields.artistList = new ArrayList<>(shared.artistList = common(s -> s.artists));
        fields.genreList = new ArrayList<>(shared.genreList = common(s -> s.genres));
        fields.composerList = new ArrayList<>(shared.composerList = common(s -> s.composers));
        fields.customGroupList = new ArrayList<>(shared.customGroupList = common(s -> s.customGroups));
        fields.keyList = new ArrayList<>(shared.keyList = common(s -> s.keys));
        fields.signatureList = new ArrayList<>(shared.signatureList = common(s -> s.signatures));
        fields.sourceTypeList = new ArrayList<>(shared.sourceTypeList = common(s -> s.sourceTypes));
        fields.yearList = new ArrayList<>(shared.yearList = common(s -> s.years));
        fields.collectionList = new ArrayList<>(shared.collectionList = common(s -> s.collections));
        fields.populateInputs();
        fields.updateInputType();
        BatchEditCheckListener groupWatcher = new BatchEditCheckListener(this, 300);
        for (com.quabevel.mobilesheetspro.ui.common.TagInputController input : inputs())
            input.getEditText().addTextChangedListener(groupWatcher);
    }

    com.quabevel.mobilesheetspro.ui.common.TagInputController[] inputs() {
        return new com.quabevel.mobilesheetspro.ui.common.TagInputController[]{fields.artistsInput,
                fields.albumsInput, fields.composersInput, fields.genresInput, fields.sourceTypesInput,
                fields.keysInput, fields.signaturesInput, fields.customGroupsInput, fields.setlistsInput,
                fields.collectionsInput, fields.yearsInput};
    }

    /** A plain field was edited: tick its check box so that it is applied. */
    void onFieldChanged(int index) {
        if (fieldChecks[index] != null)
            fieldChecks[index].setChecked(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuResources.ab_batch_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.ab_save) {
            save();
            return true;
        } else if (item.getItemId() == ViewIds.ab_cancel) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    boolean isChecked(int index) {
        return fieldChecks[index] != null && fieldChecks[index].isChecked();
    }

    String text(int index) {
        return ((EditText) findViewById(FIELD_IDS[index])).getText().toString();
    }

    /** Writes the ticked fields into every song, and the groups when modifyCheckBox is ticked. */
    void save() {
        if (fieldsModified && !modifyCheckBox.isChecked()) {
            // Group edits that are not ticked would be lost: point at the check box first
            modifyCheckBox.setTextColor(0xffff0000);
            fieldHighlighted = true;
            fieldsModified = false;
            return;
        }
        boolean groups = modifyCheckBox.isChecked();
        if (groups && !fields.loadLists())
            return;
        final SongDatabase db = app.database;
        final ProgressDialog pd = ProgressDialog.show(this, getString(StringResourceIds.batch_edit_activity_name),
                getString(StringResourceIds.song_edit_progress_message), true, false);
        boolean ok = true;
        for (Song original : songs) {
            Song song = new Song();
            song.copyFrom(original);
            if (isChecked(0)) song.genre = text(0);
            if (isChecked(1)) song.year = ((Spinner) findViewById(FIELD_IDS[1])).getSelectedItemPosition();
            if (isChecked(2)) song.subtitle = text(2);
            if (isChecked(3)) song.filePath = text(3);
            if (isChecked(4)) song.sortKey = AppUtils.parseIntOrDefault(text(4), 0);
            if (isChecked(5)) {
                song.tempos = new com.quabevel.mobilesheetspro.storage.IntList();
                for (String t : text(5).split(","))
                    if (t.trim().length() > 0)
                        song.tempos.add(AppUtils.parseIntOrDefault(t.trim(), 0));
            }
            if (isChecked(6)) song.rotation = AppUtils.parseIntOrDefault(text(6), 0);
            if (isChecked(8)) song.titleSort = text(8);
            if (isChecked(9)) song.title = text(9);
            // A song keeps its own groups; the shared ones are replaced by the inputs' groups
            boolean saved = db.updateSongFields(song, original,
                    merge(original.books, shared.albumList, fields.albumList, groups),
                    merge(original.artists, shared.artistList, fields.artistList, groups),
                    merge(original.genres, shared.genreList, fields.genreList, groups),
                    merge(original.composers, shared.composerList, fields.composerList, groups),
                    merge(original.customGroups, shared.customGroupList, fields.customGroupList, groups),
                    merge(original.keys, shared.keyList, fields.keyList, groups),
                    merge(original.signatures, shared.signatureList, fields.signatureList, groups),
                    merge(original.sourceTypes, shared.sourceTypeList, fields.sourceTypeList, groups),
                    merge(original.years, shared.yearList, fields.yearList, groups),
                    merge(original.collections, shared.collectionList, fields.collectionList, groups), false);
            ok &= saved;
            if (saved)
                original.copyFrom(song);
        }
        if (groups && !fields.setlistList.isEmpty()) {
            for (com.quabevel.mobilesheetspro.database.Setlist setlist : fields.setlistList) {
                for (Song song : songs)
                    if (!setlist.songs.contains(song))
                        db.addAttachmentTo(setlist, song);
            }
        }
        AppUtils.dismissSafely(pd);
        if (!ok) {
            AppUtils.showMessageDialog(this, getString(StringResourceIds.db_update_failed));
            return;
        }
        Intent result = new Intent();
        result.putExtra("collections_changed", collectionsModified);
        result.putExtra("something_changed", true);
        setResult(RESULT_OK, result);
        finish();
    }

    /** The groups that every song holds. */
    <T> ArrayList<T> common(java.util.function.Function<Song, T[]> groups) {
        ArrayList<T> ret = null;
        for (Song song : songs) {
            ArrayList<T> own = new ArrayList<>();
            if (groups.apply(song) != null)
                java.util.Collections.addAll(own, groups.apply(song));
            if (ret == null)
                ret = own;
            else
                ret.retainAll(own);
        }
        return ret;
    }

    /** The song's groups, less the shared ones and plus the chosen ones when the groups are applied. */
    static <T> ArrayList<T> merge(T[] own, ArrayList<T> shared, ArrayList<T> chosen, boolean apply) {
        ArrayList<T> ret = new ArrayList<>();
        if (own != null)
            java.util.Collections.addAll(ret, own);
        if (apply) {
            ret.removeAll(shared);
            for (T item : chosen)
                if (!ret.contains(item))
                    ret.add(item);
        }
        return ret;
    }
}
