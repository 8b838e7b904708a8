package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.database.SongList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the entries of a library list, sorts them and builds them into a SectionedListAdapter:
 * a header per section letter, each followed by a SheetListAdapter of that section's rows.
 */
public class SectionedListBuilder {
    public ArrayList<SongEntry> items = new ArrayList<>();
    public boolean ascending = true;

    public void addItem(SongEntry entry) {
        items.add(entry);
    }

    /**
     * Sorts by SongEntry's own order, reversed when not ascending.
     */
    public void sortItems() {
        Collections.sort(items);
        if (!ascending)
            Collections.reverse(items);
    }

    /**
     * Fills the adapter with the sorted entries. With sectioned set, every run of entries that
     * share a section letter gets a header row (an entry with no song) before it; without, the
     * entries form one block with no header. A view id of 0 is left unbound. With showIcons, songs
     * that have annotations show the music icon. Afterwards adapter.items holds the rows as the
     * adapter lists them, headers included; items keeps the entries alone.
     */
    public void buildSections(Context context, SectionedListAdapter adapter, int layout, int titleId, int captionId,
                              int iconId, int countId, boolean showIcons, float textSize, boolean sectioned,
                              boolean pinFirstRow) {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        String[] names = {"title", "caption", "icon", "count"};
        int[] viewIds = {titleId, captionId, iconId, countId};
        for (int i = 0; i < names.length; i++) {
            if (viewIds[i] != 0) {
                keys.add(names[i]);
                ids.add(viewIds[i]);
            }
        }
        String[] from = keys.toArray(new String[0]);
        int[] to = new int[ids.size()];
        for (int i = 0; i < to.length; i++)
            to[i] = ids.get(i);

        ArrayList<SongEntry> rows = new ArrayList<>();
        ArrayList<Integer> types = new ArrayList<>();
        ArrayList<Integer> offsets = new ArrayList<>();
        ArrayList<SheetListAdapter> rowAdapters = new ArrayList<>();

        int start = 0;
        int sectionIndex = 0;
        while (start < items.size()) {
            String section = sectioned ? sectionOf(items.get(start)) : "";
            int end = start + 1;
            while (end < items.size() && (!sectioned || sectionOf(items.get(end)).equals(section)))
                end++;

            List<Map<String, ?>> data = new ArrayList<>();
            for (int i = start; i < end; i++)
                data.add(rowData(items.get(i), showIcons));
            SheetListAdapter sectionAdapter = new SheetListAdapter(context, data, layout, from, to, textSize);
            sectionAdapter.setOnIconClickListener(adapter);

            if (sectioned) {
                adapter.addSection(section, sectionAdapter);
                rows.add(new SongEntry(section, "", null, false, false));
                types.add(0);
                offsets.add(sectionIndex);
                rowAdapters.add(null);
            } else {
                adapter.sectionsByName.put(section, sectionAdapter);
            }
            for (int i = start; i < end; i++) {
                rows.add(items.get(i));
                types.add(i - start + 1);
                offsets.add(sectionIndex);
                rowAdapters.add(sectionAdapter);
            }
            sectionIndex++;
            start = end;
        }

        int count = rows.size();
        adapter.rowTypes = new int[count];
        adapter.rowOffsets = new int[count];
        adapter.sectionAdapters = new android.widget.Adapter[count];
        for (int i = 0; i < count; i++) {
            adapter.rowTypes[i] = types.get(i);
            adapter.rowOffsets[i] = offsets.get(i);
            adapter.sectionAdapters[i] = rowAdapters.get(i);
        }
        adapter.hasPinnedRow = pinFirstRow && count > 1;
        adapter.items = rows;
    }

    static String sectionOf(SongEntry entry) {
        String letter = entry.getSectionLetter();
        return letter.length() > 0 ? letter : "#";
    }

    static Map<String, Object> rowData(SongEntry entry, boolean showIcons) {
        HashMap<String, Object> row = new HashMap<>();
        row.put("title", entry.title);
        row.put("caption", entry.caption);
        if (showIcons && entry.hasIcon)
            row.put("icon", entry.alternateIcon ? DrawableIds.has_music2 : DrawableIds.has_music);
        if (entry.song instanceof SongList)
            row.put("count", String.valueOf(((SongList) entry.song).songs.size()));
        return row;
    }
}
