/*
 * Holds one static on/off flag per song editor field and moves these flags to and from the private
 * "editor_fields" shared preferences. load overwrites every flag from storage, and save writes
 * every flag back under the same key. load's fallback values match the field initialisers, so a
 * first run with no stored keys gives the class defaults. The flags are process-wide, so a change
 * is visible everywhere without a reload.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.content.SharedPreferences;

import com.quabevel.mobilesheetspro.storage.AppUtils;

public class EditorFields {
    /**
     * Of the twenty defaults, only customSort and custom2 start off.
     */
    public static boolean customSort = false;
    public static boolean songId = true;
    public static boolean rating = true;
    public static boolean setlists = true;
    public static boolean collections = true;
    public static boolean keys = true;
    public static boolean artists = true;
    public static boolean composers = true;
    public static boolean genres = true;
    public static boolean albums = true;
    public static boolean years = true;
    public static boolean sources = true;
    public static boolean customGroup = true;
    public static boolean signatures = true;
    public static boolean keywords = true;
    public static boolean custom = true;
    public static boolean custom2 = false;
    public static boolean difficulty = true;
    public static boolean tempos = true;
    public static boolean duration = true;

    public static void load(Context context) {
        // A null context leaves every flag at its current value.
        if(context == null) return;

        // The file name and mode must match save. Renaming either one, or a single key, in only
        // one method would make the stored choice for that field unreadable.
        SharedPreferences prefs = context.getSharedPreferences("editor_fields", Context.MODE_PRIVATE);
        // This key differs from the field name; keep it in step with save.
        customSort = prefs.getBoolean("custom_sort_title", false);
        songId = prefs.getBoolean("song_id", true);
        rating = prefs.getBoolean("rating", true);
        setlists = prefs.getBoolean("setlists", true);
        collections = prefs.getBoolean("collections", true);
        keys = prefs.getBoolean("keys", true);
        artists = prefs.getBoolean("artists", true);
        composers = prefs.getBoolean("composers", true);
        genres = prefs.getBoolean("genres", true);
        albums = prefs.getBoolean("albums", true);
        years = prefs.getBoolean("years", true);
        sources = prefs.getBoolean("sources", true);
        customGroup = prefs.getBoolean("custom_group", true);
        signatures = prefs.getBoolean("signatures", true);
        keywords = prefs.getBoolean("keywords", true);
        custom = prefs.getBoolean("custom", true);
        custom2 = prefs.getBoolean("custom2", false);
        difficulty = prefs.getBoolean("difficulty", true);
        tempos = prefs.getBoolean("tempos", true);
        duration = prefs.getBoolean("duration", true);
    }

    public static void save(Context context) {
        // A null context returns without writing anything.
        if(context == null) return;

        // All twenty values go into one editor, so they are committed together rather than one by
        // one.
        SharedPreferences.Editor editor = context.getSharedPreferences("editor_fields", Context.MODE_PRIVATE).edit();

        editor.putBoolean("custom_sort_title", customSort);
        editor.putBoolean("song_id", songId);
        editor.putBoolean("rating", rating);
        editor.putBoolean("setlists", setlists);
        editor.putBoolean("collections", collections);
        editor.putBoolean("keys", keys);
        editor.putBoolean("artists", artists);
        editor.putBoolean("composers", composers);
        editor.putBoolean("genres", genres);
        editor.putBoolean("albums", albums);
        editor.putBoolean("years", years);
        editor.putBoolean("sources", sources);
        editor.putBoolean("custom_group", customGroup);
        editor.putBoolean("signatures", signatures);
        editor.putBoolean("keywords", keywords);
        editor.putBoolean("custom", custom);
        editor.putBoolean("custom2", custom2);
        editor.putBoolean("difficulty", difficulty);
        editor.putBoolean("tempos", tempos);
        editor.putBoolean("duration", duration);

        // The commit is delegated to AppUtils.applyPreferences. Until then, none of the puts above
        // reach storage.
        AppUtils.applyPreferences(editor);
    }
}
