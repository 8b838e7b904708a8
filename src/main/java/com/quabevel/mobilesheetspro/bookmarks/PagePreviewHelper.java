/*
 * A cut-down page controller for the seek-bar preview. It renders into the preview layout and
 * reports the page size from viewSize, swapping the axes in landscape. On every attach it turns on
 * page caching and refreshes all pages.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.LimitedPageController;

public class PagePreviewHelper extends LimitedPageController {

    public PagePreviewHelper(CoreApplication host, Activity parentActivity) {
        super(host, parentActivity);
    }

    @Override
    protected int getSongRenderLayoutId() {
        return ViewIds.pagePreview;
    }

    @Override
    public int getPageHeight() {
        int configOrientation = getActivity().getResources().getConfiguration().orientation;
        // Landscape reads the height from viewSize.x. A view size of 800 by 1280 gives a page
        // height of 800 in landscape and 1280 in portrait.
        return configOrientation == Configuration.ORIENTATION_LANDSCAPE
                ? viewSize.x
                : viewSize.y;
    }

    @Override
    public int getPageWidth() {
        int configOrientation = getActivity().getResources().getConfiguration().orientation;
        return configOrientation == Configuration.ORIENTATION_LANDSCAPE
                ? viewSize.y
                : viewSize.x;
    }

    @Override
    public void attach(View parentContainer, boolean smallMode) {
        super.attach(parentContainer, smallMode);

        // refresh the preview
        getRenderManager().setCachePages(true);
        getPageView().refreshAllPages();
    }

    @Override
    public void refreshRender(boolean forceCapture) {
        // forceCapture is ignored and false is always passed on.
        super.refreshRender(false);
    }
}
