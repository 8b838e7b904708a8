/*
 * Keeps the score viewer's display settings as static fields, filled from SharedPreferences by
 * load and then read directly by the viewer. Most keys use the field's current value as their
 * default, so a missing key keeps what is already in memory. String preferences are mapped to
 * small int codes. applyOrientation turns the loaded forceOrientation code into an orientation
 * request on an activity, so it only reflects stored settings after load has run.
 */
package com.quabevel.mobilesheetspro.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;

public class ScoreSettings {
    public static boolean useHalfPageTurn = false;
    public static boolean showPreview = true;
    public static boolean previewPageOnly = false;
    public static boolean showHalfLandscape = true;
    public static boolean instantPageTurns = false;

    public static boolean dimStatusBar = true;
    public static boolean hideStatusBar = false;
    public static boolean alwaysShowTitleBar = false;
    public static boolean nightMode = false;
    public static boolean performanceMode = false;
    public static boolean repeatMode = false;
    public static boolean separateSongsInTwoPage = false;

    public static boolean useDarkTheme = false;
    public static boolean maybeShowRate;

    /**
     * Both limits start at 2048 pixels, and nothing in this class changes them.
     */
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;
    /** Set once the largest bitmap size the device renders has been measured in this process. */
    public static boolean bitmapSizeProbed = false;

    public static int nextUpMode = 0;//0 - never, 1 - before, 2 - always
    public static int qabLocation = 4;

    public static int songNotesTextSize = 24;
    public static int songNotesTextAlignment = 0;
    public static boolean drawHighlightBehind = false;
    public static boolean scrollBetweenSongs = false;

    public static boolean showCapoOnScore = false;
    public static int capoScorePosition = 1;
    public static boolean showCapoOnNextUp = false;
    public static int capoTextSize = 16;
    public static boolean capoBold = false;
    public static boolean capoItalic = false;
    public static int capoColor = Color.BLACK;
    public static int capoBackColor = Color.WHITE;

    public static boolean showClockOnScore = false;
    public static int clockScorePosition = 1;
    public static int clockTextSize = 16;
    public static boolean clockBold = false;
    public static boolean clockItalic = false;
    public static int clockColor = Color.BLACK;
    public static int clockBackColor = Color.WHITE;

    /**
     * 0 none, 1 sepia, 2 gray, 3 cool, set from page_color_tone in load.
     */
    public static int pageColorTone = 0;
    public static int linkPointSize = 28;
    public static boolean allowZoomLess100 = false;
    public static boolean allowHighQualityZoom = true;
    /** After a zoom, every page view is reloaded as well as re-rendered. */
    public static boolean resetBitmapsOnZoom = false;
    public static boolean resetPanAndZoomOnLoad = false;
    public static int applyZoomToAllPages = 1;
    public static int applyPanToAllPages = 0;

    public static final int PAGE_ALIGN_TOP = 0;
    public static final int PAGE_ALIGN_CENTER = 1;
    public static final int PAGE_ALIGN_BOTTOM = 2;

    /**
     * Holds one of the PAGE_ALIGN constants, set from page_alignment in load. Other strings keep
     * the previous alignment.
     */
    public static int pageAlignment = PAGE_ALIGN_TOP;

    public static boolean alignFirstToTop = false;
    public static boolean showFormattedTitles = true;

    /**
     * 0 follows the system. Values 1 to 4 are portrait, landscape and their flipped forms, as
     * applyOrientation maps them.
     */
    public static int forceOrientation = 0;
    public static int bkColor = 0;//0 - black, 1 - white

    /**
     * 0 hidden, 1 shown with the overlay, 2 always visible.
     */
    public static int pageSliderVisibility = 1;

    // overlay click mode
    public static int overlayClickMode = 0;

