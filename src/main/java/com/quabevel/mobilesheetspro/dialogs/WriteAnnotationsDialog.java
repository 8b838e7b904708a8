/*
 * Confirms writing annotations, and optionally page order, cropping and rotation, for the entry at
 * docIndex of a Song. setupContent picks one of three setups from the entry type. Text or ChordPro
 * entries hide the options and show a warning. Other non-PDF entries get the image option list
 * (imageMode). PDFs get the full list and an immediate duplicate scan. updateOptions recomputes
 * which boxes and warnings show for each spinner choice. Choices live in the "export_settings"
 * preferences, saved on both OK and cancel, and onOk maps the image index onto the PDF numbering
 * before calling back.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class WriteAnnotationsDialog extends DialogBase {

    Spinner writeToSpinner;

    CheckBox replacePageOrderBox;
    CheckBox saveCroppingBox;
    CheckBox saveRotationBox;

    TextView warningView;

    int docIndex;
    Song document;

    WriteAnnotationsCallback listener;

    /**
     * Set only by checkDuplicatePages and never cleared, so once true it stays true for the
     * dialog's life.
     */
    boolean duplicatePagesFound = false;
    /**
     * Lets updateOptions run the scan lazily when setupContent skipped it.
     */
    boolean duplicatesChecked = false;

    /**
     * True when the spinner holds the image option list, where the write option is index 1 instead
     * of 2.
     */
    boolean imageMode = false;

    public WriteAnnotationsDialog(Context context, Song document, int docIndex, WriteAnnotationsCallback listener) {
        super(context, LayoutIds.write_annotations_dialog);
        this.listener = listener;
        this.docIndex = docIndex;
        this.document = document;
    }

    /**
     * True only when every handle is a PDF; an empty song list also yields true.
     */
    protected boolean allPagesAnnotatable() {
        for (PdfHandle pdf : document.songs) {
            if (!pdf.isPdf())
                return false;
        }

        return true;
    }

    protected void checkAllDuplicates() {
        // Marked before scanning, so updateOptions never repeats the scan even when nothing was
        // found.
        duplicatesChecked = true;
        for (PdfHandle pdf : document.songs) {
            if (!pdf.isPdf())
                continue;

            checkDuplicatePages(pdf);
            // Stops at the first handle that trips the flag, and later handles are not scanned.
            if (duplicatePagesFound) {
                return;
            }
        }
    }

    protected void loadPreferences() {
        SharedPreferences sp = context.getSharedPreferences("export_settings", Context.MODE_PRIVATE);
        replacePageOrderBox.setChecked(sp.getBoolean("save_page_order", false));
        saveCroppingBox.setChecked(sp.getBoolean("save_cropping", false));
        saveRotationBox.setChecked(sp.getBoolean("save_rotation", false));
        // Defaults to index 1. A stored index beyond the list now in the spinner, e.g. one saved
        // while another list was shown, falls back to 0.
        int prefWriteTo = sp.getInt("write_to", 1);
        if (prefWriteTo < writeToSpinner.getCount()) {
            writeToSpinner.setSelection(prefWriteTo, true);
        } else {
            writeToSpinner.setSelection(0, true);
        }
    }

    protected void savePreferences() {
        SharedPreferences sp = context.getSharedPreferences("export_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("save_page_order", replacePageOrderBox.isChecked());
        ed.putBoolean("save_cropping", saveCroppingBox.isChecked());
        ed.putBoolean("save_rotation", saveRotationBox.isChecked());
        ed.putInt("write_to", writeToSpinner.getSelectedItemPosition());
        AppUtils.applyPreferences(ed);
    }

    /**
     * True when at least one handle is a PDF; false for an empty list.
     */
    protected boolean hasWritablePages() {
        for (PdfHandle pdf : document.songs) {
            if (pdf.isPdf())
                return true;
        }

        return false;
    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        replacePageOrderBox = v.findViewById(ViewIds.cbReplacePageOrder);
        saveCroppingBox = v.findViewById(ViewIds.cbSaveCropping);
        saveRotationBox = v.findViewById(ViewIds.cbSaveRotation);
        writeToSpinner = v.findViewById(ViewIds.spinnerWriteAnn);
        warningView = v.findViewById(ViewIds.tvWriteWarning);

        // The entry at docIndex decides the message wording and which of the three setups below
        // applies.
        final Entry item = document.getSongAt(docIndex);

        TextView msgView = v.findViewById(ViewIds.msg);
        msgView.setText((item.isTextFile() ||
                        item.isChordProFile()) ?
                context.getString(StringResourceIds.confirm_convert_text_pdf, item.getFileName()) :
                context.getString(StringResourceIds.confirm_write_annotations_msg, item.getFileName()));

        if (item.isTextFile() || item.isChordProFile()) {
            // hide the option layout and show the warning
            warningView.setVisibility(View.VISIBLE);
            v.findViewById(ViewIds.layoutWriteAnn).setVisibility(View.GONE);
        } else if (!item.isPdf()) {
            ArrayAdapter<?> adapter = new ArrayAdapter<>(writeToSpinner.getContext(), LayoutIds.ms_spinner_item,
                    context.getResources().getStringArray(ResourceIds.writeAnnOptionsImg));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            writeToSpinner.setAdapter(adapter);
            imageMode = true;
        } else {
            // hide these options if we know all pages can be annotated (without errors)
            if (allPagesAnnotatable()) {
                saveCroppingBox.setVisibility(View.GONE);
                saveRotationBox.setVisibility(View.GONE);
            }
            ArrayAdapter<?> adapter = new ArrayAdapter<>(writeToSpinner.getContext(), LayoutIds.ms_spinner_item,
                    context.getResources().getStringArray(ResourceIds.writeAnnOptions));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            writeToSpinner.setAdapter(adapter);

            // Only the PDF branch scans up front; the other branches leave it to updateOptions.
            checkAllDuplicates();
        }

        // Loaded after the adapter is set, so the saved index is checked against the list actually
        // shown.
        loadPreferences();

        // Checking the box always hides the warning; unchecking shows the duplicate-page warning
        // only when duplicates were found.
        replacePageOrderBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                warningView.setVisibility(View.GONE);
            } else {
                if (duplicatePagesFound) {
                    warningView.setText(context.getString(StringResourceIds.warningAnnDupPage));
                    warningView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Initial warning state for the restored selection: shown only when duplicates exist, the
        // write option is selected and page order is not being replaced.
        if (hasWritablePages()) {
            if (duplicatePagesFound &&
                    isWriteOptionSelected(writeToSpinner.getSelectedItemPosition()) &&
                    !replacePageOrderBox.isChecked()) {
                warningView.setVisibility(View.VISIBLE);
            } else {
                if (warningView.getVisibility() != View.GONE)
                    warningView.setVisibility(View.GONE);
            }
        }

        // Attached after the saved selection is restored; updateOptions is then called directly
        // for that first selection.
        writeToSpinner.setOnItemSelectedListener(new WriteOptionSelectedListener(this));

        updateOptions(writeToSpinner.getSelectedItemPosition());
    }

    // the write option sits at a different index when only image options are offered
    protected boolean isWriteOptionSelected(int selection) {
        // && binds tighter than ||; e.g. selection 1 is the write option only in imageMode, and
        // selection 2 only outside it.
        return imageMode && selection == 1 ||
                !imageMode && selection == 2;
    }

    protected void updateOptions(int selection) {
        boolean isWriteOptionSelected = isWriteOptionSelected(selection);

        // check duplicates (if necessary)
        if (!duplicatesChecked && isWriteOptionSelected) {
            // Image entries reach here without a prior scan, so their first write selection
            // triggers it.
            checkAllDuplicates();
        }

        // update the warning text visibility
        if (duplicatePagesFound &&
                isWriteOptionSelected &&
                !replacePageOrderBox.isChecked()) {
            warningView.setVisibility(View.VISIBLE);
        } else if (!document.getSongAt(docIndex).isTextFile() &&
                !document.getSongAt(docIndex).isChordProFile()) {
            // Reached only for entries that are neither text nor ChordPro, so this method never
            // hides their warning.
            if (warningView.getVisibility() != View.GONE) {
                warningView.setVisibility(View.GONE);
            }
        }

        // the replace box should only be shown if there is an option to write something (and there are writable pages)
        replacePageOrderBox.setVisibility(selection > 0 && hasWritablePages()
                ? View.VISIBLE
                : View.GONE);

        // set the visibility of the cropping and rotation boxes
        final Entry item = document.getSongAt(docIndex);
        // Shown when some handle is not a PDF and either the write option is chosen or the entry
        // itself is not a PDF, never for text or ChordPro entries. This overrides the hiding done
        // in setupContent on every call.
        if ((!allPagesAnnotatable() && (isWriteOptionSelected || !item.isPdf())) &&
                !item.isTextFile()
                && !item.isChordProFile()) {
            saveCroppingBox.setVisibility(View.VISIBLE);
            saveRotationBox.setVisibility(View.VISIBLE);
        } else {
            saveCroppingBox.setVisibility(View.GONE);
            saveRotationBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.confirm_write_annotations_title);
    }

    /**
     * Preferences are saved on cancel as well, so the last choices reappear next time.
     */
    @Override
    protected void onCancel() {
        // save the preferences
        savePreferences();
    }

    @Override
    protected void onOk() {
        // save the preferences
        savePreferences();

        // call the listener
        if (listener != null) {
            int selection = writeToSpinner.getSelectedItemPosition();

            // convert the image mode into what the listener expects for the selection
            if (imageMode && selection == 1) {
                // E.g. image index 1 becomes 2, so the listener always sees 2 for writing; index 0
                // is unchanged.
                ++selection;
            }

            // Page reordering is requested only for a non-zero selection; the cropping and
            // rotation flags are passed as checked even when their boxes are hidden.
            listener.onWriteOptionsChosen(selection,
                    (selection > 0) && replacePageOrderBox.isChecked(),
                    docIndex,
                    saveCroppingBox.isChecked(),
                    saveRotationBox.isChecked());
        }
    }

    protected void checkDuplicatePages(PdfHandle pdf) {
        // Records each value returned by getPageRotation in a SparseBooleanArray and sets
        // duplicatePagesFound at the first repeat; e.g. values a, b, a trip it on the third page.
        final int test = pdf.getPageCount();
        SparseBooleanArray countRotation = new SparseBooleanArray();
        for (int i = 0; i < test; ++i) {
            final int rot = pdf.getPageRotation(i);
            if (countRotation.get(rot)) {
                duplicatePagesFound = true;
                break;
            } else {
                countRotation.put(rot, true);
            }
        }
    }

    public interface WriteAnnotationsCallback {
        void onWriteOptionsChosen(int writeOption, boolean reorderPages, int docIndex,
                                  boolean saveCropping, boolean saveRotation);
    }
}
