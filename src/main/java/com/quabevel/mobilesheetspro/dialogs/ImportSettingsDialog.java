/*
 * Collects import options for one or more files and hands them to an ImportCallback. setupContent
 * builds the metadata inputs, restores saved choices from the "import_settings" preferences and
 * suggests a title. onOk gathers every metadata list and the spinner and checkbox states into one
 * onImportRequested call, while cancelling reports onSettingsChanged instead. Checkbox and spinner
 * changes are written to the preferences at once, so they persist whether or not the import goes
 * ahead.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.chordpro.ChordProDocument;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.chordpro.encoding.EncodingDetector;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.database.SongFieldLists;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.FileImporter;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.activities.SongMetadataFields;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;

import java.io.File;
import java.util.List;

public class ImportSettingsDialog extends DialogBase implements CompoundButton.OnCheckedChangeListener {

    /**
     * May be null, in which case OK and cancel send nothing.
     */
    final ImportCallback callback;
    /**
     * Must hold at least one path, since applyTitleDefaults reads the first one without a check.
     */
    final List<String> filePaths;
    final CoreApplication importOptions;
    ClearableEditText titleEdit;
    CheckBox loadEditorCheck;
    CheckBox autoCropCheck;
    Spinner duplicateSpinner;
    Spinner titleTypeSpinner;
    View rootView;
    View titleLayout;
    View duplicateLayout;
    /**
     * Created in the constructor, but its views only exist after initViews runs in setupContent.
     */
    SongMetadataFields itemLists;
    /**
     * Mirrors the auto-crop checkbox and its preference; onOk sends this field, not the checkbox
     * state.
     */
    boolean autoCrop = false;
    boolean loadEditorAfter = false;
    boolean replaceExisting = false;
    TextView customGroupLabel = null;
    View titleRowLayout = null;
    /**
     * Set by setDuplicateMode or hideSongTypeOptions and read once in setupContent, so a call made
     * after that point does not hide the rows.
     */
    boolean duplicateFileMode = false;

    public ImportSettingsDialog(Context context, CoreApplication importOptions, ImportCallback callback, List<String> filePaths) {
        super(context, LayoutIds.import_settings_dialog);
        this.callback = callback;
        this.filePaths = filePaths;
        this.importOptions = importOptions;

        this.itemLists = new ImportMetadataFields(this, this.context, importOptions);
    }

    void applyTitleDefaults() {
        // This is also the source of the suggested title, which is taken from the first path only.
        final String baseTitle = FileUtils.getFileName(filePaths.get(0));

        // check if all the files are the same to decide whether we should display the title layout
        String firstFileName = baseTitle;
        int firstType = -1;
        int pdfCount = 0;
        // Becomes true once a type-0 file is counted; after that, each further file must pass the
        // name check below.
        boolean hasNonImg = false;
        for (final String fileName : filePaths) {
            String currentFileName = FileUtils.getFileName(fileName);
            // The type comes from the file name alone, via Entry.getFileType.
            int type = Entry.getFileType(currentFileName);
            if (type == -1) {
                // Files of type -1 are skipped entirely and are not counted.
                continue;
            }
            if ((type == 3 || type == 2) && filePaths.size() == 1) {
                // a single file of type 2 or 3 is not auto-cropped
                autoCropCheck.setVisibility(View.GONE);
                if (ChordSettings.useFieldsSongs) {
                    // The single file is laid out with the detected encoding, or with index 0 when
                    // detection returns null. Type 3 gets an empty document instead of loading the
                    // file.
                    String encoding = EncodingDetector.detectEncoding(fileName);
                    int encodingIndex;
                    if (encoding != null) {
                        encodingIndex = ChordSettings.getEncodingIndex(encoding);
                    } else {
                        encodingIndex = 0;
                    }
                    TextPageLoader doc;
                    if (type == 2) {
                        doc = ChordProDocument.load(context, new File(fileName), encodingIndex);
                    } else {
                        doc = new ChordProDocument(context);
                    }
                    // check that the block count is greater 0
                    if (doc.layoutDocument(new PdfHandle(fileName, 1, type, "1-1"), 1920, 1200)) {
                        // When the laid-out document has titles, the title layout is hidden and
                        // the method returns before any title is suggested.
                        if (doc.getLayout().titles.size() > 0) {
                            // don't display a title layout
                            titleLayout.setVisibility(View.GONE);
                            loadEditorCheck.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                }

            }
            // The first known type is recorded here; a later file of a different type returns
            // early and leaves the title row as it was.
            if (firstType == -1)
                firstType = type;
            else if (firstType != type)
                return; // if we get here, then there are multiple types and we don't want to show the controls
            // Once a type-0 file has been counted, each later file needs joinImportedImages
            // switched on and namesSimilar(..., 3) to hold against the first file's name.
            // Otherwise no title is suggested.
            if (hasNonImg && (!LibrarySettings.joinImportedImages || !FileImporter.namesSimilar(currentFileName, firstFileName, 3))) {
                return;
            }
            hasNonImg = (hasNonImg || type == 0);
            // Counts only the files that passed every check above.
            ++pdfCount;
        }
        // several files only get a suggested title when they are all of type 0
        if (firstType != 0 && pdfCount > 1) {
            // For example, two type-2 files give firstType 2 and pdfCount 2 and return here. Two
            // similar type-0 files with joinImportedImages switched on go on to get a title.
            return;
        } else if (firstType == -1) {
            // Reached when every file had type -1.
            return;
        }

        // if all the files are the same type, pre-populate the title and show the layout
        String title = baseTitle;
        final int titleType = titleTypeSpinner.getSelectedItemPosition();
        // Title type 0 formats the name with formatDisplayName; any other choice only drops the
        // last extension. For example, "song.v2.pdf" becomes "song.v2", and a name with no period
        // stays as it is.
        if (titleType == 0) {
            title = AppUtils.formatDisplayName(title, false);
        } else {
            final int lastPeriod = title.lastIndexOf('.');
            if (lastPeriod >= 0) {
                title = title.substring(0, lastPeriod);
            }
        }
        // Only this path shows the title row, and onOk sends the title and the editor flag only
        // while that row is visible.
        titleRowLayout.setVisibility(View.VISIBLE);
        titleEdit.setText(title);
        loadEditorCheck.setVisibility(View.VISIBLE);
    }

    public void setDuplicateMode() {
        // Sets the same flag as hideSongTypeOptions and must be called before setupContent runs to
        // take effect.
        duplicateFileMode = true;
    }

    @Override
    protected void setupContent(final View view, AlertDialog.Builder builder) {
        rootView = view;
        builder.setCancelable(true);

        // Runs before any of the input fields are touched below.
        itemLists.initViews(view);
        itemLists.sourceTypesInput.getInputView().getItemLayout().setUseAvailableWidth(true);
        itemLists.keysInput.getInputView().getItemLayout().setUseAvailableWidth(true);
        itemLists.artistsInput.getInputView().getItemLayout().setUseAvailableWidth(true);
        itemLists.albumsInput.getInputView().getItemLayout().setUseAvailableWidth(true);
        itemLists.genresInput.getInputView().getItemLayout().setUseAvailableWidth(true);
        itemLists.composersInput.getInputView().getItemLayout().setUseAvailableWidth(true);
        itemLists.signaturesInput.getInputView().getItemLayout().setUseAvailableWidth(true);
        itemLists.setlistsInput.getInputView().getItemLayout().setUseAvailableWidth(true);
        itemLists.collectionsInput.getInputView().getItemLayout().setUseAvailableWidth(true);
        itemLists.customGroupsInput.getInputView().getItemLayout().setUseAvailableWidth(true);
        itemLists.yearsInput.getInputView().getItemLayout().setUseAvailableWidth(true);

        titleEdit = (ClearableEditText) view.findViewById(ViewIds.titleEdit);
        loadEditorCheck = (CheckBox) view.findViewById(ViewIds.checkLoadEditor);
        autoCropCheck = (CheckBox) view.findViewById(ViewIds.checkAutoCrop);
        duplicateSpinner = (Spinner) view.findViewById(ViewIds.spinnerDuplicateBehavior);
        titleTypeSpinner = (Spinner) view.findViewById(ViewIds.titleTypeSpinner);
        customGroupLabel = (TextView) view.findViewById(ViewIds.songCustomGroupLabel);
        titleRowLayout = view.findViewById(ViewIds.songTitleLayout);
        titleLayout = view.findViewById(ViewIds.titleLayout);
        final SharedPreferences prefs;

        // Both spinners are filled before their saved positions are selected, because selecting a
        // position needs the items to be present.
        ViewUtils.populateSpinner(context, titleTypeSpinner, ResourceIds.title_options);
        ViewUtils.populateSpinner(context, duplicateSpinner, ResourceIds.duplicate_behaviors);

        customGroupLabel.setText(LibrarySettings.customGroupName);

        // hideSongTypeOptions has to be called before setupContent for these rows to be hidden.
        if (duplicateFileMode) {
            // duplicateLayout is looked up only in this mode.
            duplicateLayout = view.findViewById(ViewIds.duplicateFileLayout);
            titleLayout.setVisibility(View.GONE);
            autoCropCheck.setVisibility(View.GONE);
            duplicateLayout.setVisibility(View.GONE);
        }

        prefs = context.getSharedPreferences("import_settings", Context.MODE_PRIVATE);
        autoCrop = prefs.getBoolean("auto_crop", false);
        final int titleType = prefs.getInt("title_type", 0);
        // Position 0 is skipped because it is already the spinner's starting selection.
        if (titleType != 0) {
            titleTypeSpinner.setSelection(titleType, true);
        }
        // The duplicate behaviour defaults to position 1 when nothing has been saved.
        int duplicateBehavior = prefs.getInt("duplicate_file_behavior", 1);
        duplicateSpinner.setSelection(duplicateBehavior, true);
        loadEditorCheck.setChecked(prefs.getBoolean("load_editor_after", false));
        // Both checkboxes receive their saved states before their listeners are attached, so
        // restoring them does not write the preferences back.
        autoCropCheck.setChecked(autoCrop);
        autoCropCheck.setOnCheckedChangeListener(this);
        titleTypeSpinner.setOnItemSelectedListener(new TitleTypeSpinnerListener(this));
        duplicateSpinner.setOnItemSelectedListener(new DuplicateBehaviorListener(this));
        loadEditorCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // update the preferences
            SharedPreferences.Editor editor = context.getSharedPreferences("import_settings", Context.MODE_PRIVATE).edit();
            editor.putBoolean("load_editor_after", isChecked);
            AppUtils.applyPreferences(editor);
        });

        itemLists.populateInputs();

        // Runs after the title type spinner is restored, because the suggested title is formatted
        // according to its position.
        applyTitleDefaults();

        // When capitalising each word is switched off, the title field takes the input type that
        // updateInputType returns for the metadata fields.
        if (!LibrarySettings.capitalizeEachWord) {
            int textType = itemLists.updateInputType();
            titleEdit.setInputType(textType);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only the auto-crop box reports here; the load-editor box has its own lambda listener.
        if (compoundButton == autoCropCheck) {
            final SharedPreferences prefs =
                    context.getSharedPreferences("import_settings", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();

            // Reads the checkbox rather than b; both hold the new state.
            autoCrop = autoCropCheck.isChecked();
            editor.putBoolean("auto_crop", autoCrop);
            AppUtils.applyPreferences(editor);
        }
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.import_settings_title);
    }

    @Override
    protected void onCancel() {
        if (callback != null) {
            // Sends the replaceExisting and loadEditorAfter fields as they stand; no values are
            // read from the form.
            callback.onSettingsChanged(replaceExisting, loadEditorAfter);
        }
    }

    @Override
    protected void onShown() {
        // set the minimum width to a fraction of the screen width, at most 800dp
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dialog.getWindow() != null) {
            // Landscape uses 55% of the screen width and portrait 80%. For example, 1920 landscape
            // pixels at density 1 give 1056, which is cut to 800; 1080 portrait pixels at density
            // 3 give 864, which is under the 2400 cap.
            float width = dm.widthPixels > dm.heightPixels ? dm.widthPixels * 0.55f : dm.widthPixels * 0.8f;
            if (width > dm.density * 800)
                width = dm.density * 800;
            rootView.setMinimumWidth((int) width);
        }

        // hide the keyboard when the dialog is drawn
        final InputMethodManager imm = (InputMethodManager)
                context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(itemLists.setlistsInput.getInputView().getWindowToken(), 0);
        }
    }

    @Override
    protected void onOk() {
        if (callback != null) {
            // load all of the value from the settings dialog
            final SongFieldLists fieldValues = new SongFieldLists();

            // When loadLists fails, the method returns without calling the callback.
            if (!itemLists.loadLists())
                return;
            // Each metadata list is copied into a fresh SongFieldLists, with albums going to books
            // and source types going to sources.
            fieldValues.keys.addAll(itemLists.keyList);
            fieldValues.artists.addAll(itemLists.artistList);
            fieldValues.composers.addAll(itemLists.composerList);
            fieldValues.years.addAll(itemLists.yearList);
            fieldValues.books.addAll(itemLists.albumList);
            fieldValues.signatures.addAll(itemLists.signatureList);
            fieldValues.setlists.addAll(itemLists.setlistList);
            fieldValues.genres.addAll(itemLists.genreList);
            fieldValues.collections.addAll(itemLists.collectionList);
            fieldValues.sources.addAll(itemLists.sourceTypeList);
            fieldValues.customGroups.addAll(itemLists.customGroupList);

            // is the title visible?
            final boolean showTitle = titleRowLayout.getVisibility() == View.VISIBLE;

            // call the callback with the new values
            callback.onImportRequested(filePaths,
                    titleTypeSpinner.getSelectedItemPosition(),
                    autoCrop,
                    fieldValues,
                    duplicateSpinner.getSelectedItemPosition(),
                    showTitle ? titleEdit.getText().toString() : null,
                    showTitle ? loadEditorCheck.isChecked() : false);
        }
    }

    /** Hides the title, auto-crop and duplicate rows; call before show(). */
    public void hideSongTypeOptions() {
        duplicateFileMode = true;
    }

    /**
     * Adds a list item to the metadata list that matches its type id. Null items and unknown ids
     * are ignored, and an item whose class does not match its id throws ClassCastException at the
     * cast.
     */
    public void addItem(SongList item) {
        if (item == null)
            return;

        switch (item.getTypeId()) {
            case 0:
                itemLists.setlistList.add((Setlist) item);
                break;
            case 1:
                itemLists.collectionList.add((Collection) item);
                break;
            case 2:
                itemLists.artistList.add((Artist) item);
                break;
            case 3:
                itemLists.albumList.add((Book) item);
                break;
            case 4:
                itemLists.genreList.add((Genre) item);
                break;
            case 5:
                itemLists.keyList.add((Key) item);
                break;
            case 6:
                itemLists.customGroupList.add((CustomGroup) item);
                break;
            case 7:
                itemLists.yearList.add((Year) item);
                break;
            case 8:
                itemLists.composerList.add((Composer) item);
                break;
            case 9:
                itemLists.signatureList.add((Signature) item);
                break;
            case 10:
                itemLists.sourceTypeList.add((SourceList) item);
                break;
            default:
                break;
        }
    }

    /**
     * Receives the dialog's result: onImportRequested on OK, with spinner positions for the title
     * type and the duplicate behaviour, or onSettingsChanged on cancel.
     */
    public interface ImportCallback {
        void onImportRequested(List<String> filePaths, int typeTitle, boolean autoCrop, SongFieldLists fieldValues,
                               int duplicateBehavior, String newTitle, boolean loadEditor);

        void onSettingsChanged(boolean replaceExisting, boolean loadEditorAfter);
    }

}
