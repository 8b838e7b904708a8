/*
 * Holds string identifiers as compile-time int constants running from 0x7F0E0000 (blank_page_desc)
 * to 0x7F0E0007 (recv_pc_files); their declaration order does not match their value order.
 */
package com.quabevel.mobilesheetspro.common;

public final class StringResources {
    static public final int file_name_conflict_msg = 0x7F0E0005;
    static public final int find_missing_files_title = 0x7F0E0006;
    static public final int confirm_setlists_msg = 0x7F0E0004;
    static public final int confirm_setlist_msg = 0x7F0E0003;
    static public final int confirm_groups_delete = 0x7F0E0002;
    static public final int confirm_group_delete = 0x7F0E0001;
    static public final int blank_page_desc = 0x7F0E0000;
    static public final int recv_pc_files = 0x7F0E0007;
}
