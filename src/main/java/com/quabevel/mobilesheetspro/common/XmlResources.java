/*
 * Mirrors the single R.xml ID settings_fragment_1 under the same name.
 */
package com.quabevel.mobilesheetspro.common;

/**
 * XML resource IDs.
 */
public final class XmlResources {
    public static final int settings_fragment_1 = R.xml.settings_fragment_1;
}
