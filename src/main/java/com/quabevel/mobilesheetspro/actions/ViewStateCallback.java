/*
 * Responds to the search filter panel. A filter change clears the tab selection. While the panel
 * is hidden and a view controller exists, the filters button turns light blue when a filter is
 * active and black when none is, so hidden active filters stay visible. Voice requests go to the
 * controller.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.common.ColorResources;

class ViewStateCallback implements SearchFilterPanel.FilterListener {

    private final MainScreenController controller;

    ViewStateCallback(MainScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onFilterChanged(SearchFilterPanel filterPanel) {
        controller.clearTabSelection();
        if (!controller.showFilters && controller.app != null && controller.app.viewController != null) {
            controller.btnFilters.setColorFilterById(controller.app.viewController.isFilterEmpty() ? ColorResources.button_color_black : ColorResources.button_color_light_blue);
        }
    }

    @Override
    public void onVoiceRequested() {
        controller.promptVoiceSearch();
    }
}
