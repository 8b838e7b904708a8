package com.quabevel.mobilesheetspro.ui.common;

/**
 * One metadata field in a folder name format. The type ids are those of DirectoryFormatDialog's
 * buttons: 0 artist, 1 album, 2 genre, 3 composer, 4 source type, 5 custom group, 6 key,
 * 7 signature, 8 and 9 the custom fields, 10 year, 11 collection, 12 setlist.
 */
public class FormatToken {
    static final String[] NAMES = {"Artist", "Album", "Genre", "Composer", "Source Type", "Custom Group",
            "Key", "Signature", "Custom", "Custom 2", "Year", "Collection", "Setlist"};

    public final int type;
    public final String name;

    public FormatToken(int type) {
        this.type = type;
        this.name = NAMES[type];
    }
}
