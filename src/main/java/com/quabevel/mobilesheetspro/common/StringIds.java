/*
 * Mirrors fifteen string IDs of R.string under their own names, covering data add and delete,
 * sending the device database, file conflicts on client and server, library merge and sync, and
 * file access and write errors.
 */
package com.quabevel.mobilesheetspro.common;

/**
 * String resource IDs.
 */
public final class StringIds {
    /**
     * Each constant holds the value of the R field of the same name.
     */
    public static final int add_data = R.string.add_data;
    public static final int client_file_conflict = R.string.client_file_conflict;
    public static final int conn_err_fail_transfer = R.string.conn_err_fail_transfer;
    public static final int delete_data = R.string.delete_data;
    public static final int err_send_device_db = R.string.err_send_device_db;
    public static final int file_write_success = R.string.file_write_success;
    public static final int library_merge_waiting = R.string.library_merge_waiting;
    public static final int library_sync_successful = R.string.library_sync_successful;
    public static final int sd_cant_access = R.string.sd_cant_access;
    public static final int send_file_msg = R.string.send_file_msg;
    public static final int sending_device_db = R.string.sending_device_db;
    public static final int sent_files_db_good = R.string.sent_files_db_good;
    public static final int server_file_conflict = R.string.server_file_conflict;
    public static final int unable_create_file = R.string.unable_create_file;
    public static final int unable_write_file = R.string.unable_write_file;
}
