/*
 * Holds one page's layout options (header and footer visibility, two margins, and a column and row
 * count) as public fields. clone copies every field, while copySettings copies only selected
 * fields.
 */
package com.quabevel.mobilesheetspro.database;

public class PageLayout {
    /**
     * The default is -1. copySettings never changes this field; only clone and the full
     * constructor set it.
     */
    public int pageIndex = -1;

    public boolean showHeader = true;
    public int headerMargin = 0;
    public int footerMargin = 0;

    public boolean showFooter = true;
    public int columns = 1;
    public int rows = 1;

    /**
     * Copies two groups of three fields, each chosen by its own flag. copyHeaders copies
     * showHeader and both margins, including footerMargin. copyFooters copies showFooter, columns
     * and rows. With both flags false, nothing changes.
     */
    public void copySettings(PageLayout pageLayout, boolean copyHeaders, boolean copyFooters) {
        if (copyHeaders) {
            showHeader = pageLayout.showHeader;
            headerMargin = pageLayout.headerMargin;
            footerMargin = pageLayout.footerMargin;
        }

        if (copyFooters) {
            showFooter = pageLayout.showFooter;
            columns = pageLayout.columns;
            rows = pageLayout.rows;
        }
    }

    /**
     * Builds a separate copy through the full constructor, so pageIndex is carried over as well.
     */
    @Override
    public PageLayout clone() {
        return new PageLayout(pageIndex, showHeader, headerMargin, footerMargin, showFooter, columns, rows);
    }

    public PageLayout() {

    }

    public PageLayout(int pageIndex, boolean showHeader, int headerMargin, int footerMargin, boolean showFooter, int columns, int rows) {
        this.pageIndex = pageIndex;
        this.showHeader = showHeader;
        this.headerMargin = headerMargin;
        this.footerMargin = footerMargin;
        this.showFooter = showFooter;
        this.columns = columns;
        this.rows = rows;
    }
}
