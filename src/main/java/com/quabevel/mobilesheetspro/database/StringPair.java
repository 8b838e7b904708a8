/*
 * A mutable pair of strings, label and value, both empty by default.
 */
package com.quabevel.mobilesheetspro.database;

public class StringPair {
    public String label = "";
    public String value = "";
}
