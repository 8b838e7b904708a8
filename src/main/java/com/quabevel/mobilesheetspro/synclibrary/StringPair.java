package com.quabevel.mobilesheetspro.synclibrary;

/**
 * A mutable pair of strings; the setters replace either value in place.
 */
public class StringPair {
    String first;
    String second;

    public StringPair(String str1, String str2) {
        first = str1;
        second = str2;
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
