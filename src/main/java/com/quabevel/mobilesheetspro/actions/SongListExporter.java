/*
 * Turns a set of song lists into one text through the configured template and hands that text to a
 * share Intent. Short text goes inline as EXTRA_TEXT, while text of 500000 characters or more is
 * written to a cache file and sent as an EXTRA_STREAM Uri. setSongs must run before
 * onShareTargetSelected, which reads the copied list. The callback is told before the text is
 * built. exportText and tooLarge hold the result of the latest share.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.core.ShareActionBarItem;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Builds and shares exportable text representations of song lists.
 */
public class SongListExporter implements ShareActionBarItem.ShareTargetListener {
    /**
     * Used as the formatting context, for the cache path and file Uri, and to start the share.
     */
    final Activity activity;
    /**
     * Holds a private copy made by setSongs. It stays null until setSongs is called, which
     * onShareTargetSelected requires.
     */
    ArrayList<SongList> songs;
    ExportCallback callback;
    String exportText;
    boolean tooLarge = false;

    public SongListExporter(final Activity activity, ExportCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Copying into a new list means later changes to the caller's list do not alter what gets
     * shared. T lets callers pass lists of any SongList subtype.
     */
    public <T extends SongList> void setSongs(ArrayList<T> lists) {
        songs = new ArrayList<>();
        songs.addAll(lists);
    }

    /**
     * Builds texts from song lists based on the format string.
     *
     * @param c         the context
     * @param songLists the list of song lists to build texts from
     * @return a string containing text for all the song lists
     */
    public static String buildSongListText(Context c, ArrayList<SongList> songLists) {
        TemplateFormatter tf = new TemplateFormatter();
        // The extra keys and the context are set before the template is parsed, and the template
        // is parsed once for every list.
        tf.loadExtraKeys();
        tf.setContext(c);
        tf.parse(LibrarySettings.setlistShareSongFormat);

        StringBuilder sb = new StringBuilder();
        int n = songLists.size();
        for (int i = 0; i < n; i++) {
            SongList lst = songLists.get(i);

            // Only a Setlist is given to the formatter. Any other list resets it to null, so a
            // previous setlist does not carry into the next list.
            if (lst instanceof Setlist) {
                tf.setSongList((Setlist) lst);
            } else {
                tf.setSongList(null);
            }

            if (LibrarySettings.setlistShareShowTitle) {
                sb.append(lst.toString());
                sb.append("\n\n");
            }
            ArrayList<Song> songs = lst.getSortedSongs(tf);
            int ns = songs.size();
            // Songs are joined by one newline and lists by a blank line. For example, two lists of
            // two songs each, with titles off, give "a\nb\n\nc\nd".
            for (int si = 0; si < ns; si++) {
                Song s = songs.get(si);
                String stxt = tf.format(s);
                sb.append(stxt);
                if (si != ns - 1)
                    sb.append("\n");
            }
            if (i != n - 1) {
                sb.append("\n\n");
            }
        }

        return sb.toString();
    }

    @Override
    public boolean onShareTargetSelected(ShareActionBarItem il, final Intent sendIntent) {
        if (callback != null) {
            callback.onExportStarting();
        }

        // Build the message
        exportText = buildSongListText(activity, songs);

        // A length of exactly 500000 already takes the file path.
        tooLarge = (exportText.length() >= 500000);
        if (tooLarge) {
            // The file name is fixed, so each large share overwrites the previous file.
            String filePath = FileUtils.getCacheDirPath(activity) + "/generated_song_list.txt";
            try {
                try (FileOutputStream fos = new FileOutputStream(filePath);
                     OutputStreamWriter osw = new OutputStreamWriter(fos)) {
                    osw.write(exportText);
                }

                File tempFile = new File(filePath);

                Uri uri;
                if (DeviceCapabilities.isAtLeastNougat()) {
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName()
                            + ".fileprovider", tempFile);
                } else {
                    uri = Uri.fromFile(tempFile);
                }

                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                // Make sure the file is accessible
                FileUtils.grantUriPermissions(activity, sendIntent, uri);

                activity.startActivityForResult(sendIntent, 1234);
            } catch (Exception e) {
                // A failure in writing or sharing ends with false, the same value as the success
                // path, and nothing is shown to the user.
                return false;
            }
        } else {
            // Share it
            sendIntent.putExtra(Intent.EXTRA_TEXT, exportText);
            activity.startActivity(sendIntent);
        }
        return false; // We always handle the intent manually
    }

    /**
     * Callback interface for export progress updates.
     */
    public interface ExportCallback {
        /**
         * Called at the start of onShareTargetSelected, before the text is built.
         */
        void onExportStarting();
    }
}
