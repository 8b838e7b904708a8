/*
 * Holds the sync options shared by the settings dialogs, plus a list of name-to-path folder
 * mappings. copyFrom duplicates another instance, and load reads the values from
 * SharedPreferences. saveFolderMappings writes a new mapping list both to preferences and into
 * this object, and findPathByName looks a path up in that list. Preferences store the folder list
 * as a count key plus indexed name and path keys.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;

public class SyncSettings {
    /**
     * These defaults apply until load or copyFrom runs. syncType and mergeBehavior also serve as
     * load's fallbacks when their keys are absent.
     */
    public int syncType = 2;
    public boolean addNewSongs = true;
    public boolean removeSongs = true;
    public boolean syncSongMetadata = true;
    public boolean syncAnnotations = true;
    public boolean syncMidiCommands = true;
    public boolean syncGroups = true;
    public boolean syncNotes = true;
    public boolean syncDisplaySettings = true;
    public boolean syncTextDisplaySettings = false;
    public int mergeBehavior = 0;
    public int syncDirection = 1;
    // no screen sets it: a device sync sends no settings
    public boolean includeSettings = false;
    // the Bluetooth device type that discovery lists
    public static int connectionMode = BluetoothDevice.DEVICE_TYPE_CLASSIC;
    /**
     * Each entry pairs a folder name (first) with a path (second), as load and saveFolderMappings
     * store them.
     */
    public ArrayList<StringPair> folderMappings = new ArrayList<>();

    /**
     * Copies every instance field except includeSettings; connectionMode is static and shared by
     * all instances. Mappings are copied as new StringPair objects so the two lists share no
     * entries. The identity check stops a self-copy from clearing the very list it is about to
     * read.
     */
    public void copyFrom(SyncSettings other) {
        this.syncType = other.syncType;
        this.addNewSongs = other.addNewSongs;
        this.removeSongs = other.removeSongs;
        this.syncSongMetadata = other.syncSongMetadata;
        this.syncAnnotations = other.syncAnnotations;
        this.syncMidiCommands = other.syncMidiCommands;
        this.syncGroups = other.syncGroups;
        this.syncNotes = other.syncNotes;
        this.syncDisplaySettings = other.syncDisplaySettings;
        this.syncTextDisplaySettings = other.syncTextDisplaySettings;
        this.mergeBehavior = other.mergeBehavior;
        this.syncDirection = other.syncDirection;

        if (this.folderMappings != other.folderMappings) {
            this.folderMappings.clear();
            for (StringPair sp : other.folderMappings) {
                this.folderMappings.add(new StringPair(sp.first, sp.second));
            }
        }
    }

    public void load(SharedPreferences prefs, boolean allowFolders) {
        // syncType and mergeBehavior fall back to their current values, while each boolean falls
        // back to a fixed default. A missing boolean key therefore resets that value even if it
        // was changed in memory.
        syncType = prefs.getInt("sync_type", syncType);

        addNewSongs = prefs.getBoolean("add_new_songs", true);
        removeSongs = prefs.getBoolean("remove_songs", true);
        syncSongMetadata = prefs.getBoolean("sync_song_metadata", true);
        syncAnnotations = prefs.getBoolean("sync_annotations", true);
        syncMidiCommands = prefs.getBoolean("sync_midi", true);
        syncGroups = prefs.getBoolean("sync_groups", true);
        mergeBehavior = prefs.getInt("merge_behavior", mergeBehavior);
        syncNotes = prefs.getBoolean("sync_notes", true);
        syncDisplaySettings = prefs.getBoolean("sync_display_settings", true);
        syncTextDisplaySettings = prefs.getBoolean("sync_text_display_settings", false);

        // Mappings are appended to whatever the list already holds. Pairs with an empty name or
        // path are skipped, so three stored pairs with one blank path yield two mappings.
        if (allowFolders) {
            int nFolders = prefs.getInt("number_folder_mappings", 0);
            for (int i=0; i<nFolders; i++) {
                String name = prefs.getString("folder_name_" + i, "");
                String path = prefs.getString("folder_path_" + i, "");
                if (name != null && path != null && name.length() > 0 && path.length() > 0) {
                    folderMappings.add(new StringPair(name, path));
                }
            }
        }
    }

    /**
     * Writes the new list under indexed keys and replaces folderMappings with the same StringPair
     * objects. The edits are committed through AppUtils.applyPreferences.
     */
    public void saveFolderMappings(ArrayList<StringPair> folders, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("number_folder_mappings", folders.size());

        // Clean any old ones out
        if (folderMappings.size() > folders.size()) {
            for (int i = folders.size(); i < folderMappings.size(); i++) {
                editor.remove("folder_name_" + i);
                editor.remove("folder_path_" + i);
            }
        }

        // Put in the new arguments
        for (int i=0; i<folders.size(); i++) {
            StringPair sp = folders.get(i);
            editor.putString("folder_name_" + i, sp.first);
            editor.putString("folder_path_" + i, sp.second);
        }

        // Update the local struct
        folderMappings.clear();
        folderMappings.addAll(folders);

        AppUtils.applyPreferences(editor);
    }

    /**
     * Matching ignores case, the first match wins, and null means no mapping has that name; a null
     * name matches nothing.
     */
    public String findPathByName(String name) {
        for (StringPair sp : folderMappings) {
            if (sp.first.equalsIgnoreCase(name)) {
                return sp.second;
            }
        }
        return null;
    }
}
