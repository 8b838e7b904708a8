/*
 * Builds the song editor's fields page once the editor is ready. It finds each view, fills it from
 * editorManager.song and attaches the listeners that record edits. Several inputs live in song
 * members with other names: song ID in rotation, keywords in genre, the two custom fields in
 * subtitle and filePath, difficulty in year, star rating in pageCount and duration in seconds in
 * sortKey. List-style fields such as artists and genres go through an EditorDialogCallbacks helper
 * seeded from editorManager's lists. Tags read from an audio file can add albums, artists,
 * composers, genres and years to those lists and fill an empty duration.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.dialogs.DurationPickerDialog;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.ui.activities.SongMetadataFields;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;
import com.quabevel.mobilesheetspro.ui.common.TagInputController;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Editor page for a song's text, rating, tempo and duration fields. The values go straight into
 * editorManager.song, and changes set editorManager.modified.
 */
public class SongEditorFieldsFragment extends SongEditorFragmentBase implements View.OnClickListener {

    ClearableEditText titleEdit;
    ClearableEditText customSortTitleEdit;
    ClearableEditText songIdEdit;
    ClearableEditText keywordsEdit;
    ClearableEditText customEdit;
    ClearableEditText custom2Edit;
    TintableImageButton findSongIdButton;
    TextView customGroupLabel;

    Spinner difficultySpinner;
    CheckBox starOne, starTwo, starThree, starFour, starFive;
    ClearableEditText temposEdit;
    Button commaButton;
    EditText durationEdit;

    /**
     * Localized screen titles loaded once in onEditorReady.
     */
    String editingTitle, newSongTitle, copyingTitle;

    /**
     * True while setStarRating sets the star boxes itself, so the shared check listener ignores
     * those events.
     */
    boolean updatingChecks;

    /**
     * Starts at 40 and drops to 20 on normal or smaller screens in onEditorReady.
     */
    int sizeLimit = 40;

    /**
     * Created in onEditorReady, so it is null before then; updateInputTypes checks for that.
     */
    SongMetadataFields fieldListHelper;

    @Override
    public void onViewsDestroyed() {
        // Clears the registration made at the start of onEditorReady before the base teardown
        // runs.
        if(editorManager != null)
            editorManager.setEditorFragment(null);

        super.onViewsDestroyed();
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.song_editor_fields_fragment;
    }

