package com.quabevel.mobilesheetspro.ui.common;

import android.graphics.RectF;

/**
 * A link to a page of the same document.
 */
public class PdfLinkInternal extends PdfLink {
    public final int mPage;

    public PdfLinkInternal(RectF rect, int page) {
        super(rect);
        mPage = page;
    }

    @Override
    public void onLinkTapped(ActionListener listener) {
        listener.onInternalLink(this);
    }
}
