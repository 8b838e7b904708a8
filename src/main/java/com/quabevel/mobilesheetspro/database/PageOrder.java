package com.quabevel.mobilesheetspro.database;

import com.quabevel.mobilesheetspro.storage.IntList;

import java.util.Arrays;

/**
 * The page order of a file: a text such as "1-3,5,4" of one-based page numbers and ranges
 * (a range may run backwards), parsed into the zero-based document page shown at each position.
 * Tokens that are not numbers are skipped.
 */
public class PageOrder {
    public String sortOrder = "";
    int[] pages = new int[0];

    public PageOrder(String order) {
        setPdfPath(order);
    }

    public PageOrder(PageOrder other) {
        sortOrder = other.sortOrder;
        pages = other.pages.clone();
    }

    /** Replaces the order with the given text and parses it again. */
    public void setPdfPath(String order) {
        sortOrder = order != null ? order.trim() : "";
        int[] parsed = new int[16];
        int n = 0;
        for (String token : sortOrder.split(",")) {
            String[] ends = token.trim().split("-");
            try {
                int first = Integer.parseInt(ends[0].trim());
                int last = ends.length > 1 ? Integer.parseInt(ends[1].trim()) : first;
                int step = last >= first ? 1 : -1;
                for (int p = first; ; p += step) {
                    if (n == parsed.length) {
                        parsed = Arrays.copyOf(parsed, n * 2);
                    }
                    parsed[n++] = p - 1;
                    if (p == last) {
                        break;
                    }
                }
            } catch (NumberFormatException e) {
            }
        }
        pages = Arrays.copyOf(parsed, n);
    }

    public int getPageCount() {
        return pages.length;
    }

    /** True for a list of page numbers and ranges such as "1-3, 5, 4", numbers starting at 1. */
    public static boolean isValidSyntax(String order) {
        return order != null && order.matches("\\s*[1-9]\\d*\\s*(-\\s*[1-9]\\d*\\s*)?(,\\s*[1-9]\\d*\\s*(-\\s*[1-9]\\d*\\s*)?)*");
    }

    /** True when the text names at least one page. */
    public boolean isValid() {
        return pages.length > 0;
    }

    public int size() {
        return pages.length;
    }

    public int getCount() {
        return pages.length;
    }

    /** The zero-based document page shown at the given position. */
    public int getPageIndex(int position) {
        return pages[position];
    }

    public int getPageRotation(int position) {
        return getPageIndex(position);
    }

    public int getSlot(int position) {
        return getPageIndex(position);
    }

    /** How often the page at the position appears before it: 0 for its first appearance. */
    public int getSubIndex(int position) {
        int count = 0;
        for (int i = 0; i < position; i++) {
            if (pages[i] == pages[position]) {
                count++;
            }
        }
        return count;
    }

    /** The position of the page's appearance number subIndex (0 for the first), or -1. */
    public int lookup(int page, int subIndex) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == page && subIndex-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Adds to positions every position that shows the zero-based document page. */
    public void getPages(int page, IntList positions) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == page) {
                positions.add(i);
            }
        }
    }

    @Override
    public String toString() {
        return sortOrder;
    }
}
