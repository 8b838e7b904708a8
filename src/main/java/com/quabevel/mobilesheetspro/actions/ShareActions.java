/*
 * Wires up to four action bar share buttons for a selection of songs or groups. Each button that
 * is a share item gets a send intent and usually a history file. Its listener object fills in the
 * selection only when a share starts, so song data is loaded on demand. The listeners read the
 * songs and groups given to the constructor, and songs, when set, takes priority over groups. The
 * handler objects are kept in fields because their own callbacks refer back to them.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.content.Intent;

import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.ShareActionBarItem;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ShareActions {
    Activity activity;
    CoreApplication library;
    ArrayList<Song> songs;
    ArrayList<? extends SongList> groups;

    /**
     * These fields exist because each handler's anonymous callback calls back into the handler,
     * and a local variable could not be referenced inside its own initializer.
     */
    SetlistShareHandler songShareAction;
    ShareController groupShareAction;
    ShareHandler fileShareAction;
    SongListExporter setlistShareAction;

    public <T extends SongList> ShareActions(Activity activity, CoreApplication library, ArrayList<Song> songs, ArrayList<T> groups) {
        this.activity = activity;
        this.library = library;
        this.songs = songs;
        this.groups = groups;
    }

    /**
     * list is the list the songs belong to and is used by the group share; an item that is null or
     * not a share item is skipped.
     */
    public void shareItems(final SongList list, ActionBarItem songShareItem, ActionBarItem groupShareItem,
                           ActionBarItem fileShareItem, ActionBarItem setlistShareItem) {
        if(songShareItem != null && songShareItem instanceof ShareActionBarItem) {
            ShareActionBarItem shareSongItem = (ShareActionBarItem)songShareItem;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            // Each intent asks for its target to open as a new document, so the receiving app
            // appears as its own task entry.
            shareIntent.setType("*/*");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            songShareAction = new SetlistShareHandler(this.activity, this.library, new SetlistShareHandler.DismissCallback() {
                @Override
                public void onDismiss() {
                    // When the share handler closes, its setlist is reset to the first group. The
                    // cast requires that group to be a Setlist, and nothing happens when there are
                    // no groups.
                    if(groups.size() > 0) {
                        songShareAction.setSetlist((Setlist)groups.get(0));
                    }
                }
            });

            shareSongItem.setShareHistoryFileName("mobilesheets_mss_share_history.xml");
            shareSongItem.setShareTargetListener(songShareAction);
            shareSongItem.setShareIntent(shareIntent);
        }

        if(groupShareItem != null && groupShareItem instanceof ShareActionBarItem) {
            ShareActionBarItem shareGroupItem = (ShareActionBarItem)groupShareItem;

            Intent groupShareIntent = new Intent("android.intent.action.SEND");
            groupShareIntent.setType("*/*");
            groupShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            groupShareAction = new ShareController(this.activity, this.library, new ShareController.ShareListener() {
                @Override
                public void onBeforeShare() {
                    if(songs != null) {
                        // A song selection is shared together with its list; otherwise the groups
                        // themselves are passed on through a raw cast.
                        groupShareAction.setSelection(list, songs);
                    } else if(groups != null) {
                        groupShareAction.setSelectedSongs((ArrayList)groups);
                    }
                }
            });

            // No history file name is set for this item, unlike the other three.
            shareGroupItem.setShareTargetListener(groupShareAction);
            shareGroupItem.setShareIntent(groupShareIntent);
        }

        if(fileShareItem != null && fileShareItem instanceof ShareActionBarItem) {
            ShareActionBarItem shareFileItem = (ShareActionBarItem)fileShareItem;

            Intent shareFileIntent = new Intent("android.intent.action.SEND_MULTIPLE");
            shareFileIntent.setType("*/*");
            shareFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            fileShareAction = new ShareHandler(this.activity, this.library, new ShareController.ShareListener() {
                @Override
                public void onBeforeShare() {
                    // The insertion-ordered set shares each song once, in order, even when it
                    // appears in several groups; e.g. setlists holding A, B and B, C give A, B, C.
                    Set<Song> allSongs = new LinkedHashSet<Song>();
                    if (songs != null) {
                        allSongs.addAll(songs);
                    }
                    else if (groups == null) {
                        // With neither songs nor groups, the handler's songs are left unchanged.
                        return;
                    }
                    else {
                        for (SongList setlist : groups) {
                            allSongs.addAll(setlist.songs);
                        }
                    }
                    for (Song song : allSongs) {
                        // Data is loaded only for unlocked songs; locked songs are shared as they
                        // are.
                        if (!song.locked) {
                            library.database.loadSongData(song);
                        }
                        allSongs.add(song);
                    }
                    fileShareAction.setSongs(allSongs);
                }
            });

            shareFileItem.setShareHistoryFileName("mobilesheets_file_share_history.xml");
            shareFileItem.setShareTargetListener(fileShareAction);
            shareFileItem.setShareIntent(shareFileIntent);
        }

        if(setlistShareItem != null && setlistShareItem instanceof ShareActionBarItem) {
            ShareActionBarItem shareSetlistItem = (ShareActionBarItem)setlistShareItem;
            Intent shareSetlistIntent = new Intent("android.intent.action.SEND");

            // Runs just before the export and loads what the exported text needs: setlist notes
            // and the data of each unlocked song.
            setlistShareAction = new SongListExporter(this.activity, new SongListExporter.ExportCallback() {
                @Override
                public void onExportStarting() {
                    for(SongList group : groups) {
                        // A setlist's notes, which the share format's %SETLIST_NOTES% reads, are loaded with its songs' data.
                        if(group instanceof Setlist && ((Setlist)group).songStyles == null) {
                            library.database.loadSetlistSongNotes((Setlist)group);
                        }
                        for(Song song : group.songs) {
                            if(!song.locked) {
                                library.database.loadSongData(song);
                            }
                        }
                    }
                    setlistShareAction.setSongs(groups);
                }
            });
            // The setlist is shared as text, so only targets accepting text types are offered.
            shareSetlistIntent.setType("text/*");
            shareSetlistIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            shareSetlistItem.setShareHistoryFileName("mobilesheets_setlist_share_history.xml");
            shareSetlistItem.setShareTargetListener(setlistShareAction);
            shareSetlistItem.setShareIntent(shareSetlistIntent);
        }
    }
}
