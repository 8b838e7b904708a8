/*
 * Lets the user find a library song and pick it, optionally with an insert position in a setlist.
 * setupContent wires the views and builds three multi-choice filters (source types, keys,
 * collections), each with a mode stored on this dialog. It then fills the list. Each refresh, from
 * a spinner change or from the delayed search watcher, rebuilds everything: filter bit caches, the
 * filtered and sorted sectioned entries, a fresh adapter and the alphabet index. Tapping an entry
 * reports the song and setlist position, then dismisses. Dismissal removes this dialog from the
 * LinkSubject it was registered with.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.actions.AlphabetListHandler;
import com.quabevel.mobilesheetspro.actions.SearchFilterPanel;
import com.quabevel.mobilesheetspro.adapter.SectionedListAdapter;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.LinkListener;
import com.quabevel.mobilesheetspro.core.LinkSubject;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.ui.common.AssignableSpinner;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;
import com.quabevel.mobilesheetspro.ui.common.SelectionList;
import com.quabevel.mobilesheetspro.ui.common.MultiChoiceSpinner;
import com.quabevel.mobilesheetspro.ui.common.SelectableItem;
import com.quabevel.mobilesheetspro.ui.common.TagAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickFindDialog extends DialogBase implements MultiChoiceSpinner.SelectionListener, LinkListener {
    /**
     * Reused for every song by reset; null while the search text is empty, which disables the text
     * test.
     */
    Matcher filterMatcher;
    Pattern filterPattern;
    View dialogView;
    ListView songList;
    ClearableEditText searchEdit;
    final SongSelectionListener callback;
    CoreApplication libraryContext;
    SongDatabase library;
    LinkSubject parentListener;
    final String title;

    Setlist setlist = null;
    /**
     * Stays -1 without a setlist and is passed as-is to the callback; with a setlist it follows
     * the seek bar.
     */
    int setlistPosition = -1;
    SeekBar positionSeekBar;
    TextView positionValue;
    SectionedListAdapter songAdapter;
    AlphabetListHandler alphabetIndex;
    /**
     * These three caches live only during refreshSongList: built before its loop and nulled
     * afterwards, on success or on failure.
     */
    SparseBooleanArray typeFilterIds;
    SparseBooleanArray keyFilterIds;
    SparseBooleanArray collectionFilterIds;
    /**
     * Written by the TypeFilterBinding, KeyFilterBinding and CollectionFilterBinding providers and
     * read by matchesFilter; all start at 0.
     */
    int typeMode = 0;
    int keyMode = 0;
    int collectionMode = 0;
    AssignableSpinner<SourceList> typeSpinner = null;
    AssignableSpinner<Key> keySpinner = null;
    AssignableSpinner<Collection> collectionSpinner = null;
    List<SourceList> typeItems = new ArrayList<>();
    List<Key> keyItems = new ArrayList<>();
    List<Collection> collectionItems = new ArrayList<>();
    String anyLabel;
    String noneLabel;

    public interface SongSelectionListener {
        void onSongSelected(Song song, int i);
    }

    public QuickFindDialog(Context c, CoreApplication context, Setlist setlist, String title, SongSelectionListener songSelectedListener) {
        super(c, LayoutIds.quick_find_song_dialog);
        this.libraryContext = context;
        this.library = this.libraryContext.database;
        this.callback = songSelectedListener;
        this.title = title;
        this.setlist = setlist;
        // Requires a non-null setlist and defaults to appending: with 5 songs the position is 5,
        // shown as 6.
        this.setlistPosition = this.setlist.songs.size();
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected String getTitle() {
        return this.title;
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected void onShown() {
        // Hides any soft keyboard opened for the search box, then sets the content height to 75%
        // of the screen: 1920 px gives 1440.
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService("input_method");
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 0);
        }
        float maxHeight = this.context.getResources().getDisplayMetrics().heightPixels * 0.75f;
        ViewGroup.LayoutParams params = this.dialogView.getLayoutParams();
        params.height = (int) maxHeight;
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    public void onDialogCreated(AlertDialog dialog) {
        super.onDialogCreated(dialog);
        // On dismiss, the dialog unregisters itself from the stored subject. Setting this
        // listener replaces any other, so the base dismissListener is forwarded.
        dialog.setOnDismissListener(dialogInterface -> {
            if (QuickFindDialog.this.parentListener != null) {
                QuickFindDialog.this.parentListener.removeObserver(QuickFindDialog.this);
            }
            if (QuickFindDialog.this.dismissListener != null) {
                QuickFindDialog.this.dismissListener.onDismiss(dialogInterface);
            }
        });
    }

    @Override // com.quabevel.mobilesheetspro.ui.common.MultiChoiceSpinner.SelectionListener
    public <T extends Comparable<? super T>> void onSelectionChanged(MultiChoiceSpinner<T> spinner, ArrayList<T> list) {
        // Compares the spinner against each of the three fields to choose which selection list to
        // replace; the double cast is needed because the list arrives typed by the generic T.
        if (spinner.equals(this.typeSpinner)) {
            this.typeItems = (List<SourceList>) (List) list;
        } else if (spinner.equals(this.keySpinner)) {
            this.keyItems = (List<Key>) (List) list;
        } else if (spinner.equals(this.collectionSpinner)) {
            this.collectionItems = (List<Collection>) (List) list;
        }
        refreshSongList();
    }

    private void clearFilterCache() {
        this.typeFilterIds = null;
        this.keyFilterIds = null;
        this.collectionFilterIds = null;
    }

    private void buildFilterCache() {
        this.typeFilterIds = SearchFilterPanel.buildSelectionBits(this.typeItems);
        this.keyFilterIds = SearchFilterPanel.buildSelectionBits(this.keyItems);
        this.collectionFilterIds = SearchFilterPanel.buildSelectionBits(this.collectionItems);
    }

    /**
     * Key, type and collection tests must all pass, in that order, stopping at the first failure.
     * The text test then searches anywhere in the song's key string.
     */
    boolean matchesFilter(Song song) {
        boolean match = SearchFilterPanel.matchesGroup(song, this.keyMode, song.keys, this.keyItems, this.keyFilterIds);
        if (!match || !SearchFilterPanel.matchesGroup(song, this.typeMode, song.sourceTypes, this.typeItems, this.typeFilterIds) || !SearchFilterPanel.matchesGroup(song, this.collectionMode, song.collections, this.collectionItems, this.collectionFilterIds)) {
            return false;
        }
        return this.filterMatcher == null || this.filterMatcher.reset(song.getKey()).find();
    }

    /**
     * Rebuilds the whole list from library.songs on every call, replacing the adapter rather than
     * updating it, so the old adapter's positions are no longer valid.
     */
    protected void refreshSongList() {
        String songTitle;
        SectionedListBuilder allValid = new SectionedListBuilder();
        int songCount = this.library.songs.size();
        boolean usesFormattedTitles = this.libraryContext.primaryList.startsWithTitle();
        buildFilterCache();
        for (int i = 0; i < songCount; i++) {
            try {
                Song song = this.library.songs.get(i);
                if (matchesFilter(song)) {
                    boolean hasSubtitle = false;
                    // One annotation sets hasAnnotations; two or more also set
                    // hasMultipleAnnotations.
                    boolean hasAnnotations = song.annotations != null && song.annotations.size() > 0;
                    boolean hasMultipleAnnotations = song.annotations != null && song.annotations.size() > 1;
                    songTitle = this.libraryContext.primaryList.format(song);
                    SongEntry songEntry = new SongEntry(songTitle, "", song, hasAnnotations, hasMultipleAnnotations);
                    if (song.titleSort.length() > 0) {
                        hasSubtitle = true;
                    }
                    // && binds tighter than ||. A song with a non-empty titleSort always gets a
                    // custom sort key built from titleSort. Otherwise one is applied only when the
                    // primary list doesn't start with the title and useFormattedTitlesForSorting
                    // is on.
                    if (!usesFormattedTitles && LibrarySettings.useFormattedTitlesForSorting || hasSubtitle) {
                        if (hasSubtitle) {
                            songEntry.rawSortKey = song.titleSort;
                        }
                        songEntry.applyCustomSortKey();
                    }
                    allValid.addItem(songEntry);
                }
            } catch (Throwable e) {
                // Clears the caches before rethrowing so a failed refresh leaves no stale bits
                // behind.
                clearFilterCache();
                throw e;
            }
        }
        clearFilterCache();
        allValid.sortItems();
        this.songAdapter = new SectionedListAdapter(this.songList.getContext());
        allValid.buildSections(this.songList.getContext(), this.songAdapter, LayoutIds.list_complex_small, ViewIds.list_complex_title, ViewIds.list_complex_caption, ViewIds.list_complex_icon, 0, true, LibrarySettings.libraryTextSize, true, false);
        this.songList.setAdapter(this.songAdapter);
        // Reloaded from the new adapter so index positions match the rebuilt list.
        this.alphabetIndex.setItems(this.songAdapter.items, true, true);
    }

    /**
     * Constructor without a setlist: setlist stays null, setlistPosition stays -1 and the position
     * row is hidden.
     */
    public QuickFindDialog(Context c, CoreApplication context, String title, SongSelectionListener songSelectedListener) {
        super(c, LayoutIds.quick_find_song_dialog);
        this.libraryContext = context;
        this.library = this.libraryContext.database;
        this.callback = songSelectedListener;
        this.title = title;
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected boolean hasCancelButton() {
        return true;
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected boolean hasOkButton() {
        // Without an OK button, tapping a song is the only way to choose; cancel just closes.
        return false;
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected void onOk() {
    }

    @Override // com.quabevel.mobilesheetspro.dialogs.DialogBase
    protected void setupContent(View contentView, AlertDialog.Builder builder) {
        this.dialogView = contentView;
        if (this.setlist == null) {
            contentView.findViewById(ViewIds.positionLayout).setVisibility(View.GONE);
        } else {
            this.positionSeekBar = (SeekBar) contentView.findViewById(ViewIds.seekPosSetlist);
            this.positionValue = (TextView) contentView.findViewById(ViewIds.positionSetlistValue);
            this.positionSeekBar.setMax(this.setlist.songs.size());
            this.positionSeekBar.setProgress(this.setlistPosition);
            // The seek bar is 0-based and the label 1-based, so position 0 reads "1".
            this.positionValue.setText(String.valueOf(this.setlistPosition + 1));
            this.positionSeekBar.setOnSeekBarChangeListener(new PositionSeekListener(this));
        }
        this.anyLabel = this.context.getString(StringResourceIds.any);
        this.noneLabel = this.context.getString(StringResourceIds.none);
        this.searchEdit = (ClearableEditText) contentView.findViewById(ViewIds.searchEdit);
        this.songList = (ListView) contentView.findViewById(ViewIds.listItems);
        this.alphabetIndex = new AlphabetListHandler((ListView) contentView.findViewById(ViewIds.alphabetItems), null, new SearchScrollListener(this), false);
        if (LibrarySettings.leftHandAlphabetList) {
            RelativeLayout.LayoutParams indexParams = (RelativeLayout.LayoutParams) this.alphabetIndex.getListView().getLayoutParams();
            // A rule value of 0 removes a RelativeLayout rule; the index moves to the left edge
            // and the list is placed to its right.
            indexParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            indexParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) this.songList.getLayoutParams();
            listParams.addRule(RelativeLayout.LEFT_OF, 0);
            listParams.addRule(RelativeLayout.RIGHT_OF, ViewIds.alphabetItems);
        }
        // Search text is applied 250 ms after typing pauses, not on every keystroke.
        this.searchEdit.addTextChangedListener(new SearchTextWatcher(this, 250L));
        this.songList.setOnItemClickListener((adapterView, view, index, l) -> {
            if (this.callback != null) {
                SongEntry selectedSong = this.songAdapter.getItemAt(index);
                // Reports the current setlistPosition, which the seek bar may have changed since
                // the dialog opened.
                this.callback.onSongSelected((Song) selectedSong.song, this.setlistPosition);
            }
            this.dialog.dismiss();
        });
        // Each spinner and its TagAdapter receive the same flag value.
        this.typeSpinner = new AssignableSpinner<>((Spinner) contentView.findViewById(ViewIds.typeSpinner), 4 | 2);
        this.keySpinner = new AssignableSpinner<>((Spinner) contentView.findViewById(ViewIds.keySpinner), 4 | 1);
        this.collectionSpinner = new AssignableSpinner<>((Spinner) contentView.findViewById(ViewIds.collectionSpinner), 1);
        this.typeSpinner.setTagAdapter(new TagAdapter(this.context, SourceList.typeInfo, 4 | 2, this.libraryContext.database, null));
        this.keySpinner.setTagAdapter(new TagAdapter(this.context, Key.columns, 4 | 1, this.libraryContext.database, null));
        // Only the collection adapter gets a callback, which asks the view controller to reload
        // collections when both exist.
        this.collectionSpinner.setTagAdapter(new TagAdapter(this.context, Collection.schema, 1, this.libraryContext.database, () -> {
            if (this.libraryContext != null && this.libraryContext.viewController != null) {
                this.libraryContext.viewController.reloadCollections(false);
            }
        }));
        // The status providers give each spinner's choice dialog its Include/Exclude/Unassigned/
        // Assigned modes, as SearchFilterPanel's do.
        this.typeSpinner.setStatusProvider(new TypeFilterBinding(this));
        this.keySpinner.setStatusProvider(new KeyFilterBinding(this));
        this.collectionSpinner.setStatusProvider(new CollectionFilterBinding(this));
        // One scratch array is shared by all three calls; buildSelectorItems clears it after each
        // use, so ids from one group never check items in another.
        SparseBooleanArray defaults = new SparseBooleanArray();
        this.typeItems = buildSelectorItems(this.typeSpinner, this.library.sourceTypes, defaults, this.anyLabel, 20);
        this.keyItems = buildSelectorItems(this.keySpinner, this.library.keys, defaults, this.anyLabel, 14);
        this.collectionItems = buildSelectorItems(this.collectionSpinner, this.library.collections, defaults, this.noneLabel, 20);
        refreshSongList();
    }

    /**
     * Marks the ids of the spinner's current selection, then lists every library entry with a
     * check state from those ids. For example, selected id 3 over entries 1, 3, 5 checks only 3.
     * It populates the spinner with this dialog as its listener, clears the scratch array, and
     * returns what the spinner now reports as selected.
     */
    protected <T extends SongList & Comparable<? super T>> List<T> buildSelectorItems(MultiChoiceSpinner<T> spinner, List<T> list, SparseBooleanArray selection, String emptyLabel, int other) {
        List<T> spinnerItems = spinner.getSelected();
        Iterator<T> it = spinnerItems.iterator();
        while (it.hasNext()) {
            SongList item = (SongList) it.next();
            selection.put(item.id, true);
        }
        SelectionList items = new SelectionList<>();
        for (T item : list) {
            Comparable c = (Comparable) item;
            boolean checked = selection.get(((SongList) c).id);
            items.add(new SelectableItem(c, checked));
        }
        spinner.populate(items, this, emptyLabel, other, true, LayoutIds.my_spinner_item);
        selection.clear();
        return spinner.getSelected();
    }

    @Override // com.quabevel.mobilesheetspro.core.LinkListener
    public void registerSubjectWithFlag(LinkSubject master, boolean fullscreen) {
        // Ignores both arguments and only reapplies the 75% screen-height limit used in onShown.
        float maxHeight = this.context.getResources().getDisplayMetrics().heightPixels * 0.75f;
        ViewGroup.LayoutParams params = this.dialogView.getLayoutParams();
        params.height = (int) maxHeight;
    }

    @Override // com.quabevel.mobilesheetspro.core.LinkListener
    public void registerSubject(LinkSubject listener) {
        // The dismiss listener unregisters from this stored subject.
        this.parentListener = listener;
    }
}
