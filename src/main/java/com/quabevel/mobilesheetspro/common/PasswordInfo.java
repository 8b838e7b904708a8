package com.quabevel.mobilesheetspro.common;

/**
 * Tells whether the last open of a document through PdfRenderLibrary failed for want of its
 * password.
 */
public class PasswordInfo {
    public boolean needPassword;

    public boolean getNeedPassword() {
        return needPassword;
    }
}
