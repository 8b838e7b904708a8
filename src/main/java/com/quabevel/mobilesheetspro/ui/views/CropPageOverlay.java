package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.quabevel.mobilesheetspro.adapter.AbstractPageView;

/**
 * Lies over the crop pager and draws the crop frame and handles of the page in view, at that
 * page's place; CropOverlay invalidates it while a handle moves.
 */
public class CropPageOverlay extends View {
    AbstractPageView pager;

    public CropPageOverlay(Context context) {
        super(context);
    }

    public void setPager(AbstractPageView pager) {
        this.pager = pager;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PageView page = pager == null ? null : pager.getDisplayedView();
        if (page instanceof CropOverlay) {
            canvas.save();
            canvas.translate(page.getLeft() - pager.getScrollX(), page.getTop() - pager.getScrollY());
            ((CropOverlay) page).drawCropOverlay(canvas);
            canvas.restore();
        }
    }
}
