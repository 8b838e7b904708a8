/*
 * Maps a chooser entry to a drawable id: folders get the folder icon, files are matched by their
 * lowercased extension against fixed groups, and any other extension gets the generic file icon.
 */
package group.pals.android.lib.ui.filechooser.util;

import group.pals.android.lib.ui.filechooser.DrawableRes;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

import java.util.Locale;

/** The icon of a chooser entry, by its kind and its extension. */
public class FileIcons {

    public static int getIconResId(ChooserFile file) {
        if (file.isDirectory())
            return DrawableRes.afc_folder;
        // Locale.US keeps lowercasing the same whatever the device language, so, for example, the
        // Turkish dotless i cannot change a match.
        String name = file.getName().toLowerCase(Locale.US);
        int dot = name.lastIndexOf('.');
        // Example: "Song.Final.PDF" becomes "song.final.pdf" with ext "pdf"; "README" has no dot
        // and an empty ext, which falls to the default icon.
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        switch (ext) {
            case "pdf":
                return DrawableRes.afc_pdf;
            case "msf": case "msb": case "mss":
                return DrawableRes.afc_mbs;
            case "png": case "jpg": case "jpeg": case "gif": case "bmp": case "webp":
                return DrawableRes.afc_file_image;
            case "mp3": case "wav": case "ogg": case "m4a": case "flac": case "mid": case "midi":
                return DrawableRes.afc_file_audio;
            case "mp4": case "avi": case "mkv": case "3gp":
                return DrawableRes.afc_file_video;
            case "zip": case "rar": case "7z": case "gz":
                return DrawableRes.afc_file_compressed;
            case "txt": case "cho": case "chopro": case "crd": case "pro": case "csv":
                return DrawableRes.afc_file_plain_text;
            default:
                return DrawableRes.afc_file;
        }
    }
}
