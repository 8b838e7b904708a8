package com.quabevel.mobilesheetspro.database;

import java.io.File;
import java.util.Locale;

/**
 * A file that a song or its audio list points at: its path, where it is kept (source) and what
 * kind of file it is (type: 0 image, 1 PDF, 2 text, 3 ChordPro, 6 audio, -1 unknown).
 */
public class Entry {
    protected String filePath;
    /**
     * Where the file is kept: 0 a file in the app's own files folder, named by its bare name; 1 a
     * file named by its full path (the importers' and the song editor's files, in the storage
     * folder or where they lay); -1 a placeholder. Only 0 and 1 are files on this device.
     */
    public int rotation;
    protected int type;

    public Entry(String filePath, int source, int type) {
        this.filePath = filePath != null ? filePath : "";
        this.rotation = source;
        this.type = type;
    }

    public Entry(Entry other) {
        this(other.filePath, other.rotation, other.type);
    }

    /** The type of a file by its extension, -1 when the app can't show or play it. */
    public static int getFileType(String path) {
        String name = path != null ? path.toLowerCase(Locale.ROOT) : "";
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "pdf":
                return 1;
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return 0;
            case "txt":
                return 2;
            case "cho": case "chordpro": case "chopro": case "crd": case "pro":
                return 3;
            case "mp3": case "wav": case "ogg": case "m4a": case "aac": case "flac": case "mid": case "midi": case "wma":
                return 6;
            default:
                return -1;
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath != null ? filePath : "";
    }

    public File getFile() {
        return new File(filePath);
    }

    public String getFileName() {
        return getFile().getName();
    }

    public int getFileType() {
        return type;
    }

    public int getSourceType() {
        return rotation;
    }

    public boolean isFileEntry() {
        return rotation == 0;
    }

    public boolean isLinkEntry() {
        return rotation == 1;
    }

    public boolean isImage() {
        return type == 0;
    }

    public boolean isPdf() {
        return type == 1;
    }

    public boolean isTextFile() {
        return type == 2;
    }

    public boolean isChordProFile() {
        return type == 3;
    }

    public boolean supportsPassword() {
        return type == 1;
    }

    /** True for an entry that points at no file, such as a placeholder without a path. */
    public boolean isMissing() {
        return filePath.length() == 0;
    }

    /** Points the entry at another file, kept as source says, of the given type. */
    public void updatePath(String filePath, int source, int type) {
        setFilePath(filePath);
        this.rotation = source;
        this.type = type;
    }
}
