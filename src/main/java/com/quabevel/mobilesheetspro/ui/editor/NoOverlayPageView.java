/*
 * A paged scroll view for the editor preview with page offsets turned off. Both offset getters
 * return 0 and adjustPageOffsets does nothing, while texture limiting is reported as on. The view
 * height is the widget's own height, and forward and backward steps turn whole pages.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;

import com.quabevel.mobilesheetspro.adapter.PagedScrollView;
import com.quabevel.mobilesheetspro.ui.views.PageView;

public class NoOverlayPageView extends PagedScrollView {
    public NoOverlayPageView(Context context) {
        super(context);
        offsetsEnabled = false;
    }

    @Override
    protected boolean isTextureLimited() {
        return true;
    }

    @Override
    protected int getPageLeftOffset(PageView pageView) {
        return 0;
    }

    @Override
    protected int getPageTopOffset(PageView pageView) {
        return 0;
    }

    @Override
    public void adjustPageOffsets(PageView page) {
    }

    @Override
    public float getViewHeight() {
        return getHeight();
    }

    @Override
    public boolean stepForward() {
        return turnToNextPage();
    }

    @Override
    public boolean stepBackward() {
        return turnToPreviousPage();
    }

}
