/*
 * Gives a subclass a sort key derived from its getTitle. refresh strips a leading bracketed part,
 * punctuation and, when enabled, leading articles, and caches the result together with the raw
 * title and the two LibrarySettings flags it depended on. The key is recomputed only when one of
 * those three inputs changed. getKey returns the cached result, so it is empty until refresh has
 * run, and reset empties it again.
 */
package com.quabevel.mobilesheetspro.database;

import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public abstract class SortTitle implements Sortable {
    String cachedTitle = "";
    String cachedKey = "";
    private boolean cachedStripArticles = false;
    private boolean cachedNormalize = false;

    /**
     * For example, "  (Live) Song" becomes "  Song": whitespace before the bracket is kept and
     * whitespace after it is dropped. Nested brackets are matched, so "(a(b)) X" becomes "X". An
     * unclosed bracket, or a title that is all bracket such as "(Intro)", is returned unchanged.
     */
    protected static String stripParenthesized(String text) {
        int n = text.length();
        int i = 0;

        // Skip leading whitespace
        while (i < n && Character.isWhitespace(text.charAt(i)))
            i++;

        // If first non-space char isn't '(', do nothing
        if (i >= n || text.charAt(i) != '(') {
            return text;
        }

        // We know the first char is '('; find its matching ')'
        int depth = 1;
        int j = i + 1;
        while (j < n && depth > 0) {
            char c = text.charAt(j);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            j++;
        }

        // If we never found the matching ')', abort
        if (depth != 0) {
            return text;
        }

        // j is now just after the matching ')'
        // skip any whitespace after it
        while (j < n && Character.isWhitespace(text.charAt(j)))
            j++;

        // Build the result from the leading whitespace and j..end
        StringBuilder sb = new StringBuilder(n);
        for (int k = 0; k < i; k++) {
            sb.append(text.charAt(k));
        }
        for (int k = j; k < n; k++) {
            sb.append(text.charAt(k));
        }
        // If nothing is left, keep the original text
        if (sb.length() == 0) {
            return text;
        }
        return sb.toString();
    }

    public static String normalizeTitle(String title) {
        // An empty title is returned as is, which also keeps stripParenthesized and the article
        // checks from running on it.
        if (title.length() == 0)
            return "";

        title = stripParenthesized(title);

        String sortTitle = AppUtils.stripPunctuationAndMarks(title, LibrarySettings.normalizeCharacters);
        if (LibrarySettings.enableSortIgnore && LibrarySettings.ignoreArticles != null) {
            //strip articles from the beginning
            for (String ignore : LibrarySettings.ignoreArticles) {
                int length = ignore.length();
                // Each list entry is tried in order, so more than one can be stripped in turn. A
                // title no longer than the entry is kept whole, so it never becomes empty. If the
                // list held "the ", then "The Song" would become "Song".
                if (sortTitle.length() > length && sortTitle.substring(0, length).equalsIgnoreCase(ignore)) {
                    sortTitle = sortTitle.substring(length);
                }
            }

            // A leading apostrophe left after the articles is removed, but only if more text
            // follows it.
            if (sortTitle.length() > 1 && sortTitle.charAt(0) == '\'') {
                sortTitle = sortTitle.substring(1);
            }
        }

        return sortTitle;
    }

    @Override
    public void reset() {
        cachedTitle = "";
        cachedKey = "";
        cachedStripArticles = false;
        cachedNormalize = false;
    }

    @Override
    public String getKey() {
        return cachedTitle;
    }

    @Override
    public void refresh() {
        String title = getTitle();
        // cachedKey holds the raw title, not the normalized key, so a change of title is caught
        // here along with a change to either setting.
        if (!title.equals(cachedKey) || cachedStripArticles != LibrarySettings.enableSortIgnore ||
                cachedNormalize != LibrarySettings.normalizeCharacters) {
            cachedTitle = normalizeTitle(title);
            cachedKey = title;
            cachedStripArticles = LibrarySettings.enableSortIgnore;
            cachedNormalize = LibrarySettings.normalizeCharacters;
        }
    }
}
