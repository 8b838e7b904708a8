/*
 * Runs as a BackgroundTask that fetches the PDF links for the owner's current page and then stores
 * them. doInBackground reads the page's settings from the owner's page data and asks one of two
 * PDF libraries for the links, according to the render setting. onPostExecute writes the result,
 * which may be null, into both the owner's page data and the given PageState and marks both as
 * cached.
 */
package com.quabevel.mobilesheetspro.ui.views;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.ui.common.PdfLink;

class PdfLinkLoader extends BackgroundTask<Void, Void, PdfLink[]> {

    final PageView owner;
    final PdfHandle document;
    final PageState pageState;

    PdfLinkLoader(PageView owner, PdfHandle document, PageState pageState) {
        this.owner = owner;
        this.document = document;
        this.pageState = pageState;
    }

    @Override
    protected PdfLink[] doInBackground(Void... params) {
        try {
            // With no source or no settings for the page, the method falls through and returns
            // null.
            if (owner.pageData.source != null) {
                PageSettings settings = owner.pageData.source.getPage(owner.pageData.pageNo);
                if (settings != null) {
                    // The default library also takes the page's stored rotation and the view
                    // height; the quality renderer takes only the document's page rotation.
                    if(!AppSettings.usesQualityRender()) {
                        return PdfLibrary.getLinks(document, document.getPageRotation(settings.x),
                            settings.rotation, owner.pageData.viewSize.y);
                    }
                    else{
                        return PdfRenderLibrary.getLinks(document, document.getPageRotation(settings.x));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(PdfLink[] links) {
        // Both holders are marked cached even when links is null.
        owner.pageData.cached = true;
        owner.pageData.links = links;
        pageState.links = links;
        pageState.cached = true;
    }
}
