/*
 * Drives the bookmark panel. Two list views share one container and are swapped in and out: a
 * drag-sort list of the current song's bookmarks, and an expandable list used whenever "display
 * all" or PDF bookmarks is on. Both checkbox states are kept in the ms_bookmarks preferences. PDF
 * bookmarks load in a BookmarkSearchTask, which later hands its result back to populateAdapter.
 * Clicks, swipe-removes, context menus and adapter buttons all set selectedBookmark, which the
 * jump, edit and delete methods then act on. Dialog saves write to the database, touch the song,
 * rebuild the visible list and refresh the bookmark tab.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.actions.BaseSongListFragment;
import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.dialogs.BookmarkDialog;
import com.quabevel.mobilesheetspro.adapter.StringListAdapter;
import com.quabevel.mobilesheetspro.database.ListEntry;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class responsible for loading and manipulating bookmarks (display all vs show per song)
 */
public class BookmarkController implements DragSortListView.RemoveListener,
        BookmarkDialog.BookmarkListener, View.OnClickListener, BookmarkAdapter.BookmarkClickListener {

    /**
     * Handles bookmark editing
     */
    DragSortListView bookmarkListView = null;

    /**
     * Displays all bookmarks
     */
    ExpandableListView expandableView = null;

    /**
     * Supplies the activity, setlist, current song and page navigation for every action here.
     */
    SheetController host = null;
    /**
     * Holds the entries behind the drag-sort list rows, at the same positions; it is rebuilt by
     * populateSongBookmarks.
     */
    ListEntry[] bookmarkRows = null;

    // various checkbox states
    boolean displayAll = false;
    /**
     * Together with displayAll, this decides which view is active: the expandable view is used
     * when either one is true.
     */
    boolean displayPdfBookmarks = false;

    RelativeLayout container = null;

    ImageButton addButton = null;
    View panel = null;
    BookmarkAdapter adapter = null;
    /**
     * Tracks the view that is in the container now, so a swap is done only when the target
     * differs.
     */
    ListView activeView = null;
    CheckBox displayAllCheckBox = null;
    CheckBox pdfCheckBox = null;

    /**
     * Is shared state set by clicks, context menus and removals, and read by the jump, edit and
     * delete methods.
     */
    ListEntry selectedBookmark = null;

    /**
     * Holds the one PDF search still running, if any; the task sets this back to null when it
     * finishes.
     */
    BackgroundTask<Void,Void,HashMap<String,ArrayList<PdfLibrary.PageRef>>> loadTask;

    String entryFormat;

    public BookmarkController(SheetController host)
    {
        this.host = host;

        Activity activity = this.host.getActivity();

        entryFormat = activity.getString(StringResourceIds.bookmark_entry);

        // Inflated with the overlay layout as parent, for layout params only, and not attached to
        // it.
        panel = activity.getLayoutInflater().inflate(LayoutIds.bookmark_window,
                    (ViewGroup) activity.findViewById(ViewIds.overlayBottomLayout), false);
        bookmarkListView = (DragSortListView)panel.findViewById(ViewIds.bookmarksList);
        container = (RelativeLayout)panel.findViewById(ViewIds.bookmarksLayout);

        addButton = (ImageButton)panel.findViewById(ViewIds.btnAddBookmark);
        displayAllCheckBox = (CheckBox) panel.findViewById(ViewIds.checkDisplayAll);
        pdfCheckBox = (CheckBox) panel.findViewById(ViewIds.checkPdfBookmarks);

        // Event listeners for bookmarks functions
        addButton.setOnClickListener(this);

        activeView = bookmarkListView;

        // Implement the DragSortListView listener
        bookmarkListView.setRemoveListener(this);

        // A row position is looked up in bookmarkRows, which matches the order of the string rows;
        // a position past the end clears the selection before the jump.
        bookmarkListView.setOnItemClickListener((parent, view, position, id) -> {
            if(position < bookmarkRows.length)
                selectedBookmark = bookmarkRows[position];
            else
                selectedBookmark = null;
            jumpToSelectedBookmark();
        });

        // Created in code and kept out of the container until a mode that needs it is turned on;
        // its rules place it between the title bar and the button bar.
        expandableView = new ExpandableListView(host.getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        expandableView.setPadding(3,3,3,3);
        params.addRule(RelativeLayout.BELOW, ViewIds.bookmarkTitleLayout);
        params.addRule(RelativeLayout.ABOVE, ViewIds.bookmarksButtonLayout);
        expandableView.setLayoutParams(params);
        ViewUtils.setSwatchColor(expandableView, Color.BLACK);
        // Consumes the click whenever an adapter exists. A song bookmark jumps within its song.
        // Anything else is tried as a PDF page ref, which goes to the song's start offset plus the
        // ref's page index.
        expandableView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            if(adapter != null)
            {
                ListEntry bookmarkEntry = adapter.getBookmark(groupPosition,childPosition);
                if(bookmarkEntry != null)
                {
                    selectedBookmark = bookmarkEntry;
                    // In display-all mode the group index need not match the setlist index,
                    // because songs without bookmarks have no group, so the song's own setlist
                    // index is used when it is known.
                    if(displayAll)
                    {
                        Setlist setlist = BookmarkController.this.host.getSetlist();
                        if(bookmarkEntry.song == null || setlist == null)
                            jumpToBookmarkIndex(groupPosition);
                        else
                            jumpToBookmarkIndex(setlist.songs.indexOf(bookmarkEntry.song));
                    }
                    else
                        jumpToSelectedBookmark();
                }
                else
                {
                    PdfLibrary.PageRef pageRef = adapter.getPdfBookmark(groupPosition,childPosition);
                    if(pageRef != null)
                    {
                        Setlist songGroup = BookmarkController.this.host.getSetlist();
                        if(songGroup != null)
                        {
                            int offset = songGroup.getStartOffset(songGroup.songs.indexOf(pageRef.song));
                            BookmarkController.this.host.goToPage(offset + pageRef.pageIndex, true);
                        }
                    }
                }
                return true;
            }
            return false;
        });

        activity.registerForContextMenu(bookmarkListView);
        activity.registerForContextMenu(expandableView);

        SharedPreferences preferences = host.getActivity().getSharedPreferences("ms_bookmarks",Context.MODE_PRIVATE);
        // The saved checkbox states are applied before the checkbox listeners are attached below,
        // so calling setChecked here saves nothing and starts no load.
        boolean displayPdf = preferences.getBoolean("display_pdf_bookmarks", displayPdfBookmarks);
        if(displayPdf)
        {
            displayPdfBookmarks = true;
            pdfCheckBox.setChecked(true);
        }

        boolean showAll = preferences.getBoolean("display_all",displayAll);
        if(showAll)
        {
            displayAllCheckBox.setChecked(true);
            // save is false because this value was just read from the preferences; this call also
            // swaps the expandable view in.
            setDisplayAll(true,false);
        }

        // setup initial state
        if(displayPdf && !showAll)
        {
            activeView = expandableView;
            container.removeView(bookmarkListView);
            container.addView(expandableView,expandableView.getLayoutParams());
        }

        pdfCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            displayPdfBookmarks = isChecked;

            // With no setlist the flag changes but nothing is saved, swapped or reloaded.
            if(BookmarkController.this.host.getSetlist() == null)
                return;

            SharedPreferences prefs = BookmarkController.this.host.getActivity().getSharedPreferences("ms_bookmarks", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("display_pdf_bookmarks",isChecked);
            AppUtils.applyPreferences(editor);

            if(displayPdfBookmarks && activeView != expandableView)
            {
                activeView = expandableView;
                container.removeView(bookmarkListView);
                container.addView(expandableView,expandableView.getLayoutParams());
            }
            else if(!displayPdfBookmarks && !displayAll && activeView != bookmarkListView)
            {
                activeView = bookmarkListView;
                container.removeView(expandableView);
                container.addView(bookmarkListView,bookmarkListView.getLayoutParams());
            }

            if(isChecked)
            {
                if(displayAll)
                {
                    ArrayList<Song> songs = new ArrayList<>(BookmarkController.this.host.getSetlist().songs);
                    loadPdfBookmarks(songs);
                }
                else
                {
                    Song song = BookmarkController.this.host.getCurrentSong();
                    if(song != null)
                    {
                        ArrayList<Song> songs = new ArrayList<>();
                        songs.add(song);
                        loadPdfBookmarks(songs);
                    }
                }
            }
            else
                updateBookmarks(BookmarkController.this.host.getSetlist(),BookmarkController.this.host.getCurrentSong());
        });

        displayAllCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> setDisplayAll(isChecked,true));
    }

    public void updateAdapters()
    {
        // Grouped modes drop the expandable adapter; single-song mode puts an empty list in place
        // of a non-empty one.
        if(displayAll || displayPdfBookmarks)
        {
            if(adapter != null)
            {
                adapter = null;
                expandableView.setAdapter((ExpandableListAdapter)null);
            }
        }
        else
        {
            if(bookmarkListView.getAdapter() != null &&
                    bookmarkListView.getCount() > 0)
                bookmarkListView.setAdapter(new StringListAdapter(host.getActivity(),LayoutIds.list_item_click_remove_no_handle,new String[]{},false));
        }
    }

    /**
     * Deletes the selected bookmark from the database -- this should be called
     * only when 1 song is loaded and one song is visible
     */
    public void deleteSelectedBookmark()
    {
        if(selectedBookmark == null)
            return;

        Song currentSong = host.getCurrentSong();
        if(currentSong == null)
            return;

        // Always deletes against the current song. On success the song is touched and both the
        // panel and the bookmark tab are rebuilt; on failure an error dialog is shown and nothing
        // is refreshed.
        if(!host.getHost().database.deleteBookmark(currentSong,selectedBookmark))
        {
            AppUtils.showFormattedDialog(host.getActivity(), StringResourceIds.db_update_failed);
        }
        else
        {
            host.getHost().database.touchSong(currentSong);
            updateBookmarks(host.getSetlist(),currentSong);
            refreshBookmarkFragment();
        }
    }

    /**
     * Brings up a new dialog allowing user to edit the currently selected bookmark
     */
    public void editSelectedBookmark()
    {
        if(selectedBookmark == null)
            return;


        Setlist songGroup = host.getSetlist();
        Song currentSong = host.getCurrentSong();

        if(songGroup == null || currentSong == null)
            return;

        // The dialog opens on the bookmark's stored page, and its save comes back through
        // onSaveEditedBookmark.
        BookmarkDialog dialog = new BookmarkDialog(host.getActivity(),currentSong,
                selectedBookmark, selectedBookmark.order,this);
        dialog.show();
    }

    /**
     * Brings up a dialog allowing user to save a bookmark
     */
    void addBookmark()
    {
        Activity activity = host.getActivity();
        // Free installs are stopped once the current song has 2 or more annotated pages; choosing
        // yes opens the store intent.
        if(AppSettings.isFreeVersion() && host.getCurrentSong().countAnnotatedPages() >= 2)
        {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder((Context) activity);
            Resources res = activity.getResources();
            builder.setMessage(res.getString(StringResourceIds.free_bkmk_limit,2));
            builder.setTitle(res.getString(StringResourceIds.free_bkmk_title));
            builder.setPositiveButton(res.getString(StringResourceIds.yesText), (dialog1, which) -> {
                Activity activity1 = host.getActivity();
                activity1.startActivity(AppSettings.getStoreIntent(activity1));
            });
            builder.setNegativeButton(res.getString(StringResourceIds.noText),null);
            builder.show();
        }
        else
        {
            // A new bookmark starts on the current page within the song, and its save comes back
            // through onSaveNewBookmark.
            BookmarkDialog dialog = new BookmarkDialog(activity,host.getCurrentSong(), null, host.getCurrentSubPage(),this);
            dialog.show();
        }
    }

    public ListView getActiveView()
    {
        if(displayAll || displayPdfBookmarks)
            return expandableView;
        else
            return bookmarkListView;
    }

    public View getPanel()
    {
        return panel;
    }

    public void jumpToSelectedBookmark()
    {
        if(selectedBookmark == null)
            return;
        // Current page minus current sub-page gives the song's first page. With page 12 and
        // sub-page 2 the song starts at 10, so order 5 checks page 15; navigation happens only
        // when that page is not already loaded.
        if(!host.isPageLoaded(host.getCurrentPage() - host.getCurrentSubPage() + selectedBookmark.order))
            host.goToRelativePage(selectedBookmark.order,true);
    }

    public boolean isDisplayAll()
    {
        return displayAll;
    }

    protected void refreshBookmarkFragment()
    {
        Activity activity = host.getActivity();
        if(activity instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity) activity;
            // Looks up the tab at index 12 and refreshes its list when it has a fragment.
            TabManager.Tab tab = mainActivity.getMenuController().getTab(12);
            if(tab != null && tab.fragment != null)
                ((BaseSongListFragment)tab.fragment).refreshList(true);
        }
    }

    @Override
    public void onClick(View view)
    {
        if(view == addButton)
            addBookmark();
    }

    /**
     * Called by DragSortListView when a row is removed; positions outside bookmarkRows are
     * ignored.
     */
    @Override
    public void remove(int which) {
        if(bookmarkRows != null && which >= 0 &&  which < bookmarkRows.length)
        {
            selectedBookmark = bookmarkRows[which];
            deleteSelectedBookmark();
        }
    }

    protected void loadPdfBookmarks(ArrayList<Song> songs)
    {
        // Only cancellation is requested, so the old task stops at its next isCancelled check,
        // returns null, and never rebuilds the adapter.
        if(loadTask != null)
            loadTask.cancel(false);
        // The list is copied so later changes to the caller's list do not reach the background
        // loop.
        ArrayList songList = new ArrayList<>(songs);
        loadTask = new BookmarkSearchTask(this,songList);
        loadTask.execute();
    }

    public void setDisplayAll(boolean setting, boolean save)
    {
        // Does nothing when the value is unchanged, so callers may pass the current state freely.
        if((displayAll && setting) || (!displayAll && !setting))
            return;

        if(save)
        {
            SharedPreferences prefs = host.getActivity().getSharedPreferences("ms_bookmarks", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("display_all",setting);
            AppUtils.applyPreferences(editor);
        }
        displayAll = setting;

        if(!displayAll && !displayPdfBookmarks)
        {
            activeView = bookmarkListView;
            container.removeView(expandableView);
            container.addView(bookmarkListView,bookmarkListView.getLayoutParams());

            // In single-song mode the list is rebuilt at once for the current song, if there is
            // one.
            Song currentSong = host.getCurrentSong();
            if(currentSong != null)
                populateSongBookmarks(currentSong);
        }
        else
        {
            if(activeView != expandableView)
            {
                activeView = expandableView;
                container.removeView(bookmarkListView);
                container.addView(expandableView,expandableView.getLayoutParams());
            }

            if(displayAll)
            {
                Setlist songGroup = host.getSetlist();
                if(songGroup != null)
                {
                    populateSetlist(songGroup);
                    if(displayPdfBookmarks)
                        loadPdfBookmarks(songGroup.songs);
                }
            }
            else
            {
                Song song = host.getCurrentSong();
                if(song != null)
                {
                    ArrayList<Song> songs = new ArrayList<>();
                    songs.add(song);
                    populateAdapter(songs,null);
                    loadPdfBookmarks(songs);
                }
            }
        }
    }

    /**
     * Display-all mode reads songGroup.songs, so it needs a non-null setlist there; the
     * single-song modes use only currentSong.
     */
    public void updateBookmarks(Setlist songGroup, Song currentSong)
    {
        if(displayAll)
        {
            populateSetlist(songGroup);
            if(displayPdfBookmarks)
                loadPdfBookmarks(songGroup.songs);
        }
        else if(displayPdfBookmarks)
        {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(currentSong);
            populateAdapter(songs,null);
            loadPdfBookmarks(songs);
        }
        else
        {
            populateSongBookmarks(currentSong);
        }
    }

    protected void populateSetlist(Setlist songGroup)
    {
        // The three-argument adapter has no PDF groups, so groupCount equals adapter.songs.size()
        // and the loop below stays in range.
        adapter = new BookmarkAdapter(host.getActivity(), songGroup.songs,this);
        expandableView.setAdapter(adapter);

        Song currentSong = host.getCurrentSong();
        int groupCount = adapter.getGroupCount();
        for(int i = 0; i < groupCount; ++i)
        {
            // Compares by reference and expands only the current song's group.
            if(adapter.songs.get(i) == currentSong)
                expandableView.expandGroup(i,true);
        }
    }

    protected void populateAdapter(ArrayList<Song> songs, HashMap<String,ArrayList<PdfLibrary.PageRef>> pdfBookmarks)
    {
        if(pdfBookmarks == null)
            adapter = new BookmarkAdapter(host.getActivity(), songs, this);
        else
            adapter = new BookmarkAdapter(host.getActivity(), songs, pdfBookmarks, this);
        expandableView.setAdapter(adapter);

        Song currentSong = host.getCurrentSong();
        int groupCount = adapter.getGroupCount();
        int songGroupCount = adapter.songs.size();
        for(int i = 0; i < groupCount; ++i)
        {
            // Every PDF group is expanded, along with the current song's group. With 2 song groups
            // and 3 PDF groups, indices 2, 3 and 4 open.
            if(i >= songGroupCount || adapter.songs.get(i) == currentSong)
                expandableView.expandGroup(i,true);
        }
    }

    /**
     * Populates the bookmark list for a single song, loads all its bookmarks
     * @param song song whose bookmarks are listed
     */
    protected void populateSongBookmarks(Song song)
    {
        if(song != null)
        {
            // The arrays are sized by countAnnotatedPages and filled from pages with a listEntry,
            // so both counts have to agree for the indexes to stay in range.
            int bookmarks = song.countAnnotatedPages();
            int i = 0;
            String[] rows = new String[bookmarks];
            bookmarkRows = new ListEntry[bookmarks];
            for(PageSettings page : song.pages)
            {
                if(page.listEntry != null)
                {
                    bookmarkRows[i] = page.listEntry;
                    // Row i and bookmarkRows[i] describe the same entry, which the click, remove
                    // and context-menu handlers depend on.
                    rows[i] = String.format(entryFormat,page.listEntry.displayText,page.listEntry.order+1);
                    ++i;
                }
            }

            // an already empty adapter is not replaced by another empty one
            if(i > 0 || bookmarkListView.getAdapter() == null ||
                    bookmarkListView.getAdapter().getCount() > 0)
            {
                StringListAdapter adapter = new StringListAdapter(host.getActivity(),
                        LayoutIds.list_item_click_remove_no_handle, rows, false);
                bookmarkListView.setAdapter(adapter);
            }
        }
        else
        {
            // A null song leaves the list empty through updateAdapters.
            updateAdapters();
        }
    }

    public void jumpToBookmarkIndex(int songIndex)
    {
        if(selectedBookmark == null )
            return;

        Setlist setlist = host.getSetlist();
        // The song's first page in the setlist plus the bookmark order gives the target; start
        // offset 20 and order 3 give page 23.
        int startIndex = setlist.getStartOffset(songIndex);
        if(!host.isPageLoaded(selectedBookmark.order + startIndex))
            host.goToPage(startIndex + selectedBookmark.order,true);
    }

    @Override
    public void onDialogReady() {

    }

    @Override
    public void onSaveNewBookmark(Song song, String bookmarkName, int pageNumber, boolean visible) {
        // The ListEntry takes visible as 1 or 0.
        ListEntry bookmark = new ListEntry(-1,bookmarkName,pageNumber, visible ? 1:0,song);
        // The database write comes first; the entry is attached to the song and the panel rebuilt
        // only when it succeeds.
        if(!host.getHost().database.addBookmark(song,bookmark))
        {
            AppUtils.showLongToast(host.getActivity(),host.getActivity().getString(StringResourceIds.failed_add_bkmk));
            return;
        }
        host.getHost().database.touchSong(song);
        song.attachAnnotation(bookmark);
        updateBookmarks(host.getSetlist(),song);
        ReaderOverlay.applySystemUiVisibility(host.getActivity());
        refreshBookmarkFragment();
    }

    @Override
    public void onSaveEditedBookmark(Song song, String bookmarkName, int pageNumber, ListEntry entry, boolean visible) {
        // The entry is changed in memory before the update, so it keeps the new values even when
        // the database update fails.
        entry.displayText = bookmarkName;
        entry.order = pageNumber;
        entry.visible = visible;
        if(host.getHost().database.updateBookmark(song,entry))
        {
            updateBookmarks(host.getSetlist(),song);
            host.getHost().database.touchSong(song);
        }
        else
        {
            AppUtils.showLongToast(host.getActivity(),host.getActivity().getString(StringResourceIds.failed_update_bkmk));
        }
        // Runs on both outcomes, like the new-bookmark path, after the dialog closes.
        ReaderOverlay.applySystemUiVisibility(host.getActivity());
        refreshBookmarkFragment();
    }

    @Override
    public void onCancel() {
        ReaderOverlay.applySystemUiVisibility(host.getActivity());
    }

    @Override
    public void onRemoveBookmark(Song song, ListEntry bookmark) {
        selectedBookmark = bookmark;
        deleteSelectedBookmark();
    }

    /**
     * Returns false when there is no bookmark to act on: a group header, an empty spot, or a PDF
     * child, for which getBookmark returns null.
     */
    public boolean setContextMenuTarget(ContextMenu.ContextMenuInfo menuInfo, int position)
    {
        if(activeView == bookmarkListView)
        {
            // Drag-sort positions map straight to bookmarkRows; a position past the end clears the
            // selection but still returns true.
            if(position < bookmarkRows.length)
                selectedBookmark = bookmarkRows[position];
            else
                selectedBookmark = null;
        }
        else
        {
            ExpandableListView.ExpandableListContextMenuInfo eMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
            int type = ExpandableListView.getPackedPositionType(eMenuInfo.packedPosition);

            if(type == ExpandableListView.PACKED_POSITION_TYPE_NULL || type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
                return false;

            int group = ExpandableListView.getPackedPositionGroup(eMenuInfo.packedPosition);
            int child = ExpandableListView.getPackedPositionChild(eMenuInfo.packedPosition);

            selectedBookmark = adapter.getBookmark(group,child);

            if(selectedBookmark == null)
                return false;
        }
        return true;
    }
}
