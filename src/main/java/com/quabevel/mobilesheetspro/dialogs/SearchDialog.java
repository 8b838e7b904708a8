/*
 * Shows a searchable, alphabet-indexed list of songs and reports the one that is tapped. The
 * constructor sorts the caller's list in place, setupContent wires a debounced filter watcher and
 * an alphabet index, and the callback builds each list adapter and receives the pick. The shared
 * fields pattern, matcher and filteredItems are written by the watcher and read by the click
 * handler, so a non-null matcher means the list is showing filteredItems.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.actions.AlphabetListHandler;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.LinkListener;
import com.quabevel.mobilesheetspro.core.LinkSubject;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchDialog extends DialogBase implements LinkListener {
    final ArrayList<SongEntry> allItems;
    final SearchCallback callback;
    final String title;
    /**
     * Holds the current matches; the watcher refills it for every non-empty query, and it only
     * applies while matcher is non-null.
     */
    ArrayList<SongEntry> filteredItems = new ArrayList<>();
    ClearableEditText searchEdit;
    ListView listView;
    AlphabetListHandler alphabetIndex;
    Pattern pattern;
    Matcher matcher;
    View rootView;
    LinkSubject linkSubject;

    public SearchDialog(final Context pContext, ArrayList<SongEntry> items, String title, SearchCallback callback) {
        super(pContext, LayoutIds.quick_search_dialog);
        this.allItems = items;
        this.callback = callback;
        this.title = title;
        // Sorts the list that was passed in, not a copy, by SongEntry's natural order, so the
        // caller sees the new order too.
        Collections.sort(allItems);
    }

    @Override
    protected void setupContent(View view, AlertDialog.Builder builder) {
        rootView = view;

        searchEdit = (ClearableEditText) view.findViewById(ViewIds.searchEdit);
        listView = (ListView) view.findViewById(ViewIds.listItems);

        // The index starts over the full list; the watcher later swaps in the filtered one.
        alphabetIndex = new AlphabetListHandler((ListView) view.findViewById(ViewIds.alphabetItems),
                allItems, new AlphabetIndexListener(this), false);

        // move the alphabet list to the left of the item list
        if (LibrarySettings.leftHandAlphabetList) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    alphabetIndex.getListView().getLayoutParams();
            // Passing 0 to addRule removes that rule. The alphabet column therefore drops its
            // right alignment before being pinned to the left, and the item list is then placed to
            // its right instead of to its left.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            lp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, ViewIds.alphabetItems);
        }

        TextWatcher textWatcher = new DebouncedSearchWatcher(this, 250);
        searchEdit.addTextChangedListener(textWatcher);

        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (callback != null) {
                // The position indexes whichever list the current adapter was built from, so this
                // check must match the watcher's choice between filteredItems and allItems.
                if (matcher != null)
                    callback.onItemPicked(filteredItems.get(position));
                else
                    callback.onItemPicked(allItems.get(position));
            }
            // The dialog closes on any tap, even when there is no callback.
            dialog.dismiss();
        });

        if (callback != null) {
            listView.setAdapter(callback.buildAdapter(allItems));
            alphabetIndex.rebuildLetters(false, true);
        }
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected boolean hasCancelButton() {
        return true;
    }

    @Override
    protected boolean hasOkButton() {
        return false;
    }

    @Override
    protected void onShown() {
        // hide the keyboard when the dialog is drawn
        final InputMethodManager imm = (InputMethodManager)
                context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }

        // Set the dialog height to 75% of the screen
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float height = dm.heightPixels * 0.75f;
        // For example, a screen 1920 pixels high gives a layout height of 1440 pixels.
        rootView.getLayoutParams().height = (int) (height);
    }

    @Override
    public void onDialogCreated(AlertDialog dialog) {
        // A Dialog holds only one dismiss listener, so the listener set here replaces any earlier
        // one and forwards to dismissListener itself.
        super.onDialogCreated(dialog);

        // On dismissal, this dialog is first removed as an observer of the subject stored by
        // registerSubject, then the base dismiss listener runs.
        dialog.setOnDismissListener(dialogInterface -> {
            if (linkSubject != null) {
                linkSubject.removeObserver(SearchDialog.this);
            }

            if (dismissListener != null) {
                dismissListener.onDismiss(dialogInterface);
            }
        });
    }

    @Override
    public void registerSubjectWithFlag(LinkSubject linkSubject, boolean b) {
        // Set the dialog height to 75% of the screen
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float height = dm.heightPixels * 0.75f;
        // Applies the same 75% height as onShown; neither argument is kept.
        rootView.getLayoutParams().height = (int) (height);
    }

    @Override
    public void registerSubject(LinkSubject linkSubject) {
        // Stored only so that the dismiss listener can remove this dialog as an observer.
        this.linkSubject = linkSubject;
    }

    @Override
    protected void onOk() {
    }

    public interface SearchCallback {
        /**
         * Called with either allItems or filteredItems; the adapter's positions must follow that
         * list's order.
         */
        ListAdapter buildAdapter(ArrayList<SongEntry> items);

        void onItemPicked(SongEntry song);
    }
}
