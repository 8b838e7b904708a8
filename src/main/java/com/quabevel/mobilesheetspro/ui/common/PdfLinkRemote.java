/*
 * Holds the file name and page number that a link area points to; a tap passes this link to the
 * listener's onRemoteLink.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.graphics.RectF;

/**
 * A link to a page of another file.
 */
public class PdfLinkRemote extends PdfLink {
    public final String mFile;
    public final int mPage;

    public PdfLinkRemote(RectF rect, String file, int page) {
        super(rect);
        mFile = file;
        mPage = page;
    }

    @Override
    public void onLinkTapped(ActionListener listener) {
        listener.onRemoteLink(this);
    }
}