    @Override
    public void onClick(View v) {
        // A comma is appended only when the text ends in a digit. "120" becomes "120,", while
        // "120,", "120 " and an empty field are left alone. "," splits to no parts, which the
        // length check skips.
        if (v == commaButton) {
            String s = temposEdit.getText().toString();
            String[] parts = s.split(",");

            if (parts.length > 0) {
                if (parts[parts.length-1].length() > 0 && Character.isDigit(s.charAt(s.length()-1))) {
                    temposEdit.append(",");
                    editorManager.modified = true;
                }
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onEditorReady() {
        // Registering first lets the editor manager reach this fragment while it is set up;
        // onViewsDestroyed clears it.
        editorManager.setEditorFragment(this);

        int size = editorManager.activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            sizeLimit = 20;
        }

        editingTitle = getString(StringResourceIds.editing_title);
        newSongTitle = getString(StringResourceIds.new_song_edit_title);
        copyingTitle = getString(StringResourceIds.copying_title);

        final FragmentActivity edit = getActivity();

        customGroupLabel = rootView.findViewById(ViewIds.songCustomGroupLabel);
        customGroupLabel.setText(LibrarySettings.customGroupName + ":");

        titleEdit = rootView.findViewById(ViewIds.titleEdit);
        customSortTitleEdit = rootView.findViewById(ViewIds.customSortTitleEdit);
        songIdEdit = rootView.findViewById(ViewIds.songIdEdit);
        keywordsEdit = rootView.findViewById(ViewIds.keywordsEdit);
        customEdit = rootView.findViewById(ViewIds.customEdit);
        custom2Edit = rootView.findViewById(ViewIds.custom2Edit);
        findSongIdButton = rootView.findViewById(ViewIds.btnFindSongId);
        // Suggests one more than the highest song ID in the library, read from each song's
        // rotation. IDs 3 and 7 give 8; no songs, or only IDs below 1, give 1.
        findSongIdButton.setOnClickListener(v -> {
            int newId = 1;

            for(Song song : appContext.database.songs) {
                if(song.rotation >= newId) {
                    newId = song.rotation + 1;
                }
            }

            songIdEdit.setText(String.valueOf(newId));
        });

        // The helper's views are initialised, its lists seeded from editorManager, and only then
        // populateInputs fills the inputs.
        fieldListHelper = new EditorDialogCallbacks(this, edit, appContext);
        fieldListHelper.initViews(rootView);

        difficultySpinner = rootView.findViewById(ViewIds.difficultySpinner);
        starOne = rootView.findViewById(ViewIds.starOne);
        starTwo = rootView.findViewById(ViewIds.starTwo);
        starThree = rootView.findViewById(ViewIds.starThree);
        starFour = rootView.findViewById(ViewIds.starFour);
        starFive = rootView.findViewById(ViewIds.starFive);
        temposEdit = rootView.findViewById(ViewIds.temposEdit);
        commaButton = rootView.findViewById(ViewIds.btnComma);
        durationEdit = rootView.findViewById(ViewIds.durationEdit);

        commaButton.setOnClickListener(this);

        fieldListHelper.artistList.addAll(editorManager.artists);
        fieldListHelper.composerList.addAll(editorManager.composers);
        fieldListHelper.albumList.addAll(editorManager.books);
        fieldListHelper.genreList.addAll(editorManager.genres);
        fieldListHelper.sourceTypeList.addAll(editorManager.sourceTypes);
        fieldListHelper.keyList.addAll(editorManager.keys);
        fieldListHelper.signatureList.addAll(editorManager.signatures);
        fieldListHelper.customGroupList.addAll(editorManager.customGroups);
        fieldListHelper.setlistList.addAll(editorManager.setlists);
        fieldListHelper.collectionList.addAll(editorManager.collections);
        fieldListHelper.yearList.addAll(editorManager.years);

        fieldListHelper.populateInputs();

        Song song = editorManager.song;

        // An empty title leaves the field blank; otherwise the cursor is put after the text.
        if (song.title.length() > 0) {
            titleEdit.setText(song.title);
            titleEdit.setSelection(titleEdit.length());
        }

        customSortTitleEdit.setText(song.titleSort);
        songIdEdit.setText(String.valueOf(song.rotation));
        keywordsEdit.setText(song.genre);
        customEdit.setText(song.subtitle);
        custom2Edit.setText(song.filePath);

        // Difficulty 15 is shown as 14
        if (song.year == 15) {
            // The change is made on the song itself, not only in the spinner.
            song.year = 14;
        }
        // The spinner position is song.year, so the item order must match the stored difficulty
        // values.
        difficultySpinner.setSelection(song.year, true);

        // Rating N in pageCount checks stars 1 to N, so 3 checks the first three. These boxes are
        // set before the listener is attached, so no rating events fire.
        starOne.setChecked(song.pageCount >= 1);
        starTwo.setChecked(song.pageCount >= 2);
        starThree.setChecked(song.pageCount >= 3);
        starFour.setChecked(song.pageCount >= 4);
        starFive.setChecked(song.pageCount >= 5);

        temposEdit.setText(song.tempos.join(", "));
        durationEdit.setText(song.getDisplayPath());
        // Removing the key listener stops typing in the field; the duration changes only through
        // the picker set up below.
        durationEdit.setKeyListener(null);
        durationEdit.setFocusable(true);

        // Watchers are added after the fields are filled, so the setText calls above are not seen
        // as edits.
        titleEdit.addTextChangedListener(new TitleChangeListener(this, 500));
        customSortTitleEdit.addTextChangedListener(new SubtitleChangeListener(this, 500));
        songIdEdit.addTextChangedListener(new NumberChangeListener(this, 500));
        keywordsEdit.addTextChangedListener(new FieldTextWatcher(this));
        customEdit.addTextChangedListener(new ComposerTextWatcher(this));
        custom2Edit.addTextChangedListener(new GenreTextWatcher(this));
        difficultySpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));

        CompoundButton.OnCheckedChangeListener ratingListener = (compoundButton, isChecked) -> {
            // Ignore events from programmatic changes
            if (updatingChecks)
                return;

            // Each star passes its own position to setStarRating, which works out the new rating.
            if (compoundButton == starOne)
                setStarRating(1, isChecked);
            else if (compoundButton == starTwo)
                setStarRating(2, isChecked);
            else if (compoundButton == starThree)
                setStarRating(3, isChecked);
            else if (compoundButton == starFour)
                setStarRating(4, isChecked);
            else if (compoundButton == starFive)
                setStarRating(5, isChecked);

            editorManager.modified = true;
        };

        starOne.setOnCheckedChangeListener(ratingListener);
        starTwo.setOnCheckedChangeListener(ratingListener);
        starThree.setOnCheckedChangeListener(ratingListener);
        starFour.setOnCheckedChangeListener(ratingListener);
        starFive.setOnCheckedChangeListener(ratingListener);

        temposEdit.addTextChangedListener(new IntegerListChangeListener(this, 500));

        // The picker opens on touch-up and starts at the current sortKey seconds; returning false
        // lets the touch go on to the view as usual.
        durationEdit.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                new DurationPickerDialog(getActivity(), editorManager.song.sortKey, (view, hours, minutes, seconds) -> {
                    editorManager.song.sortKey = DurationPickerDialog.toSeconds(hours, minutes, seconds);
                    durationEdit.setText(editorManager.song.getDisplayPath());
                    editorManager.modified = true;
                }).show();
            }
            return false;
        });

        // updateInputTypes runs here only when each-word capitalisation is off.
        if(!LibrarySettings.capitalizeEachWord)
            updateInputTypes();

        updateFieldVisibility();
    }

    /**
     * Sets word capitalisation on both title fields and asks the helper to update its own inputs.
     * It uses titleEdit, so it must not run before onEditorReady has found the views.
     */
    public void updateInputTypes() {
        int type = LibrarySettings.capitalizeEachWord ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS : InputType.TYPE_CLASS_TEXT;
        if(fieldListHelper != null)
            fieldListHelper.updateInputType();

        titleEdit.setInputType(type);
        customSortTitleEdit.setInputType(type);
    }

    /**
     * Shows or hides each field's layout by its EditorFields flag, looking views up through the
     * editor activity.
     */
    public void updateFieldVisibility() {
        final SongEditorActivity edit = editorManager.activity;
        setViewVisible(edit, EditorFields.customSort, ViewIds.customSortTitleLayout);
        setViewVisible(edit, EditorFields.songId, ViewIds.songIdLayout);
        setViewVisible(edit, EditorFields.rating, ViewIds.ratingLayout);
        setViewVisible(edit, EditorFields.setlists, ViewIds.setlistLayout);
        setViewVisible(edit, EditorFields.collections, ViewIds.collectionLayout);
        setViewVisible(edit, EditorFields.keys, ViewIds.keyLayout);
        setViewVisible(edit, EditorFields.artists, ViewIds.artistLayout);
        setViewVisible(edit, EditorFields.composers, ViewIds.composerLayout);
        setViewVisible(edit, EditorFields.genres, ViewIds.genreLayout);
        setViewVisible(edit, EditorFields.albums, ViewIds.albumLayout);
        setViewVisible(edit, EditorFields.years, ViewIds.yearLayout);
        setViewVisible(edit, EditorFields.sources, ViewIds.sourceTypeLayout);
        setViewVisible(edit, EditorFields.customGroup, ViewIds.customGroupLayout);
        setViewVisible(edit, EditorFields.signatures, ViewIds.signatureLayout);
        setViewVisible(edit, EditorFields.keywords, ViewIds.keywordsLayout);
        setViewVisible(edit, EditorFields.custom, ViewIds.customLayout);
        setViewVisible(edit, EditorFields.custom2, ViewIds.customLayout2);
        setViewVisible(edit, EditorFields.difficulty, ViewIds.difficultyLayout);
        setViewVisible(edit, EditorFields.tempos, ViewIds.temposLayout);
        setViewVisible(edit, EditorFields.duration, ViewIds.durationLayout);
    }

    /**
     * Does nothing while the fragment has no activity; otherwise shows the missing-title error on
     * the title field and focuses it.
     */
    public void showTitleError() {
        Activity act = getActivity();
        if (act != null) {
            titleEdit.setError(getActivity().getString(StringResourceIds.no_title_err));
            titleEdit.requestFocus();
        }
    }


    @SuppressLint("InlinedApi")
    public void loadMetadataFromFile(String path) {
        FileInputStream fis = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        try {
            SongDatabase db = editorManager.activity.library.database;
            // setDataSource takes the stream's file descriptor, hence the cast. A stream of
            // another type throws a ClassCastException, which the outer catch swallows.
            fis = (FileInputStream) SafFileUtils.openInputStreamByPath(editorManager.activity, path);
            mmr.setDataSource(fis.getFD());

            String albumText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            SongList list;
            if (albumText != null && albumText.length() > 0) {
                list = db.findItemByColumn(Book.schema, albumText, 3);
                if (list == null)
                    list = db.addBook(albumText);

                // If the add call returns null, the song's lists stay unchanged.
                if (list != null) {
                    // The contains check keeps a tag that names an item already on the song from
                    // adding it twice.
                    if(!editorManager.books.contains(list)) {
                        editorManager.books.add((Book)list);
                        // The tag input is rebuilt from the full database list and the song's
                        // chosen list.
                        syncLists(fieldListHelper.albumsInput, db.books, editorManager.books);
                    }
                }
            }

            albumText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (albumText != null && albumText.length() > 0) {
                list = db.findItemByColumn(Artist.schema, albumText, 2);
                if (list == null)
                    list = db.addArtist(albumText);

                if (list != null) {
                    if(!editorManager.artists.contains(list)) {
                        editorManager.artists.add((Artist)list);
                        syncLists(fieldListHelper.artistsInput, db.artists, editorManager.artists);
                    }
                }
            }

            albumText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            if (albumText != null && albumText.length() > 0) {
                list = db.findItemByColumn(Composer.schema, albumText, 8);
                if (list == null)
                    list = db.addComposer(albumText);

                if (list != null) {
                    if(!editorManager.composers.contains(list)) {
                        editorManager.composers.add((Composer)list);
                        syncLists(fieldListHelper.composersInput, db.composers, editorManager.composers);
                    }
                }
            }

            albumText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (albumText != null && albumText.length() > 0) {
                list = db.findItemByColumn(Genre.schema, albumText, 4);
                if (list == null)
                    list = db.addGenre(albumText);

                if (list != null) {
                    if(!editorManager.genres.contains(list)) {
                        editorManager.genres.add((Genre)list);
                        syncLists(fieldListHelper.genresInput, db.genres, editorManager.genres);
                    }
                }
            }

            albumText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (albumText != null && albumText.length() > 0) {
                list = db.findItemByColumn(Year.schema, albumText, 10);
                if (list == null)
                    list = db.addYear(albumText);

                if (list != null) {
                    if(!editorManager.years.contains(list)) {
                        editorManager.years.add((Year)list);
                        syncLists(fieldListHelper.yearsInput, db.years, editorManager.years);
                    }
                }
            }

            // Duration (only if not already set)
            Song song = editorManager.song;
            // Only a duration still at 0 is taken from the file; a set value is kept.
            if (song.sortKey == 0) {
                albumText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (albumText != null && albumText.length() > 0) {
                    try {
                        int duration = Integer.parseInt(albumText);
                        // The tag gives milliseconds, and integer division truncates, so "215400"
                        // becomes 215 seconds. A non-numeric tag is skipped by the inner catch.
                        song.sortKey = duration / 1000;
                        durationEdit.setText(song.getDisplayPath());
                    } catch (Exception e) {
                        // Ignore an invalid duration
                    }
                }
            }
        } catch (Exception e) {
            // Ignore files whose metadata cannot be read
        } finally {
            // Release and close run whether or not reading failed, and their own errors are
            // ignored.
            try {
                mmr.release();
            } catch (IOException e) {
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * The view must exist in the activity's layout, or getVisibility throws. Visibility is set
     * only when it differs.
     */
    protected void setViewVisible(Activity activity, boolean visible, int viewId) {
        int newVis = visible ? View.VISIBLE : View.GONE;
        View view = activity.findViewById(viewId);
        if (view.getVisibility() != newVis)
            view.setVisibility(newVis);
    }


    /**
     * Checking star 4 gives rating 4. Unchecking star 4 at rating 4 gives 3, and unchecking star 2
     * at rating 4 gives 2. updatingChecks stays true while the boxes are reset, so the listener
     * does not run again for those changes.
     */
    protected void setStarRating(int count, boolean checked) {
        updatingChecks = true;
        // Unchecking the star of the current rating lowers the rating by one
        if (!checked && count == editorManager.song.pageCount) {
            count--;
        }

        starOne.setChecked(count >= 1);
        starTwo.setChecked(count >= 2);
        starThree.setChecked(count >= 3);
        starFour.setChecked(count >= 4);
        starFive.setChecked(count >= 5);

        updatingChecks = false;

        editorManager.song.pageCount = count;
    }


    /**
     * Gives the tag input the names of every available item and of the song's chosen items.
     */
    protected <T extends SongList> void syncLists(TagInputController view, ArrayList<T> sourceList, ArrayList<T> targetList) {
        view.setValues(SongMetadataFields.toStringList(sourceList),
                SongMetadataFields.toStringList(targetList));
    }

    /**
     * Refills the custom sort, keyword, both custom and difficulty fields from the given song.
     * Unlike onEditorReady it skips the 15-to-14 difficulty change and leaves title, song ID,
     * rating, tempos and duration untouched.
     */
    public void populateFields(Song song) {
        customSortTitleEdit.setText(song.titleSort);
        keywordsEdit.setText(song.genre);
        customEdit.setText(song.subtitle);
        custom2Edit.setText(song.filePath);
        difficultySpinner.setSelection(song.year, true);
    }

    @Override
    public boolean hasExtraOptions() {
        return false;
    }
}
