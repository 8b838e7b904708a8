/*
 * Shows a checkable list of strings with a search filter, an alphabet index and select-all and
 * select-none buttons, and on OK reports the indices of ticked items to a SelectionListener. Ticks
 * live in checked, indexed by position in items; the list shows visibleItems, a filtered copy, and
 * indexByName maps each shown string back to its index. FilterTextWatcher sets filterPattern and
 * filterMatcher and calls filterItems, which rebuilds the adapter and reapplies ticks from
 * checked. On dismiss the dialog leaves its link subject and calls the cancel and dismiss
 * listeners.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.actions.AlphabetIndexController;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.LinkListener;
import com.quabevel.mobilesheetspro.core.LinkSubject;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiChoiceDialog extends DialogBase implements AlphabetIndexController.LetterSelectListener, AdapterView.OnItemClickListener, LinkListener, View.OnClickListener {

    public interface SelectionListener {
        void onSelectionChanged(IntList selection);
    }

    public interface NewItemListener {
        void onNewItem();
    }

    String[] items;
    /**
     * checked is the array the caller passed in and is written in place as ticks change, so the
     * caller sees edits even without OK.
     */
    boolean[] checked;
    ClearableEditText searchEdit = null;
    AlphabetIndexController alphabetIndex;
    Pattern filterPattern = null;
    Matcher filterMatcher = null;
    /**
     * Keyed by item text, so duplicate strings share the index of the last one.
     */
    HashMap<String, Integer> indexByName = new HashMap<>();
    ArrayList<String> visibleItems = new ArrayList<>();
    boolean searchHidden = false;
    Button selectNoneButton;
    Button selectAllButton;
    Button newButton;
    SelectionListener resultListener = null;
    DialogInterface.OnCancelListener cancelListener = null;
    NewItemListener newItemListener = null;
    View contentView;
    ListView listView = null;
    LinkSubject closeCallback;

    public MultiChoiceDialog(Context context, String[] items, boolean[] selected, SelectionListener results, DialogInterface.OnCancelListener cancelListener) {
        // The 12-item threshold also decides, in onShown, whether the list height is set to 75% of
        // the screen.
        super(context, items.length > 12 ? LayoutIds.multi_choice_dialog : LayoutIds.multi_choice_dialog_small);
        this.items = items;
        this.checked = selected;
        this.resultListener = results;
        this.cancelListener = cancelListener;
    }

    /**
     * Has effect only when called before setupContent, which hides the search row and alphabet
     * list.
     */
    public void hideSearch() {
        this.searchHidden = true;
    }

    /**
     * Each item is tested on the text returned by AppUtils.stripPunctuation, not the raw string,
     * and find accepts a match anywhere in it.
     */
    protected void filterItems() {
        this.visibleItems.clear();
        int size;
        if (this.filterMatcher != null) {
            for (String item : this.items) {
                if (this.filterMatcher.reset(AppUtils.stripPunctuation(item, true)).find()) {
                    this.visibleItems.add(item);
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this.listView.getContext(), android.R.layout.simple_list_item_checked, this.visibleItems);
            // The alphabet index was built on visibleItems, so its letters are refreshed after
            // that list is refilled.
            this.alphabetIndex.refreshLetters();
            this.listView.setAdapter(adapter);
        } else {
            this.visibleItems.addAll(Arrays.asList(this.items));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this.listView.getContext(), android.R.layout.simple_list_item_checked, this.visibleItems);
            this.alphabetIndex.refreshLetters();
            this.listView.setAdapter(adapter);
        }

        size = this.visibleItems.size();

        // setAdapter clears the ListView's check states, so ticks are restored from checked by
        // looking each shown string up in indexByName.
        for(int ix = 0; ix < size; ++ix) {
            int origIx = this.indexByName.get(this.visibleItems.get(ix));
            this.listView.setItemChecked(ix, this.checked[origIx]);
        }

    }

    /**
     * Replaces the items and their ticks and rebuilds the name map; any active filter still
     * applies in filterItems.
     */
    public void setItems(String[] list, boolean[] selItems) {
        this.items = list;
        this.checked = selItems;
        this.visibleItems.clear();
        this.indexByName.clear();

        for(int ix = 0; ix < this.items.length; ++ix) {
            this.visibleItems.add(this.items[ix]);
            this.indexByName.put(this.items[ix], ix);
        }

        this.filterItems();
    }

    /** The ticks made in the dialog so far, by item index. */
    public boolean[] getChecked() {
        return this.checked;
    }

    /**
     * Select none and select all change every entry of checked, including items hidden by the
     * filter, then filterItems redraws the ticks of the shown rows.
     */
    @Override public void onClick(View view) {
        int ix;
        if(view == this.selectNoneButton) {
            for(ix = 0; ix < this.items.length; ++ix) {
                this.checked[ix] = false;
            }

            this.filterItems();
        } else if(view == this.selectAllButton) {
            for(ix = 0; ix < this.items.length; ++ix) {
                this.checked[ix] = true;
            }

            this.filterItems();
        }
    }

    /**
     * In multiple-choice mode the ListView toggles the row before this runs, so isItemChecked
     * gives the new state; it is copied into checked only when a result listener is set.
     */
    @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if(this.resultListener != null) {
            boolean sel = this.listView.isItemChecked(position);
            Integer index = this.indexByName.get(this.visibleItems.get(position));
            if(index != null) {
                this.checked[index] = sel;
            }
        }

    }

    @Override protected String getTitle() {
        return this.context.getString(StringResourceIds.multiChoiceTitle);
    }

    /**
     * Hides any soft keyboard raised for the search field when the dialog appears.
     */
    @Override protected void onShown() {
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 0);
        }

        // With more than 12 items the lists are 75% of screen height, e.g. 2000 px gives 1500; a
        // shorter screen gives them what the dialog has left, so the buttons below stay on it.
        if(this.items.length > 12) {
            Resources res = this.context.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            float height = metrics.heightPixels;
            height *= 0.75F;
            int actHeight = (int)height;
            LayoutParams contentParams = this.contentView.getLayoutParams();
            contentParams.height = actHeight;
        }

    }

    /**
     * Collects the indices of ticked entries, e.g. checked {true, false, true} gives 0 and 2.
     */
    @Override protected void onOk() {
        int count;
        int ix;
        if(this.resultListener != null) {
            count = this.checked.length;
            IntList selection = new IntList(count);

            for(ix = 0; ix < count; ++ix) {
                if(this.checked[ix]) {
                    selection.add(ix);
                }
            }

            this.resultListener.onSelectionChanged(selection);
        }

    }

    @Override protected void setupContent(View content, AlertDialog.Builder dialog) {
        // contentView is the list's parent, whose height onShown and registerSubjectWithFlag set.
        this.contentView = (View) content.findViewById(ViewIds.listItems).getParent();
        this.searchEdit = content.findViewById(ViewIds.searchEdit);
        this.listView = content.findViewById(ViewIds.listItems);
        this.selectNoneButton = content.findViewById(ViewIds.btnSelectNone);
        this.selectAllButton = content.findViewById(ViewIds.btnSelectAll);
        this.newButton = content.findViewById(ViewIds.btnNew);
        this.selectNoneButton.setOnClickListener(this);
        this.selectAllButton.setOnClickListener(this);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        this.listView.setOnItemClickListener(this);

        int ix;
        // The shown list and the name map are filled before the alphabet controller is built on
        // visibleItems.
        for(ix = 0; ix < this.items.length; ++ix) {
            this.visibleItems.add(this.items[ix]);
            this.indexByName.put(this.items[ix], ix);
        }

        View alphabetList = content.findViewById(ViewIds.alphabetItems);
        this.alphabetIndex = new AlphabetIndexController((ListView) alphabetList, this.visibleItems, this, false);
        // For a left-hand alphabet list the index moves to the parent's left edge and the item
        // list goes to its right; addRule with 0 removes the earlier rule.
        if(LibrarySettings.leftHandAlphabetList) {
            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) this.alphabetIndex.getListView().getLayoutParams();
            listParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            listParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            RelativeLayout.LayoutParams itemParams = (RelativeLayout.LayoutParams) this.listView.getLayoutParams();
            itemParams.addRule(RelativeLayout.LEFT_OF, 0);
            itemParams.addRule(RelativeLayout.RIGHT_OF, ViewIds.alphabetItems);
        }

        // FilterTextWatcher receives a 330 ms delay and writes the filter fields that filterItems
        // reads.
        this.searchEdit.addTextChangedListener(new FilterTextWatcher(this, 330L));
        if(this.searchHidden) {
            content.findViewById(ViewIds.searchFilterLayout).setVisibility(View.GONE);
            this.alphabetIndex.getListView().setVisibility(View.GONE);
        }

        this.filterItems();
        // The New button appears only when setNewItemListener was called before setupContent.
        if(this.newItemListener != null) {
            this.newButton.setVisibility(View.VISIBLE);
            this.newButton.setOnClickListener(v -> this.newItemListener.onNewItem());
        }

    }

    protected boolean shouldShowKeyboard() {
        return false;
    }

    public MultiChoiceDialog(Context context, String[] items, boolean[] selected, SelectionListener results, DialogInterface.OnCancelListener cancelListener, int layout) {
        super(context, layout);
        this.items = items;
        this.checked = selected;
        this.resultListener = results;
        this.cancelListener = cancelListener;
    }

    /**
     * cancelListener runs on every dismissal, not just on cancel, and receives null rather than
     * the dialog; dismissListener is called after it.
     */
    @Override protected void onDialogCreated(AlertDialog dialog) {
        super.onDialogCreated(dialog);
        dialog.setOnDismissListener(dialogInterface -> {
            if(this.closeCallback != null) {
                this.closeCallback.removeObserver(this);
            }

            if(this.cancelListener != null) {
                this.cancelListener.onCancel(null);
            }

            if(this.dismissListener != null) {
                this.dismissListener.onDismiss(dialogInterface);
            }

        });
    }

    /**
     * A one-character letter jumps to the first shown item whose first character equals it,
     * otherwise to the last item whose first character is smaller; e.g. 'D' with Apple, Cherry,
     * Egg lands on Cherry at index 1. A longer entry must equal an item, ignoring case. If nothing
     * matches, the list does not move.
     */
    @Override public void onLetterSelected(AlphabetIndexController controller, String letter) {
        char c = letter.charAt(0);
        ListAdapter adapter = this.listView.getAdapter();
        int count = this.listView.getCount();
        int badMatch = -1;
        boolean fullLetter = letter.length() == 1;
        int ix = 0;

        boolean found;
        for(found = false; ix < count; ++ix) {
            String item = adapter.getItem(ix).toString();
            if(fullLetter) {
                if(item.charAt(0) == c) {
                    found = true;
                    break;
                }

                if(item.charAt(0) < c) {
                    badMatch = ix;
                }
            } else if(item.equalsIgnoreCase(letter)) {
                found = true;
                break;
            }
        }

        // Fall back to the last item that sorts before the letter
        if(!found) {
            ix = badMatch;
        }

        if(ix < 0) {
            return;
        }

        this.listView.setSelectionFromTop(ix, 0);
    }

    /**
     * Ignores subject and register and applies the same 75% height rule as onShown.
     */
    @Override public void registerSubjectWithFlag(LinkSubject subject, boolean register) {
        if(this.items.length > 12) {
            Resources res = this.context.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            float height = metrics.heightPixels;
            height *= 0.75F;
            int actHeight = (int)height;
            LayoutParams contentParams = this.contentView.getLayoutParams();
            contentParams.height = actHeight;
        }

    }

    @Override public void registerSubject(LinkSubject subject) {
        // This subject has the dialog removed as an observer when the dialog is dismissed.
        this.closeCallback = subject;
    }

    public void setNewItemListener(NewItemListener newItemListener) {
        this.newItemListener = newItemListener;
    }
}
