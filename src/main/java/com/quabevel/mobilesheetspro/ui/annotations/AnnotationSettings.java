/*
 * Holds the annotation editor's display and behaviour options in static fields shared across the
 * process, backed by the private preference file "annotation_settings". loadSettings fills every
 * field from that file, passing each field's current value as the default, so a key that was never
 * written keeps the initializer value below. Each toggle flips one flag and at once writes it back
 * through saveBoolean under the same key that loadSettings reads, so the two key lists must stay
 * in step. drawGrid, snapToGrid and gridSize are only read here, and saveInt writes int keys into
 * the same file.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.content.Context;
import android.content.SharedPreferences;

import com.quabevel.mobilesheetspro.storage.AppUtils;

public class AnnotationSettings
{
    public static boolean showPenSettings = true;
    public static boolean showHighlightSettings = true;
    public static boolean showStampSettings = true;
    public static boolean showToolbox = false;
    public static boolean stylusMode = false;
    public static boolean touchSmEnabled = true;
    public static boolean einkMode = false;
    public static boolean showNudgeSelect = true;
    public static boolean showNudgeOther = true;
    public static boolean autoSave = false;
    public static boolean showGroupsBox = false;
    public static boolean drawGrid = false;
    public static boolean snapToGrid = false;
    public static int gridSize = 10;

    /**
     * Until this runs the fields hold their initializer values. Calling it again rereads the file
     * and overwrites any in-memory value that was changed without being saved.
     */
    static void loadSettings(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("annotation_settings", Context.MODE_PRIVATE);
        autoSave = prefs.getBoolean("auto_save_ann", autoSave);
        showGroupsBox = prefs.getBoolean("show_groups_box", showGroupsBox);
        showPenSettings = prefs.getBoolean("show_pen_settings", showPenSettings);
        showHighlightSettings = prefs.getBoolean("show_highlight_settings", showHighlightSettings);
        showStampSettings = prefs.getBoolean("show_stamp_settings", showStampSettings);
        showToolbox = prefs.getBoolean("show_toolbox", showToolbox);
        stylusMode = prefs.getBoolean("stylus_mode", stylusMode);
        touchSmEnabled = prefs.getBoolean("enable_touch_sm", touchSmEnabled);
        einkMode = prefs.getBoolean("eink_mode", einkMode);
        showNudgeSelect = prefs.getBoolean("show_nudge_select", showNudgeSelect);
        showNudgeOther = prefs.getBoolean("show_nudge_other", showNudgeOther);

        drawGrid = prefs.getBoolean("draw_grid", drawGrid);
        snapToGrid = prefs.getBoolean("snap_to_grid", snapToGrid);
        // grid_size is stored as an int, so it has to be written with saveInt; calling getInt on a
        // key that holds a boolean makes SharedPreferences throw ClassCastException.
        gridSize = prefs.getInt("grid_size", gridSize);
    }

    static void toggleAutoSave(Context context)
    {
        // The flag is flipped first and the new value is then persisted; every toggle below
        // follows this pattern with its own key.
        autoSave = !autoSave;
        saveBoolean(context, "auto_save_ann", autoSave);
    }

    static void toggleEinkMode(Context context)
    {
        einkMode = !einkMode;
        saveBoolean(context, "eink_mode", einkMode);
    }

    static void toggleTouchSm(Context context)
    {
        touchSmEnabled = !touchSmEnabled;
        saveBoolean(context, "enable_touch_sm", touchSmEnabled);
    }

    static void toggleGroupsBox(Context context)
    {
        showGroupsBox = !showGroupsBox;
        saveBoolean(context, "show_groups_box", showGroupsBox);
    }

    static void toggleHighlightSettings(Context context)
    {
        showHighlightSettings = !showHighlightSettings;
        saveBoolean(context, "show_highlight_settings", showHighlightSettings);
    }

    static void togglePenSettings(Context context)
    {
        showPenSettings = !showPenSettings;
        saveBoolean(context, "show_pen_settings", showPenSettings);
    }

    static void toggleNudgeOther(Context context)
    {
        showNudgeOther = !showNudgeOther;
        saveBoolean(context, "show_nudge_other", showNudgeOther);
    }

    static void toggleNudgeSelect(Context context)
    {
        showNudgeSelect = !showNudgeSelect;
        saveBoolean(context, "show_nudge_select", showNudgeSelect);
    }

    static void toggleStampSettings(Context context)
    {
        showStampSettings = !showStampSettings;
        saveBoolean(context, "show_stamp_settings", showStampSettings);
    }

    static void toggleStylusMode(Context context)
    {
        stylusMode = !stylusMode;
        saveBoolean(context, "stylus_mode", stylusMode);
    }

    static void toggleToolbox(Context context)
    {
        showToolbox = !showToolbox;
        saveBoolean(context, "show_toolbox", showToolbox);
    }

    static void saveBoolean(Context context, String prefName, boolean value)
    {
        // Opens the same "annotation_settings" file on each call and passes the editor to
        // AppUtils.applyPreferences instead of calling apply or commit here.
        SharedPreferences prefs = context.getSharedPreferences("annotation_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(prefName, value);
        AppUtils.applyPreferences(e);
    }

    /**
     * Int counterpart of saveBoolean for the same preference file, and the only writer in this
     * class that is public.
     */
    public static void saveInt(Context context, String prefName, int value)
    {
        SharedPreferences prefs = context.getSharedPreferences("annotation_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(prefName, value);
        AppUtils.applyPreferences(e);
    }
}
