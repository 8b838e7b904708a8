/*
 * Builds the side strip of section letters for a song list and the chain of pickers that narrow a
 * letter into longer prefixes. rebuildLetters turns the entries into the letters list and installs
 * it as the ListView adapter. Taps and long taps on the strip either report the letter to the
 * AlphabetSelectionListener or open a picker, depending on LibrarySettings.showLetterListTap.
 * showLetterPopup asks collectSections for the next characters under a prefix and shows them in an
 * ItemPickerDialog. onTokenClicked reports the chosen section's first song and opens the next
 * level, and showPrefixPopup rebuilds the previous level. The letters and items fields are read by
 * every top-level popup, so rebuildLetters must have run before the strip is tapped.
 */
package com.quabevel.mobilesheetspro.actions;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds2;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.ui.common.ItemPickerDialog;
import com.quabevel.mobilesheetspro.ui.common.PickerItem;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlphabetListHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Entries the strip indexes; rows whose song is null are header rows, not songs.
     */
    List<SongEntry> items = null;
    ListView listView = null;
    /**
     * Labels shown in the strip, in adapter order, so a click position indexes straight into this
     * list.
     */
    ArrayList<String> letters = null;
    AlphabetSelectionListener listener = null;
    /**
     * When set, a "?" entry is appended after the letters for any non-empty item list.
     */
    boolean includeUnknown = false;
    /**
     * When true, once a letter key has been seen, later keys that are not letters are listed under
     * their own key instead of being folded into "#".
     */
    boolean keepLetters = true;

    /**
     * Pixel widths for large and normal strips, read once in the constructor and chosen on each
     * rebuild.
     */
    int largeWidth, normalWidth;

    /**
     * Registers this handler for both taps and long taps; letters stays null until rebuildLetters
     * runs.
     */
    public AlphabetListHandler(ListView listView, List<SongEntry> items,
                               AlphabetSelectionListener listener, boolean includeUnknown)
    {
        this.listView = listView;
        this.items = items;
        this.listener = listener;
        this.includeUnknown = includeUnknown;

        largeWidth = this.listView.getContext().getResources().getDimensionPixelSize(ResourceIds2.alphabet_list_large_width);
        normalWidth = this.listView.getContext().getResources().getDimensionPixelSize(ResourceIds2.alphabet_list_width);

        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Reporting failures are only printed, so the popup step below still runs.
            String letter = letters.get(position);
            if (listener != null)
                listener.onLetterSelected(this, letter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With showLetterListTap a tap both reports the letter and opens the picker; otherwise a
        // tap only reports the letter.
        if( LibrarySettings.showLetterListTap )
            showLetterPopup(letters, position, 0, view, "", items);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Mirrors onItemClick: whichever action the tap does not perform is given to the long
        // press.
        if( LibrarySettings.showLetterListTap ) {
            try {
                String letter = letters.get(position);
                if (listener != null)
                    listener.onLetterSelected(this, letter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showLetterPopup(letters, position, 0, view, "", items);
        }
        // Returning true consumes the long press, so no tap is delivered for the same press.
        return true;
    }

    public void setItems(List<SongEntry> items, boolean performSort, boolean keepLetters)
    {
        this.items = items;
        rebuildLetters(performSort, keepLetters);
    }

    public void rebuildLetters(boolean performSort, boolean keepLetters)
    {
        this.keepLetters = keepLetters;

        // The layout is updated only when the chosen width differs, which avoids a needless
        // re-layout.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int largeWidth = LibrarySettings.largeLetters ? this.largeWidth : this.normalWidth;
        if(largeWidth != params.width) {
            params.width = largeWidth;
            listView.setLayoutParams(params);
        }

        letters = new ArrayList<>();
        Matcher x = null;
        Map<String, Boolean> foundLetters = null;
        // The strip pattern and the collator-keyed map are only needed when letters come from
        // songs; in header mode only header rows reach the branch that adds letters, so both stay
        // null unused.
        if(!performSort) {
            if (LibrarySettings.normalizeCharacters) {
                x = Pattern.compile("\\p{InCombiningDiacriticalMarks}+|[(){},.:;!?<>%'\"\\[\\]]").matcher("");
            } else {
                x = Pattern.compile("[(){},.:;!?<>%'\"\\[\\]]").matcher("");
            }

            // Keys are compared through LibrarySettings.collator, so membership follows the
            // collator's rules rather than String.equals.
            foundLetters = new TreeMap<>(LibrarySettings.collator);
        }

        boolean isSortLetters = false;
        boolean isDigitSort = false;

        SongEntry firstSong = null;

        String lastKey = null;
        for(SongEntry entry : items) {
            // if only showing letters and it's a header, add it to the list
            if(performSort && entry.song == null) {
                String head = entry.getTitle();
                int headLen = head.length();
                // Only header titles of one or two characters become strip entries; empty or
                // longer headers are dropped.
                if(headLen != 0 && headLen <= 2) {
                    letters.add(head);
                }
            // if showing sections and it's a song, add its first letter
            } else if(!performSort && entry.song != null) {
                String sectionKey = entry.getSectionLetter();
                if(sectionKey.length() != 0) {
                    sectionKey = AppUtils.normalizeAndStrip(x, sectionKey, LibrarySettings.normalizeCharacters);

                    boolean skip = true;

                    // normal sorting
                    if( (keepLetters && isSortLetters)
                            || Character.isLetter(sectionKey.charAt(0)))
                    {
                        isSortLetters = true;
                        skip = false;
                    // numeric sorting
                    } else if(!isDigitSort) {
                        sectionKey = "#";
                        skip = false;
                        isDigitSort = true;
                    }

                    if(!skip) {
                        // A change of key closes the previous run. If that run's key was already
                        // listed, because the same letter comes back later in the list, the first
                        // song's short section key is listed instead so the two entries differ.
                        if (lastKey == null || !LibrarySettings.isEqual(sectionKey, lastKey)) {
                            if(firstSong != null) {
                                if(foundLetters.containsKey(lastKey)) {
                                    String prefixedKey = firstSong.getShortSectionKey();
                                    foundLetters.put(prefixedKey, true);
                                    letters.add(prefixedKey);
                                } else {
                                    foundLetters.put(lastKey, true);
                                    letters.add(lastKey);
                                }
                            }
                            lastKey = sectionKey;
                            firstSong = null;
                        }
                        // firstSong is the first song of the current run and supplies the fallback
                        // key above.
                        if(firstSong == null)
                            firstSong = entry;
                    }
                }
            }
        }

        // The loop only emits a run when the next one starts, so the last run is flushed here with
        // the same rule.
        if(firstSong != null) {
            if(foundLetters.containsKey(lastKey)) {
                String prefixedKey = firstSong.getShortSectionKey();
                foundLetters.put(prefixedKey, true);
                letters.add(prefixedKey);
            } else {
                foundLetters.put(lastKey, true);
                letters.add(lastKey);
            }
        }

        if(includeUnknown && items.size() > 0)
            letters.add("?");

        // update the letters
        listView.setAdapter(
                new ArrayAdapter<>(listView.getContext(),
                        LibrarySettings.largeLetters ? LayoutIds.alphabet_item_large : LayoutIds.alphabet_item,
                        letters.toArray(new String[0])));
    }

    protected void showLetterPopup(ArrayList<String> letters, int position, int ix, View view, String prefix, List<SongEntry> parsedItems)
    {
        // The shown label is the accumulated prefix plus the picked letter. For example, prefix
        // "A" and letter "B" give "AB".
        String letter = letters.get(position);
        String fullLetterDisplay = prefix + letter;

        int labelLen = fullLetterDisplay.length();
        // Single-character labels are already visible on the strip, so only labels of two or more
        // characters get a short toast, which is cancelled after 1000 ms.
        if(labelLen > 1) {
            Toast t = Toaster.makeText(listView.getContext(), fullLetterDisplay, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL, 130, 0);
            t.show();
            view.postDelayed(t::cancel, 1000);
        }

        IntList indices = new IntList();
        ArrayList<SongEntry> children = new ArrayList<>();
        // children receives the songs under this prefix and becomes the source for the next level;
        // indices receives positions in parsedItems.
        ArrayList<String> subLetters = collectSections(letter, ix, parsedItems, children, indices);
        if(subLetters.size() == 0)
            return;

        // Below the top level, a back arrow is inserted at row 0. This shifts every real choice
        // down by one row, and onTokenClicked undoes the shift.
        if(ix > 0)
            subLetters.add(0, "\u21B0");

        ItemPickerDialog dlg = new ItemPickerDialog(listView.getContext());
        // The digits listed under "#" are the characters at the current position itself, so the
        // next level restarts at position 0 instead of advancing.
        int childIx = (letter.equals("#")) ? 0 : ix + 1;
        for(String subLetter : subLetters) {
            PickerItem pickerItem = new PickerItem();
            pickerItem.setLabel(subLetter);
            pickerItem.setLarge(LibrarySettings.largeLetters);
            pickerItem.setSelectable(true);
            dlg.addItem(pickerItem);
        }
        dlg.setOnItemClickListener(new TokenClickListener(
                this, ix, fullLetterDisplay, view, parsedItems, indices, subLetters, childIx, children
        ));
        dlg.showAt(view);
    }

    /**
     * position is the depth of the dialog that was clicked and selectedItem is the picked row. The
     * parameters match the values handed to TokenClickListener in showLetterPopup, plus the dialog
     * and row.
     */
    public void onTokenClicked(int position, String baseLabel, View anchor, List<SongEntry> source,
                               IntList indices, ArrayList<String> letterChoices, int nextIx,
                               ArrayList<SongEntry> nextSource, ItemPickerDialog dialog, int selectedItem,
                               int clickPosition) {
        try {
            // Row 0 is the back arrow only when depth is above 0.
            if (position > 0 && selectedItem == 0) {
                showPrefixPopup(baseLabel, anchor);
            } else if (listener != null) {
                // Subtracting one skips the back arrow. For example, at depth 1 row 2 reads
                // indices[1]; at depth 0 row 2 reads indices[2].
                int songIndex = indices.get(position > 0 ? selectedItem - 1 : selectedItem);
                listener.onSongSelected(this, source.get(songIndex));
                // With no listener set, a pick does nothing, not even opening the next level.
                showLetterPopup(letterChoices, selectedItem, nextIx, anchor,
                        baseLabel, nextSource);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showPrefixPopup(String selectedToken, View clickEl)
    {
        int prefixLen = selectedToken.length();
        // A two-character label such as "AB" goes back to the top-level popup for its first
        // letter, "A".
        if(prefixLen == 2) {
            showLetterPopup(
                    letters, letters.indexOf(String.valueOf(selectedToken.charAt(0))),
                    0, clickEl, "", items);
        } else {
            // For longer labels, collectSections is replayed for every character except the last
            // two. For "ABC", depth is 1: "A" is collected at position 0, then the popup for "B"
            // opens with prefix "A", which restores the "AB" level.
            int depth = prefixLen - 2;
            IntList indices = new IntList();
            ArrayList<String> subLetters = new ArrayList<>();
            int ix = 0;
            List<SongEntry> parsedItems = items;
            if(depth > 0) {
                for (int i = 0; i < depth; i++) {
                    String subLetter;
                    indices.clear();
                    ArrayList<SongEntry> children = new ArrayList<>();
                    subLetters = collectSections(subLetter = String.valueOf(selectedToken.charAt(i)), ix, parsedItems, children, indices);
                    ix = (subLetter.equals("#")) ? 0 : ix + 1;
                    parsedItems = children;
                }
                showLetterPopup(subLetters, subLetters.indexOf(String.valueOf(selectedToken.charAt(depth))), ix,
                        clickEl, selectedToken.substring(0, depth), parsedItems);
            }
        }
    }

    /**
     * Returns the next-character choices for entries matching prefix at position startCharacter.
     * It fills songs with the matching entries and indices with positions in items, clearing
     * indices first.
     */
    protected ArrayList<String> collectSections(String prefix, int startCharacter, List<SongEntry> items, List<SongEntry> songs,
                                              IntList indices)
    {
        indices.clear();
        ArrayList<String> sectionLetters = new ArrayList<>();
        // prepare for normalization
        Matcher x;
        if(LibrarySettings.normalizeCharacters) {
            x = Pattern.compile("\\p{InCombiningDiacriticalMarks}+|[(){},.:;!?<>%'\"\\[\\]]").matcher("");
        } else {
            x = Pattern.compile("[(){},.:;!?<>%'\"\\[\\]]").matcher("");
        }
        // Under "#", the character at startCharacter itself must be a digit. Each matching entry
        // is added to songs, the first index of each digit is recorded, and the digits are
        // returned in ascending order. The scan stops once all ten digits are found.
        if(prefix.equals("#")) {
            boolean[] usedDigits = new boolean[10];
            int numUsed = 0;
            int size = items.size();
            for(int i = 0; i < size; i++) {
                SongEntry item = items.get(i);
                String itemSectionKey = item.getInitialAt(startCharacter);
                if(itemSectionKey.length() == 0)
                    continue;
                itemSectionKey = AppUtils.normalizeAndStrip(x, itemSectionKey, LibrarySettings.normalizeCharacters);
                if (!Character.isDigit(itemSectionKey.charAt(0)))
                    continue;
                int charAsDigit = Character.getNumericValue(itemSectionKey.charAt(0));
                if (charAsDigit >= 0 && charAsDigit <= 10) {
                    songs.add(item);
                    if (!usedDigits[charAsDigit]) {
                        usedDigits[charAsDigit] = true;
                        ++numUsed;
                        indices.add(i);
                        if (numUsed == 10)
                            break;
                    }
                }
            }
            for(int i = 0; i < 10; i++) {
                if(usedDigits[i])
                    sectionLetters.add(String.valueOf(i));
            }
        } else {
            // Keys go through the same normalizeAndStrip step as the strip, so a picked label
            // matches the keys here.
            Map<String, Boolean> foundLetters = new TreeMap<>(LibrarySettings.collator);
            // store everything we find
            int size = items.size();
            String lastKey = null;
            int startIndex = -1;
            SongEntry firstSong = null;
            for(int i = 0; i < size; i++) {
                SongEntry entry = items.get(i);
                if(entry.song == null)
                    continue;

                String sectionLetter = entry.getInitialAt(startCharacter);
                if(sectionLetter.length() == 0)
                    continue;
                sectionLetter = AppUtils.normalizeAndStrip(x, sectionLetter, LibrarySettings.normalizeCharacters);
                // For matching songs the key at startCharacter+1 is the candidate. If those keys
                // run b, b, c starting at items 4, 5, 6, the result is ["b", "c"] with indices [4,
                // 6].
                if (sectionLetter.startsWith(prefix)) {
                    sectionLetter = entry.getInitialAt(startCharacter+1);
                    if(sectionLetter.length() == 0)
                        continue;
                    sectionLetter = AppUtils.normalizeAndStrip(x, sectionLetter, LibrarySettings.normalizeCharacters);
                    // it's a new key
                    if (lastKey == null || !LibrarySettings.isEqual(sectionLetter, lastKey)) {
                        if(startIndex != -1) {
                            // key already listed: it keeps its first start index
                            if(!foundLetters.containsKey(lastKey)) {
                                indices.add(startIndex);
                                foundLetters.put(lastKey, true);
                                sectionLetters.add(lastKey);
                            }
                        }
                        lastKey = sectionLetter;
                        firstSong = null;
                        startIndex = i;
                    }
                    if (firstSong == null)
                        firstSong = entry;
                    songs.add(entry);
                }
            }
            // This flushes the final run, whose start index is recorded here.
            if(startIndex != -1) {
                indices.add(startIndex);
                if(!foundLetters.containsKey(lastKey)) {
                    foundLetters.put(lastKey, true);
                    sectionLetters.add(lastKey);
                }
            }
        }
        return sectionLetters;
    }

    /**
     * onLetterSelected comes from strip taps; onSongSelected comes from picker choices and carries
     * the first song of the chosen section.
     */
    public interface AlphabetSelectionListener {
        void onSongSelected(AlphabetListHandler handler, SongEntry entry);
        void onLetterSelected(AlphabetListHandler handler, String letter);
    }
}
