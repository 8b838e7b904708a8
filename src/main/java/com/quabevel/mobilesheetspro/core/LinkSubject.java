/*
 * Observer registry: a subject adds and removes LinkListener instances.
 */
package com.quabevel.mobilesheetspro.core;

public interface LinkSubject {
    void addObserver(LinkListener listener);
    void removeObserver(LinkListener listener);
}
