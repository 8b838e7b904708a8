/*
 * Connects the annotation editor's controls to an AnnotationsActivity. It binds the top bar,
 * toolbox, annotation list, group spinner and settings panels, sends their clicks to the activity,
 * and keeps button checks, panel visibility and list checkmarks in step with the activity's
 * control mode and selection. bindViews must run once after the layout exists: it wires listeners,
 * loads saved settings and finally clears the initializing flag, which makes onClick,
 * refreshUndoRedo and the spinner callback do nothing until then. The updating flag is shared by
 * the click, list and spinner handlers, so that changes made by code, such as adapter swaps or a
 * selection made from the list, are not handled again as user actions. Settings persist in the
 * annotation_settings and stamp_scales preference files. The export path writes annotations into
 * the song's files, backing them up first and restoring them on cancel, then clears the
 * annotations it wrote from the song and database.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.common.ColorResources;
import com.quabevel.mobilesheetspro.common.DimenIds;
import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.AnnotationCache;
import com.quabevel.mobilesheetspro.database.AnnotationLayers;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.dialogs.WriteAnnotationsDialog;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.PdfExporter;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.ItemPickerDialog;
import com.quabevel.mobilesheetspro.ui.common.PickerItem;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.common.Toaster;
import com.quabevel.mobilesheetspro.ui.views.AnchoredPopup;
import com.quabevel.mobilesheetspro.ui.views.PanelSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Serves as the click, list-item and spinner listener for every control it binds, and tells the
 * sources apart by comparing the view or wrapper against the stored fields.
 */
public class AnnotationToolbarHelper implements View.OnClickListener, AdapterView.OnItemClickListener, SpinnerWrapper.SpinnerListener {
    AnnotationsActivity activity = null;
    View cancelButton = null;
    Button okButton = null;
    TintableImageButton nextPageButton = null;
    TintableImageButton previousPageButton = null;
    TintableImageButton undoButton = null;
    TintableImageButton redoButton = null;
    TintableImageButton moreOptionsButton = null;
    TintableImageButton selectTool = null;
    TintableImageButton panTool = null;
    TintableImageButton textTool = null;
    TintableImageButton drawTool = null;
    TintableImageButton highlightTool = null;
    TintableImageButton stampTool = null;
    TintableImageButton dropperTool = null;
    TintableImageButton eraserTool = null;
    TintableImageButton selectTopButton = null;
    TintableImageButton panTopButton = null;
    TintableImageButton textTopButton = null;
    TintableImageButton drawTopButton = null;
    TintableImageButton highlightTopButton = null;
    TintableImageButton stampTopButton = null;
    TintableImageButton dropperTopButton = null;
    TintableImageButton eraserTopButton = null;
    TintableImageButton hideToolsButton = null;
    TintableImageButton listCloseButton = null;
    /**
     * The current tool's toolbox button; it changes together with activeTopButton in switchTool,
     * and both are unchecked as a pair before a new tool is chosen, so the code expects
     * activeTopButton to be set whenever this one is.
     */
    TintableImageButton activeToolButton = null;
    TintableImageButton activeTopButton = null;
    SpinnerWrapper groupSpinner = null;
    TintableImageButton moveAnnUpButton = null;
    TintableImageButton moveAnnDownButton = null;
    TintableImageButton addGroupButton = null;
    TintableImageButton removeGroupButton = null;
    TintableImageButton removeAnnotationButton = null;
    TintableImageButton selectNoneButton = null;
    TintableImageButton selectAllButton = null;
    ListView annotationList = null;
    View topLayout = null;
    View dummyLayout = null;
    Drawable minusDrawable = null;
    Drawable rectangleDrawable = null;
    Drawable circleDrawable = null;
    Drawable freeformDrawable = null;
    Drawable textDrawable = null;
    Drawable stampDrawable = null;
    Drawable highlightDrawable = null;
    /**
     * Rows mirror activity.annotations by position, so row i stands for annotation i;
     * checkAnnotation, uncheckAnnotation and onItemClick all depend on that, and
     * refreshAnnotationList replaces the whole adapter to restore it.
     */
    CheckedImageAdapter annotationAdapter = null;
    TextEditorPanel textEditorPanel = null;
    AnnotationToolbox toolbarPanel = null;
    AnchoredPopup leftContainerView = null;
    NudgePanel bottomPanel = null;
    HighlightSettingsPanel highlightPanel = null;
    PenSettingsWindow penPanel = null;
    StampPanel stampPanel = null;
    /**
     * Keeps the left list container's saved state under its own preference name; bindViews creates
     * it and loadSettings restores it, so loadSettings cannot run before bindViews has built it.
     */
    PanelSettings listPanel;
    /**
     * Starts true so that handlers ignore events during setup; bindViews clears it, and it is
     * raised again around adapter swaps and list-driven selection, where checkAnnotation,
     * uncheckAnnotation, onClick and the spinner callback must not react.
     */
    boolean updating = true;
    /**
     * Stays true until the last step of bindViews; onClick, refreshUndoRedo and
     * onSpinnerItemSelected do nothing while it is set.
     */
    boolean initializing = true;
    /**
     * Read through a lambda by PdfExporter and checked by exportPages between files; startExport
     * resets it before each run.
     */
    boolean cancelExport = false;
    /**
     * One slot per entry of AnnotationCache.annotationIcons, saved as stamp0, stamp1 and so on in
     * the stamp_scales file; -1 is the value read back when a key is missing.
     */
    int[] stampScales = new int[AnnotationCache.annotationIcons.length];
    ColorStateList defaultTextColors;
    /**
     * Localized label prefixes, each ending in a space and built once in the constructor;
     * annotationLabel appends the annotation's number, so a prefix resource X and number 3 give
     * the label "X 3".
     */
    final String highlightPrefix;
    final String linePrefix;
    final String rectPrefix;
    final String circlePrefix;
    final String freeformPrefix;
    final String stampPrefix;

    /**
     * Builds only the four settings panels and the label prefixes; views from the activity layout
     * are looked up later in bindViews. The layout listener below reads leftContainerView and
     * bottomPanel, which are both assigned in bindViews.
     */
    public AnnotationToolbarHelper(AnnotationsActivity activity) {
        this.activity = activity;
        this.textEditorPanel = new TextEditorPanel(activity);
        // Converted to pixels once; the same value is the text panel's top bound and the lowest y
        // that the layout listener allows while the list shows sideways.
        float listOffset = (float) activity.getResources().getDimensionPixelSize(DimenIds.left_container_offset);
        this.textEditorPanel.setTopBound(listOffset);
        // Each time the panel area lays out (a panel shown or hidden, MORE opened or closed), the shown text
        // panel keeps inside the area, which MORE makes it outgrow where it stands low. While the list (the left
        // container) shows with its rows beside its buttons (sideways), which the text panel covers at any height,
        // the text panel keeps below that offset too, so that the list's top row with its close button stays free;
        // where it lies on the shown nudge panel (showNear pins it to the area's foot when no side of its note has
        // room), it rises off that panel as far as the offset allows, so that the nudge arrows' centres stay free.
        View text = this.textEditorPanel.getView();
        ((View) text.getParent()).addOnLayoutChangeListener((area, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            // A hidden text panel needs no placing.
            if (!text.isShown()) return;
            LinearLayout list = (LinearLayout) this.leftContainerView.getView();
            View nudge = this.bottomPanel.getView();
            // When the nudge panel shows and the text panel's top is above the nudge panel's
            // bottom, the text panel is moved up until its bottom meets the nudge top, never down:
            // text y 500, height 200 and nudge y 600, height 100 give min(500, 400) = 400.
            float raised = nudge.isShown() && text.getY() < nudge.getY() + nudge.getHeight() ? Math.min(text.getY(), nudge.getY() - text.getHeight()) : text.getY();
            // The raise and the offset floor apply only while the list shows horizontally: raised
            // 400 with offset 120 stays 400, raised 80 becomes 120. In any other case y stays at
            // the current position, so the nudge raise is dropped as well.
            float y = list.isShown() && list.getOrientation() == LinearLayout.HORIZONTAL ? Math.max(raised, listOffset) : text.getY();
            // The last clamp keeps the panel inside the area: with area height 900 and panel
            // height 200, any y above 700 becomes 700 and a negative y becomes 0; if the panel is
            // taller than the area, the upper bound is negative and 0 wins.
            text.setY(Math.max(0, Math.min(y, area.getHeight() - text.getHeight())));
        });
        this.stampPanel = new StampPanel(activity);
        this.penPanel = new PenSettingsWindow(activity);
        this.highlightPanel = new HighlightSettingsPanel(activity);
        this.defaultTextColors = this.textEditorPanel.fontLabel.getTextColors();
        this.highlightPrefix = activity.getString(StringResourceIds.highlight) + " ";
        this.linePrefix = activity.getString(StringResourceIds.line) + " ";
        this.rectPrefix = activity.getString(StringResourceIds.rect) + " ";
        this.circlePrefix = activity.getString(StringResourceIds.circle) + " ";
        this.freeformPrefix = activity.getString(StringResourceIds.freeform) + " ";
        this.stampPrefix = activity.getString(StringResourceIds.stamp) + " ";
    }

