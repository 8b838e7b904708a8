package com.quabevel.mobilesheetspro.ui.common;

import android.graphics.RectF;

/**
 * A link to a file attached to the document: its name, object number and generation.
 */
public class PdfLinkAttachment extends PdfLink {
    public final String mName;
    public final int mNum;
    public final int mGen;

    public PdfLinkAttachment(RectF rect, String name, int num, int gen) {
        super(rect);
        mName = name;
        mNum = num;
        mGen = gen;
    }

    @Override
    public void onLinkTapped(ActionListener listener) {
        listener.onAttachmentLink(this);
    }
}
