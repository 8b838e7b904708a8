package com.quabevel.mobilesheetspro.ui.common;

import android.graphics.RectF;

/**
 * A link area on a PDF page, in page view coordinates, as the PDF engine reports it. A tap on it
 * hands the link to the listener method for its kind.
 */
public abstract class PdfLink {
    public interface ActionListener {
        void onInternalLink(PdfLinkInternal link);

        void onRemoteLink(PdfLinkRemote link);

        void onExternalLink(PdfLinkExternal link);

        void onAttachmentLink(PdfLinkAttachment link);
    }

    public final RectF mRect;

    protected PdfLink(RectF rect) {
        mRect = rect;
    }

    public abstract void onLinkTapped(ActionListener listener);
}
