/*
 * Maps single and double taps from TouchZoomDetector to reader actions, ignoring both while a
 * pinch is in progress. Each tap kind reads its own configured action from touchActions. Action
 * 17, unless performance mode is on, hands the page under the tap, or else the displayed page, to
 * the page action handler. Every other action goes to touchActions.perform.
 */
package com.quabevel.mobilesheetspro.adapter;

import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.ui.common.TouchZoomDetector;
import com.quabevel.mobilesheetspro.ui.views.PageView;

class PageTapListener implements TouchZoomDetector.GestureListener {
    final AbstractPageView reader;

    PageTapListener(AbstractPageView reader) {
        this.reader = reader;
    }

    @Override
    public void onSingleTap(float x, float y) {
        if (reader.pinching) return;
        int action = reader.touchActions.getTapAction(7);
        switch (action) {
            case 17: {
                if (ScoreSettings.performanceMode) return;
                PageView pageView = reader.findPageAt(x, y);
                // A tap outside every page falls back to the displayed view; if that is also null,
                // nothing happens.
                if (pageView == null)
                    pageView = reader.getDisplayedView();
                if (pageView != null) {
                    PageState pageData = pageView.getPageData();
                    reader.readerController.getPageActionHandler().handle(pageData.source, pageData.requestId, pageData.pageNo);
                }
                break;
            }
            default:
                reader.touchActions.perform(action);
                break;
        }
    }

    @Override
    public void onDoubleTap(float x, float y) {
        if (reader.pinching) return;
        int action = reader.touchActions.getTapAction(6);
        // With panning enabled in view mode 1, a double tap only calls onDataChanged, and the
        // configured action is not used.
        if (reader.isPanningEnabled() && reader.pageController.getViewMode() == 1) {
            reader.onDataChanged();
        } else {
            switch (action) {
                case 17: {
                    if (ScoreSettings.performanceMode) return;
                    PageView pageView = reader.findPageAt(x, y);
                    if (pageView == null)
                        pageView = reader.getDisplayedView();
                    if (pageView != null) {
                        PageState pageData = pageView.getPageData();
                        reader.readerController.getPageActionHandler().handle(pageData.source, pageData.requestId, pageData.pageNo);
                    }
                    break;
                }
                default:
                    reader.touchActions.perform(action);
                    break;
            }
        }
    }
}
