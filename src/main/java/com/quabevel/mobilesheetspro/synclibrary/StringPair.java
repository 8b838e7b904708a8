/*
 * Holds two mutable strings, first and second, with getters and setters; no value is checked, so
 * either may be null.
 */
package com.quabevel.mobilesheetspro.synclibrary;

public class StringPair {
    String first;
    String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setFirst(String first) {
        this.first = first;
    }
}
