/*
 * Shows export options for a set of songs and reports the result as an ExportSettings to an
 * ExportOptionsListener. The options are page order, cropping, rotation, annotations, join, audio,
 * draw-behind and iOS, shown with the target path and file name. setupContent binds the views,
 * wires visibility rules between checkboxes and restores their states from the "export_settings"
 * preferences; onOk and onCancel both save them back. onOk copies the checkboxes and name into the
 * shared settings object. It then reports at once for a joined export, or runs confirmOverwrite,
 * which checks every file the export would write under path and asks before replacing any that
 * exist.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Represents options for exporting a document.
 */
public class ExportOptionsDialog extends DialogBase {
    /**
     * Result handed to the listener. There is one instance per dialog, filled in by the
     * constructor and onOk and passed to onSelected by reference.
     */
    public static class ExportSettings {
        public boolean pageOrder = false;
        public boolean cropping = false;
        public boolean rotation = false;
        public boolean annotations = false;
        public boolean joinFiles = false;
        public boolean exportAudio = false;
        public boolean drawBehind = false;
        public boolean iosCompatible = false;
        /**
         * Set by onOk only for a multi-file export whose name was edited; confirmOverwrite then
         * checks each file under the typed name.
         */
        public boolean fileNameChanged = false;
        public String fileName;
        public String path;
    }

    public interface ExportOptionsListener {
        void onSelected(ExportSettings settings);
    }

    ExportOptionsListener listener;
    String title;
    /**
     * When false, the join option is hidden, so joinFiles can never be chosen.
     */
    boolean singleFile;

    TextView nameText;
    TextView pathText;
    TextView warningText;	
    View nameLayout;

    CheckBox pageOrderCheck;
    CheckBox cropCheck;
    CheckBox rotateCheck;
    CheckBox annotationsCheck;
    CheckBox joinCheck;
    CheckBox audioCheck;
    CheckBox drawBehindCheck;
    CheckBox iosCheck;
    TextView highlightWarning;

    ArrayList<Song> documents;
    ExportSettings settings = new ExportSettings();
    /**
     * Becomes true once any document has a locked song; its only effect is to show warningText.
     */
    boolean hasWarning = false;

    public ExportOptionsDialog(Context context, String title, boolean singleFile, String initFileName, String path, ArrayList<Song> documents, ExportOptionsListener listener) {
        super(context, LayoutIds.export_options_dialog);
        this.title = title;
        this.listener = listener;
        this.singleFile = singleFile;
        this.documents = documents;
        this.settings.fileName = initFileName;
        this.settings.path = path;
    }

