/*
 * Implements the floating annotation tool panel as a movable popup that holds eight tool buttons.
 * The constructor finds each button in the popup's inflated layout and creates the panel's saved
 * settings under a fixed key. It does not handle clicks itself: every button click goes to the
 * owning annotations screen's shared click listener. Callers must call bindListeners after
 * construction, because until then no button has a listener.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.content.SharedPreferences;
import android.view.View;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.views.AnchoredPopup;
import com.quabevel.mobilesheetspro.ui.views.PanelSettings;

public class AnnotationToolbox extends AnchoredPopup implements View.OnClickListener {
    TintableImageButton selectButton = null;
    TintableImageButton panButton = null;
    TintableImageButton textButton = null;
    TintableImageButton drawButton = null;
    TintableImageButton highlightButton = null;
    TintableImageButton stampButton = null;
    TintableImageButton dropperButton = null;
    TintableImageButton eraserButton = null;

    PanelSettings toolbarSettings;

    AnnotationsActivity annotationsActivity;

    public AnnotationToolbox(AnnotationsActivity activity) {
        super(activity, ViewIds.floatingToolboxLayout, ViewIds.btnMoveWindow);

        this.annotationsActivity = activity;
        selectButton = (TintableImageButton) view.findViewById(ViewIds.btnSelect);
        panButton = (TintableImageButton) view.findViewById(ViewIds.btnPan);
        textButton = (TintableImageButton) view.findViewById(ViewIds.btnText);
        drawButton = (TintableImageButton) view.findViewById(ViewIds.btnDraw);
        highlightButton = (TintableImageButton) view.findViewById(ViewIds.btnHighlight);
        stampButton = (TintableImageButton) view.findViewById(ViewIds.btnStamp);
        dropperButton = (TintableImageButton) view.findViewById(ViewIds.btnDropper);
        eraserButton = (TintableImageButton) view.findViewById(ViewIds.btnEraser);

        // The key passed here names the stored panel state that loadPreferences later restores.
        toolbarSettings = new PanelSettings(this.activity, this, "annotation_settings_toolbar");
    }

    /**
     * The preferences argument is not read; restoring goes entirely through the PanelSettings
     * created in the constructor.
     */
    public void loadPreferences(SharedPreferences preferences) {
        toolbarSettings.restore();
    }

    /**
     * All eight buttons share this object as listener, so one onClick handles every tool and tells
     * them apart only by the view passed on.
     */
    public void bindListeners() {
        selectButton.setOnClickListener(this);
        panButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        drawButton.setOnClickListener(this);
        highlightButton.setOnClickListener(this);
        stampButton.setOnClickListener(this);
        dropperButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // annotationsActivity.clickListener must be set before any click, or this throws.
        annotationsActivity.clickListener.onClick(v);
    }
}
