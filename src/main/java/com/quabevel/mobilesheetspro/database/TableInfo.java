package com.quabevel.mobilesheetspro.database;

/**
 * Names the table of a group type, its title and id columns, and the link table that joins its
 * rows to songs. Callers read the link names either as link... or as join..., and the table as
 * table or tableName.
 */
public class TableInfo {
    public final String table;
    public final String tableName;
    public final String titleColumn;
    public final String nameColumn;
    public final String idColumn;
    public final String linkTable;
    public final String joinTable;
    public final String linkIdColumn;
    public final String joinGroupColumn;
    public final String linkSongColumn;
    public final String joinSongColumn;

    public TableInfo(String table, String titleColumn, String idColumn, String linkTable, String linkIdColumn, String linkSongColumn) {
        this.table = this.tableName = table;
        this.titleColumn = this.nameColumn = titleColumn;
        this.idColumn = idColumn;
        this.linkTable = this.joinTable = linkTable;
        this.linkIdColumn = this.joinGroupColumn = linkIdColumn;
        this.linkSongColumn = this.joinSongColumn = linkSongColumn;
    }
}
