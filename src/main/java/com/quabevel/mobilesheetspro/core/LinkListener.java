/*
 * Callback that registers a LinkSubject, with or without a settings check.
 */
package com.quabevel.mobilesheetspro.core;

public interface LinkListener {
    void registerSubject(LinkSubject sub);
    void registerSubjectWithFlag(LinkSubject sub, boolean checkSettings);
}