    /**
     * Reads every score setting in one pass. Keys read with the field as default keep the
     * in-memory value when absent. Others, such as show_preview, reset to a fixed literal.
     */
    public static void load(SharedPreferences prefs) {
        useHalfPageTurn = prefs.getBoolean("use_half_page_turn", false);
        showPreview = prefs.getBoolean("show_preview", true);
        previewPageOnly = prefs.getBoolean("preview_page_only", false);
        showHalfLandscape = prefs.getBoolean("show_half_landscape", true);
        alwaysShowTitleBar = prefs.getBoolean("always_show_title_bar", false);

        dimStatusBar = prefs.getBoolean("dim_status_bar", true);
        hideStatusBar = prefs.getBoolean("hide_status_bar", false);
        nightMode = prefs.getBoolean("night_mode", false);
        useDarkTheme = prefs.getBoolean("use_dark_theme", false);
        performanceMode = prefs.getBoolean("performance_mode", false);

        // These two are read as ints, so a stored value of another type makes getInt throw
        // ClassCastException.
        applyZoomToAllPages = prefs.getInt("apply_zoom_to_all_pages", 1);
        applyPanToAllPages = prefs.getInt("apply_pan_to_all_pages", 0);

        repeatMode = prefs.getBoolean("repeat_mode", false);
        instantPageTurns = prefs.getBoolean("instant_page_turns", false);

        separateSongsInTwoPage = prefs.getBoolean("separate_songs_in_two_page_mode", false);
        showFormattedTitles = prefs.getBoolean("show_formatted_titles", true);
        qabLocation = prefs.getInt("qab_location", 4);
        songNotesTextSize = prefs.getInt("song_notes_text_size", songNotesTextSize);
        songNotesTextAlignment = prefs.getInt("song_notes_text_alignment", songNotesTextAlignment);
        alignFirstToTop = prefs.getBoolean("align_first_to_top", alignFirstToTop);
        allowHighQualityZoom = prefs.getBoolean("allow_high_quality_zoom", allowHighQualityZoom);
        resetBitmapsOnZoom = prefs.getBoolean("reset_bitmaps_on_zoom", resetBitmapsOnZoom);
        resetPanAndZoomOnLoad = prefs.getBoolean("reset_pan_and_zoom_on_load", resetPanAndZoomOnLoad);
        drawHighlightBehind = prefs.getBoolean("draw_highlight_behind", drawHighlightBehind);
        scrollBetweenSongs = prefs.getBoolean("scroll_between_songs", scrollBetweenSongs);
        showCapoOnScore = prefs.getBoolean("show_capo_on_score", showCapoOnScore);
        capoScorePosition = prefs.getInt("capo_score_position", capoScorePosition);
        showCapoOnNextUp = prefs.getBoolean("show_capo_on_next_up", showCapoOnNextUp);
        capoTextSize = prefs.getInt("capo_text_size", capoTextSize);
        capoBold = prefs.getBoolean("capo_bold", capoBold);
        capoItalic = prefs.getBoolean("capo_italic", capoItalic);
        capoColor = prefs.getInt("capo_color", capoColor);
        capoBackColor = prefs.getInt("capo_back_color", capoBackColor);

        showClockOnScore = prefs.getBoolean("show_clock_on_score", showClockOnScore);
        clockScorePosition = prefs.getInt("clock_score_position", clockScorePosition);
        clockTextSize = prefs.getInt("clock_text_size", clockTextSize);
        clockBold = prefs.getBoolean("clock_bold", clockBold);
        clockItalic = prefs.getBoolean("clock_italic", clockItalic);
        clockColor = prefs.getInt("clock_color", clockColor);
        clockBackColor = prefs.getInt("clock_back_color", clockBackColor);

        // Unlike most keys nearby, this one resets to false when missing rather than keeping the
        // current value.
        allowZoomLess100 = prefs.getBoolean("allow_zoom_less_100", false);

        // In this switch and the ones that follow, an unrecognised string matches no case and
        // leaves the field at its previous value.
        String nextUpStr = prefs.getString("show_next_up_mode", "Never");
        switch (nextUpStr) {
            case "Never":
                nextUpMode = 0;
                break;
            case "Before":
                nextUpMode = 1;
                break;
            case "Always":
                nextUpMode = 2;
                break;
        }

        String colorToneStr = prefs.getString("page_color_tone", "None");
        switch (colorToneStr) {
            case "None":
                pageColorTone = 0;
                break;
            case "Sepia":
                pageColorTone = 1;
                break;
            case "Gray":
                pageColorTone = 2;
                break;
            case "Cool":
                pageColorTone = 3;
                break;
        }

        String forceOrientationStr = prefs.getString("force_orientation", "None");
        switch (forceOrientationStr) {
            case "None":
                forceOrientation = 0;
                break;
            case "Portrait":
                forceOrientation = 1;
                break;
            case "Landscape":
                forceOrientation = 2;
                break;
            case "Flipped Portrait":
                forceOrientation = 3;
                break;
            case "Flipped Landscape":
                forceOrientation = 4;
                break;
        }

        try {
            // Stored as a string and parsed here. "40" gives 40; "abc" throws and gives 28; "-5"
            // or "0" parse but are replaced by 28 below, so the size always ends up positive.
            linkPointSize = Integer.parseInt(prefs.getString("link_point_size", String.valueOf(28)));
        } catch (Exception e) {
            linkPointSize = 28;
        }
        if (linkPointSize <= 0)
            linkPointSize = 28;

        String pageSliderStr = prefs.getString("page_slider_visibility", "Shown With Overlay");

        // Any value other than the two named ones, including the default, gives 1.
        if (pageSliderStr.equals("Hidden"))
            pageSliderVisibility = 0;
        else if (pageSliderStr.equals("Always Visible"))
            pageSliderVisibility = 2;
        else
            pageSliderVisibility = 1;

        String bkColorStr = prefs.getString("bk_color", "black");
        // Only the exact string white selects 1, and every other value gives black.
        if (bkColorStr.equals("white"))
            ScoreSettings.bkColor = 1;
        else
            ScoreSettings.bkColor = 0;

        String overlayClickModeStr = prefs.getString("overlay_click_mode", "Single Tap");
        switch (overlayClickModeStr) {
            case "Single Tap":
                overlayClickMode = 0;
                break;
            case "Long Press":
                overlayClickMode = 1;
                break;
            case "Swipe Diagonally":
                overlayClickMode = 2;
                break;
        }

        String pageAlignStr = prefs.getString("page_alignment", "Top");
        switch (pageAlignStr) {
            case "Top":
                pageAlignment = PAGE_ALIGN_TOP;
                break;
            case "Center":
                pageAlignment = PAGE_ALIGN_CENTER;
                break;
            case "Bottom":
                pageAlignment = PAGE_ALIGN_BOTTOM;
                break;
        }
    }

    /**
     * Maps codes 1 to 4 to fixed orientations and 0 to UNSPECIFIED. A code outside 0 to 4 makes no
     * request and leaves the current orientation. An IllegalStateException from the request is
     * swallowed, so the caller carries on and the orientation stays as it was.
     */
    public static void applyOrientation(Activity activity) {
        try {
            if (ScoreSettings.forceOrientation != 0) {
                if (ScoreSettings.forceOrientation == 1)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if (ScoreSettings.forceOrientation == 2)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else if (ScoreSettings.forceOrientation == 3)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else if (ScoreSettings.forceOrientation == 4)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (IllegalStateException ignore) {
        }
    }

}
