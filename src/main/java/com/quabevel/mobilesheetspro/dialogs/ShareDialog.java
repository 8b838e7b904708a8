/*
 * Collects export options for sharing a set of pages, including whether to join them into one file
 * and under what name. Checkbox states are loaded from the private share_settings preferences
 * during setupContent and written back on both OK and cancel. On OK the states are copied into one
 * ShareOptions object, the name is adjusted, and the object goes to the listener. Visibility of
 * the name field, the highlight warning and the iOS checkbox follows the join, draw-behind and
 * annotations checkboxes.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.Set;

public class ShareDialog extends DialogBase {
    public interface OnShareListener {
        void onShare(ShareOptions options);
    }
    /**
     * Result handed to the listener; the dialog keeps one instance and fills it on OK.
     */
    public static class ShareOptions {
        public String name;
        public String originalName;
        public boolean pageOrder = false;
        public boolean cropping = false;
        public boolean rotation = false;
        public boolean annotations = false;
        public boolean joinFiles = false;
        public boolean drawBehind = false;
        public boolean iosCompatible = false;
        public boolean nameChanged = false;
    }

    OnShareListener listener;
    CheckBox pageOrderBox;
    CheckBox croppingBox;
    CheckBox rotationBox;
    CheckBox annotationsBox;
    CheckBox joinFilesBox;
    CheckBox drawBehindBox;
    CheckBox iosCompatibleBox;
    TextView highlightWarningText;
    Set<Song> pages;
    View nameLayout;
    TextView nameText;
    String defaultName;
    TextView warningText;
    ShareOptions options = new ShareOptions();
    boolean joinAllowed;
    boolean hasWarning = false;

    public ShareDialog(Context context, String defaultName, boolean joinAllowed, String name, String originalName, Set<Song> pages, OnShareListener listener) {
        super(context, LayoutIds.share_options_dialog);
        this.defaultName = defaultName;
        this.listener = listener;
        this.joinAllowed = joinAllowed;
        this.pages = pages;
        this.options.name = name;
        this.options.originalName = originalName;
    }

    /**
     * Defaults are annotations, cropping, rotation and page order on, and join, draw behind and
     * iOS compatibility off. Needs the checkboxes found in setupContent first.
     */
    protected void loadSettings() {
        SharedPreferences setting = context.getSharedPreferences("share_settings", Context.MODE_PRIVATE);
        annotationsBox.setChecked(setting.getBoolean("share_annotations", true));
        croppingBox.setChecked(setting.getBoolean("share_cropping", true));
        rotationBox.setChecked(setting.getBoolean("share_rotation", true));
        pageOrderBox.setChecked(setting.getBoolean("share_page_order", true));
        joinFilesBox.setChecked(setting.getBoolean("join_files", false));
        drawBehindBox.setChecked(setting.getBoolean("draw_behind", false));
        iosCompatibleBox.setChecked(setting.getBoolean("ios_compatible", false));
    }

    /**
     * Called on both OK and cancel, so the last checkbox states persist either way.
     */
    protected void saveSettings() {
        SharedPreferences settings = context.getSharedPreferences("share_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("share_annotations", annotationsBox.isChecked());
        edit.putBoolean("share_cropping", croppingBox.isChecked());
        edit.putBoolean("share_rotation", rotationBox.isChecked());
        edit.putBoolean("share_page_order", pageOrderBox.isChecked());
        edit.putBoolean("join_files", joinFilesBox.isChecked());
        edit.putBoolean("draw_behind", drawBehindBox.isChecked());
        edit.putBoolean("ios_compatible", iosCompatibleBox.isChecked());

        AppUtils.applyPreferences(edit);
    }



    @SuppressLint("SetTextI18n")
    @Override
    protected void setupContent(View content, AlertDialog.Builder b) {
        nameLayout = content.findViewById(ViewIds.nameLayout);
        nameText = content.findViewById(ViewIds.tvName);
        pageOrderBox = content.findViewById(ViewIds.cbPageOrder);
        croppingBox = content.findViewById(ViewIds.cbCropping);
        rotationBox = content.findViewById(ViewIds.cbRotation);
        annotationsBox = content.findViewById(ViewIds.cbAnnotations);
        joinFilesBox = content.findViewById(ViewIds.cbJoinFiles);
        warningText = content.findViewById(ViewIds.lblWarning);
        drawBehindBox = content.findViewById(ViewIds.cbDrawBehind);
        iosCompatibleBox = content.findViewById(ViewIds.cbIosCompatible);
        highlightWarningText = content.findViewById(ViewIds.lblHighlightWarning);

        nameText.setText(options.name);

        // A single page with a locked song is enough to show the warning.
        for (Song page : pages) {
            if (page.hasLockedSong()) {
                hasWarning = true;
                break;
            }
        }
        if (hasWarning)
            warningText.setVisibility(View.VISIBLE);


        // When joining is not allowed, the join checkbox is hidden and the name field's visibility
        // is left as the layout sets it.
        if (!joinAllowed)
            joinFilesBox.setVisibility(View.GONE);
        else {
            joinFilesBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                nameLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            });
            // Uses the state before saved settings load; loadSettings then calls setChecked, which
            // fires the listener above when the state differs, so the name field ends up matching
            // the saved choice.
            nameLayout.setVisibility(joinFilesBox.isChecked() ? View.VISIBLE : View.GONE);
        }

        // Attached before loadSettings, so a saved draw-behind setting also shows the highlight
        // warning.
        drawBehindBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            highlightWarningText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        loadSettings();
        // The annotations listener is attached after loading, so the iOS checkbox is shown here by
        // hand; if annotations load unchecked, its visibility stays as in the layout.
        if (annotationsBox.isChecked())
            iosCompatibleBox.setVisibility(View.VISIBLE);
        annotationsBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            iosCompatibleBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    protected String getTitle() {
        return defaultName;
    }

    @Override
    protected void onOk() {
        // Settings are stored before the listener check, so they persist even without a listener.
        saveSettings();
        if (listener != null) {
            options.joinFiles = joinFilesBox.isChecked() && joinAllowed;
            // Joined output takes the typed name and gets .pdf appended unless its extension is
            // already pdf in any case: Set becomes Set.pdf, Set.PDF stays.
            if (options.joinFiles && nameText.getText().length() > 0) {
                options.name = nameText.getText().toString();
                String ext = FileUtils.getFileExtension(options.name);
                if (!ext.equalsIgnoreCase("pdf")) {
                    options.name += ".pdf";
                }
            } else if (!options.joinFiles && !joinAllowed && nameText.getText().length() > 0 && !options.name.equals(nameText.getText().toString())) {
                options.name = nameText.getText().toString();
                options.nameChanged = true;
            }
            options.annotations = annotationsBox.isChecked();
            options.cropping = croppingBox.isChecked();
            options.pageOrder = pageOrderBox.isChecked();
            options.rotation = rotationBox.isChecked();
            options.drawBehind = drawBehindBox.isChecked();
            options.iosCompatible = iosCompatibleBox.isChecked();
            listener.onShare(options);
        }
    }

    @Override
    protected void onShown() {

    }

    @Override
    protected void onCancel() {
        saveSettings();
    }


}
