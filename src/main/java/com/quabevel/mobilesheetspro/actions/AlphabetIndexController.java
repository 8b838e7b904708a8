/*
 * Builds a sorted list of index entries from the first letters of a list's items, shows it in a
 * ListView, and reports taps to a listener. The constructor reads the two widths and registers
 * itself as the view's click listener. refreshLetters must run before taps mean anything, because
 * it fills letters, which is both the adapter's data and what onItemClick indexes by position.
 * LibrarySettings flags are read on each refresh and pick the width, the item layout, the
 * collation and character normalization.
 */
package com.quabevel.mobilesheetspro.actions;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds2;
import com.quabevel.mobilesheetspro.database.SortTitle;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Builds the letter index shown beside a list and reports which letter was tapped.
 */
public class AlphabetIndexController implements AdapterView.OnItemClickListener {
    /**
     * Only each item's toString() is used, as the title that getLetter reduces to one leading
     * letter.
     */
    List<?> items = null;
    ListView listView = null;
    /**
     * Null until refreshLetters runs; after that its order matches the adapter rows, so a row
     * position maps straight to its entry.
     */
    ArrayList<String> letters = null;
    LetterSelectListener listener = null;
    boolean showUnknownEntry = false;
    int largeWidth, normalWidth;

    public interface LetterSelectListener {
        void onLetterSelected(AlphabetIndexController controller, String letter);
    }


    public AlphabetIndexController(ListView listView, List<?> items, LetterSelectListener listener, boolean showUnknownEntry) {
        this.listView = listView;
        this.items = items;
        this.listener = listener;
        this.showUnknownEntry = showUnknownEntry;
        Resources res = listView.getContext().getResources();
        // Both widths are read once here, so refreshLetters only chooses between them.
        largeWidth = res.getDimensionPixelSize(ResourceIds2.alphabet_list_large_width);
        normalWidth = res.getDimensionPixelSize(ResourceIds2.alphabet_list_width);
        listView.setOnItemClickListener(this);
    }


    public ListView getListView() {
        return listView;
    }

    public void refreshLetters() {
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        int targetWidth;
        if (LibrarySettings.largeLetters)
            targetWidth = largeWidth;
        else
            targetWidth = normalWidth;

        // Layout params are reassigned only when the width changes, so a refresh with the same
        // setting causes no new layout request.
        if (targetWidth != lp.width) {
            lp.width = targetWidth;
            listView.setLayoutParams(lp);
        }

        letters = new ArrayList<>();
        // Tracks letters already listed; with language sorting the collator decides which
        // spellings count as the same key.
        Map<String, Boolean> visitedLetters = LibrarySettings.useLanguageSortingRules ? new TreeMap<>(LibrarySettings.collator) : new TreeMap<>();
        String lastLetter = "";
        // The matcher starts with empty input and is handed to normalizeAndStrip; with
        // normalization on, it also strips combining accents, so an accented capital becomes its
        // base letter.
        Matcher matches = LibrarySettings.normalizeCharacters ? Pattern.compile("\\p{InCombiningDiacriticalMarks}+|[(){},.:;!?<>%'\"\\[\\]]").matcher("") : Pattern.compile("[(){},.:;!?<>%'\"\\[\\]]").matcher("");

        for (Object oKey : items) {
            String key = oKey.toString();
            String stitle = getLetter(key);
            if (stitle.length() > 0) {
                String firstChar = stitle.charAt(0) + "";
                if (Character.isLetter(firstChar.charAt(0))) {
                    firstChar = Character.toString(stitle.charAt(0)).toUpperCase(AppSettings.appLocale);
                    firstChar = AppUtils.normalizeAndStrip(matches, firstChar, LibrarySettings.normalizeCharacters);

                    // Don't count two of the same first letter twice
                    if (!LibrarySettings.isEqual(lastLetter, firstChar)) {
                        // lastLetter only catches a repeat of the previous item's letter; this map
                        // catches a letter that comes back after others, e.g. items A, B, A.
                        Boolean visited = visitedLetters.get(firstChar);
                        if (visited != null && visited) {
                            // Letter already listed, insert the first 2 characters instead
                            if (stitle.length() > 1) {
                                // For the repeat in that example, the entry is the title's first
                                // two characters in upper case, such as AB, and it is added only
                                // when there are at least two characters.
                                stitle = stitle.toUpperCase(AppSettings.appLocale);
                                letters.add(stitle.substring(0, 2));
                            }
                        } else {
                            visitedLetters.put(firstChar, true);
                            letters.add(firstChar);
                        }
                        lastLetter = firstChar;
                    }
                }
                // Anything not starting with a letter goes under a single '#' in first position
                else {
                    // Items not starting with a letter add '#' just once, because the first
                    // element is checked before '#' is inserted at the front.
                    if (!letters.isEmpty()) {
                        String[] arr = letters.toArray(new String[1]);
                        if (!arr[0].equals("#"))
                            letters.add(0, "#");
                    }
                    // Otherwise, this is the first entry, just add it
                    else {
                        letters.add("#");
                    }
                }
            }
        }

        // Sort and add the list items to the layout
        if (LibrarySettings.useLanguageSortingRules)
            Collections.sort(letters, LibrarySettings.collator);
        else
            Collections.sort(letters);

        // Add a question mark at the end if we need it
        if (showUnknownEntry && items.size() > 0)
            letters.add("?");

        // '?' is appended after sorting, when enabled and items exist, so it stays last; the
        // adapter gets an array copy of letters.
        listView.setAdapter(new ArrayAdapter<String>(listView.getContext(),
                LibrarySettings.largeLetters ? LayoutIds.alphabet_item_large : LayoutIds.alphabet_item, letters.toArray(new String[0])));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The position indexes letters directly; an exception, such as null letters before the
            // first refresh, is caught and printed instead of being passed on.
            String letter = letters.get(position);
            if (listener != null)
                listener.onLetterSelected(this, letter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This version normalizes the title with SortTitle and returns its first character
     * upper-cased, or an empty string for an empty result, which refreshLetters skips.
     */
    protected String getLetter(String value) {
        String title = SortTitle.normalizeTitle(value);
        return title.length() > 0 ? Character.toString(Character.toUpperCase(title.charAt(0))) : "";
    }
}
