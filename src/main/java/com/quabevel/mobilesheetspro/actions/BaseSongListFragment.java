/*
 * Shared base for the library's song list pages. It finds the list in the inflated layout and lets
 * the subclass fill it. Taps, long presses and horizontal flings go to subclass hooks, and
 * selected songs become editor launches, exports, deletions, setlist or collection changes, or
 * display requests on the main controller. The controller is looked up from the hosting
 * MainActivity at attach, create or first visibility, whichever finds it first, and the list is
 * wired once it exists. Visibility changes drive the first refresh, the tab title and the
 * quick-import item, and select mode makes the next tapped song open in the editor.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.Sortable;
import com.quabevel.mobilesheetspro.database.TableInfo;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.activities.BatchEditActivity;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;
import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.dialogs.ConfirmDeleteDialog;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.dialogs.NotesDialog;
import com.quabevel.mobilesheetspro.dialogs.PositionDialog;
import com.quabevel.mobilesheetspro.dialogs.SearchDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Subclasses supply the layout, adapter, row lookup and refresh. This class holds the state shared
 * by visibility changes, select mode and the random picker, and as an action bar filter it returns
 * false for every item and menu.
 */
public abstract class BaseSongListFragment extends Fragment implements ActionBarManager.ActionMenuFilter {
    ActionBarItem quickImportItem;
    /**
     * Songs not yet offered by the random picker; each pick removes its song, so repeats wait
     * until the pool is empty or rebuilt.
     */
    ArrayList<Song> randomPool;
    CoreApplication libraryState = null;
    MainScreenController controller = null;
    View rootView = null;
    ListView listView = null;
    MainActivity mainActivity;
    GestureDetector gestureDetector = null;
    /**
     * Reported in the tab title and reset to 0 by resetSelection.
     */
    int selectedPosition = 0;
    /**
     * Last visibility recorded by setUserVisibleHint; setupListView and setUserVisibleHint clear
     * it for a moment to steer each other.
     */
    boolean visibleToUser = false;
    int pendingAction = 0;
    /**
     * Set by startSelectMode; while true, a tapped song opens the editor instead of the viewer.
     */
    boolean inSelectMode = false;
    /**
     * True until the page is first seen visible, which triggers a non-forced refresh;
     * resetSelection sets it again.
     */
    boolean firstLoad = true;
    /**
     * Title visibility saved by startSelectMode and put back by restoreActionTitle.
     */
    boolean savedTitleFlag = false;
    /**
     * While set, every visibility notification other than the first-load one does a forced
     * refresh, hidden or not, until setForceReload(false).
     */
    boolean forceReload = false;
    /**
     * Entry count of the list the random pool was built from; a different count rebuilds the pool.
     */
    int cachedSize = 0;
    /**
     * True once setupListView has wired the list.
     */
    boolean listReady = false;
    ActionMenu actionMenu;
    ArrayList<Song> selectedSongs = new ArrayList<>();
    /**
     * Minimum fling speed in pixels per second, computed in setupListView.
     */
    private int swipeThreshold;

    /**
     * Without a database, this sets the state flag and leaves setlist mode instead. Otherwise,
     * within the song limit, it pauses rendering and starts the editor with no song id,
     * selectedIndex -1 and request code 100, the same code copySong uses.
     */
    public void createNewSong() {
        if (libraryState.database == null) {
            AppSettings.setStateFlag1();
            mainActivity.exitSetlistMode();
            return;
        }
        if (!controller.checkSongLimit()) {
            return;
        }

        if (libraryState.layoutEngine != null) {
            libraryState.layoutEngine.pauseRendering();
        }

        Intent createIntent = new Intent(mainActivity, SongEditorActivity.class);
        libraryState.selectedIndex = -1;
        mainActivity.startActivityForResult(createIntent, 100);
    }

    public void showCreatePlaceholderDialog() {
        // On confirm, this builds a locked song titled with the entered name and holding one file
        // entry with an empty path, stores it through copySong, then clears the tab selection.
        PositionDialog dlg = new PositionDialog(mainActivity, mainActivity.getString(StringResourceIds.create_placeholder_title), (songname, whichSong) -> {
            Song placeholder = new Song();
            placeholder.title = songname;
            PdfHandle temp = new PdfHandle("", -1, 5, "1-1", 0L, 0L);
            placeholder.addSong(temp, false);
            placeholder.locked = true;
            libraryState.database.copySong(placeholder);

            controller.clearTabSelection();
        });
        dlg.show();
    }