    /**
     * Unchecks every row without touching the activity's selection, so callers clear the selection
     * themselves, as the select-none branch of onClick does first. Does nothing until
     * refreshAnnotationList has created an adapter.
     */
    void clearAllChecks() {
        CheckedImageAdapter adapter = this.annotationAdapter;
        if (adapter != null) {
            Iterator<CheckedItem> it = adapter.items.iterator();
            while (it.hasNext()) {
                it.next().checked = false;
            }
            this.annotationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies a selection made elsewhere into the list by finding the annotation's index in
     * activity.annotations, which the rows follow one to one. It is ignored while updating is set,
     * and an annotation that is not in the list (index -1) changes nothing.
     */
    void checkAnnotation(Annotation annotation) {
        if (!this.updating) {
            int indexOf = this.activity.annotations.indexOf(annotation);
            if (indexOf != -1) {
                CheckedItem item = this.annotationAdapter.getItem(indexOf);
                if (item != null) {
                    item.checked = true;
                }
                this.annotationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a row label from the type code: 2 highlight, 1 a shape chosen by draw mode 0 to 3
     * (line, rectangle, circle, freeform), 3 stamp, each followed by the activity's number for it.
     * Type 0 is text: 15 characters show as the first 11 plus "...", exactly 11 also get the
     * "...", and 10 show whole. Any other type or draw mode gives "???".
     */
    protected String annotationLabel(Annotation annotation) {
        int kind = annotation.getType();
        if (kind == 2) {
            return this.highlightPrefix + this.activity.getAnnotationNumber(annotation);
        } else if (kind == 1) {
            int shapeType = annotation.getDrawMode();
            if (shapeType == 0) {
                return this.linePrefix + this.activity.getAnnotationNumber(annotation);
            } else if (shapeType == 1) {
                return this.rectPrefix + this.activity.getAnnotationNumber(annotation);
            } else if (shapeType == 2) {
                return this.circlePrefix + this.activity.getAnnotationNumber(annotation);
            } else if (shapeType == 3) {
                return this.freeformPrefix + this.activity.getAnnotationNumber(annotation);
            }
        } else if (kind == 3) {
            return this.stampPrefix + this.activity.getAnnotationNumber(annotation);
        } else if (kind == 0) {
            // The cast depends on type 0 being used only by TextAnnotation objects.
            String text = ((TextAnnotation) annotation).getText();
            return text.length() >= 11 ? text.substring(0, 11) + "..." : text;
        }
        return "???";
    }

    /**
     * Maps a color int to a group spinner position: seven fixed values go to positions 1 through
     * 7, each to one, zero goes to 0, and any other nonzero value goes to 9, so position 8 is
     * never chosen here.
     */
    public static void selectColorGroup(SpinnerWrapper spinnerWrapper, int color) {
        if (color == -16777216) {
            spinnerWrapper.setSelection(7, true);
        } else if (color == -16776961) {
            spinnerWrapper.setSelection(4, true);
        } else if (color == -16711936) {
            spinnerWrapper.setSelection(2, true);
        } else if (color == -65536) {
            spinnerWrapper.setSelection(3, true);
        } else if (color == -13312) {
            spinnerWrapper.setSelection(5, true);
        } else if (color == -256) {
            spinnerWrapper.setSelection(6, true);
        } else if (color == -1) {
            spinnerWrapper.setSelection(1, true);
        } else if (color != 0) {
            spinnerWrapper.setSelection(9, true);
        } else {
            spinnerWrapper.setSelection(0, true);
        }
    }

    /**
     * Uses the same seven values as selectColorGroup but maps them to positions 0 through 6 in a
     * different order: the value tested first goes to 7 there and to 0 here. Everything else, zero
     * included, goes to 8, so position 7 is never set.
     */
    public static void selectColorSwatch(SpinnerWrapper spinnerWrapper, int color) {
        if (color == -16777216) {
            spinnerWrapper.setSelection(0, true);
        } else if (color == -16776961) {
            spinnerWrapper.setSelection(3, true);
        } else if (color == -16711936) {
            spinnerWrapper.setSelection(1, true);
        } else if (color == -65536) {
            spinnerWrapper.setSelection(2, true);
        } else if (color == -13312) {
            spinnerWrapper.setSelection(4, true);
        } else if (color == -256) {
            spinnerWrapper.setSelection(5, true);
        } else if (color == -1) {
            spinnerWrapper.setSelection(6, true);
        } else {
            spinnerWrapper.setSelection(8, true);
        }
    }

    /**
     * True for any value other than the seven fixed colors and zero, which is exactly the set of
     * values that selectColorGroup sends to position 9.
     */
    public static boolean isCustomColor(int color) {
        return color != -16777216 && color != -16776961 && color != -16711936 && color != -65536 && color != -13312 && color != -256 && color != -1 && color != 0;
    }

    /**
     * Builds the MORE picker anew on each call, so each toggle's icon tint shows the current flag;
     * the grid and write entries are actions and never tinted. The touch entry exists only in
     * stylus mode and is added last, which keeps every other entry at the same position, 0 to 12,
     * in both modes.
     */
    private void showOptionsMenu() {
        PickerItem penItem = new PickerItem();
        Resources resources = this.activity.getResources();
        penItem.setLabel(resources.getString(StringResourceIds.show_pen_settings));
        penItem.setIcon(resources.getDrawable(DrawableIds.draw_button));
        if (AnnotationSettings.showPenSettings) {
            penItem.setIconColor(ColorResources.button_color_active);
        }
        PickerItem highlightItem = new PickerItem();
        highlightItem.setLabel(resources.getString(StringResourceIds.show_highlight_settings));
        highlightItem.setIcon(resources.getDrawable(DrawableIds.highlight_button));
        if (AnnotationSettings.showHighlightSettings) {
            highlightItem.setIconColor(ColorResources.button_color_active);
        }
        PickerItem stampItem = new PickerItem();
        stampItem.setLabel(resources.getString(StringResourceIds.show_stamp_settings));
        stampItem.setIcon(resources.getDrawable(DrawableIds.stamp_button));
        if (AnnotationSettings.showStampSettings) {
            stampItem.setIconColor(ColorResources.button_color_active);
        }
        PickerItem listItem = new PickerItem();
        listItem.setLabel(resources.getString(StringResourceIds.show_list));
        listItem.setIcon(resources.getDrawable(DrawableIds.list_button));
        if (AnnotationSettings.showGroupsBox) {
            listItem.setIconColor(ColorResources.button_color_active);
        }
        PickerItem toolboxItem = new PickerItem();
        toolboxItem.setLabel(resources.getString(StringResourceIds.show_toolbox));
        toolboxItem.setIcon(resources.getDrawable(DrawableIds.toolbox2_button));
        if (AnnotationSettings.showToolbox) {
            toolboxItem.setIconColor(ColorResources.button_color_active);
        }
        PickerItem nudgeSelectItem = new PickerItem();
        nudgeSelectItem.setLabel(resources.getString(StringResourceIds.show_nudge_select));
        nudgeSelectItem.setIcon(resources.getDrawable(DrawableIds.nudge_button));
        if (AnnotationSettings.showNudgeSelect) {
            nudgeSelectItem.setIconColor(ColorResources.button_color_active);
        }
        PickerItem nudgeOtherItem = new PickerItem();
        nudgeOtherItem.setLabel(resources.getString(StringResourceIds.show_nudge_other));
        nudgeOtherItem.setIcon(resources.getDrawable(DrawableIds.nudge_button));
        if (AnnotationSettings.showNudgeOther) {
            nudgeOtherItem.setIconColor(ColorResources.button_color_active);
        }
        PickerItem gridItem = new PickerItem();
        gridItem.setLabel(resources.getString(StringResourceIds.grid_settings_title));
        gridItem.setIcon(resources.getDrawable(DrawableIds.grid_size));
        PickerItem stylusItem = new PickerItem();
        stylusItem.setLabel(resources.getString(StringResourceIds.stylus_mode));
        stylusItem.setIcon(resources.getDrawable(DrawableIds.stylus_button));
        if (AnnotationSettings.stylusMode) {
            stylusItem.setIconColor(ColorResources.button_color_active);
        }
        // Stays null outside stylus mode; the same check guards its addItem call below.
        PickerItem touchItem = null;
        if (AnnotationSettings.stylusMode) {
            touchItem = new PickerItem();
            touchItem.setLabel(resources.getString(StringResourceIds.enable_touch_in_stylus_mode));
            touchItem.setIcon(resources.getDrawable(DrawableIds.touch_input));
            if (AnnotationSettings.touchSmEnabled) {
                touchItem.setIconColor(ColorResources.button_color_active);
            }
        }
        PickerItem einkItem = new PickerItem();
        einkItem.setLabel(resources.getString(StringResourceIds.eink_mode));
        einkItem.setIcon(resources.getDrawable(DrawableIds.eink_mode));
        if (AnnotationSettings.einkMode) {
            einkItem.setIconColor(ColorResources.button_color_active);
        }
        PickerItem autoSaveItem = new PickerItem();
        autoSaveItem.setLabel(resources.getString(StringResourceIds.auto_save_turn));
        autoSaveItem.setIcon(resources.getDrawable(DrawableIds.save_small_button));
        if (AnnotationSettings.autoSave) {
            autoSaveItem.setIconColor(ColorResources.button_color_active);
        }
        PickerItem writeItem = new PickerItem();
        writeItem.setLabel(this.activity.getString(StringResourceIds.write_annotations_to_file));
        writeItem.setIcon(resources.getDrawable(DrawableIds.save_small_button));
        PickerItem highlightBehindItem = new PickerItem();
        highlightBehindItem.setLabel(this.activity.getString(StringResourceIds.draw_highlight_behind));
        highlightBehindItem.setIcon(resources.getDrawable(DrawableIds.highlight_button));
        if (ScoreSettings.drawHighlightBehind) {
            highlightBehindItem.setIconColor(ColorResources.button_color_active);
        }
        ItemPickerDialog itemPickerDialog = new ItemPickerDialog(this.activity);
        itemPickerDialog.addItem(penItem);
        itemPickerDialog.addItem(highlightItem);
        itemPickerDialog.addItem(stampItem);
        itemPickerDialog.addItem(listItem);
        itemPickerDialog.addItem(toolboxItem);
        itemPickerDialog.addItem(nudgeSelectItem);
        itemPickerDialog.addItem(nudgeOtherItem);
        itemPickerDialog.addItem(highlightBehindItem);
        itemPickerDialog.addItem(gridItem);
        itemPickerDialog.addItem(writeItem);
        itemPickerDialog.addItem(stylusItem);
        itemPickerDialog.addItem(einkItem);
        itemPickerDialog.addItem(autoSaveItem);
        if (AnnotationSettings.stylusMode) {
            itemPickerDialog.addItem(touchItem);
        }
        // The MORE button stays checked while the picker is open; both the dismiss path and the
        // item-click path uncheck it.
        this.moreOptionsButton.setChecked(true);
        itemPickerDialog.setDismissListener((ItemPickerDialog.DismissListener) () -> {
            this.moreOptionsButton.setChecked(false);
            // Restores the reader's system UI visibility after the picker closes, as the other
            // dialogs in this class do on dismiss.
            ReaderOverlay.applySystemUiVisibility(this.activity);
        });
        // Positions follow the order in which the items were added above
        itemPickerDialog.setOnItemClickListener((picker, position, itemId) -> {
            this.moreOptionsButton.setChecked(false);
            if (position == 0) {
                updatePenVisibility(true);
            } else if (position == 1) {
                updateHighlightVisibility(true);
            } else if (position == 2) {
                updateStampVisibility(true);
            } else if (position == 3) {
                updateListVisibility(true);
            } else if (position == 4) {
                updateToolboxVisibility(true);
            } else if (position == 5) {
                // Both nudge entries go through updateBottomPanel: true toggles the nudge setting
                // for the select tool, false the setting for the other tools.
                updateBottomPanel(true, true);
            } else if (position == 6) {
                updateBottomPanel(true, false);
            } else if (position == 7) {
                toggleHighlightBehind();
            } else if (position == 8) {
                showGridSettings();
            } else if (position == 9) {
                confirmSaveThenExport();
            } else if (position == 10) {
                // Positions 10 to 13 only flip persisted settings through AnnotationSettings; this
                // handler shows or hides no panel for them.
                AnnotationSettings.toggleStylusMode(this.activity);
            } else if (position == 11) {
                AnnotationSettings.toggleEinkMode(this.activity);
            } else if (position == 12) {
                AnnotationSettings.toggleAutoSave(this.activity);
            } else if (position == 13) {
                AnnotationSettings.toggleTouchSm(this.activity);
            }
        });
        itemPickerDialog.showAt(this.moreOptionsButton);
    }

    protected void showGridSettings() {
        DialogBase dialog = new GridSettingsDialog(this.activity);
        dialog.setOnDismissListener(dialogInterface -> ReaderOverlay.applySystemUiVisibility(this.activity));
        dialog.show();
    }

    /**
     * Uses the same type and draw-mode codes as annotationLabel and returns null where that method
     * returns "???"; every result is also null until bindViews has loaded the drawables.
     */
    protected Drawable getAnnotationIcon(Annotation annotation) {
        int kind = annotation.getType();
        if (kind == 2) {
            return this.highlightDrawable;
        }
        if (kind == 1) {
            if (annotation.getDrawMode() == 0) {
                return this.minusDrawable;
            }
            if (annotation.getDrawMode() == 1) {
                return this.rectangleDrawable;
            }
            if (annotation.getDrawMode() == 2) {
                return this.circleDrawable;
            }
            if (annotation.getDrawMode() == 3) {
                return this.freeformDrawable;
            }
        } else if (kind == 3) {
            return this.stampDrawable;
        } else {
            if (kind == 0) {
                return this.textDrawable;
            }
        }
        return null;
    }

    /**
     * Shows an error message when there is no song or the song has no file at the viewer's current
     * page. Otherwise it opens the write dialog, whose callback passes the page choice, range
     * rule, page and reset flags straight to startExport.
     */
    void exportAnnotations() {
        AnnotationsActivity annotationsActivity = this.activity;
        Song song = annotationsActivity.song;
        if (song == null || song.getSongAt(annotationsActivity.viewer.getCurrentPage()) == null) {
            AppUtils.showMessageDialog(this.activity, this.activity.getString(StringResourceIds.errorExportingAnnotations));
            return;
        }
        DialogBase dialogBase = new WriteAnnotationsDialog(this.activity, this.activity.song, this.activity.viewer.getCurrentPage(),
                (pageSel, requireFullRange, curPage, resetCrop, resetRotation) -> startExport(pageSel, requireFullRange, curPage, resetCrop, resetRotation));
        dialogBase.setOnDismissListener(dialogInterface -> ReaderOverlay.applySystemUiVisibility(this.activity));
        dialogBase.show();
    }

    /**
     * Clears any earlier cancel request before the task starts; a flag still set from an earlier
     * run would stop the new export at its first check and send it down the restore path.
     */
    private void startExport(int pageSel, boolean requireFullRange, int curPage, boolean resetCrop, boolean resetRotation) {
        this.cancelExport = false;
        new WriteAnnotationsTask(this, pageSel, requireFullRange, curPage, resetCrop, resetRotation).execute(new Void[0]);
    }

    /**
     * Flips the shared flag, saves it under draw_highlight_behind in the default preferences and
     * redraws the viewer; the menu tint picks up the new value the next time showOptionsMenu
     * builds it.
     */
    void toggleHighlightBehind() {
        ScoreSettings.drawHighlightBehind = !ScoreSettings.drawHighlightBehind;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        edit.putBoolean("draw_highlight_behind", ScoreSettings.drawHighlightBehind);
        AppUtils.applyPreferences(edit);
        this.activity.viewer.refreshView(false);
    }

    /**
     * Enables undo and redo from the undo manager and tells the activity that the undo state
     * changed; it does nothing during bindViews, which disables both buttons outright.
     */
    public void refreshUndoRedo() {
        if (!this.initializing) {
            this.undoButton.setEnabled(this.activity.undoManager.canUndo());
            this.redoButton.setEnabled(this.activity.undoManager.canRedo());
            this.activity.onUndoStateChanged();
        }
    }

    /**
     * With undo history or the modified flag set, asks first: Yes saves and No skips saving, both
     * then clear the undo history, refresh the two buttons and export, while Cancel only closes
     * the dialog. With nothing pending it exports at once.
     */
    void confirmSaveThenExport() {
        if (this.activity.undoManager.canUndo() || this.activity.annotationsModified) {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder((Context) this.activity);
            Resources resources = this.activity.getResources();
            builder.setMessage(resources.getString(StringResourceIds.save_prompt));
            builder.setPositiveButton(resources.getString(StringResourceIds.yesText), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    AnnotationToolbarHelper.this.activity.saveAnnotations(false);
                    UndoManager<Object> undoManager = AnnotationToolbarHelper.this.activity.undoManager;
                    if (undoManager != null) {
                        undoManager.clear();
                    }
                    AnnotationToolbarHelper.this.undoButton.setEnabled(AnnotationToolbarHelper.this.activity.undoManager.canUndo());
                    AnnotationToolbarHelper.this.redoButton.setEnabled(AnnotationToolbarHelper.this.activity.undoManager.canRedo());
                    AnnotationToolbarHelper.this.exportAnnotations();
                }
            });
            builder.setNegativeButton(resources.getString(StringResourceIds.noText), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    UndoManager<Object> undoManager = AnnotationToolbarHelper.this.activity.undoManager;
                    if (undoManager != null) {
                        undoManager.clear();
                    }
                    AnnotationToolbarHelper.this.undoButton.setEnabled(AnnotationToolbarHelper.this.activity.undoManager.canUndo());
                    AnnotationToolbarHelper.this.redoButton.setEnabled(AnnotationToolbarHelper.this.activity.undoManager.canRedo());
                    AnnotationToolbarHelper.this.exportAnnotations();
                }
            });
            // A null listener just closes the dialog; the dismiss listener below still restores
            // the system UI.
            builder.setNeutralButton(resources.getString(StringResourceIds.cancelText), (DialogInterface.OnClickListener) null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    ReaderOverlay.applySystemUiVisibility(AnnotationToolbarHelper.this.activity);
                }
            });
            builder.show();
            return;
        }
        exportAnnotations();
    }

    /**
     * With toggle set the stored setting is flipped and saved first; the panel then follows the
     * setting, so passing false only reapplies it.
     */
    protected void updateToolboxVisibility(boolean toggle) {
        if (toggle) {
            AnnotationSettings.toggleToolbox(this.activity);
        }
        if (AnnotationSettings.showToolbox) {
            this.toolbarPanel.show();
        } else {
            this.toolbarPanel.hide();
        }
    }

    /**
     * The pen panel shows when its setting is on and the draw tool (mode 2) is active, or whenever
     * activity.isPenPanelPinned() is true, which overrides both the setting and the mode.
     */
    protected void updatePenVisibility(boolean toggle) {
        if (toggle) {
            AnnotationSettings.togglePenSettings(this.activity);
        }
        if ((AnnotationSettings.showPenSettings && this.activity.controlMode == 2) || this.activity.isPenPanelPinned()) {
            this.penPanel.show();
        } else {
            this.penPanel.hide();
        }
    }

    /**
     * Same rule as updatePenVisibility, for the highlight tool (mode 3) and its own pinned check.
     */
    protected void updateHighlightVisibility(boolean toggle) {
        if (toggle) {
            AnnotationSettings.toggleHighlightSettings(this.activity);
        }
        if ((AnnotationSettings.showHighlightSettings && this.activity.controlMode == 3) || this.activity.isHighlightPanelPinned()) {
            this.highlightPanel.show();
        } else {
            this.highlightPanel.hide();
        }
    }

    /**
     * Same rule as updatePenVisibility, for the stamp tool (mode 4) and its own pinned check.
     */
    protected void updateStampVisibility(boolean toggle) {
        if (toggle) {
            AnnotationSettings.toggleStampSettings(this.activity);
        }
        if ((AnnotationSettings.showStampSettings && this.activity.controlMode == 4) || this.activity.isStampPanelPinned()) {
            this.stampPanel.show();
        } else {
            this.stampPanel.hide();
        }
    }

    /**
     * The list shows only with the select tool (mode 0); there is no pinned check here, so any
     * other tool hides it even when the setting is on.
     */
    protected void updateListVisibility(boolean toggle) {
        if (toggle) {
            AnnotationSettings.toggleGroupsBox(this.activity);
        }
        if (AnnotationSettings.showGroupsBox && this.activity.controlMode == 0) {
            this.leftContainerView.show();
        } else {
            this.leftContainerView.hide();
        }
    }

    /**
     * Two settings share one panel: the select setting applies in mode 0, the other setting in
     * modes 1 to 4 (text, draw, highlight, stamp), and pan, dropper and eraser (7, 5, 6) always
     * hide it. With only the select setting on, switching to the draw tool hides the panel.
     */
    protected void updateBottomPanel(boolean toggle, boolean selectMode) {
        if (toggle) {
            if (selectMode) {
                AnnotationSettings.toggleNudgeSelect(this.activity);
            } else {
                AnnotationSettings.toggleNudgeOther(this.activity);
            }
        }
        if (AnnotationSettings.showNudgeSelect && this.activity.controlMode == 0) {
            this.bottomPanel.show();
            return;
        }
        if (AnnotationSettings.showNudgeOther) {
            int mode = this.activity.controlMode;
            if (mode == 2 || mode == 3 || mode == 1 || mode == 4) {
                this.bottomPanel.show();
                return;
            }
        }
        this.bottomPanel.hide();
    }

    /**
     * Restores every panel from annotation_settings and then the saved control mode. It needs
     * toolbarPanel, bottomPanel and listPanel, which bindViews creates before calling it. A
     * nonzero mode goes through selectToolByIndex so that the matching buttons get checked; mode 0
     * needs no switch because bindViews has already checked the select buttons, so only panel
     * visibility is reapplied.
     */
    void loadSettings() {
        SharedPreferences sharedPreferences = this.activity.getSharedPreferences("annotation_settings", 0);
        this.penPanel.restoreSettings(sharedPreferences);
        this.highlightPanel.restoreSettings(sharedPreferences);
        // Both panels set the active tool's pen mode and smoothing; each tool keeps its own for setControlMode.
        this.activity.penPenMode = sharedPreferences.getInt("PenPenMode", 1);
        this.activity.highlightPenMode = sharedPreferences.getInt("HighlightPenMode", 1);
        this.activity.penSmoothingMode = sharedPreferences.getInt("PenSmoothingMode", 0);
        this.activity.highlightSmoothingMode = sharedPreferences.getInt("HighlightSmoothingMode", 0);
        this.textEditorPanel.loadPreferences(sharedPreferences);
        this.stampPanel.restoreSettings(sharedPreferences);
        this.toolbarPanel.loadPreferences(sharedPreferences);
        this.bottomPanel.applyPreferences(sharedPreferences);
        this.listPanel.restore();
        // Zero is also the value used when no mode was saved.
        int mode = sharedPreferences.getInt("ControlMode", 0);
        if (mode != 0) {
            selectToolByIndex(mode);
        } else {
            updatePenVisibility(false);
            updateHighlightVisibility(false);
            updateStampVisibility(false);
            updateListVisibility(false);
            updateBottomPanel(false, false);
        }
        SharedPreferences scalePreferences = this.activity.getSharedPreferences("stamp_scales", 0);
        int i = 0;
        // Fills every slot; each missing key yields -1, so with no saved scales every slot is -1.
        while (true) {
            int[] scales = this.stampScales;
            if (i < scales.length) {
                scales[i] = scalePreferences.getInt("stamp" + i, -1);
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * The active tool's pen mode and smoothing are kept in shared activity fields, so they are
     * written under that tool's keys only while it is active; otherwise the per-tool copies are
     * saved. With the highlight tool active (mode 3), HighlightPenMode takes penMode and
     * PenPenMode takes penPenMode.
     */
    void saveSettings() {
        SharedPreferences.Editor edit = this.activity.getSharedPreferences("annotation_settings", 0).edit();
        edit.putInt("ControlMode", this.activity.controlMode);
        edit.putInt("PenDrawMode", this.activity.penDrawMode);
        edit.putInt("PenLineWidth", this.activity.penLineWidth);
        edit.putInt("PenSmoothingMode", this.activity.controlMode == 2 ? this.activity.smoothingMode : this.activity.penSmoothingMode);
        edit.putInt("PenPenMode", this.activity.controlMode == 2 ? this.activity.penMode : this.activity.penPenMode);
        edit.putInt("PenColor", this.activity.penColor);
        edit.putInt("PenFillColor", this.activity.penFillColor);
        edit.putInt("PenAlpha", this.activity.penAlpha);
        edit.putInt("HighlightDrawMode", this.activity.highlightDrawMode);
        edit.putInt("HighlightLineWidth", this.activity.highlightLineWidth);
        edit.putInt("HighlightSmoothingMode", this.activity.controlMode == 3 ? this.activity.smoothingMode : this.activity.highlightSmoothingMode);
        edit.putInt("HighlightPenMode", this.activity.controlMode == 3 ? this.activity.penMode : this.activity.highlightPenMode);
        edit.putInt("HighlightColor", this.activity.highlightColor);
        edit.putInt("HighlightAlpha", this.activity.highlightAlpha);
        edit.putInt("TextColor", this.activity.textColor);
        edit.putInt("TextFillColor", this.activity.textFillColor);
        edit.putInt("FontSize", this.activity.fontSize);
        edit.putInt("Font", this.activity.font);
        edit.putInt("TextAlpha", this.activity.textAlpha);
        edit.putBoolean("AutoSize", this.activity.autoSize);
        // Alignment is stored as its enum ordinal, so the saved value depends on the declaration
        // order of Paint.Align; bold and italic are read from the current typeface.
        edit.putInt("TextAlign", this.activity.textPaint.getTextAlign().ordinal());
        edit.putBoolean("IsBold", this.activity.textPaint.getTypeface().isBold());
        edit.putBoolean("IsItalic", this.activity.textPaint.getTypeface().isItalic());
        edit.putBoolean("HasBorder", this.activity.hasBorder);
        edit.putInt("BorderColor", this.activity.borderColor);
        edit.putInt("BorderWidth", this.activity.borderWidth);
        edit.putInt("StampIndex", this.activity.stampIndex);
        edit.putInt("StampSize", this.activity.stampSize);
        edit.putInt("StampAlpha", this.activity.stampAlpha);
        AppUtils.applyPreferences(edit);
        // Stamp scales go to a separate file with one key per slot, the same stamp-plus-index keys
        // that loadSettings reads.
        SharedPreferences.Editor scaleEditor = this.activity.getSharedPreferences("stamp_scales", 0).edit();
        int i = 0;
        while (true) {
            int[] scales = this.stampScales;
            if (i < scales.length) {
                scaleEditor.putInt("stamp" + i, scales[i]);
                i++;
            } else {
                AppUtils.applyPreferences(scaleEditor);
                return;
            }
        }
    }

    void requestTopLayout() {
        this.topLayout.requestLayout();
    }

    /**
     * Every bound control sends its clicks here; nothing runs until bindViews finishes or while a
     * code-driven update is in progress. Buttons are told apart by identity, and a view that none
     * of the named branches matches is handled as a tool button.
     */
    @Override
    public void onClick(View view) {
        if (!this.initializing && !this.updating) {
            if (view == this.cancelButton) {
                this.activity.cancelEditing(false);
            }
            if (view == this.redoButton) {
                // The redo button's state is refreshed only when the undo manager reports that the
                // redo state changed; the undo branch below follows the same rule for undo.
                this.activity.redo(false);
                if (this.activity.undoManager.redoStateChanged()) {
                    this.redoButton.setEnabled(this.activity.undoManager.canRedo());
                }
            } else if (view == this.nextPageButton) {
                // On the viewer's last page a toast is shown instead of moving: with 5 pages,
                // index 4 is the end.
                if (this.activity.viewer.getCurrentPage() == this.activity.viewer.getPageCount() - 1) {
                    showToast(this.activity.getString(StringResourceIds.end_of_setlist));
                } else {
                    this.activity.nextPage(true);
                }
            } else if (view == this.previousPageButton) {
                if (this.activity.viewer.getCurrentPage() == 0) {
                    showToast(this.activity.getString(StringResourceIds.start_of_setlist));
                } else {
                    this.activity.previousPage(true);
                }
            } else if (view == this.okButton) {
                this.activity.saveAndClose();
            } else if (view == this.undoButton) {
                this.activity.undo();
                if (this.activity.undoManager.undoStateChanged()) {
                    this.undoButton.setEnabled(this.activity.undoManager.canUndo());
                }
            } else if (view == this.moveAnnUpButton) {
                this.activity.moveAnnotationUp();
            } else if (view == this.moveAnnDownButton) {
                this.activity.moveAnnotationDown();
            } else if (view == this.addGroupButton) {
                this.activity.addGroup();
            } else if (view == this.removeGroupButton) {
                this.activity.removeGroup();
            } else if (view == this.removeAnnotationButton) {
                this.activity.removeAnnotation();
            } else if (view == this.selectNoneButton) {
                // Flags and selectedAnnotations are cleared under the annotations list's lock, the
                // same lock that selectAllAnnotations takes, so the two never disagree while the
                // lock is held.
                synchronized (this.activity.annotations) {
                    for (Annotation annotation : this.activity.annotations) {
                        annotation.selected = false;
                    }
                    this.activity.selectedAnnotations.clear();
                }
                // The activity is told of the change after the lock is released, and the rows are
                // then unchecked to match.
                this.activity.onSelectionChanged();
                clearAllChecks();
            } else if (view == this.selectAllButton) {
                selectAllAnnotations();
            } else if (view == this.hideToolsButton) {
                updateToolboxVisibility(true);
            } else if (view == this.listCloseButton) {
                updateListVisibility(true);
            } else if (view == this.moreOptionsButton) {
                showOptionsMenu();
            } else if (!this.updating) {
                TintableImageButton toolButton = this.activeToolButton;
                if (toolButton != view && this.activeTopButton != view) {
                    if (toolButton != null) {
                        toolButton.setChecked(false);
                        this.activeTopButton.setChecked(false);
                    }
                    // Each tool has a toolbox button and a top-bar button that map to one control
                    // mode: select 0, pan 7, text 1, draw 2, highlight 3, stamp 4, dropper 5,
                    // eraser 6.
                    if (view == this.selectTool || view == this.selectTopButton) {
                        switchTool(0, this.selectTool, this.selectTopButton);
                    } else if (view == this.panTool || view == this.panTopButton) {
                        switchTool(7, this.panTool, this.panTopButton);
                    } else if (view == this.textTool || view == this.textTopButton) {
                        switchTool(1, this.textTool, this.textTopButton);
                    } else if (view == this.drawTool || view == this.drawTopButton) {
                        switchTool(2, this.drawTool, this.drawTopButton);
                    } else if (view == this.highlightTool || view == this.highlightTopButton) {
                        switchTool(3, this.highlightTool, this.highlightTopButton);
                    } else if (view == this.stampTool || view == this.stampTopButton) {
                        switchTool(4, this.stampTool, this.stampTopButton);
                    } else if (view == this.dropperTool || view == this.dropperTopButton) {
                        switchTool(5, this.dropperTool, this.dropperTopButton);
                    } else if (view == this.eraserTool || view == this.eraserTopButton) {
                        switchTool(6, this.eraserTool, this.eraserTopButton);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds selectedAnnotations from empty so no annotation is added twice, then checks every
     * row; the rows are updated outside the lock and rely on the adapter matching the list.
     */
    void selectAllAnnotations() {
        synchronized (this.activity.annotations) {
            this.activity.selectedAnnotations.clear();
            for (Annotation annotation : this.activity.annotations) {
                annotation.selected = true;
                this.activity.selectedAnnotations.add(annotation);
            }
        }
        this.activity.onSelectionChanged();
        Iterator<CheckedItem> it = this.annotationAdapter.items.iterator();
        while (it.hasNext()) {
            it.next().checked = true;
        }
        this.annotationAdapter.notifyDataSetChanged();
    }

    /**
     * This and the two methods below let other code switch tools by delegating to
     * selectToolByIndex with the tool's mode.
     */
    public void selectSelectTool() {
        selectToolByIndex(0);
    }

    public void selectHighlightTool() {
        selectToolByIndex(3);
    }

    public void selectDrawTool() {
        selectToolByIndex(2);
    }

    /**
     * Uses the same mode-to-button mapping as the tool branch of onClick, but without its
     * already-active check: the current pair is always unchecked first, and switchTool then
     * handles the requested mode.
     */
    void selectToolByIndex(int mode) {
        TintableImageButton toolButton = this.activeToolButton;
        if (toolButton != null) {
            toolButton.setChecked(false);
            this.activeTopButton.setChecked(false);
        }
        if (mode == 0) {
            switchTool(0, this.selectTool, this.selectTopButton);
        } else if (mode == 7) {
            switchTool(7, this.panTool, this.panTopButton);
        } else if (mode == 1) {
            switchTool(1, this.textTool, this.textTopButton);
        } else if (mode == 2) {
            switchTool(2, this.drawTool, this.drawTopButton);
        } else if (mode == 3) {
            switchTool(3, this.highlightTool, this.highlightTopButton);
        } else if (mode != 4) {
            if (mode == 5) {
                switchTool(5, this.dropperTool, this.dropperTopButton);
            } else if (mode == 6) {
                switchTool(6, this.eraserTool, this.eraserTopButton);
            }
        } else {
            switchTool(4, this.stampTool, this.stampTopButton);
        }
    }

    /**
     * When the activity is already in this mode nothing changes, including the stored active
     * buttons. Otherwise the activity changes mode first, then the pair is stored and checked.
     */
    protected void switchTool(int mode, TintableImageButton toolButton, TintableImageButton topButton) {
        AnnotationsActivity annotationsActivity = this.activity;
        if (annotationsActivity.controlMode != mode) {
            annotationsActivity.setControlMode(mode);
            this.activeToolButton = toolButton;
            this.activeTopButton = topButton;
            toolButton.setChecked(true);
            topButton.setChecked(true);
        }
    }

    /**
     * A row tap flips the row's check and selects or deselects the annotation at the same index in
     * activity.annotations. updating is raised meanwhile, so checkAnnotation and
     * uncheckAnnotation, if reached during that change, leave the row as just set; it is cleared
     * afterwards even when no row exists at that position.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CheckedItem item = this.annotationAdapter.getItem(position);
        if (item != null) {
            item.checked = !item.checked;
            this.updating = true;
            if (item.checked) {
                AnnotationsActivity annotationsActivity = this.activity;
                annotationsActivity.selectAnnotation(annotationsActivity.annotations.get(position));
            } else {
                AnnotationsActivity annotationsActivity = this.activity;
                annotationsActivity.deselectAnnotation(annotationsActivity.annotations.get(position));
            }
        }
        this.annotationAdapter.notifyDataSetChanged();
        this.updating = false;
    }

    /**
     * Counterpart of checkAnnotation: it finds the row by the annotation's index in
     * activity.annotations and is ignored while updating is set.
     */
    void uncheckAnnotation(Annotation annotation) {
        if (!this.updating) {
            int indexOf = this.activity.annotations.indexOf(annotation);
            CheckedItem item = this.annotationAdapter.getItem(indexOf);
            if (item != null) {
                item.checked = false;
            }
            this.annotationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the whole write: picks either all the song's files (pageSel 2) or the file at curPage,
     * backs them up, and writes the annotations into each file. It then either copies the backups
     * back after a cancel, or deletes them and clears the written annotations from the song and
     * database. Each error is reported through showDialogOnUiThread, and most of them end the
     * method early.
     */
    final void exportPages(int pageSel, boolean requireFullRange, int curPage, boolean resetCrop, boolean resetRotation) {
        ArrayList<PdfHandle> files = new ArrayList<>();
        // Works on a copy of the song, so crop and rotation changes reach activity.song through
        // copyFrom only after a run that was neither cancelled nor stopped by an error.
        Song song = new Song();
        song.copyFrom(this.activity.song);
        // pageSel 2 takes every file of the song; any other value takes only the file holding
        // curPage. Later steps use 0 for that page alone and 1 for that whole file.
        if (pageSel == 2) {
            files.addAll(song.songs);
        } else {
            files.add(song.getSongAt(curPage));
        }
        // The cancel supplier reads the field on each call, so a cancel request made during the
        // export reaches the exporter.
        PdfExporter pdfExporter = new PdfExporter(this.activity, () -> this.cancelExport, this.activity.dataStore.annotationCache);
        if (StorageSettings.useSdCardUri && StorageSettings.sdCardDocument != null) {
            pdfExporter.setDocumentTree(StorageSettings.sdCardDocument, StorageSettings.sdCardRoot);
        }
        PdfExporter.ExportOptions options = new PdfExporter.ExportOptions();
        // The exporter replaces the original file (no destination path) and bakes crop and
        // rotation into it only when they are reset.
        options.exportIndex = curPage;
        options.applyCrop = resetCrop;
        options.applyRotation = resetRotation;
        pdfExporter.setOptions(options);
        // Back up every local file so the originals can be restored if the export is cancelled;
        // entries line up with the files list
        ArrayList<File> backups = new ArrayList<>();
        String cacheDirPath = FileUtils.getCacheDirPath(this.activity);
        Iterator<PdfHandle> it = files.iterator();
        while (it.hasNext()) {
            PdfHandle entry = it.next();
            // Unloaded entries get a null slot so that indexes keep matching files; a failed copy
            // also leaves a null slot, and that file then has no backup.
            if (!entry.isLoaded()) {
                backups.add(null);
                continue;
            }
            // A backup is named after the file alone in the cache folder, so an older file with
            // that name is deleted first.
            File file = new File(cacheDirPath + "/" + entry.getFileName());
            if (file.exists()) {
                file.delete();
            }
            try {
                FileUtils.copyFileChannel(entry.getFilePath(), file.getAbsolutePath());
                backups.add(file);
            } catch (IOException e) {
                backups.add(null);
            }
        }
        // A cancel request is checked only between files; the file being written at that moment is
        // finished first.
        for (PdfHandle songFile : files) {
            if (this.cancelExport) {
                break;
            }
            // A loaded entry whose file no longer exists stops the whole export.
            if (songFile.isLoaded() && !songFile.getFile().exists()) {
                AppUtils.showDialogOnUiThread(this.activity, this.activity.getString(StringResourceIds.file_does_not_exist, songFile.getFilePath()));
                return;
            }
            // PDFs are first drawn into directly when the range rule allows it; reaching continue
            // from there means the file is done and the generic exporter below is skipped for it.
            if (songFile.isPdf()) {
                boolean isSafPath = SafFileUtils.isSafPath(songFile.getFilePath());
                // A cached document is reused for a local path; SAF paths never use the cache and
                // are opened from a temporary copy in the cache directory.
                Document document = !isSafPath ? PdfLibrary.getCachedDocument(songFile.getFilePath()) : null;
                File tempFile = null;
                if (document == null) {
                    document = new Document();
                    if (isSafPath) {
                        tempFile = new File(FileUtils.getCacheDirectory(this.activity), songFile.getFileName());
                        try {
                            FileUtils.copyFileChannel(songFile.getFilePath(), tempFile.getAbsolutePath());
                        } catch (IOException e) {
                            AppUtils.showDialogOnUiThread(this.activity, this.activity.getString(StringResourceIds.unable_to_load_file, songFile.getFilePath()));
                            continue;
                        }
                        // A result below 0 counts as failure: that file is skipped with a message
                        // and the loop goes on to the next one.
                        if (PdfLibrary.openDocument(this.activity, document, tempFile.getAbsolutePath(), songFile.getPath(), true) < 0) {
                            AppUtils.showDialogOnUiThread(this.activity, this.activity.getString(StringResourceIds.unable_to_load_file, songFile.getFilePath()));
                            continue;
                        }
                    } else if (PdfLibrary.openDocument(this.activity, document, songFile.getFilePath(), songFile.getPath(), true) < 0) {
                        AppUtils.showDialogOnUiThread(this.activity, this.activity.getString(StringResourceIds.unable_to_load_file, songFile.getFilePath()));
                        continue;
                    }
                }
                // Direct drawing applies when requireFullRange is off, or when the file's
                // page-cache string equals "1-" followed by the value of document.c(); otherwise
                // the document is released and the file goes on to the generic exporter.
                if (!requireFullRange || songFile.getPageCache().toString().equals("1-" + document.c())) {
                    songFile.setDocument(document);
                    // pageSel 0 draws only curPage into the document; every other selection uses
                    // renderDocument.
                    if (pageSel == 0) {
                        AnnotationRenderer.renderPage(song, document, curPage, this.activity.dataStore.annotationCache, -1);
                    } else {
                        AnnotationRenderer.renderDocument(song, document, this.activity.dataStore.annotationCache);
                    }
                    // The boolean from f() decides success. For SAF files the temporary copy then
                    // replaces the target and its result is combined with that copy's outcome, so
                    // a failure in either shows the failure dialog and ends the export.
                    boolean saved = document.f();
                    PdfLibrary.closeDocument(songFile);
                    songFile.setDocument((Document) null);
                    if (isSafPath) {
                        File target = new File(songFile.getFilePath());
                        SafFileUtils.deleteFile(target);
                        saved &= SafFileUtils.copyDocumentFromFile(this.activity, tempFile, target, StorageSettings.sdCardDocument, StorageSettings.sdCardRoot);
                        tempFile.delete();
                    }
                    if (!saved) {
                        AppUtils.showDialogOnUiThread(this.activity, this.activity.getString(StringResourceIds.share_file_failure, songFile.getFilePath()));
                        return;
                    }
                    continue;
                }
                // Reached only when the range check failed.
                PdfLibrary.releaseDocument(songFile);
            }
            // The folder of a loaded file must be writable before the generic exporter runs,
            // checked with the SD-card document tree settings.
            if (songFile.isLoaded() && !SafFileUtils.checkDirectoryWritable(songFile.getFile().getParentFile(), null, StorageSettings.sdCardDocument, StorageSettings.sdCardRoot)) {
                AppUtils.showDialogOnUiThread(this.activity, this.activity.getString(StringResourceIds.share_file_failure, songFile.getFilePath()));
                return;
            }
            // Files that are neither images nor text go through exportPages; images and text files
            // go through exportPageRange.
            if (!songFile.isImage() && !songFile.isTextFile()) {
                if (!pdfExporter.exportPages(song, songFile, pageSel, curPage, null)) {
                    AppUtils.showDialogOnUiThread(this.activity, this.activity.getString(StringResourceIds.errorExportingAnnotations));
                    return;
                }
                // After a PDF export with the chosen options, the first page of this file in the
                // song copy is reset to match: its crop is emptied when resetCrop is set, and its
                // rotation is set to zero when resetRotation is set.
                if (songFile.isPdf()) {
                    PageSettings page = song.getPage(song.getSongStartPage(songFile));
                    if (resetCrop) {
                        page.crop = new Rect();
                    }
                    if (resetRotation && page.rotation != 0) {
                        // When only the rotation is reset, the kept crop is turned by minus the
                        // old rotation against the page size, e.g. -90 for a rotation of 90;
                        // without a page size the crop stays as it is.
                        if (!resetCrop) {
                            PointF pageSize = this.activity.viewer.getPageSize(this.activity.song, page);
                            if (pageSize != null) {
                                page.crop = ViewUtils.rotateRect(page.crop, (int) pageSize.x, (int) pageSize.y, -page.rotation, true);
                            }
                        }
                        page.rotation = 0;
                    }
                }
            } else if (!pdfExporter.exportPageRange(song, songFile, pageSel, null, true)) {
                AppUtils.showDialogOnUiThread(this.activity, this.activity.getString(StringResourceIds.errorExportingAnnotations));
                return;
            }
        }
        // On cancel, each file with a backup is deleted and copied back from it, matched by index
        // into files. Null slots are skipped, and a copy error is ignored so the remaining files
        // are still restored. The song and database are left unchanged.
        if (this.cancelExport) {
            int index = 0;
            for (File backup : backups) {
                if (backup == null) {
                    index++;
                    continue;
                }
                try {
                    File original = files.get(index).getFile();
                    SafFileUtils.deleteFile(original);
                    if (SafFileUtils.isSafFile(original)) {
                        SafFileUtils.copyFile(this.activity, backup, original);
                    } else {
                        FileUtils.copyFileChannel(backup.getAbsolutePath(), files.get(index).getFilePath());
                    }
                } catch (IOException e) {
                }
                index++;
            }
            return;
        }
        // The run completed, so every backup is deleted.
        for (File backup : backups) {
            if (backup != null) {
                backup.delete();
            }
        }
        // Applies the crop and rotation changes made on the copy to the activity's song.
        this.activity.song.copyFrom(song);
        // Removes the annotations that were written into the files: pageSel 0 clears only
        // curPage's layers; 1 clears every page of the first file inside one database transaction;
        // 2 or a negative value calls saveAnnotationsForSong with the song's index and then clears
        // every page's layers in memory.
        if (pageSel == 0) {
            PageSettings page = this.activity.song.getPage(curPage);
            AnnotationLayers layers = page.annotations;
            if (layers != null && layers.size() > 0) {
                this.activity.dataStore.database.deleteAnnotationLayers(page.annotations);
            }
            AnnotationLayers remainingLayers = page.annotations;
            if (remainingLayers != null) {
                remainingLayers.clear();
            }
        } else if (pageSel == 1) {
            // Page range of the file: a file that starts at song page 3 and has 4 pages clears
            // pages 3 to 6.
            int startPage = song.getSongStartPage(files.get(0));
            int pageCount = files.get(0).getPageCount();
            try {
                this.activity.dataStore.database.beginTransaction();
                for (int i = startPage; i < startPage + pageCount; i++) {
                    PageSettings page = this.activity.song.getPage(i);
                    if (page.annotations != null && page.annotations.size() > 0) {
                        this.activity.dataStore.database.deleteAnnotationLayers(page.annotations, true);
                    }
                    if (page.annotations != null) {
                        page.annotations.clear();
                    }
                }
                this.activity.dataStore.database.endTransaction(true);
            } catch (Exception e) {
                this.activity.dataStore.database.endTransaction(false);
                AppUtils.showDialogOnUiThread(this.activity, this.activity.getString(StringResourceIds.errorExportingAnnotations));
            }
        } else if (pageSel == 2 || pageSel < 0) {
            SongDatabase baseDatabase = this.activity.dataStore.database;
            Song exportedSong = this.activity.song;
            baseDatabase.saveAnnotationsForSong(exportedSong, new String[]{String.valueOf(exportedSong.index)}, false);
            for (PageSettings page : this.activity.song.pages) {
                AnnotationLayers layers = page.annotations;
                if (layers != null) {
                    layers.clear();
                }
            }
        }
        // The song is written through saveSongAudio and touchSong; if the database returns a
        // different Song object for the same index, that object is updated from the activity's
        // song as well.
        SongDatabase database = this.activity.dataStore.database;
        Song currentSong = this.activity.song;
        database.saveSongAudio(currentSong, currentSong, false);
        this.activity.dataStore.database.touchSong(this.activity.song);
        Song storedSong = this.activity.dataStore.database.getSongById(this.activity.song.index);
        if (storedSong != this.activity.song) {
            storedSong.copyFrom(this.activity.song);
        }
    }

    /**
     * Hides the text panel and schedules the delayed refresh only when it is visible; a hidden
     * panel triggers nothing.
     */
    public void hideTextEditor() {
        if (this.textEditorPanel.isVisible()) {
            this.textEditorPanel.hide();
            sendRefreshAfterDelay();
        }
    }

    // Waits a second in the background, then asks the activity to refresh
    void sendRefreshAfterDelay() {
        // Runs on the activity's executor, so the sleep never blocks the caller; an interrupt is
        // only logged, and the message is still sent.
        this.activity.executor.execute(() -> {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.activity.handler.sendEmptyMessage(400);
        });
    }

    /**
     * Loads the text annotation into the editor every time, but places the panel only when it was
     * hidden, so an open editor keeps its place. The annotation's bounds are shifted by the top
     * bar's height and the page view's left and top: bounds top 100, bar height 60 and page view
     * top 20 give 180.
     */
    public void onAnnotationSelected(TextAnnotation annotation) {
        this.textEditorPanel.loadAnnotation(annotation);
        if (!this.textEditorPanel.isVisible()) {
            ViewGroup displayedView = this.activity.viewer.getPageView();
            float left = annotation.bounds.left;
            float top = annotation.bounds.top + ((float) this.topLayout.getHeight());
            float right = annotation.bounds.right;
            float bottom = annotation.bounds.bottom + ((float) this.topLayout.getHeight());
            if (displayedView != null) {
                left += (float) displayedView.getLeft();
                right += (float) displayedView.getLeft();
                top += (float) displayedView.getTop();
                bottom += (float) displayedView.getTop();
            }
            RectF rectF = new RectF(left, top, right, bottom);
            // If the panel's usual place would cover the annotation, it is shown near the
            // annotation's center and given the rectangle to keep clear; otherwise it is shown in
            // its usual place.
            if (this.textEditorPanel.overlapsRect(rectF)) {
                PointF anchor = annotation.center;
                this.textEditorPanel.showNear((int) anchor.x, (int) anchor.y, false, rectF);
            } else {
                this.textEditorPanel.show();
            }
        }
    }

    /**
     * Any exception while creating or showing the toast is swallowed, so the message can never
     * break the action that asked for it.
     */
    public void showToast(String message) {
        try {
            Toast toast = Toaster.makeText(this.activity, message, 0);
            toast.setGravity(17, 0, 0);
            toast.show();
        } catch (Exception e) {
        }
    }

    /**
     * Only a user choice on the group spinner counts: events during setup or while updating is
     * set, an empty selection (-1) and choosing the current group again are all ignored. A change
     * sets the activity's group and records an undo entry with the old and new index; moving from
     * group 0 to 2 stores 0 and 2.
     */
    @Override
    public void onSpinnerItemSelected(SpinnerWrapper spinnerWrapper, Spinner spinner, int position) {
        int currentGroup;
        if (!this.initializing && !this.updating && position != -1 && spinnerWrapper == this.groupSpinner && (currentGroup = this.activity.currentGroup) != position) {
            this.activity.setCurrentGroup(position);
            this.activity.undoManager.recordAction(new UndoEntry<Object>("Group", "Group", Integer.valueOf(currentGroup), Integer.valueOf(position)));
        }
    }

    /**
     * Groups are listed as 1-based numbers while positions stay 0-based, so position i is group i
     * and shows i + 1. The adapter is set with updating raised, so a selection callback arriving
     * during that call is ignored.
     */
    public void populateGroupSpinner() {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this.activity, LayoutIds.ms_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < this.activity.groups.size(); i++) {
            arrayAdapter.add(String.valueOf(i + 1));
        }
        this.updating = true;
        this.groupSpinner.setAdapter(arrayAdapter);
        this.updating = false;
    }

    /**
     * Builds the same list as populateGroupSpinner, then selects the given position while updating
     * is still raised, so a callback during the call records no undo entry and does not change the
     * activity's group.
     */
    void refreshGroupSpinner(int selection) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this.activity, LayoutIds.ms_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < this.activity.groups.size(); i++) {
            arrayAdapter.add(String.valueOf(i + 1));
        }
        this.updating = true;
        this.groupSpinner.setAdapter(arrayAdapter);
        this.groupSpinner.setSelection(selection, true);
        this.updating = false;
    }

    /**
     * Appends a row at the end, which assumes the annotation was also appended to
     * activity.annotations, since rows match it by index.
     */
    public void addAnnotationItem(Annotation annotation) {
        CheckedItem item = new CheckedItem(annotationLabel(annotation), getAnnotationIcon(annotation));
        this.annotationAdapter.add(item);
        this.annotationAdapter.notifyDataSetChanged();
    }

    /**
     * Removes a row by position; the same index must leave activity.annotations to keep the rows
     * aligned.
     */
    public void removeAnnotationItem(int position) {
        CheckedItem item = this.annotationAdapter.getItem(position);
        this.annotationAdapter.remove(item);
    }

    // Labels are cut to 11 characters, so nothing changes when both the old and new text are that long
    public void updateAnnotationLabel(String text, int position) {
        CheckedItem item;
        // Out-of-range positions are ignored. For an old label of 14 characters, a new text of 20
        // changes nothing, while a new text of 5 becomes the label as it is.
        if (position >= 0 && this.annotationAdapter.getCount() > position && (item = this.annotationAdapter.getItem(position)) != null) {
            int textLength = item.getTextLength();
            int length = text.length();
            if (textLength < 11 || length < 11) {
                item.text = length >= 11 ? text.substring(0, 11) + "..." : text;
                this.annotationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds every row from activity.annotations in order and installs a new adapter, so row i
     * is annotation i again after any reordering. With keepSelection the checks follow
     * selectedAnnotations; otherwise every row starts unchecked. A null annotations list gives an
     * empty adapter, and the activity's notifyChanged runs before any row is built.
     */
    public void refreshAnnotationList(boolean keepSelection) {
        AnnotationsActivity annotationsActivity = this.activity;
        if (annotationsActivity != null) {
            annotationsActivity.notifyChanged();
            AnnotationsActivity current = this.activity;
            if (current.annotations != null) {
                ArrayList<CheckedItem> items = new ArrayList<>();
                Iterator<Annotation> it = this.activity.annotations.iterator();
                while (it.hasNext()) {
                    Annotation next = it.next();
                    CheckedItem item = new CheckedItem(annotationLabel(next), getAnnotationIcon(next));
                    if (keepSelection) {
                        item.setChecked(this.activity.selectedAnnotations.contains(next));
                    }
                    items.add(item);
                }
                this.annotationAdapter = new CheckedImageAdapter(this.activity, items);
            } else {
                this.annotationAdapter = new CheckedImageAdapter(current, new ArrayList<>());
            }
            this.annotationAdapter.setSelectedPosition(-1);
            this.annotationList.setAdapter(this.annotationAdapter);
        }
    }

    /**
     * Must run once, after the activity's layout is set. It looks up the views, builds the
     * toolbox, list popup and nudge panel, checks the select tool's buttons, disables undo and
     * redo, clears updating and loads settings; only after that are the listeners attached, and
     * initializing is cleared last.
     */
    public void bindViews() {
        this.dummyLayout = this.activity.findViewById(ViewIds.dummyLayout);
        this.cancelButton = this.activity.findViewById(ViewIds.btnCancel);
        this.okButton = (Button) this.activity.findViewById(ViewIds.btnOK);
        this.moreOptionsButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnMoreOptions);
        this.nextPageButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnNextPage);
        this.previousPageButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnPreviousPage);
        this.undoButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnUndo);
        this.redoButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnRedo);
        this.selectTopButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnSelectTop);
        this.panTopButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnPanTop);
        this.textTopButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnTextTop);
        this.drawTopButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnDrawTop);
        this.highlightTopButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnHighlightTop);
        this.stampTopButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnStampTop);
        this.dropperTopButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnDropperTop);
        this.eraserTopButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnEraserTop);
        this.hideToolsButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnHideTools);
        this.listCloseButton = (TintableImageButton) this.activity.findViewById(ViewIds.listCloseButton);
        this.groupSpinner = new SpinnerWrapper((Spinner) this.activity.findViewById(ViewIds.groupSpinner));
        this.moveAnnUpButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnMoveAnnUp);
        this.moveAnnDownButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnMoveAnnDown);
        this.addGroupButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnAddGroup);
        this.removeGroupButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnRemoveGroup);
        this.removeAnnotationButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnRemoveAnnotation);
        this.selectNoneButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnSelectNone);
        this.selectAllButton = (TintableImageButton) this.activity.findViewById(ViewIds.btnSelectAll);
        this.annotationList = (ListView) this.activity.findViewById(ViewIds.annotationList);
        this.toolbarPanel = new AnnotationToolbox(this.activity);
        this.leftContainerView = new AnchoredPopup(this.activity, ViewIds.leftContainer, ViewIds.listMoveButton);
        this.bottomPanel = new NudgePanel(this.activity);
        this.topLayout = this.activity.findViewById(ViewIds.topLayout);
        AnnotationToolbox toolbox = this.toolbarPanel;
        this.selectTool = toolbox.selectButton;
        this.panTool = toolbox.panButton;
        this.textTool = toolbox.textButton;
        this.drawTool = toolbox.drawButton;
        this.highlightTool = toolbox.highlightButton;
        this.stampTool = toolbox.stampButton;
        this.dropperTool = toolbox.dropperButton;
        this.eraserTool = toolbox.eraserButton;
        this.selectTopButton.setChecked(true);
        this.selectTool.setChecked(true);
        this.minusDrawable = this.activity.getResources().getDrawable(DrawableIds.minus_button);
        this.rectangleDrawable = this.activity.getResources().getDrawable(DrawableIds.rectangle);
        this.circleDrawable = this.activity.getResources().getDrawable(DrawableIds.circle);
        this.freeformDrawable = this.activity.getResources().getDrawable(DrawableIds.freeform);
        this.textDrawable = this.activity.getResources().getDrawable(DrawableIds.text_button);
        this.stampDrawable = this.activity.getResources().getDrawable(DrawableIds.stamp_button);
        this.highlightDrawable = this.activity.getResources().getDrawable(DrawableIds.highlight_button);
        this.listPanel = new PanelSettings(this.activity, this.leftContainerView, "annotation_settings_list");
        this.undoButton.setEnabled(false);
        this.redoButton.setEnabled(false);
        // When the setting is off the list is hidden now; when it is on, the list stays as laid
        // out until loadSettings applies the saved tool.
        if (!AnnotationSettings.showGroupsBox) {
            updateListVisibility(false);
        }
        updateToolboxVisibility(false);
        updateBottomPanel(false, false);
        // The select pair is the starting tool, matching the checks made above; loadSettings may
        // switch to the saved mode.
        this.activeToolButton = this.toolbarPanel.selectButton;
        this.activeTopButton = this.selectTopButton;
        // updating is cleared before loadSettings runs, while initializing stays set until the end
        // of this method.
        this.updating = false;
        loadSettings();
        View view = this.cancelButton;
        if (view != null) {
            view.setOnClickListener(this);
        }
        this.okButton.setOnClickListener(this);
        this.nextPageButton.setOnClickListener(this);
        this.previousPageButton.setOnClickListener(this);
        this.undoButton.setOnClickListener(this);
        this.redoButton.setOnClickListener(this);
        this.moreOptionsButton.setOnClickListener(this);
        this.selectTopButton.setOnClickListener(this);
        this.panTopButton.setOnClickListener(this);
        this.textTopButton.setOnClickListener(this);
        this.drawTopButton.setOnClickListener(this);
        this.highlightTopButton.setOnClickListener(this);
        this.stampTopButton.setOnClickListener(this);
        this.dropperTopButton.setOnClickListener(this);
        this.eraserTopButton.setOnClickListener(this);
        this.moveAnnUpButton.setOnClickListener(this);
        this.moveAnnDownButton.setOnClickListener(this);
        this.addGroupButton.setOnClickListener(this);
        this.removeGroupButton.setOnClickListener(this);
        this.removeAnnotationButton.setOnClickListener(this);
        this.selectNoneButton.setOnClickListener(this);
        this.selectAllButton.setOnClickListener(this);
        this.hideToolsButton.setOnClickListener(this);
        this.listCloseButton.setOnClickListener(this);
        // The first list is built with no rows checked, before the item listener is attached.
        refreshAnnotationList(false);
        this.annotationList.setOnItemClickListener(this);
        this.penPanel.bindListeners();
        this.highlightPanel.bindListeners();
        this.textEditorPanel.bindListeners();
        this.stampPanel.setupListeners();
        this.bottomPanel.bindListeners();
        this.toolbarPanel.bindListeners();
        // The spinner is filled before its listener is attached, so the first adapter selection
        // never reaches onSpinnerItemSelected.
        populateGroupSpinner();
        this.groupSpinner.setListener(this);
        this.initializing = false;
        this.dummyLayout.requestFocus();
    }

    /**
     * Posts to the pen panel's view with a 250 ms delay; when the task runs, all seven panels
     * recompute their screen sizes, starting with the pen panel. Nothing is scheduled while the
     * pen panel does not exist.
     */
    public void scheduleRefresh(boolean force) {
        PenSettingsWindow pen = this.penPanel;
        if (pen != null) {
            pen.getView().postDelayed(() -> {
                this.penPanel.updateScreenSize();
                this.highlightPanel.updateScreenSize();
                this.textEditorPanel.updateScreenSize();
                this.stampPanel.updateScreenSize();
                this.bottomPanel.updateScreenSize();
                this.toolbarPanel.updateScreenSize();
                this.leftContainerView.updateScreenSize();
            }, 250L);
        }
    }
}
