/*
 * Holds integer identifiers for menus as public static final int compile-time constants, so
 * callers that read them get the values copied in when they are compiled. The values run from
 * 0x7F0C0000 (ab_batch_edit) to 0x7F0C001B (bookmark_menu).
 */
package com.quabevel.mobilesheetspro.common;

 /**
  * Final and without state; the fields are meant to be read through the class name.
  */
 public final class MenuResources {
    /**
     * Values follow the alphabetical order of the names rather than this listing: ab_batch_edit
     * 0x00, ab_batch_import 0x01, ab_bookmarks_menu 0x02, ab_crop_menu 0x03.
     */
    static public final int ab_song_menu = 0x7F0C0014;
    static public final int ab_group_song_menu = 0x7F0C0008;
    static public final int ab_library_songs_menu = 0x7F0C0010;
    static public final int ab_library_menu = 0x7F0C000D;
    static public final int ab_library_group_menu = 0x7F0C000B;
    static public final int ab_group_menu = 0x7F0C0007;
    static public final int ab_batch_edit = 0x7F0C0000;
    static public final int ab_touch_menu = 0x7F0C0018;
    static public final int ab_song_editor = 0x7F0C0013;

    static public final int ab_pedal_menu = 0x7F0C0012;

    /**
     * active_setlist_menu (0x19) falls between ab_touch_menu (0x18) and afc_file_chooser_activity
     * (0x1A), in name order.
     */
    static public final int active_setlist_menu = 0x7F0C0019;

    static public final int ab_crop_menu = 0x7F0C0003;
    static public final int afc_file_chooser_activity = 0x7F0C001A;
    static public final int ab_bookmarks_menu = 0x7F0C0002;
    static public final int ab_library_bookmarks_menu = 0x7F0C0009;
    static public final int bookmark_menu = 0x7F0C001B;
    static public final int ab_missing_files_menu = 0x7F0C0011;
    static public final int ab_group_editor_song_menu = 0x7F0C0006;
    static public final int ab_group_editor_menu = 0x7F0C0004;
    static public final int ab_sync_menu = 0x7F0C0015;
    static public final int ab_batch_import = 0x7F0C0001;
    static public final int ab_text_editor = 0x7F0C0016;
    static public final int ab_group_editor_setlist_menu = 0x7F0C0005;
    static public final int ab_library_recent_menu = 0x7F0C000E;
    static public final int ab_library_group_song_menu = 0x7F0C000C;
    static public final int ab_library_group_editor_menu = 0x7F0C000A;
    static public final int ab_library_setlist_menu = 0x7F0C000F;
    static public final int ab_text_editor_contextual = 0x7F0C0017;
}