    /**
     * Reports settings to the listener, asking first when any target file already exists. For each
     * handle of each document it builds the export name with FileUtils.getExportName and tests it
     * under path. Existing files are listed under a heading, one absolute path per line. If there
     * are matches, Yes reports and No just closes the question without reporting; with no matches
     * it reports at once.
     */
    @SuppressLint("InflateParams")
    protected void confirmOverwrite() {
        // no overwrite check when exporting to the cache folder
        if (this.settings.path.startsWith(FileUtils.getCacheDirPath(this.context))) {
            this.listener.onSelected(this.settings);
            return;
        }

        // Stays empty until the first existing file is found, which also adds the heading, so its
        // length tells whether any conflict was found.
        StringBuilder message = new StringBuilder();
        for (Song doc : this.documents) {
            for (PdfHandle handle : doc.songs) {
                // Checked under the name that ExportTask writes: the typed name of a file renamed
                // here, else its own, as a folder export draws every file alone.
                String exportFileName = FileUtils.getExportName(doc, handle, this.settings.fileNameChanged ?
                        this.settings.fileName : handle.getFileName(), true);

                File file = new File(this.settings.path, exportFileName);
                if (file.exists()) {
                    if (message.length() == 0) {
                        message.append(this.context.getString(StringResourceIds.file_export_overwrite));
                        message.append("\r\n\r\n");
                    }

                    message.append(file.getAbsolutePath());
                    message.append("\r\n");
                }
            }
        }

        if (message.length() > 0) {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this.context);
            // Inflated in the dialog's theme, so the paths read on the dialog's background.
            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
            View view = inflater.inflate(LayoutIds.import_results_dialog, null);
            TextView resultsText = view.findViewById(ViewIds.resultsText);
            // Lets a long list of paths scroll inside the text view.
            resultsText.setMovementMethod(new ScrollingMovementMethod());
            resultsText.setText(message.toString());
            builder.setTitle(this.context.getString(StringResourceIds.file_export_overwrite_title));
            builder.setView(view);

            builder.setPositiveButton(this.context.getString(StringResourceIds.yesText), (d, which) -> ExportOptionsDialog.this.listener.onSelected(ExportOptionsDialog.this.settings));

            builder.setNegativeButton(this.context.getString(StringResourceIds.noText), null);

            builder.show();

        } else {
            this.listener.onSelected(this.settings);
        }
    }

    /**
     * Restores checkbox states from "export_settings". Annotations, cropping, rotation and page
     * order default to checked; join, audio, draw-behind and iOS default to unchecked. Setting a
     * state fires any listener already attached, so the call order in setupContent decides which
     * visibility rules react to the loaded values.
     */
    protected void loadSettings() {
        SharedPreferences prefs = this.context.getSharedPreferences("export_settings", Context.MODE_PRIVATE);

        this.annotationsCheck.setChecked(prefs.getBoolean("export_annotations", true));
        this.cropCheck.setChecked(prefs.getBoolean("export_cropping", true));
        this.rotateCheck.setChecked(prefs.getBoolean("export_rotation", true));
        this.pageOrderCheck.setChecked(prefs.getBoolean("export_page_order", true));
        this.joinCheck.setChecked(prefs.getBoolean("join_files", false));
        this.audioCheck.setChecked(prefs.getBoolean("export_audio", false));
        this.drawBehindCheck.setChecked(prefs.getBoolean("draw_behind", false));
        this.iosCheck.setChecked(prefs.getBoolean("ios_compatible", false));
    }

    /**
     * Writes all eight checkbox states under the keys that loadSettings reads; called on both OK
     * and cancel.
     */
    protected void saveSettings() {
        SharedPreferences prefs = this.context.getSharedPreferences("export_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("export_annotations", this.annotationsCheck.isChecked());
        editor.putBoolean("export_cropping", this.cropCheck.isChecked());
        editor.putBoolean("export_rotation", this.rotateCheck.isChecked());
        editor.putBoolean("export_page_order", this.pageOrderCheck.isChecked());
        editor.putBoolean("join_files", this.joinCheck.isChecked());
        editor.putBoolean("export_audio", this.audioCheck.isChecked());
        editor.putBoolean("draw_behind", this.drawBehindCheck.isChecked());
        editor.putBoolean("ios_compatible", this.iosCheck.isChecked());

        AppUtils.applyPreferences(editor);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void setupContent(View layout, AlertDialog.Builder builder) {
        this.nameLayout = layout.findViewById(ViewIds.nameLayout);

        this.nameText = layout.findViewById(ViewIds.tvName);

        this.pageOrderCheck = layout.findViewById(ViewIds.cbPageOrder);

        this.cropCheck = layout.findViewById(ViewIds.cbCropping);

        this.rotateCheck = layout.findViewById(ViewIds.cbRotation);

        this.annotationsCheck = layout.findViewById(ViewIds.cbAnnotations);

        this.joinCheck = layout.findViewById(ViewIds.cbJoinFiles);

        this.audioCheck = layout.findViewById(ViewIds.cbExportAudio);

        this.iosCheck = layout.findViewById(ViewIds.cbIosCompatible);

        this.pathText = layout.findViewById(ViewIds.pathValue);

        this.warningText = layout.findViewById(ViewIds.lblWarning);

        this.drawBehindCheck = layout.findViewById(ViewIds.cbDrawBehind);

        this.highlightWarning = layout.findViewById(ViewIds.lblHighlightWarning);

        this.pathText.setText(this.settings.path);

        this.nameText.setText(this.settings.fileName);

        // Stops at the first document with a locked song, since one is enough to show the warning.
        for (Song doc : this.documents) {
            if (doc.hasLockedSong()) {
                this.hasWarning = true;
                break;
            }
        }

        if (this.hasWarning) {
            this.warningText.setVisibility(View.VISIBLE);
        }

        // The name layout follows the join box only in single-file mode. With several files, this
        // code leaves its visibility as the layout defines it.
        if (!this.singleFile) {
            this.joinCheck.setVisibility(View.GONE);

        } else {
            this.joinCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    ExportOptionsDialog.this.nameLayout.setVisibility(View.VISIBLE);
                } else {
                    ExportOptionsDialog.this.nameLayout.setVisibility(View.GONE);
                }
            });

            // Applies the rule to the current state, since the listener only reacts to later
            // changes. loadSettings below may change the state again and fire the listener.
            this.nameLayout.setVisibility(this.joinCheck.isChecked() ? View.VISIBLE : View.GONE);
        }

        // Attached before loadSettings, so a saved checked state shows the highlight warning at
        // once.
        this.drawBehindCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                ExportOptionsDialog.this.highlightWarning.setVisibility(View.VISIBLE);
            } else {
                ExportOptionsDialog.this.highlightWarning.setVisibility(View.GONE);
            }
        });

        // The annotations listener is attached only after this load, so the iOS box's visibility
        // for the loaded state is set by hand just below.
        this.loadSettings();
        if (this.annotationsCheck.isChecked()) {
            this.iosCheck.setVisibility(View.VISIBLE);
        }

        this.annotationsCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                ExportOptionsDialog.this.iosCheck.setVisibility(View.VISIBLE);
            } else {
                ExportOptionsDialog.this.iosCheck.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onShown() {
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected void onCancel() {
        // Keeps checkbox choices even when the export is cancelled.
        this.saveSettings();
    }

    @Override
    protected void onOk() {
        this.saveSettings();

        // A hidden join box counts as unchecked whatever its saved state. In multi-file mode the
        // box is always hidden, so this is always false there.
        this.settings.joinFiles = this.joinCheck.getVisibility() == View.VISIBLE && this.joinCheck.isChecked();
        // update the name of the exported file
        if (this.settings.joinFiles && this.nameText.getText().length() > 0) {
            this.settings.fileName = this.nameText.getText().toString();
            if (!FileUtils.getFileExtension(this.settings.fileName).equalsIgnoreCase("pdf")) {
                this.settings.fileName = this.settings.fileName + ".pdf";
            }
        } else if (!this.settings.joinFiles && !this.singleFile && this.nameText.getText().length() > 0) {
            if (!this.settings.fileName.equals(this.nameText.getText().toString())) {
                this.settings.fileName = this.nameText.getText().toString();
                this.settings.fileNameChanged = true;
            }
        }

        this.settings.annotations = this.annotationsCheck.isChecked();
        this.settings.cropping = this.cropCheck.isChecked();
        this.settings.pageOrder = this.pageOrderCheck.isChecked();
        this.settings.rotation = this.rotateCheck.isChecked();
        this.settings.exportAudio = this.audioCheck.isChecked();
        this.settings.drawBehind = this.drawBehindCheck.isChecked();
        // Taken from the box even when it is hidden because annotations are off.
        this.settings.iosCompatible = this.iosCheck.isChecked();

        // Only separate-file exports go through the overwrite check; a joined export is reported
        // directly.
        if (!this.settings.joinFiles) {
            this.confirmOverwrite();
        } else if (this.listener != null) {
            this.listener.onSelected(this.settings);
        }
    }

}
