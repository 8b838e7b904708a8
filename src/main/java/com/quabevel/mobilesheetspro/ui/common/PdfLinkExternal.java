/*
 * Holds a URI string for a link area; a tap passes this link to the listener's onExternalLink.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.graphics.RectF;

/**
 * A link to a URI.
 */
public class PdfLinkExternal extends PdfLink {
    public final String mUrl;

    public PdfLinkExternal(RectF rect, String url) {
        super(rect);
        mUrl = url;
    }

    @Override
    public void onLinkTapped(ActionListener listener) {
        listener.onExternalLink(this);
    }
}
