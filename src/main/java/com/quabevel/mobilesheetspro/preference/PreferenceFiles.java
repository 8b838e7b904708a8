/*
 * Saves and loads SharedPreferences groups as XML files through PreferenceXmlIo. Export writes
 * every entry of a preference set to a path and returns the File, or null on failure. Import reads
 * a file back and copies the entries of supported types into a given SharedPreferences. Failures
 * are swallowed; streams are closed in finally blocks.
 */
package com.quabevel.mobilesheetspro.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.PreferenceXmlIo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class PreferenceFiles {
    /**
     * Opens the named preference set in private mode and exports all of its entries. It returns
     * null on an I/O or XML error, even if the file was already created or partly written. An
     * existing file at the path is overwritten.
     */
    public static File exportPrefsToFile(Context context, String prefKey, String filename) {
        File f = null;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(filename);
            SharedPreferences prefs = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
            PreferenceXmlIo.writePreferences(prefs.getAll(), fos);
            f = new File(filename);
        } catch (IOException | XmlPullParserException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        return f;
    }

    /**
     * Same as the other overload but takes an already opened SharedPreferences.
     */
    public static File exportPrefsToFile(SharedPreferences prefs, String filename) {
        File f = null;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(filename);
            PreferenceXmlIo.writePreferences(prefs.getAll(), fos);
            f = new File(filename);
        } catch (IOException | XmlPullParserException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        return f;
    }

    @SuppressWarnings("unchecked")
    public static void importPrefsFromFile(String filePath, SharedPreferences prefs) {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(filePath);
            Map<String, ?> values = PreferenceXmlIo.readPreferences(fis);
            SharedPreferences.Editor editor = prefs.edit();

            for (Map.Entry<String, ?> entry : values.entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();

                if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof String) {
                    editor.putString(key, ((String) value));
                } else if (value instanceof Double) {
                    // Doubles are narrowed to float because SharedPreferences has no double type,
                    // so precision beyond float is lost.
                    editor.putFloat(key, ((Double) value).floatValue());
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    // Values of any other type are skipped silently.
                    editor.putBoolean(key, (Boolean) value);
                }

            }

            AppUtils.applyPreferences(editor);
        } catch (IOException | XmlPullParserException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Names of the preference sets, in the form the first export overload takes as prefKey.
     */
    public static final String[] PREFERENCE_NAMES = {
            "display_settings",
            "pedal_actions",
            "tap_actions",
            "tab_states",
            "crop_activity_settings",
            "connection_settings",
            "annotation_settings",
            "annotation_settings_pen",
            "annotation_settings_highlight",
            "annotation_settings_toolbar",
            "annotation_settings_list",
            "annotation_settings_stamp",
            "annotation_settings_nudge",
            "annotation_settings_text",
            "stamp_scales",
            "media_player_settings",
            "import_settings",
            "swap_dialog",
            "song_editor_settings",
            "ms_bookmarks",
            "metronome_settings",
            "next_song_prefs",
            "editor_fields",
            "group_editor",
            "text_display_settings",
            "export_settings",
            "share_settings",
            "write_ann_settings",
            "snippet_settings",
            "msf_export_settings",
            "connect_devices_settings",
            "sync_devices_settings",
            "sync_backup_settings",
            "sync_folder_settings",
            "midi_settings"
    };
}
