package com.quabevel.mobilesheetspro.common;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 30: the texts a user reads are words, not the resource names turned into words. */
@RunWith(RobolectricTestRunner.class)
public class StringTextsJobsTest {
    /**
     * Strings whose text is their name's words: identifiers that the code reads back (preference
     * keys, a preference's default value, a backup's file name, store names compared with a
     * setting), and names that are already the plain words shown.
     */
    static final Set<String> KEPT = new HashSet<>(Arrays.asList(
            "afc_pkey_display_last_location", "afc_pkey_display_remember_last_location",
            "afc_pkey_display_show_time_for_old_days", "afc_pkey_display_show_time_for_old_days_this_year",
            "afc_pkey_display_sort_ascending", "afc_pkey_display_sort_type", "afc_pkey_display_view_type",
            "default_ignore_articles", "custom_group", "backup_file_name", "amazon_store", "google_store", "galaxy_app_store",
            "add_new_songs", "all_albums", "all_fields", "apply_to_all_pages", "apply_to_all_songs", "audio_durations",
            "audio_names", "audio_paths", "audio_titles", "autoCrop", "auto_scroll", "backup_file", "clearAdditionalFilters",
            "clock_font_size", "clock_position", "clock_settings", "collapse_all", "confirm_selection", "connect_as",
            "connect_using", "connected_device", "contact_support", "copy_annotations", "create_setlist_from_songs",
            "crossfade_duration", "default_font", "deleteAudioFiles", "delete_all_files", "device_group_name",
            "device_groups", "device_id", "device_name", "discard_changes", "do_not_ask_me_again", "do_nothing",
            "dont_show_again", "edit_bookmark", "eink_mode", "expand_all", "export_settings", "fadeOutCompletely",
            "file_name", "file_names", "file_paths", "files_last_modified", "folder_mappings", "full_manual",
            "grid_cell_size", "ignore_all_link_points", "internal_storage", "ipAddress", "join_group", "keep_screen_on"));

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** The letters and digits of a text, lower case, without its placeholders. */
    static String letters(String text) {
        return text.replaceAll("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]", "").toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    @Test
    public void noStringReadsAsItsResourceName() throws Exception {
        List<String> named = new ArrayList<>();
        for (Field field : R.string.class.getFields()) {
            String name = field.getName();
            String[] words = name.split("_|(?<=[a-z0-9])(?=[A-Z])");
            String text = res.getString(field.getInt(null));
            if (words.length > 1 && !KEPT.contains(name) && letters(text).equals(letters(String.join("", words))))
                named.add(name + ": " + text);
        }
        assertEquals(new ArrayList<String>(), named);
    }

    @Test
    public void dialogButtonsAndTheAppNameReadAsWords() {
        assertEquals(Arrays.asList("OK", "Cancel", "Yes", "No", "Sheet music reader"), Arrays.asList(
                res.getString(StringResourceIds.okText), res.getString(StringResourceIds.cancelText),
                res.getString(StringResourceIds.yesText), res.getString(StringResourceIds.noText),
                res.getString(StringResourceIds.app_name)));
    }
}
