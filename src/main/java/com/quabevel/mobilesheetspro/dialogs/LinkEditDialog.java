/*
 * Edits the radius of a link point, an integer kept between 1 and 100, through a text field, a
 * slider whose progress is the radius minus 1, minus and plus buttons, and a circle preview
 * redrawn on each change. All paths share the updating flag so that rewrites of the text field are
 * not parsed again. OK writes the radius into the edited link's flags and saves it through the
 * database object; the apply-to button offers wider targets, and the default button stores the
 * radius as the app-wide link point size. Closing the dialog redraws the page view.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.ui.common.RepeatTouchListener;
import com.quabevel.mobilesheetspro.ui.views.CircleView;
import com.quabevel.mobilesheetspro.ui.views.PageView;
import com.quabevel.mobilesheetspro.storage.AppUtils;

/**
 * Lets the user adjust the radius of link points.
 */
public class LinkEditDialog extends DialogBase implements TextWatcher, SeekBar.OnSeekBarChangeListener, RepeatTouchListener.RepeatListener, View.OnClickListener {
    EditText valueEdit;
    SeekBar slider;
    CircleView circleView;
    ImageButton minusButton = null;
    ImageButton plusButton = null;
    boolean updating = false;
    SongDatabase linkSettings = null;
    RepeatTouchListener minusRepeater = null;
    RepeatTouchListener plusRepeater = null;
    PageTransform link = null;
    /**
     * Working copy of the radius; the link itself is changed only on OK or through applyTo.
     */
    int radius = 0;
    Button applyToButton;
    Button setDefaultButton;
    Setlist sheet = null;
    Song page = null;
    PageView pageView;

    public LinkEditDialog(Context context, PageTransform link, Setlist sheet, Song page, SongDatabase linkSettings, PageView pageView) {
        super(context, LayoutIds.link_edit_dialog);
        this.linkSettings = linkSettings;
        this.link = link;
        this.sheet = sheet;
        this.page = page;
        this.pageView = pageView;
    }


