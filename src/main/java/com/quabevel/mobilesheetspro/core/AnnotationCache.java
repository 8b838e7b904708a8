/*
 * Builds and holds the annotation stamp items that a song's pages draw from, with one shared index
 * space: built-in items take indices 0 to annotationIcons.length - 1, and custom items follow
 * them. getItem, getBitmap and setItemState subtract the built-in count to reach a custom entry.
 * updateAnnotations walks every page of a song and gives each stamp annotation the bitmap looked
 * up through that index space. recycleAll calls recycle on every item in both lists. The context
 * is held weakly, so getContext can return null once the context is gone.
 */
package com.quabevel.mobilesheetspro.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.database.AnnotationIterator;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.ui.annotations.Annotation;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationItem;
import com.quabevel.mobilesheetspro.ui.annotations.StampAnnotation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AnnotationCache {
    /**
     * The order here fixes each built-in item's index, since the icon at position i becomes item
     * i. Inserting or reordering entries therefore shifts the indices that updateAnnotations looks
     * up for stamps.
     */
    public static final int[] annotationIcons = {
            DrawableIds.ann_whole_note,
            DrawableIds.ann_simple_half_note,
            DrawableIds.ann_simple_fourth_note,
            DrawableIds.ann_simple_eighth_note,
            DrawableIds.ann_sixteenth_note,
            DrawableIds.ann_thirty_second_note,
            DrawableIds.ann_sixty_fourth_note,
            DrawableIds.ann_half_note_lower,
            DrawableIds.ann_fourth_note_lower,
            DrawableIds.ann_eighth_note_lower,
            DrawableIds.ann_sixteenth_note_lower,
            DrawableIds.ann_thirty_second_note_lower,
            DrawableIds.ann_sixty_fourth_note_lower,
            DrawableIds.ann_simple_sharp,
            DrawableIds.ann_simple_flat,
            DrawableIds.ann_simple_natural,
            DrawableIds.ann_simple_double_sharp,
            DrawableIds.ann_simple_double_flat,
            DrawableIds.ann_trill,
            DrawableIds.ann_tenuto,
            DrawableIds.ann_staccato,
            DrawableIds.ann_mordent,
            DrawableIds.ann_arpeggio,
            DrawableIds.ann_simple_crescendo_small,
            DrawableIds.ann_simple_crescendo,
            DrawableIds.ann_simple_decrescendo_small,
            DrawableIds.ann_simple_decrescendo,
            DrawableIds.ann_simple_pedal_down,
            DrawableIds.ann_simple_da_capo,
            DrawableIds.ann_simple_dal_segno,
            DrawableIds.ann_coda,
            DrawableIds.ann_simple_segno,
            DrawableIds.ann_repeat_start,
            DrawableIds.ann_repeat_end,
            DrawableIds.ann_whole_rest,
            DrawableIds.ann_half_rest,
            DrawableIds.ann_quarter_rest,
            DrawableIds.ann_quarter_rest_2,
            DrawableIds.ann_eighth_rest,
            DrawableIds.ann_sixteenth_rest,
            DrawableIds.ann_thirty_second_rest,
            DrawableIds.ann_two_two,
            DrawableIds.ann_complex_four_four,
            DrawableIds.ann_three_four,
            DrawableIds.ann_six_eight,
            DrawableIds.ann_f,
            DrawableIds.ann_ff,
            DrawableIds.ann_fff,
            DrawableIds.ann_p,
            DrawableIds.ann_pp,
            DrawableIds.ann_ppp,
            DrawableIds.ann_mf,
            DrawableIds.ann_mp,
            DrawableIds.ann_sf,
            DrawableIds.ann_fz,
            DrawableIds.ann_fermatta,
            DrawableIds.ann_ottavaalta,
            DrawableIds.ann_treble_clef,
            DrawableIds.ann_bass_clef,
            DrawableIds.ann_common_time,
            DrawableIds.ann_cut_time,
            DrawableIds.ann_complex_full_staff,
            DrawableIds.ann_complex_grand_staff,
            DrawableIds.ann_full_staff_begin,
            DrawableIds.ann_full_staff_mid,
            DrawableIds.ann_full_staff_end,
            DrawableIds.ann_grand_staff_start,
            DrawableIds.ann_grand_staff_mid,
            DrawableIds.ann_grand_staff_end,
            DrawableIds.ann_whole_dotted,
            DrawableIds.ann_half_dotted,
            DrawableIds.ann_fourth_dotted,
            DrawableIds.ann_eighth_dotted,
            DrawableIds.ann_sixteenth_dotted,
            DrawableIds.ann_half_dotted_lower,
            DrawableIds.ann_fourth_dotted_lower,
            DrawableIds.ann_eighth_dotted_lower,
            DrawableIds.ann_sixteenth_dotted_lower,
            DrawableIds.ann_zero,
            DrawableIds.ann_one,
            DrawableIds.ann_two,
            DrawableIds.ann_three,
            DrawableIds.ann_four,
            DrawableIds.ann_five,
            DrawableIds.ann_six,
            DrawableIds.ann_seven,
            DrawableIds.ann_eight,
            DrawableIds.ann_nine,
            DrawableIds.ann_upbow,
            DrawableIds.ann_downbow,
    };

    /**
     * Maps a custom name to its position in the names array given to the constructor. That is not
     * its position in customItems, and not its combined item index.
     */
    HashMap<String, Integer> indexByName = new HashMap<String, Integer>();
    /**
     * Holds the items for annotationIcons in the same order; its size is the index where custom
     * items start.
     */
    ArrayList<AnnotationItem> builtInItems = new ArrayList<AnnotationItem>();
    /**
     * Holds items only for non-null, non-empty names, so a null or empty entry in names leaves no
     * slot here.
     */
    ArrayList<AnnotationItem> customItems = new ArrayList<AnnotationItem>();
    String[] names = null;
    /**
     * Held weakly so the cache does not keep the context reachable on its own.
     */
    WeakReference<Context> contextRef = null;

    /**
     * Set at the end of the constructor, after both item lists are filled.
     */
    public boolean initialized = false;

    public AnnotationCache(Context context, String[] names) {
        contextRef = new WeakReference<Context>(context);
        this.names = names;

        AnnotationItem item;
        int numBuiltIn = annotationIcons.length;
        for (int i = 0; i < numBuiltIn; ++i) {
            // Built-in items get a null name and their drawable id; custom items below get their
            // name and 0 in place of an id.
            item = new AnnotationItem(i, null, context, annotationIcons[i]);
            builtInItems.add(item);
        }

        if (this.names != null) {
            String name;
            int numCustom = this.names.length;
            for (int i = 0; i < numCustom; ++i) {
                name = this.names[i];
                if (name != null && name.length() != 0) {
                    // The custom item's index is its position in names plus the built-in count, so
                    // with N icons names[0] becomes item N.
                    item = new AnnotationItem(i + numBuiltIn, name, context, 0);
                    customItems.add(item);
                    indexByName.put(name, i);
                }
            }
        }

        initialized = true;
    }

    public void recycleAll() {
        for (AnnotationItem item : builtInItems) {
            item.recycle();
        }

        for (AnnotationItem item : customItems) {
            item.recycle();
        }
    }

    /**
     * Returns null once the weakly held context has been collected.
     */
    public Context getContext() {
        return contextRef.get();
    }

    /**
     * Returns null when the index lies past the last custom item, because getItem gives null
     * there.
     */
    public Bitmap getBitmap(int itemIndex, int state) {
        AnnotationItem item = getItem(itemIndex);
        return item != null ? item.getBitmap(state) : null;
    }

    /**
     * Indices below the built-in count select a built-in item; higher ones are offset by that
     * count into customItems. For example, with 10 built-ins, index 12 reads customItems[2]. An
     * index past the end gives null, and a negative index goes straight to ArrayList.get, which
     * throws.
     */
    public AnnotationItem getItem(int itemIndex) {
        final int startCustom = builtInItems.size();
        AnnotationItem item = null;

        if (itemIndex < startCustom) {
            item = builtInItems.get(itemIndex);
        } else {
            int customIdx = itemIndex - startCustom;
            if (customIdx < customItems.size()) {
                item = customItems.get(customIdx);
            }
        }

        return item;
    }

    /**
     * For each page that has annotations, sets every stamp's bitmap from this cache. The stamp's
     * anchor X is used as the item index and its size percent as the state passed to getBitmap.
     */
    public void updateAnnotations(Song song) {
        // Any exception, such as a null song or pages list, stops the walk silently; stamps
        // already processed keep their new bitmaps.
        try {
            for (PageSettings p : song.pages) {
                // Pages with no annotation list have nothing to update and are skipped.
                if (p.annotations == null) {
                    continue;
                }

                AnnotationIterator iter = p.annotations.annotationIterator();
                while (iter.hasNext()) {
                    Annotation annotation = iter.next();
                    // type 3 is a stamp annotation
                    if (annotation.getType() == 3) {
                        StampAnnotation sa = (StampAnnotation) annotation;
                        sa.setBitmap(getBitmap(sa.getAnchorX(), sa.getSizePercent()));
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Resolves the item with the same index rules as getItem, and does nothing for indices past
     * the last custom item.
     */
    public void setItemState(int itemIndex, int state) {
        final int startCustom = builtInItems.size();
        AnnotationItem item = null;

        if (itemIndex < startCustom) {
            item = builtInItems.get(itemIndex);
        } else {
            int customIdx = itemIndex - startCustom;
            if (customIdx < customItems.size()) {
                item = customItems.get(customIdx);
            }
        }

        if (item != null) {
            item.setState(state);
        }
    }
}
