/*
 * A common contract for items with a title, a sort key and reset and refresh hooks.
 */
package com.quabevel.mobilesheetspro.database;

public interface Sortable {
    void reset();
    String getKey();
    String getTitle();
    void refresh();
}