    @Override
    protected void setupContent(View content, AlertDialog.Builder b) {

        // The link's flags hold its radius, which seeds every widget.
        radius = link.getFlags();
        circleView = content.findViewById(ViewIds.circleView);
        circleView.setCircleDp(radius);
        minusButton = content.findViewById(ViewIds.minusValueButton);
        plusButton = content.findViewById(ViewIds.plusValueButton);
        slider = content.findViewById(ViewIds.valueSlider);
        valueEdit = content.findViewById(ViewIds.valueEdit);
        // The watcher is attached before the text is set, so afterTextChanged runs once here; for
        // a radius in 1..100 it changes nothing, while a stored 0 becomes 1 and a stored 150
        // becomes 100.
        valueEdit.addTextChangedListener(this);
        valueEdit.setText(String.valueOf(radius));
        // Progress is radius minus 1, so radius 1 sits at 0 and radius 100 at 99.
        slider.setProgress(radius - 1);
        slider.setOnSeekBarChangeListener(this);

        minusRepeater = new RepeatTouchListener(this, minusButton, 100);
        plusRepeater = new RepeatTouchListener(this, plusButton, 100);

        applyToButton = content.findViewById(ViewIds.btnApplyTo);
        setDefaultButton = content.findViewById(ViewIds.btnSetDefault);

        applyToButton.setOnClickListener(this);
        setDefaultButton.setOnClickListener(this);
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.link_edit_title);
    }

    @Override
    protected void onShown() {
        // Hides the soft keyboard on show, so the focused text field does not keep it open.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(valueEdit.getWindowToken(), 0);
    }

    @Override
    protected void onOk() {
        // Saves only the edited link; pages and setlists are handled by applyTo.
        link.flags = radius;
        linkSettings.updateLink(link);
    }

    @Override
    protected void onDialogCreated(AlertDialog dialog) {
        dialog.setOnDismissListener(dialogInterface -> {
            // Redraws the page only when it has a loaded source, so link points drawn on it pick
            // up a saved radius; runs after OK and cancel alike.
            if(pageView != null && pageView.getPageData().source != null) {
                pageView.invalidate();
            }
            if (dismissListener != null)
                dismissListener.onDismiss(dialogInterface);
        });
    }

    @Override
    public void onPress(ImageButton button) {
        if (button == minusButton) {
            updating = true;
            // Stops at 1, which is slider progress 0.
            if (radius > 1) {
                radius--;
                slider.setProgress(radius - 1);
                valueEdit.setText(String.valueOf(radius));
                circleView.setCircleDp(radius);
            }
            updating = false;
        } else if (button == plusButton) {
            updating = true;
            // Upper stop of 100 matches the clamp in afterTextChanged.
            if (radius < 100) {
                radius++;
                slider.setProgress(radius - 1);
                valueEdit.setText(String.valueOf(radius));
                circleView.setCircleDp(radius);
            }
            updating = false;
        }
    }

    @Override
    public void onRelease(ImageButton imageView) {

    }

    @Override
    public void onRepeat(ImageButton button, int repeatCount) {
        onPress(button);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (updating)
            return;

        // Empty or unparsable text leaves 0, which becomes radius 1 after the +1 below, so
        // clearing the field snaps it back to 1.
        int newValue = 0;
        if (editable.length() > 0) {
            try {
                newValue = Integer.parseInt(editable.toString());
                if (newValue < 1)
                    newValue = 1;
                else if (newValue > 100)
                    newValue = 100;
                // The value is shifted to 0-based progress and back: typing 150 clamps to 100,
                // becomes 99 here and returns to 100 after the +1.
                newValue -= 1;
            } catch (Exception ignored) {
            }
        }

        newValue += 1;
        // Only a real change rewrites the widgets; writing the clamped value back replaces text
        // such as 150 with 100, under the updating flag so this method is not re-entered.
        if (newValue != radius) {
            updating = true;
            radius = newValue;
            slider.setProgress(newValue - 1);
            valueEdit.setText(String.valueOf(radius));
            circleView.setCircleDp(radius);
            updating = false;
        }
    }

    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Ignores progress changes made by code, such as setProgress from the buttons or the text
        // watcher.
        if (!b)
            return;
        updating = true;
        // Progress 0 maps to radius 1.
        radius = i + 1;
        valueEdit.setText(String.valueOf(radius));
        circleView.setCircleDp(radius);
        updating = false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View view) {
        // Shows the apply_link_points list; the tapped position picks the target in applyTo.
        if (view == applyToButton) {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
            builder.setTitle(context.getString(StringResourceIds.apply_to_link_title));
            builder.setItems(ResourceIds.apply_link_points, (dialogInterface, i) -> {
                applyTo(i);
            });
            builder.show();
        } else if (view == setDefaultButton) {
            // Updates the in-memory default at once and stores it as a string under
            // link_point_size in the default shared preferences.
            ScoreSettings.linkPointSize = radius;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("link_point_size", String.valueOf(radius));
            AppUtils.applyPreferences(editor);
            AppUtils.showToastFromResource(context, StringResourceIds.link_radius_applied_default, Toast.LENGTH_SHORT);
        }
    }

    /**
     * which 0 saves the current link, 1 every highlight of the page one by one, 2 every highlight
     * in all songs of the setlist with one saveSetlistRadius call after the flags are set in
     * memory, and 3 the current link through saveRadius. The confirmation toast appears for any
     * value, including ones outside 0..3.
     */
    public void applyTo(int which) {
        if (which == 0) {
            link.flags = radius;
            linkSettings.updateLink(link);
        } else if (which == 1) {
            // The loop variable hides the link field inside this loop.
            for (PageTransform link : page.highlights) {
                link.flags = radius;
                linkSettings.updateLink(link);
            }
        } else if (which == 2) {
            for (Song s : sheet.songs) {
                for (PageTransform link : s.highlights) {
                    link.flags = radius;
                }
            }
            linkSettings.saveSetlistRadius(sheet);
        } else if(which == 3) {
            link.flags = radius;
            linkSettings.saveRadius(link);
        }

        AppUtils.showToastFromResource(context, StringResourceIds.link_settings_applied, Toast.LENGTH_SHORT);
    }


}
