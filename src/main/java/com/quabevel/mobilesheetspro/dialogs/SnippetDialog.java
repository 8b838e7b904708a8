/*
 * Collects a name, a page range and four options for cutting a snippet out of one PdfHandle of a
 * Song. The constructor wraps the handle in a new PdfHandle and records its start page in the
 * document as insertIndex, along with its page count. setupContent seeds the range with the
 * current page and restores the checkboxes from the "snippet_settings" preferences. Touching the
 * read-only range field opens PageOrderDialog, whose result rewrites the range. onOk hands the
 * document, name, handle, insertIndex and flags to SnippetCallback.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.DocumentLoader;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class SnippetDialog extends DialogBase implements View.OnTouchListener {
    final String title;

    SnippetCallback callback;

    // name and pages
    EditText nameEdit;
    EditText pagesEdit;
    TextView pageCountText;

    // metadata
    CheckBox copyMetadataBox;
    CheckBox copyAnnotationsBox;
    CheckBox loadAfterBox;
    CheckBox editAfterBox;

    /**
     * Page count of the handle at construction, before setupContent applies the one-page range; it
     * is passed to PageOrderDialog unchanged.
     */
    int pageCount = 0;

    PdfHandle pages;
    int pageIndex;

    DocumentLoader previewCache;

    Button positiveButton;

    Song document;

    /**
     * Start page of the source handle within the document, from getSongStartPage; passed straight
     * through to the callback.
     */
    int insertIndex;

    public SnippetDialog(Context context, Song document, PdfHandle song, int pageIndex, String title, SnippetCallback callback) {
        super(context, LayoutIds.snippet_dialog_layout);
        this.title = title;
        this.callback = callback;


        this.document = document;
        pages = new PdfHandle(song);
        this.pageIndex = pageIndex;

        previewCache = new DocumentLoader(context);
        insertIndex = document.getSongStartPage(song);
        pageCount = pages.getPageCount();
    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        // get the controls
        nameEdit = v.findViewById(ViewIds.nameEditText);
        pagesEdit = v.findViewById(ViewIds.pagesEdit);
        pageCountText = v.findViewById(ViewIds.pageCountValue);

        copyMetadataBox = v.findViewById(ViewIds.checkCopyMetadata);
        copyAnnotationsBox = v.findViewById(ViewIds.checkCopyAnnotations);
        loadAfterBox = v.findViewById(ViewIds.checkLoadAfterCreation);
        editAfterBox = v.findViewById(ViewIds.checkEditAfterCreation);

        // setup the controls
        String pageIndexStr = String.valueOf((this.pageIndex + 1));
        // The range string is 1-based and starts as a single page; e.g. pageIndex 2 gives "3-3"
        // with a count label of 1.
        String path = pageIndexStr + "-" + pageIndexStr;
        pagesEdit.setText(path);
        pageCountText.setText("1");
        // The handle gets the same range as the text field, so both start in step.
        pages.setPdfPath(path);

        // get the shared preferences for this dialog
        SharedPreferences share = context.getSharedPreferences("snippet_settings", Context.MODE_PRIVATE);
        // On first use only annotation copying starts checked.
        copyMetadataBox.setChecked(share.getBoolean("copy_metadata", false));
        copyAnnotationsBox.setChecked(share.getBoolean("copy_annotations", true));
        loadAfterBox.setChecked(share.getBoolean("load_after", false));
        editAfterBox.setChecked(share.getBoolean("edit_after", false));

        // the pages browser should be a touch listener
        pagesEdit.setKeyListener(null);
        // With the key listener cleared above, typing cannot change the range; it changes only
        // through PageOrderDialog, opened from onTouch.
        pagesEdit.setOnTouchListener(this);

        // setup the listeners
        copyMetadataBox.setOnCheckedChangeListener(new PrefCheckListener("copy_metadata"));
        // Each box, including the one above, writes its own key the moment it toggles, so the
        // choices persist even if the dialog is cancelled.
        copyAnnotationsBox.setOnCheckedChangeListener(new PrefCheckListener("copy_annotations"));
        loadAfterBox.setOnCheckedChangeListener(new PrefCheckListener("load_after"));
        editAfterBox.setOnCheckedChangeListener(new PrefCheckListener("edit_after"));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only finger-up opens the picker, so one tap creates one PageOrderDialog.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v == pagesEdit) {
                PageOrderDialog pageDialog = new PageOrderDialog(context,
                        pagesEdit.getText().toString(),
                        document, pages, previewCache, pageCount,
                        newPath -> {
                            int oldPageCount = pages.getPageCount();

                            // update the path
                            pages.setPdfPath(newPath);

                            // check the page count
                            int newPageCount = pages.getPageCount();
                            // The count label changes only when the new path yields a different
                            // page count.
                            if (oldPageCount != newPageCount) {
                                pageCountText.setText(String.valueOf(newPageCount));
                            }
                            pagesEdit.setText(newPath);
                            // OK is enabled only while both the range and the name are non-empty;
                            // positiveButton is assigned in onShown.
                            positiveButton.setEnabled(pagesEdit.getText().length() > 0 && nameEdit.getText().length() > 0);
                        });
                pageDialog.show();
            }
        }

        // Returning false leaves the event to the EditText's own handling.
        return false;
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected void onShown() {
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Starts disabled; the watcher is attached before setText, so it observes the prefilled
        // title.
        positiveButton.setEnabled(false);

        nameEdit.addTextChangedListener(new NameTextWatcher(SnippetDialog.this, positiveButton));
        nameEdit.setText(document.title);
        // Selecting the prefilled title lets typing replace it at once.
        nameEdit.selectAll();
    }

    @Override
    protected void onOk() {
        if (callback != null) {
            callback.onSnippetConfirmed(document,
                    nameEdit.getText().toString(),
                    pages,
                    insertIndex,
                    copyMetadataBox.isChecked(),
                    copyAnnotationsBox.isChecked(),
                    loadAfterBox.isChecked(),
                    editAfterBox.isChecked());
        }
    }

    /**
     * Each time its checkbox toggles, writes one boolean under a fixed key into "snippet_settings"
     * through AppUtils.applyPreferences.
     */
    class PrefCheckListener implements CompoundButton.OnCheckedChangeListener {

        String prefKey;

        public PrefCheckListener(String preferenceKey) {
            prefKey = preferenceKey;
        }

        protected void savePreference(String preferenceKey, boolean value) {
            SharedPreferences share = context.getSharedPreferences("snippet_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = share.edit();
            ed.putBoolean(preferenceKey, value);
            AppUtils.applyPreferences(ed);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            savePreference(prefKey, isChecked);
        }
    }

    public interface SnippetCallback {
        void onSnippetConfirmed(Song document, String name,
                                PdfHandle pages, int insertIndex,
                                boolean copyMetadata,
                                boolean copyAnnotations,
                                boolean loadAfterCreation,
                                boolean editAfterCreation);
    }
}