    public boolean handleSwipeLeft() {
        // A left fling is consumed only while the layout engine has a setlist loaded; otherwise
        // false lets the fling fall through.
        if (libraryState.layoutEngine != null && libraryState.layoutEngine.getSetlist() != null) {
            controller.prepareSongDisplay();
            libraryState.layoutEngine.clearIndexState();
            return true;
        }
        return false;
    }

    /**
     * Right flings are never consumed here unless a subclass overrides this.
     */
    public boolean handleSwipeRight() {
        return false;
    }

    public void finishActionMode() {
        // Refreshes the selection of whatever adapter the subclass returns as its action mode, if
        // any.
        SelectableListAdapter adapter = getActionMode();
        if (adapter != null) {
            adapter.refreshSelection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller may not exist yet; setup then waits until setUserVisibleHint finds it.
        if (controller == null) {
            controller = mainActivity.getMainController();
            if (controller == null) {
                return;
            }
            libraryState = controller.app;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is only built once a controller is known, since setupListView uses it for tab
        // handling.
        if (controller != null) {
            setupListView();
        }
    }

    // 0 = local storage, 1 = Dropbox, 2 = Google Drive, 4 = OneDrive
    protected int getExportMode(int actionMode) {
        if (actionMode == ViewIds.ab_export_msf_local || actionMode == ViewIds.ab_export_files_local ||
                actionMode == ViewIds.ab_export_mss_local || actionMode == ViewIds.ab_gen_song_list_local) {
            return 0;
        } else if (actionMode == ViewIds.ab_export_msf_dropbox || actionMode == ViewIds.ab_export_files_dropbox ||
                actionMode == ViewIds.ab_export_mss_dropbox || actionMode == ViewIds.ab_gen_song_list_dropbox) {
            return 1;
        } else if (actionMode == ViewIds.ab_export_msf_drive || actionMode == ViewIds.ab_export_files_drive ||
                actionMode == ViewIds.ab_export_mss_drive || actionMode == ViewIds.ab_gen_song_list_drive) {
            return 2;
        } else if (actionMode == ViewIds.ab_export_msf_onedrive || actionMode == ViewIds.ab_export_files_onedrive ||
                actionMode == ViewIds.ab_export_mss_onedrive || actionMode == ViewIds.ab_gen_song_list_onedrive) {
            return 4;
        }

        return 0;
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    /**
     * With no activity, or one that is finishing, only the flag is recorded.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Activity activity = mainActivity;

        if (activity == null || activity.isFinishing()) {
            visibleToUser = isVisibleToUser;
            return;
        }

        boolean oldVal;

        // Late lookup of the controller. If it is still missing, only the flag is recorded, so the
        // next call tries again.
        if (isVisibleToUser && controller == null) {
            controller = mainActivity.getMainController();
            if (controller == null) {
                visibleToUser = isVisibleToUser;
                return;
            }
            libraryState = controller.app;

            // Clearing the flag keeps setupListView from calling back into this method with true
            // while setup runs. The old value is put back so the change check below still sees the
            // real transition.
            oldVal = visibleToUser;
            visibleToUser = false; // made false so we can setup the list view
            setupListView();
            visibleToUser = oldVal;
        } else if (isVisibleToUser && listView == null) {
            oldVal = visibleToUser;
            visibleToUser = false; // made false so we can setup the list view
            setupListView();
            visibleToUser = oldVal;
        }

        // The first visible notification does a normal refresh. Later notifications, visible or
        // not, refresh with force only when forceReload is set.
        if (isVisibleToUser && firstLoad) {
            firstLoad = false;
            refreshList(false);
        } else if (forceReload) {
            refreshList(true);
        }

        // Title and quick-import updates happen only on a real change; a page already visible that
        // gets true again skips this block.
        if (isVisibleToUser != visibleToUser) {
            // On becoming visible, the quick-import item is shown if this page allows action mode
            // and hidden otherwise.
            if (isVisibleToUser && quickImportItem != null) {
                if (isActionModeEnabled()) {
                    quickImportItem.show();
                } else {
                    quickImportItem.hide();
                }
            }
            visibleToUser = isVisibleToUser;

            // Any visibility change during select mode leaves select mode and restores the saved
            // title visibility; otherwise the panel title is cleared.
            if (inSelectMode) {
                restoreActionTitle();
            } else {
                mainActivity.getLibraryPanel().setTitle("");
            }
        }
    }

    /**
     * Only acts in select mode: it clears the title, restores the visibility saved by
     * startSelectMode and leaves select mode.
     */
    protected void restoreActionTitle() {
        if (inSelectMode) {
            mainActivity.getLibraryPanel().setTitle("");
            mainActivity.getLibraryPanel().setTitleVisible(savedTitleFlag);
            inSelectMode = false;
        }
    }

    /**
     * The tab title is updated before visibleToUser is cleared, because the update only happens
     * while visible. Setting firstLoad again makes the next visible notification refresh the list.
     */
    public void resetSelection() {
        selectedPosition = 0;
        if (visibleToUser) {
            controller.libraryTabs.updateTabTitle(this, selectedPosition, getItemCount());
        }
        visibleToUser = false;
        pendingAction = 0;
        inSelectMode = false;
        firstLoad = true;
    }

    /**
     * Saves the current title visibility for restoreActionTitle, then forces the title visible
     * with the select-target prompt.
     */
    public void startSelectMode() {
        inSelectMode = true;
        savedTitleFlag = mainActivity.getLibraryPanel().isTitleVisible();
        mainActivity.getLibraryPanel().setTitleVisible(true);
        mainActivity.getLibraryPanel().setTitle(mainActivity.getString(StringResourceIds.select_edit_target));
    }

    /**
     * The list shows the row at position at its top.
     */
    public void selectPosition(int position) {
        if (listView != null && position >= 0)
            listView.setSelectionFromTop(position, 0);
    }

    /**
     * A negative index from getSongIndex leaves the list where it is.
     */
    public void selectSong(Song song) {
        selectPosition(getSongIndex(song));
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void onSelectionCleared() {
    }

    public void onSelectionChanged(boolean added) {
    }

    /**
     * Single selection by default.
     */
    public boolean isMultiSelect() {
        return false;
    }

    public int getListViewId() {
        return ViewIds.libraryListView;
    }

    public boolean isListReady() {
        return listReady;
    }

    public void findListView() {
        // rootView must already be inflated by onCreateView. The id comes from getListViewId so a
        // subclass can point at another list.
        listView = rootView.findViewById(getListViewId());
    }

    /**
     * Needs rootView and a controller. The gesture detector is created before the touch listener
     * that forwards events to it.
     */
    protected void setupListView() {
        findListView();
        setupAdapter();

        gestureDetector = new GestureDetector(mainActivity, new SwipeGestureListener(listView));

        // Hook click listener
        listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(position));

        // Hook long click listener
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (actionMenu == null) {
                onListItemLongClick(listView, position);
                return true;
            } else {
                return false;
            }
        });

        // When the detector reports an event handled, the listener returns true and the list's own
        // touch handling is skipped for that event.
        listView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        // Converts 120 dp to pixels with rounding: at densityDpi 320, 320 * 120 / 160 = 240, plus
        // 0.5 is 240.5, which truncates to 240 px/s.
        swipeThreshold = (int) ((getResources().getDisplayMetrics().densityDpi * 120.0f / 160.0f) + .5);

        listReady = true;
        // A tab selection queued before the list existed is applied now. Otherwise a page that
        // became visible before setup finished gets its first-load handling here.
        if (controller.pendingTabIndex >= 0) {
            controller.selectPendingTab();
        } else {
            // libraryTabs is set once the TabManager that makes this page returns.
            if (visibleToUser && firstLoad && controller.libraryTabs != null) {
                visibleToUser = false; // pretend this has changed
                // With the flag cleared, setUserVisibleHint(true) sees a real transition. It then
                // runs the first refresh, shows or hides quick import and sets the title.
                setUserVisibleHint(true);
                controller.libraryTabs.updateTabTitle(this, selectedPosition, getItemCount());
                controller.libraryTabs.refreshTabs(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the subclass layout without attaching it; setupListView later searches this
        // view.
        rootView = inflater.inflate(getLayoutResId(), container, false);
        return rootView;
    }

    /**
     * Same database check as createNewSong. The song's data is loaded before launch, its id goes
     * in as an extra, its list index is stored in selectedIndex, and the request code is 101.
     */
    protected void openSongEditor(Song song) {
        if (libraryState.database == null) {
            AppSettings.setStateFlag1();
            mainActivity.exitSetlistMode();
            return;
        }
        if (libraryState.layoutEngine != null) {
            libraryState.layoutEngine.pauseRendering();
        }
        Intent intent = new Intent(mainActivity, SongEditorActivity.class);
        libraryState.database.loadSongData(song);
        intent.putExtra("com.quabevel.mobilesheetspro.SongId", song.index);
        libraryState.selectedIndex = getSongIndex(song);
        mainActivity.startActivityForResult(intent, 101);
    }

    @Override
    public void onAttach(Activity activity) {
        // Both onAttach overloads lead to attachActivity and skip it when the same activity is
        // already attached; the Context overload only accepts a MainActivity.
        super.onAttach(activity);
        if (mainActivity == null || activity != mainActivity) {
            attachActivity(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mainActivity == null || mainActivity != context) {
            if (context instanceof MainActivity) {
                attachActivity((MainActivity) context);
            }
        }
    }

    /**
     * A host that is not a MainActivity raises ClassCastException naming the host. The
     * quick-import item is looked up now if an action menu already exists; otherwise filterMenu
     * tries again later.
     */
    protected void attachActivity(Activity activity) {
        try {
            mainActivity = ((MainActivity) activity);
            controller = mainActivity.getMainController();
            if (controller != null) {
                libraryState = controller.app;
            }

            if (quickImportItem == null && mainActivity.getActionMode() != null) {
                setupQuickImportItem(mainActivity.getActionMode());
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainActivity");
        }
    }

    /**
     * Draws without replacement. The pool is rebuilt from the list's song entries when it is
     * missing, empty, or the entry count has changed; with 3 songs, each is offered once over
     * three draws before the pool refills.
     */
    protected void pickRandomSong(final ArrayList<SongEntry> list) {
        if (randomPool == null || cachedSize != list.size() || randomPool.size() == 0) {
            randomPool = new ArrayList<>();
            for (SongEntry entry : list) {
                if (entry.song != null) {
                    randomPool.add((Song) entry.song);
                }
            }
            cachedSize = list.size();
        }

        Song selected;

        // nextInt returns 0 to size-1, so any remaining song can be drawn; with one or none left,
        // no generator is needed.
        if (randomPool.size() > 1) {
            Random generator = new Random();
            int rand = generator.nextInt(randomPool.size());
            selected = randomPool.remove(rand);
        } else {
            selected = randomPool.isEmpty() ? null : randomPool.remove(0);
        }

        // Only reached when the list has no song entries at all, since an empty pool was just
        // rebuilt.
        if (selected == null) {
            AppUtils.showLongToast(mainActivity, mainActivity.getString(StringResourceIds.random_selection_error));
            return;
        }
        final Song finalSelected = selected;

        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mainActivity);
        final Resources resources = mainActivity.getResources();
        // The prompt shows the song as formatted by the primary list. OK loads it, Try again draws
        // from the shrinking pool, and Cancel only closes.
        builder.setMessage(resources.getString(StringResourceIds.open_song_confirm, libraryState.primaryList.format(selected)));
        builder.setTitle(resources.getString(StringResourceIds.confirm_selection));
        DialogInterface.OnClickListener clickListener = (dialog, which) -> loadSong(finalSelected);
        builder.setPositiveButton(resources.getString(StringResourceIds.okText), clickListener);
        DialogInterface.OnClickListener listener = (dialog, which) -> pickRandomSong(list);
        builder.setNeutralButton(resources.getString(StringResourceIds.tryAgain), listener);
        builder.setNegativeButton(resources.getString(StringResourceIds.cancelText), null);
        builder.show();
    }

    @Override
    public boolean filterItem(ActionBarItem clickedItem) {
        return false;
    }

    @Override
    public boolean filterMenu(ActionMenu menu) {
        // Menu building is a second chance to find the quick-import item when no action menu
        // existed at attach.
        if (mainActivity != null && quickImportItem == null && mainActivity.getActionMode() != null) {
            setupQuickImportItem(mainActivity.getActionMode());
        }
        return false;
    }

    protected abstract void onListItemClick(int position);

    protected abstract void setupAdapter();

    public boolean isItemSelectable(int position) {
        return false;
    }

    public abstract int getItemCount();

    /**
     * Single-song actions are enabled only for exactly one selection, and batch edit otherwise, so
     * zero selections also enable batch edit. Adding to or removing from setlists or collections
     * needs a database with at least one such list. Every looked-up item must exist in the menu.
     */
    public void configureContextMenu(ActionMenu menu, Song song, int selectionCount) {
        if (menu == null) {
            return;
        }

        boolean validDatabase = libraryState != null && libraryState.database != null;
        boolean singleSelection = selectionCount == 1;
        menu.findItem(ViewIds.ab_edit_song).setEnabled(singleSelection);
        menu.findItem(ViewIds.ab_edit_songs).setEnabled(!singleSelection);
        menu.findItem(ViewIds.ab_copy_song).setEnabled(singleSelection);
        menu.findItem(ViewIds.ab_edit_notes).setEnabled(singleSelection);
        menu.findItem(ViewIds.ab_add_song_setlist).setEnabled(
                validDatabase && libraryState.database.setlists.size() > 0);
        menu.findItem(ViewIds.ab_remove_song_setlist).setEnabled(
                validDatabase && libraryState.database.setlists.size() > 0);
        menu.findItem(ViewIds.ab_add_song_collection).setEnabled(
                validDatabase && libraryState.database.collections.size() > 0);
        menu.findItem(ViewIds.ab_remove_song_collection).setEnabled(
                validDatabase && libraryState.database.collections.size() > 0);
        menu.findItem(ViewIds.ab_swap_file).setEnabled(singleSelection);
        menu.findItem(ViewIds.ab_load_song_beginning).setEnabled(singleSelection);
        menu.findItem(ViewIds.ab_load_song_last_page).setEnabled(singleSelection);

        mainActivity.getLibraryPanel().refreshMenu();
    }

    protected void setupQuickImportItem(ActionMenu menu) {
        if (menu != null) {
            quickImportItem = menu.findItem(ViewIds.ab_quick_import);
        }
    }

    public boolean handleMissingLibrary() {
        return false;
    }

    public abstract int refreshList(boolean force);

    public abstract boolean hasItems();

    public abstract int getLayoutResId();

    abstract SelectableListAdapter getActionMode();

    /**
     * The default lets the quick-import item show when this page becomes visible.
     */
    protected boolean isActionModeEnabled() {
        return true;
    }

    /**
     * Passes the songs' ids as an int array in list order, with request code 124.
     */
    protected void openBatchEditor(ArrayList<Song> songs) {
        if (libraryState.layoutEngine != null) {
            libraryState.layoutEngine.pauseRendering();
        }

        Intent intent = new Intent(mainActivity, BatchEditActivity.class);
        int[] songIds = new int[songs.size()];
        for (int i = 0; i < songIds.length; i++) {
            songIds[i] = songs.get(i).index;
        }
        intent.putExtra("song_ids", songIds);
        mainActivity.startActivityForResult(intent, 124);
    }

    /**
     * The dialog gets the song, the database and a callback bound to this fragment; the message
     * names the song title.
     */
    public void confirmDeleteSong(Song song) {
        String message = mainActivity.getString(StringResourceIds.confirm_deletion_message, song.title);
        ConfirmDeleteDialog confirmDeleteDialog;
        confirmDeleteDialog = new ConfirmDeleteDialog(mainActivity, song, true, message, libraryState.database, new SongDeleteConfirmCallback(this));
        confirmDeleteDialog.show();
    }

    public abstract int getSongIndex(Song song);

    public abstract Song getSongAt(int position);

    /**
     * Entries whose payload is not a Song are ignored. In select mode, the tap ends select mode
     * and edits the song. Otherwise the song is shown only when a layout engine exists, after an
     * audio resync is requested.
     */
    protected void onSongSelected(SongEntry entry) {
        Sortable sortable = entry.getSong();
        if (sortable != null && sortable instanceof Song) {
            Song song = (Song) sortable;
            if (inSelectMode) {
                restoreActionTitle();
                openSongEditor(song);
            } else {
                if (libraryState.layoutEngine != null) {
                    libraryState.layoutEngine.requestAudioResync();
                    loadSong(song);
                }
            }
        }
    }

    /**
     * Handles a menu id for one song. List-based actions wrap the song in a one-element list so
     * they share the multi-song helpers. Unknown ids do nothing.
     */
    public void onSongSelectedHandler(SongList songList, int actionMode, Song song) {
        if (actionMode == ViewIds.ab_edit_song) {
            openSongEditor(song);
        } else if (actionMode == ViewIds.ab_copy_song) {
            copySong(song);
        } else if (actionMode == ViewIds.ab_delete_song) {
            confirmDeleteSong(song);
        } else if (actionMode == ViewIds.ab_add_song_setlist) {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(song);
            showSelectListDialog(mainActivity, songs, libraryState.database, StringResourceIds.select_setlist_title, libraryState.database.setlists);
        } else if (actionMode == ViewIds.ab_remove_song_setlist) {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(song);
            removeSongsFromList(songs, libraryState.database.setlists, 0);
        } else if (actionMode == ViewIds.ab_add_song_collection) {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(song);
            showSelectListDialog(mainActivity, songs, libraryState.database, StringResourceIds.select_collection_title, libraryState.database.collections);
        } else if (actionMode == ViewIds.ab_remove_song_collection) {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(song);
            removeSongsFromList(songs, libraryState.database.collections, 1);
        } else if (actionMode == ViewIds.ab_swap_file) {
            controller.openSong(song);
        } else if (actionMode == ViewIds.ab_edit_notes) {
            NotesDialog dialog = new NotesDialog(mainActivity, null, song, libraryState.database);
            dialog.show();
        } else if (actionMode == ViewIds.ab_load_song_beginning) {
            loadSongAtPage(song, 0);
        } else if (actionMode == ViewIds.ab_load_song_last_page) {
            // Last page means the page stored on the song.
            loadSongAtPage(song, song.currentPage);
        } else if (actionMode == ViewIds.ab_export_msf_local || actionMode == ViewIds.ab_export_msf_dropbox ||
                actionMode == ViewIds.ab_export_msf_drive || actionMode == ViewIds.ab_export_msf_onedrive) {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(song);
            // getExportMode maps the id's destination to a storage code; true selects the .msf
            // format instead of the song files.
            exportSongs(songList, songs, true, getExportMode(actionMode));
        } else if (actionMode == ViewIds.ab_export_files_local || actionMode == ViewIds.ab_export_files_dropbox ||
                actionMode == ViewIds.ab_export_files_drive || actionMode == ViewIds.ab_export_files_onedrive) {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(song);
            exportSongs(songList, songs, false, getExportMode(actionMode));
        } else if (actionMode == ViewIds.ab_create_placeholder) {
            showCreatePlaceholderDialog();
        } else if (actionMode == ViewIds.ab_create_setlist_from_songs) {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(song);
            // groupType 0 marks a setlist and 1 a collection, the same codes removeSongsFromList
            // uses.
            showCreateNamedListDialog(mainActivity.getString(StringResourceIds.setlist), Setlist.setlistTable, 0, songs);
        } else if (actionMode == ViewIds.ab_create_collection_from_songs) {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(song);
            showCreateNamedListDialog(mainActivity.getString(StringResourceIds.collection), Collection.schema, 1, songs);
        } else if (actionMode == ViewIds.ab_print) {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(song);
            // For one song, the output is named after its title with .pdf; the multi-song form
            // uses a fixed name.
            PdfExporter exporter = new PdfExporter(mainActivity, libraryState.database, songs, song.title + ".pdf", libraryState.annotationCache, true);
        }
    }

    /**
     * Multi-selection counterpart of onSongSelectedHandler; only the actions handled here apply to
     * several songs, and any other id does nothing.
     */
    public void handleSongsMenuAction(SongList songList, int actionMode, final ArrayList<Song> songs) {
        if (actionMode == ViewIds.ab_edit_songs) {
            openBatchEditor(songs);
        } else if (actionMode == ViewIds.ab_delete_song) {
            confirmDeleteSongs(songs);
        } else if (actionMode == ViewIds.ab_add_song_setlist) {
            showSelectListDialog(mainActivity, songs, libraryState.database, StringResourceIds.select_setlist_title, libraryState.database.setlists);
        } else if (actionMode == ViewIds.ab_remove_song_setlist) {
            removeSongsFromList(songs, libraryState.database.setlists, 0);
        } else if (actionMode == ViewIds.ab_add_song_collection) {
            showSelectListDialog(mainActivity, songs, libraryState.database, StringResourceIds.select_collection_title, libraryState.database.collections);
        } else if (actionMode == ViewIds.ab_remove_song_collection) {
            removeSongsFromList(songs, libraryState.database.collections, 1);
        } else if (actionMode == ViewIds.ab_export_msf_local || actionMode == ViewIds.ab_export_msf_dropbox ||
                actionMode == ViewIds.ab_export_msf_drive || actionMode == ViewIds.ab_export_msf_onedrive) {
            exportSongs(songList, songs, true, getExportMode(actionMode));
        } else if (actionMode == ViewIds.ab_export_files_local || actionMode == ViewIds.ab_export_files_dropbox ||
                actionMode == ViewIds.ab_export_files_drive || actionMode == ViewIds.ab_export_files_onedrive) {
            exportSongs(songList, songs, false, getExportMode(actionMode));
        } else if (actionMode == ViewIds.ab_create_setlist_from_songs) {
            showCreateNamedListDialog(mainActivity.getString(StringResourceIds.setlist), Setlist.setlistTable, 0, songs);
        } else if (actionMode == ViewIds.ab_create_collection_from_songs) {
            showCreateNamedListDialog(mainActivity.getString(StringResourceIds.collection), Collection.schema, 1, songs);
        } else if (actionMode == ViewIds.ab_print) {
            PdfExporter exporter = new PdfExporter(mainActivity, libraryState.database, songs, "ms_pro_files", libraryState.annotationCache, false);
        }
    }

    /**
     * Builds the export file name and hands the controller its own copy of the list, so later
     * changes to songs do not reach the export.
     */
    protected void exportSongs(SongList songList, final ArrayList<Song> songs, boolean isMsf, int storageMode) {
        ArrayList<Song> exportCopy = new ArrayList<>(songs);
        String suffix = isMsf ? ".msf" : ".pdf";
        String playlistName;

        if (songs.size() == 1) {
            if (!isMsf) {
                // For one song exported as files, the suffix becomes the extension of the song's
                // first file, so the song needs at least one file.
                String fileName = songs.get(0).songs.get(0).getFilePath();
                String fileExt = FileUtils.getFileExtension(fileName);
                suffix = "." + fileExt;
            }
            playlistName = FileUtils.sanitizeFileName(songs.get(0).title) + suffix;
        } else {
            // Several songs take the source list's name or, without one, a name of the form
            // ms_files-MM_dd_yyyy in the app locale, followed by the suffix.
            if (songList != null) {
                playlistName = songList.toString() + suffix;
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy", AppSettings.appLocale);
                playlistName = "ms_files-" + dateFormat.format(new Date()) + suffix;
            }
        }

        controller.delegateSongImport(playlistName, exportCopy, isMsf, storageMode);
    }

    public void confirmDeleteSongs(ArrayList<Song> songs) {
        // The message gives the count, such as 3 followed by the localized word for songs.
        String message = mainActivity.getString(StringResourceIds.confirm_deletion_message, songs.size() + " " + mainActivity.getString(StringResourceIds.songs));
        ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(mainActivity, songs, true, message, libraryState.database, new SongsDeleteConfirmCallback(this));
        dialog.show();
    }

    protected void showCreateNamedListDialog(String title, TableInfo gtableinfo, int groupType, ArrayList<Song> songs) {
        // Uses the fragment's host rather than mainActivity.
        FragmentActivity fm = getActivity();
        // When getActivity() returns null, no dialog is shown.
        if (fm == null) {
            return;
        }
        String message = "";
        NameDialog dialog = new NameDialog(fm, message, title, false, false);

        // The callback is attached as the dialog's cancel listener and carries the table, group
        // type, host, title and songs needed to create the group.
        dialog.setCancelListener(new GroupCreateCallback(this, gtableinfo, groupType, fm, title, songs));
        dialog.show();
    }

    /**
     * Static, so it can be called without a fragment. Every list is offered under its toString
     * label, and the choice and the songs go to AddSongsToGroupCallback. The dialog is registered
     * with the activity before it is shown.
     */
    public static void showSelectListDialog(MainActivity activity, ArrayList<Song> songs, SongDatabase database, int message, ArrayList<? extends SongList> list) {
        ArrayList<SongEntry> choices = new ArrayList<>();

        for (SongList listItem : list) {
            choices.add(new SongEntry(listItem.toString(), "", listItem, false, false));
        }

        SearchDialog dialog = new SearchDialog(activity, choices, activity.getString(message), new AddSongsToGroupCallback(activity, songs, database));

        activity.registerDialog(dialog);
        dialog.show();
    }

    /**
     * groupType picks the wording: 0 for setlists, any other value for collections.
     */
    public void removeSongsFromList(ArrayList<Song> songs, ArrayList<? extends SongList> list, int groupType) {
        ArrayList<SongEntry> choices = new ArrayList<>();
        boolean found = false;

        // only offer the lists that contain at least one of the songs
        for (SongList listItem : list) {
            // found is reset for each list, and the inner loop stops at the first match. With
            // songs A and B, list X holding B and list Y holding neither, only X is offered.
            found = false;
            for (Song song : songs) {
                if (listItem.songs.contains(song)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                choices.add(new SongEntry(listItem.toString(), "", listItem, false, false));
            }
        }

        // When there is nothing to remove, a message explains why and no chooser appears.
        if (choices.size() == 0) {
            if (groupType == 0) {
                AppUtils.showMessageDialog(mainActivity, mainActivity.getString(StringResourceIds.selected_songs_no_setlist));
            } else {
                AppUtils.showMessageDialog(mainActivity, mainActivity.getString(StringResourceIds.selected_songs_no_collection));
            }
            return;
        }

        String typeName = groupType == 0 ? mainActivity.getString(StringResourceIds.setlist) : mainActivity.getString(StringResourceIds.collection);
        SearchDialog dialog = new SearchDialog(mainActivity, choices, mainActivity.getString(StringResourceIds.group_remove_title, typeName), new RemoveSongsFromGroupCallback(this, songs));

        mainActivity.registerDialog(dialog);
        dialog.show();
    }

    /**
     * Like openSongEditor, but the id goes under the copy key, selectedIndex is -1 and the request
     * code is 100, as for a new song.
     */
    protected void copySong(Song song) {
        if (libraryState.database == null) {
            AppSettings.setStateFlag1();
            mainActivity.exitSetlistMode();
            return;
        }
        if (libraryState.layoutEngine != null) {
            libraryState.layoutEngine.pauseRendering();
        }
        Intent intent = new Intent(mainActivity, SongEditorActivity.class);
        libraryState.selectedIndex = -1;
        libraryState.database.loadSongData(song);
        intent.putExtra("com.quabevel.mobilesheetspro.CopySongId", song.index);
        mainActivity.startActivityForResult(intent, 100);
    }

    /**
     * Does nothing without a controller. With autoReloadLastPage the song opens at its stored
     * currentPage, otherwise at page 0.
     */
    protected void loadSong(Object song) {
        if (controller != null) {
            if (LibrarySettings.autoReloadLastPage) {
                controller.displaySong((Song) song, ((Song) song).currentPage);
            } else {
                controller.displaySong((Song) song, 0);
            }
        }
    }

    /**
     * Opens at the given page without consulting the setting.
     */
    protected void loadSongAtPage(Object song, int page) {
        controller.displaySong((Song) song, page);
    }

    protected abstract void onListItemLongClick(ListView l, int id);

    /**
     * Turns fast, mostly horizontal flings on the list into handleSwipeLeft and handleSwipeRight.
     */
    protected class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        final ListView listView;

        public SwipeGestureListener(ListView listView) {
            this.listView = listView;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event may be null, and then the fling is not handled.
            if (e1 != null && e2 != null) {
                // slow flings are consumed without any action
                if (Math.abs(velocityX) < swipeThreshold && Math.abs(velocityY) < swipeThreshold) {
                    return true;
                }
                final float xDistance = e2.getX() - e1.getX();
                final float yDistance = e2.getY() - e1.getY();
                // A fling counts as a swipe only when horizontal travel exceeds twice the
                // vertical. With dx -300 and dy 100, 300 > 200 gives a left swipe; with dx 150 and
                // dy 100, 150 < 200 returns false.
                if (Math.abs(xDistance) > Math.abs(yDistance) * 2) {
                    if (xDistance > 0) {
                        return handleSwipeRight();
                    } else {
                        return handleSwipeLeft();
                    }
                }
            }

            return false;
        }
    }
}
