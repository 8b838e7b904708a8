/*
 * Asks the user to resolve one merge conflict. It shows two scrollable text blocks, mine and
 * theirs, with buttons to use mine, use theirs or skip. Each button passes the always-use checkbox
 * state to MergeChoiceListener and then dismisses the dialog. The standard OK and Cancel buttons
 * are turned off, and onCancel reports onCancelled with the same checkbox state. Once shown, the
 * window is sized to a share of the screen that depends on orientation.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;

public class SyncMergeDialog extends DialogBase {
    /**
     * Each callback receives the always-use checkbox state as read at the moment the choice is
     * made.
     */
    public interface MergeChoiceListener {
        void onUseMine(boolean alwaysUse);
        void onUseTheirs(boolean alwaysUse);
        void onSkip(boolean alwaysUse);
        void onCancelled(boolean alwaysUse);
    }

    // Constructor parameters
    MergeChoiceListener listener;
    String myValues;
    String theirValues;
    String mergeSourceName;

    // Views
    TextView myValuesView;
    TextView theirValuesView;
    Button useMineButton;
    Button useTheirsButton;
    Button skipButton;
    CheckBox alwaysUseBox;

    public SyncMergeDialog(Context context, String mergeSourceName, MergeChoiceListener listener, String myValues, String theirValues) {
        super(context, LayoutIds.sync_merge_dialog);

        this.listener = listener;
        this.myValues = myValues;
        this.theirValues = theirValues;
        this.mergeSourceName = mergeSourceName;
    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        myValuesView = v.findViewById(ViewIds.tvMyValues);
        theirValuesView = v.findViewById(ViewIds.tvTheirValues);
        useMineButton = v.findViewById(ViewIds.btnUseMine);
        useTheirsButton = v.findViewById(ViewIds.btnUseTheirs);
        skipButton = v.findViewById(ViewIds.btnSkip);
        alwaysUseBox = v.findViewById(ViewIds.cbAlwaysUse);

        // allow scrolling
        myValuesView.setMovementMethod(new ScrollingMovementMethod());
        theirValuesView.setMovementMethod(new ScrollingMovementMethod());

        myValuesView.setText(myValues);
        theirValuesView.setText(theirValues);

        // The listener runs before dismiss. A null listener still lets the button close the
        // dialog.
        useMineButton.setOnClickListener(v1 -> {
            if (listener != null) {
                listener.onUseMine(alwaysUseBox.isChecked());
            }

            dialog.dismiss();
        });

        useTheirsButton.setOnClickListener(v1 -> {
            if (listener != null) {
                listener.onUseTheirs(alwaysUseBox.isChecked());
            }

            dialog.dismiss();
        });

        skipButton.setOnClickListener(v1 -> {
            if (listener != null) {
                listener.onSkip(alwaysUseBox.isChecked());
            }

            dialog.dismiss();
        });
    }

    /**
     * With no OK or Cancel button, the three custom buttons are the only way to choose, which is
     * why onOk is empty.
     */
    @Override
    protected boolean hasOkButton() {
        return false;
    }

    @Override
    protected boolean hasCancelButton() {
        return false;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.merging_title, mergeSourceName);
    }

    @Override
    protected void onOk() {

    }

    /**
     * Reads alwaysUseBox, which setupContent assigns, so this relies on setupContent having run
     * first.
     */
    @Override
    protected void onCancel() {
        if (listener != null) {
            listener.onCancelled(alwaysUseBox.isChecked());
        }
    }

    @Override
    protected void onShown() {
        resizeWindow(
                context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Width is 80% of the screen in landscape and 95% in portrait, and height is always 90%; the
     * casts drop fractions. A 1080x1920 portrait screen gives 1026 by 1728 pixels, and a 1920x1080
     * landscape screen gives 1536 by 972.
     */
    public void resizeWindow(boolean landscape) {
        final float SCALE = landscape ? .8f : .95f;

        Resources res = context.getResources();
        int width = (int)(res.getDisplayMetrics().widthPixels * SCALE);
        int height = (int)(res.getDisplayMetrics().heightPixels * .9f);

        // setLayout is skipped when the dialog has no window.
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(width, height);
    }
}
