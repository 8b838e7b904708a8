/*
 * Edits one group of songs from the library, either a setlist or another kind of group chosen by
 * groupType, and manages both the list of groups and the song list of the open group. bindViews
 * wires the views, filter panel, gesture and drag listeners, and filterMenu or initActionMenu
 * caches the action items. In single-pane mode bindViews uses those items, so one of those two
 * must run first. showGroup puts group.copy() into currentGroup, enters edit mode and calls
 * reloadListView, which fills the group list when currentGroup is null and the song list
 * otherwise. Every edit (add, insert, remove, move, clear, reshuffle) changes currentGroup and
 * sets dirty; saveGroup, confirmLeaveEditor and closeEditor then end the session, and drag state
 * is shared through pendingPosition and dragging.
 */
package com.quabevel.mobilesheetspro.ui.group;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.speech.RecognizerIntent;
import android.util.SparseBooleanArray;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortController;
import com.quabevel.mobilesheetspro.actions.AlphabetListHandler;
import com.quabevel.mobilesheetspro.actions.GroupDialogs;
import com.quabevel.mobilesheetspro.actions.PdfExporter;
import com.quabevel.mobilesheetspro.actions.SearchFilterPanel;
import com.quabevel.mobilesheetspro.actions.ShareActions;
import com.quabevel.mobilesheetspro.common.AnimRes;
import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.StyleRes;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.Sortable;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.database.TableInfo;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.TimeUtils;
import com.quabevel.mobilesheetspro.ui.activities.BatchEditActivity;
import com.quabevel.mobilesheetspro.ui.common.Toaster;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;
import com.quabevel.mobilesheetspro.adapter.CheckableListAdapter;
import com.quabevel.mobilesheetspro.adapter.ComplexListAdapter;
import com.quabevel.mobilesheetspro.adapter.ComplexTitleListAdapter;
import com.quabevel.mobilesheetspro.adapter.DraggableItemAdapter;
import com.quabevel.mobilesheetspro.adapter.HighlightListItem;
import com.quabevel.mobilesheetspro.adapter.SectionedListAdapter;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.dialogs.PositionDialog;
import com.quabevel.mobilesheetspro.dialogs.SortGroupDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

public class GroupEditor implements AdapterView.OnItemClickListener, View.OnClickListener,
		DragSortListView.DropListener, ActionBarManager.ActionMenuFilter, DraggableItemAdapter.OnItemMoveListener,
		TextView.OnEditorActionListener
{
	/**
	 * Adapter last built by refreshLibraryList for the library list; findNextSong and
	 * indexOfSongInList index into its items, so their row numbers are only valid until the next
	 * refresh.
	 */
	SelectableListAdapter libraryAdapter;

	/**
	 * Loaded only in two-pane mode; showGroup slides the song pane in from the right, and
	 * closeEditor reverses the direction.
	 */
	Animation inFromLeftAnim;
	Animation inFromRightAnim;
	Animation outToLeftAnim;
	Animation outToRightAnim;

	TextView songListLabel;
	ImageButton addAllButton;

	/**
	 * Found and shown only for setlists (groupType 0); durationLabelText is the prefix that
	 * updateDurationLabel puts before the formatted total.
	 */
	TextView durationLabel;
	String durationLabelText;
	/**
	 * dirty is set by every edit and makes confirmLeaveEditor ask before leaving; pendingRefresh
	 * is set by a rename and makes resetEditorState rebuild the group list once the editor closes.
	 */
	boolean dirty, pendingRefresh;
	/**
	 * Minimum fling speed in pixels per second, computed from screen density in bindViews and read
	 * by FlingGestureListener.
	 */
	private int flingThreshold;
	/**
	 * Receives the finished export requests; while it is null, the export methods build a file
	 * name and then do nothing with it.
	 */
	ExportListener exportListener;

	ActionBarManager actionBarHost;
	protected ActionMenu actionMenu;
	/**
	 * Looked up from actionMenu by initActionItems and null until then; updateSortHeader,
	 * enterEditMode and bindViews dereference them.
	 */
	protected ActionBarItem saveItem = null, sortItem = null, reshuffleItem = null, saveOrderItem = null;

	/**
	 * Set through setActionItems; showGroup enables and disables them without a null check, so
	 * setActionItems must be called before any group is shown.
	 */
	ActionBarItem addGroupItem, clearAllSongsItem, createSetlistItem, filtersItem, renameItem, createPlaceholderItem;
	ShareActions shareActions;

	/**
	 * Created in setupDragListeners with gestureListener and fed every touch event on the library
	 * list.
	 */
	protected GestureDetector gestureDetector = null;
	protected boolean dragEnabled = false;
	/**
	 * touchSlop holds the platform's scaled touch slop, stored when drag listeners are set up.
	 */
	protected int dragOverPosition = -1, touchSlop;
	/**
	 * True from the start of a drag until it ends, exits or the touch is cancelled; while it is
	 * set, a long press on a library row does not open the song action bar (setlists only, see
	 * bindViews).
	 */
	protected boolean dragging = false;
	/**
	 * Row of groupSongList under the current drag, or -1 when the drag is over no row;
	 * handleDroppedItem inserts at this row, or appends when it is -1.
	 */
	protected int pendingPosition = -1;
	/**
	 * Set in bindViews to 35 and 20 density-independent pixels converted to pixels.
	 */
	protected float dragSlopPx = 0, swipeThresholdPx = 0;

	CoreApplication appContext = null;

	ViewSwitcher viewFlipper = null;
	ListView groupListView = null; // only in two pane mode
	AlphabetListHandler groupAlphabet = null; // only in two pane mode
	SearchFilterPanel filterController = null;
	GestureDetector groupGestureDetector = null;
	/**
	 * Reset to -1 on every reload.
	 */
	int lastSelection = -1;
	/**
	 * songCount is the entry count of the last reload; selectedCount is the number of rows checked
	 * in the contextual action bar, kept up to date by onRowCheckChanged.
	 */
	int songCount = 0, selectedCount = 0;

	/**
	 * The drag-highlight code uses songAdapter when it is non-null and removableAdapter otherwise,
	 * so the populate methods clear songAdapter whenever they install a CheckableListAdapter.
	 */
	CheckableListAdapter removableAdapter = null;
	DraggableItemAdapter songAdapter = null;
	DragSortListView groupSongList = null;

	ListView allSongsList = null;
	AlphabetListHandler libraryAlphabet = null;

	/**
	 * originalGroup is the library object passed to showGroup, currentGroup is the object from its
	 * copy() that all edits go to, and lastGroup is kept after closing so a forward swipe can
	 * reopen it.
	 */
	SongList originalGroup = null, currentGroup = null, lastGroup = null;
	/**
	 * editMode decides which list reloadListView refreshes: the group list when false and the song
	 * list when true.
	 */
	boolean editMode = false, filtersVisible = false;
	View filtersContent = null, rootView;

	/**
	 * Filled from the checked rows of the contextual action bar; handleGroupAction and
	 * handleEditAction act on them.
	 */
	ArrayList<SongList> selectedGroups = new ArrayList<>();
	ArrayList<Song> selectedSongs = new ArrayList<>();
	ActionMenu contextMenu = null;

	boolean pendingSave = false;
	/**
	 * Row in libraryAdapter of the song last opened in the editor, or -1; findNextSong advances
	 * it.
	 */
	int lastEditedIndex = -1;

	final GestureDetector.SimpleOnGestureListener gestureListener = new DragGestureListener( this );

	Activity activity;
	boolean twoPane;
	/**
	 * Group kind, using the mapping documented on getGroupType; 0 (setlist) turns on duplicates,
	 * the duration label and setlist-only actions.
	 */
	int groupType;

	/**
	 * Only stores its arguments; views and listeners are wired later by bindViews.
	 */
	public GroupEditor( Activity activity, boolean twoPane, int groupType )
	{
		this.activity = activity;
		this.twoPane = twoPane;
		this.groupType = groupType;
	}

	/**
	 * Fills the song list of a setlist and returns its entry count. Alphabetic order (sortOrder 1)
	 * lets the builder sort and caches the result in sortedSongs for mapPositionToIndex. Manual
	 * and shuffled orders are built unsorted and reversed here when descending, so for songs A, B,
	 * C descending the rows are C, B, A.
	 */
	private int populateGroupSongs()
	{
		// The cast relies on populateSongList calling this only when groupType is 0.
		Setlist curSetlist = (Setlist) currentGroup;
		ArrayList<Song> songsToUse = currentGroup.songs;

		SectionedListBuilder slb;
		ArrayList<SongEntry> items;
		//sections
		if( curSetlist.sortOrder == 1 )
		{
			slb = filterController.buildSongList( songsToUse, false, true, currentGroup.ascending, true );
			items = slb.items;
			slb.items = null;
			currentGroup.sortedSongs = AppUtils.extractSongItems( items );
		}
		else
		{
			if( curSetlist.sortOrder == 2 )
			{
				// A shuffled order is made only the first time it is needed; the reshuffle action
				// makes a new one.
				if( curSetlist.shuffledSongs == null )
					curSetlist.shuffle();

				songsToUse = currentGroup.shuffledSongs;
			}
			slb = filterController.buildSongList( songsToUse, false, false, currentGroup.ascending, true );
			items = slb.items;
			slb.items = null;

			// reverse if needed
			if( !currentGroup.ascending && items.size() > 1 )
				Collections.reverse( items );
		}

		// Passing this as move listener routes row moves to onItemMoved; the boolean asks for full
		// titles unless simple titles are set.
		songAdapter = new DraggableItemAdapter( activity, items, LibrarySettings.libraryTextSize, LibrarySettings.showSimpleSongTitles==false, this );
		// Must follow the assignment of songAdapter, because it sets drag editing on whatever
		// adapter the field holds at that moment.
		updateSortState();
		groupSongList.setAdapter( songAdapter );

		return items.size();
	}

	/**
	 * Starts the platform speech recognizer with request code 106; handleVoiceResults reads the
	 * EXTRA_RESULTS list out of such a result Intent.
	 */
	private void launchVoiceRecognizer()
	{
		Activity curActivity = activity;
		if( curActivity == null )
			return;

		try
		{
			Intent i = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
			i.putExtra( RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName() );
			i.putExtra( RecognizerIntent.EXTRA_PROMPT, activity.getString( StringResourceIds.voice_rec_msg) );
			i.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH );
			curActivity.startActivityForResult( i, 106 );
		}

		catch( ActivityNotFoundException e )
		{
			AppUtils.showMessageDialog(curActivity, activity.getString( StringResourceIds.no_voice_rec_func	));
		}
	}

	/**
	 * Called for a rightward fling on the group list in two-pane mode: with a group open it leaves
	 * the editor, asking first when there are unsaved changes, and returns true to consume the
	 * fling.
	 */
	protected boolean onSwipeBack()
	{
		if( currentGroup != null && twoPane == true )
		{
			confirmLeaveEditor();
			return true;
		}

		return false;
	}

	/**
	 * Called for a leftward fling: reopens the last shown group when none is open.
	 */
	protected boolean onSwipeForward()
	{
		if( currentGroup == null && lastGroup != null )
		{
			showGroup( lastGroup );
			return true;
		}
		return false;
	}

	/**
	 * Fills the song list ordered by creation time and returns the entry count. Each title gets a
	 * "[yyyy-MM-dd HH:mm:ss]  -  " prefix from the song's createdTime, with one Date reused for
	 * all rows. Rows without a song are skipped for the prefix and sort after songs.
	 */
	protected int populateByCreated()
	{
		// build the list entries
		SectionedListBuilder slb = appContext.viewController.buildSongList( getGroupSongs(), false,
				false, false, true );
		ArrayList<SongEntry> items = slb.items;
		slb.items = null;

		// now build the prefix based on the setting
		Date playDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat( "[yyyy-MM-dd HH:mm:ss]  -  ", AppSettings.appLocale );

		// now prefix each entry
		for( SongEntry s : items )
		{
			Song song = (Song)s.getSong();
			if( song == null)
				continue;

			playDate.setTime( song.createdTime );
			s.title = sdf.format( playDate ).concat( s.title );
		}

		final boolean sortAsc = currentGroup.ascending;

		// sort
		Collections.sort( items, (lhs, rhs) -> {
			Sortable s1 = lhs.getSong();
			Sortable s2 = rhs.getSong();

			if( s1 == null )
				return 1;

			if( s2 == null )
				return -1;

			Song song1 = (Song) s1;
			Song song2 = (Song) s2;
			long createdTime1 = song1.createdTime;
			long createdTime2 = song2.createdTime;

			if( createdTime1 == createdTime2 )
				return 0;

			// The sign is flipped twice, so ascending puts the newest first: createdTime 100 vs
			// 200 ascending gives (-1) * -1 * 1 = 1, so 200 comes first.
			return (createdTime1 < createdTime2 ? -1 : 1) * -1 * (sortAsc ? 1 : -1);
		} );

		// cache the sorted set of songs
		currentGroup.sortedSongs = AppUtils.extractSongItems( items );

		// Setlists get a draggable adapter with no move listener; other kinds get a checkable
		// adapter with a remove layout, and songAdapter is cleared so drag highlighting uses
		// removableAdapter.
		if( groupType == 0 )
		{
			songAdapter = new DraggableItemAdapter( activity, items, LibrarySettings.libraryTextSize, LibrarySettings.showSimpleSongTitles==false, null );
			groupSongList.setAdapter(songAdapter);
		}
		else
		{
			removableAdapter = new CheckableListAdapter(activity, items, LibrarySettings.libraryTextSize, LibrarySettings.showSimpleSongTitles==false ,LayoutIds.title_adapter_remove);
			groupSongList.setAdapter( removableAdapter );
			songAdapter = null;
		}

		return items.size();
	}

	/**
	 * Same as populateByCreated but keyed on modifiedTime. addSong stamps a song with the current
	 * time, so with ascending order a newly added song appears on the first row.
	 */
	protected int populateByModified()
	{
		// build the list entries
		SectionedListBuilder slb = appContext.viewController.buildSongList( getGroupSongs(), false,
				false, false, true );
		ArrayList<SongEntry> items = slb.items;
		slb.items = null;

		// now build the prefix based on the setting
		Date playDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat( "[yyyy-MM-dd HH:mm:ss]  -  ", AppSettings.appLocale );

		// now prefix each entry
		for( SongEntry s : items )
		{
			Song song = (Song)s.getSong();
			if( song == null)
				continue;

			playDate.setTime( song.modifiedTime );
			s.title = sdf.format(playDate).concat(s.title);
		}

		final int sortDir = currentGroup.ascending ? 1 : -1;

		// sort
		Collections.sort( items, (SongEntry lhs, SongEntry rhs) -> {
			Sortable s1 = lhs.getSong();
			Sortable s2 = rhs.getSong();

			if( s1 == null )
				return 1;

			if( s2 == null )
				return -1;

			Song song1 = (Song) s1;
			Song song2 = (Song) s2;
			long modTime1 = song1.modifiedTime;
			long modTime2 = song2.modifiedTime;

			if( modTime1 == modTime2 )
				return 0;

			return (modTime1 < modTime2 ? -1 : 1) * -1 * sortDir;
		});

		// cache the sorted set of songs
		currentGroup.sortedSongs = AppUtils.extractSongItems( items );

		if( groupType == 0 )
		{
			songAdapter = new DraggableItemAdapter( activity, items, LibrarySettings.libraryTextSize, LibrarySettings.showSimpleSongTitles==false, null );
			groupSongList.setAdapter(songAdapter);
		}
		else
		{
			removableAdapter = new CheckableListAdapter(activity, items, LibrarySettings.libraryTextSize, LibrarySettings.showSimpleSongTitles==false ,LayoutIds.title_adapter_remove);
			groupSongList.setAdapter( removableAdapter );
			songAdapter = null;
		}

		return items.size();
	}

	/**
	 * Fills the two-pane list of groups, one entry per group from getGroupSource, sorted and split
	 * into sections, and feeds the same entries to the alphabet index. Returns 0 in single-pane
	 * mode, where groupListView is null.
	 */
	protected int populateLibraryList()
	{
		final Activity curActivity = activity;
		if( curActivity == null || groupListView == null )
			return 0;

		SectionedListBuilder slb = new SectionedListBuilder();
		List<? extends SongList> songLists = getGroupSource();

		for( SongList songList : songLists )
		{
			slb.addItem( new SongEntry( songList.toString(), "", songList, false, false) );
		}

		slb.sortItems();
		SectionedListAdapter glAdapter = new SectionedListAdapter( curActivity );
		// The row layout with a count field is used only when song counts are turned on in library
		// settings.
		slb.buildSections( curActivity, glAdapter, LibrarySettings.showSongCount ? LayoutIds.list_complex_count_no_icon : LayoutIds.list_complex_no_icon, ViewIds.list_complex_title, 0, 0,
				ViewIds.list_count_text, false, LibrarySettings.libraryTextSize, isSectionEnabled(), false  );

		groupListView.setAdapter( glAdapter );
		groupAlphabet.setItems( glAdapter.items, true, true );

		return slb.items.size();
	}

	/**
	 * Picks a populate method by sort order: date orders (3 and 4) go first whatever the group
	 * kind, setlists then go to populateGroupSongs, and other kinds continue below. It returns the
	 * number of entries the adapter received.
	 */
	protected int populateSongList()
	{
		int sortOrder = currentGroup.sortOrder;

		// populate by created
		if( sortOrder == 3 )
			return populateByCreated();

			// populate by modified
		else
		if( sortOrder == 4 )
			return populateByModified();

		// show the sections
		if( groupType == 0 )
			return populateGroupSongs();

		SectionedListBuilder slb;
		ArrayList<Song> songsToUse = currentGroup.songs;
		ArrayList<SongEntry> items;

		//sections
		if( sortOrder == 1 )
		{
			slb = filterController.buildSongList( songsToUse, false, true, currentGroup.ascending, true );
			items = slb.items;
			slb.items = null;

			// cache the sorted set of songs
			currentGroup.sortedSongs = AppUtils.extractSongItems( items );

			removableAdapter = new CheckableListAdapter( activity, items, LibrarySettings.libraryTextSize, !LibrarySettings.showSimpleSongTitles, LayoutIds.title_adapter_remove);
			groupSongList.setAdapter( removableAdapter );
			songAdapter = null;

			return items.size();
		}

		// sort or shuffle
		if( sortOrder == 2 )
		{
			if( currentGroup.shuffledSongs == null )
				currentGroup.shuffle();

			songsToUse = currentGroup.shuffledSongs;
		}

		// Manual and shuffled orders use a draggable adapter; the ascending flag goes to the
		// builder, and unlike populateGroupSongs there is no explicit reversal here.
		slb = filterController.buildSongList( songsToUse, false, false, currentGroup.ascending, true );
		items = slb.items;
		slb.items = null;

		songAdapter = new DraggableItemAdapter( activity, items, LibrarySettings.libraryTextSize, !LibrarySettings.showSimpleSongTitles,
				this);
		updateSortState();
		groupSongList.setAdapter( songAdapter );
		removableAdapter = null;

		return items.size();
	}

	/**
	 * Asks before removing every song from the open group; an empty group only shows a toast. On
	 * confirm the library list is rebuilt so its check marks clear, and the duration label is
	 * recomputed.
	 */
	protected void confirmClearAll()
	{
		final Activity curActivity = activity;
		if( curActivity == null )
			return;

		if( currentGroup.songs.size() == 0 )
		{
			AppUtils.showToastFromResource( curActivity, StringResourceIds.group_empty, Toast.LENGTH_SHORT );
			return;
		}

		AppUtils.showOkCancelDialog( curActivity,
				activity.getString( StringResourceIds.clear_all_prompt, currentGroup.toString() ), (dialog,which) -> {
			dirty = true;

			currentGroup.songs.clear();
			reloadListView( false );
			refreshLibraryList();
			updateDurationLabel();
		}, (dialog,which) -> {} );
	}

	/**
	 * Shows the total duration of a setlist and does nothing for other kinds. With
	 * calcDurUsingAudio set it sums the lengths of each song's annotation items, dividing each
	 * item by 1000 separately, so two items of 1500 add 1 + 1 = 2. Otherwise a positive sortKey
	 * counts as the song's duration.
	 */
	protected void updateDurationLabel()
	{
		if( currentGroup != null && groupType == 0 )
		{
			int totalLength = 0;
			// Counts only songs that contributed data, and shadows the field of the same name.
			int songCount = 0;

			for( Song curSong : currentGroup.songs )
			{
				// if we are using audio to calculate the duration, use that instead
				if( LibrarySettings.calcDurUsingAudio )
				{
					for( SetlistItem item : curSong.annotations )
					{
						totalLength += item.getLength() / 1000;
					}

					if( curSong.annotations.size() > 0 )
						songCount++;
				}
				else if( curSong.sortKey > 0 )
				{
					totalLength += curSong.sortKey;
					songCount++;
				}
			}
			int groupSize = currentGroup.songs.size();

			String formattedText = durationLabelText + " " + TimeUtils.formatTime( totalLength );

			// append the number of songs with duration data if needed
			if( songCount < groupSize )
				formattedText += " (" + songCount + "/" + groupSize + ")";

			if( durationLabel != null )
				durationLabel.setText( formattedText );
		}
	}

	/**
	 * Rebuilds the library list through the filter panel, checking the songs already in the open
	 * group by their index, and stores the adapter in libraryAdapter. Does nothing before
	 * bindViews has created the filter panel. With no group open, the checked set is null.
	 */
	public void refreshLibraryList()
	{
		final Activity curActivity = activity;
		if( curActivity == null || filterController == null )
			return;

		// get the current checked songs
		SparseBooleanArray checkedSongs = null;
		if( currentGroup != null )
		{
			checkedSongs = new SparseBooleanArray();

			for( Song curSong : currentGroup.songs )
			{
				checkedSongs.put( curSong.index, true );
			}
		}

		SectionedListBuilder songEntries = filterController.buildFilteredSongs( appContext.database.songs, checkedSongs);

		songEntries.sortItems();
		ComplexTitleListAdapter complexTitleListAdapter = new ComplexTitleListAdapter( curActivity );
		songEntries.buildSections( curActivity, complexTitleListAdapter,
				LibrarySettings.showSimpleSongTitles ? LayoutIds.list_complex_small : LayoutIds.list_complex, ViewIds.list_complex_title, ViewIds.list_complex_caption, ViewIds.list_complex_icon,
				0, true, LibrarySettings.libraryTextSize, true, false  );
		libraryAdapter = complexTitleListAdapter;

		allSongsList.setAdapter( complexTitleListAdapter );
		libraryAlphabet.setItems( complexTitleListAdapter.items, true, true );
	}

	/**
	 * Renames only the first selected group and reloads the group list, keeping its scroll
	 * position, once the dialog finishes.
	 */
	protected void promptRenameGroup()
	{
		if( selectedGroups.size() == 0 )
			return;

		final SongList curGroup = selectedGroups.get( 0 );
		GroupDialogs.renameGroup( activity, appContext.database, curGroup, getGroupTypeName(), () -> reloadListView(true) );
	}

	/**
	 * Starts SaveGroupTask in the background; returning from this method does not mean the save is
	 * done.
	 */
	protected void saveGroup()
	{
		final Activity curActivity = activity;
		if( curActivity == null )
			return;

		// do the save in a background task
		SaveGroupTask saveTask = new SaveGroupTask( this, curActivity );
		saveTask.execute( new Void[0] );
	}

	/**
	 * Drag reordering is turned on only for manual order (sortOrder 0), and turned off when no
	 * group is open.
	 */
	protected void updateSortState()
	{
		SongList curGroup = currentGroup;

		if( songAdapter != null )
			songAdapter.setEditMode(  curGroup != null && curGroup.sortOrder == 0 );
	}

	/**
	 * Turns on drag support: touches on the library list go to gestureDetector, and a single drag
	 * listener on both lists tracks the row under the pointer in the song list and handles drops
	 * there. Needs allSongsList and groupSongList, so it runs at the end of bindViews.
	 */
	protected void setupDragListeners()
	{
		dragEnabled = true;
		int scaledTouchSlop = ViewConfiguration.get( allSongsList.getContext() ).getScaledTouchSlop();
		touchSlop = scaledTouchSlop;
		gestureDetector = new GestureDetector( activity, gestureListener );

		// Returns false so the ListView still handles the touch itself for scrolling, clicks and
		// long presses.
		allSongsList.setOnTouchListener( (view, motionEvent) -> {
            gestureDetector.onTouchEvent( motionEvent );
            if( motionEvent.getAction() == MotionEvent.ACTION_CANCEL )
                dragging = false;

            return false;
        } );

		View.OnDragListener sendGroupListener = (view, dragEvent) -> {
            int pos;

            switch( dragEvent.getAction() )
            {
                // A view must answer true to DRAG_STARTED to receive the later events of the same
                // drag.
                case DragEvent.ACTION_DRAG_STARTED:
                    dragging = true;
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    break;

                // Leaving the song list clears the highlighted row, so a drop outside it appends
                // instead of inserting.
                case DragEvent.ACTION_DRAG_EXITED:
                    if( view == groupSongList && pendingPosition >= 0 )
                    {
                        pendingPosition = -1;
                        if( songAdapter != null )
                        {
                            songAdapter.setHighlightPosition( -1 );
                            songAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            removableAdapter.setSelectedPosition( -1 );
                            removableAdapter.notifyDataSetChanged();
                        }
                    }

                    dragging = false;
                    return true;

                // Drops are accepted only on the song list; the clip's first item carries the
                // dragged song.
                case DragEvent.ACTION_DROP:
                    if( view == groupSongList )
                    {
                        ClipData data = dragEvent.getClipData();
                        ClipData.Item item = data.getItemAt( 0 );
                        handleDroppedItem( item );
                        return true;
                    }

                    return false;

                // Clears any leftover highlight whichever view ended the drag.
                case DragEvent.ACTION_DRAG_ENDED:
                    if( pendingPosition >= 0 )
                    {
                        pendingPosition = -1;
                        if( songAdapter != null )
                        {
                            songAdapter.setHighlightPosition( -1 );
                            songAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            removableAdapter.setSelectedPosition( -1 );
                            removableAdapter.notifyDataSetChanged();
                        }
                    }

                    dragging = false;
                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:
                    if( view == groupSongList )
                    {
                        int x = ( int ) dragEvent.getX();
                        int y = ( int ) dragEvent.getY();
                        // pointToPosition gives -1 between or below rows, which makes the drop
                        // append; the adapter is only refreshed when the row under the pointer
                        // changes.
                        pos = groupSongList.pointToPosition( x, y );
                        if( pos != pendingPosition )
                        {
                            pendingPosition = pos;
                            if( songAdapter != null )
                            {
                                songAdapter.setHighlightPosition( pos );
                                songAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                removableAdapter.setSelectedPosition( pos );
                                removableAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                default:
                    return false;
            }

            // Reached only from DRAG_ENTERED, which breaks out of the switch.
            return true;
        };

		allSongsList.setOnDragListener(sendGroupListener);
		groupSongList.setOnDragListener(sendGroupListener);
	}

	/**
	 * True for every group kind except setlists.
	 */
	protected boolean isGroupMode()
	{
		return groupType != 0;
	}

	/**
	 * Opens the sort dialog for the open group; the callback only updates the header and reloads
	 * when the order or direction really changed.
	 */
	protected void showSortOptions()
	{
		final SongList curGroup = currentGroup;
		SortGroupDialog dlg = new SortGroupDialog( activity, curGroup.sortOrder, curGroup.ascending,
				(order, ascending) -> {
                    if (order != curGroup.sortOrder || ascending != curGroup.ascending) {
                        curGroup.sortOrder = order;
                        curGroup.ascending = ascending;
                        updateSortHeader(curGroup);
                        reloadListView(false);
                    }
                }, ResourceIds.group_sort_options );

		dlg.show();
	}

	/**
	 * Voice search for songs to add: needs a group open and asks the package manager whether any
	 * activity handles speech recognition. When none does, it also hides the voice button in the
	 * filter panel.
	 */
	public void startSpeechSearch()
	{
		if( activity == null )
			return;

		if( currentGroup == null )
		{
			AppUtils.showToast( activity, activity.getString( StringResourceIds.sel_set_first ), Toast.LENGTH_SHORT );
			return;
		}

		// see if speech recognition is available
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0)
			launchVoiceRecognizer();
		else
		{
			AppUtils.showToast(activity, activity.getString(StringResourceIds.no_voice_rec), Toast.LENGTH_LONG);
			filterController.hideVoiceButton();
		}
	}

	/**
	 * Updates only the highlighted flags of library rows from group membership, keyed by song
	 * index, without rebuilding the adapter. If the group's songs change during the scan, it
	 * schedules another pass 500 ms later and still applies the set collected so far.
	 */
	protected void syncCheckedSongs()
	{
		SparseBooleanArray checkedSongs = new SparseBooleanArray();
		SongList curGroup = currentGroup;
		
		try
		{
			if( curGroup != null )
			{
				for( Song curSong : curGroup.songs )
				{
					checkedSongs.put(curSong.index, true);
				}
			}
		}
		catch( ConcurrentModificationException ex )
		{
			allSongsList.postDelayed(this::syncCheckedSongs, 500);
		}
		
		// The cast relies on refreshLibraryList having installed a ComplexTitleListAdapter.
		ComplexTitleListAdapter adapter = (ComplexTitleListAdapter) allSongsList.getAdapter();
		if( adapter != null )
		{
			int count = adapter.items.size();
			
			for( int i = 0; i < count; i++ )
			{
				SongEntry entry = adapter.items.get( i );
				if( entry instanceof HighlightListItem )
				{
					HighlightListItem highlight = (HighlightListItem)entry;
					Song song = (Song)highlight.song;
					// A SparseBooleanArray answers false for an index it does not hold, so songs
					// outside the group lose their highlight.
					highlight.highlighted = checkedSongs.get(song.index);
				}
			}
			
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the sort item's label and icon for sort orders 0 to 4 and leaves it unchanged for any
	 * other value. The reshuffle and save-order items are shown only for shuffled order (2). Needs
	 * initActionItems to have run.
	 */
	protected void updateSortHeader( SongList group)
	{
		Resources res = activity.getResources();
		switch (group.sortOrder)
		{
			case 0:
				sortItem.setLabel( res.getString( StringResourceIds.sort_manual ) );
				sortItem.setIcon( res.getDrawable( DrawableIds.sort_manual ) );
				break;

			case 2:
				sortItem.setLabel( res.getString( StringResourceIds.sort_shuffle ) );
				sortItem.setIcon( res.getDrawable( DrawableIds.sort_shuffle ) );
				break;

			case 1:
				sortItem.setLabel( res.getString( StringResourceIds.sort_az ) );
				sortItem.setIcon( null );
				break;

			case 3:
				sortItem.setLabel( res.getString( StringResourceIds.sort_date_created ) );
				sortItem.setIcon( null );
				break;

			case 4:
				sortItem.setLabel( res.getString( StringResourceIds.sort_date_modified ) );
				sortItem.setIcon( null );
				break;
		}
		
		updateSortState();

		if( group.sortOrder == 2 )
		{
			this.reshuffleItem.show();
			this.saveOrderItem.show();
		}
		else
		{
			this.reshuffleItem.hide();
			this.saveOrderItem.hide();
		}

		// refresh the menu holding the shuffle items
		this.reshuffleItem.getOwner().refreshMenu();
	}

	/**
	 * Offers to copy the first selected group under a new name that the dialog pre-fills with the
	 * current one; CopyGroupNameCallback does the work.
	 */
	protected void showCopyGroupDialog()
	{
		if( activity == null || selectedGroups.size() == 0 )
			return;

		final SongList curGroup = selectedGroups.get( 0 );
		final Activity curActivity = activity;
		String label = getGroupTypeName();
		NameDialog dialog = new NameDialog( curActivity, curGroup.toString(), label, false, true );
		dialog.setOkListener( new CopyGroupNameCallback( this, curGroup, curActivity, label ) );

		dialog.show();
	}

	/**
	 * The groupType numbers map 0 setlist, 1 collection, 2 artist, 3 album/book, 4 genre, 5 key, 6
	 * source, 7 custom, 8 composer, 9 signature and 10 year. selectGroupAt, getGroupTypeName,
	 * getGroupSource, createGroup and removeGroupFromLibrary use the same mapping and must
	 * stay in step with this one.
	 */
	protected TableInfo getGroupType()
	{
		if( groupType == 3 )
			return Book.schema;
		else if( groupType == 2 )
			return Artist.schema;
		else if( groupType == 8 )
			return Composer.schema;
		else if( groupType == 7 )
			return CustomGroup.schema;
		else if( groupType == 4 )
			return Genre.schema;
		else if( groupType == 5 )
			return Key.columns;
		else if( groupType == 9 )
			return Signature.signatureTable;
		else if( groupType == 6 )
			return SourceList.typeInfo;
		else if( groupType == 10 )
			return Year.schema;
		else if( groupType == 1 )
			return Collection.schema;
		else if( groupType == 0 )
			return Setlist.setlistTable;

		return null;
	}

	protected int getGroupTypeId()
	{
		return groupType;
	}

	/**
	 * Removes the song shown at list row pos. The row goes through mapPositionToIndex, whose -1
	 * result for an unmapped row is caught by the bounds check, and the method returns whether a
	 * song was removed.
	 */
	public boolean removeSongAt( int pos )
	{
		final Activity act = activity;
		if( currentGroup == null || pos < 0 || act == null )
			return false;

		int songIndex = mapPositionToIndex( pos );
		if( songIndex < 0 || songIndex >= currentGroup.songs.size() )
			return false;

		Song song = currentGroup.songs.get( songIndex );
		if( song != null )
		{
			removeSongIndex( songIndex );
			return true;
		}

		return false;
	}

	/**
	 * songIndex is an index into currentGroup.songs, not a list row.
	 */
	private void removeSongIndex( int songIndex )
	{
		currentGroup.removeSongAt( songIndex );
		reloadListView( true );
		updateDurationLabel();
		dirty = true;
	}

	/**
	 * Finds the first list row whose entry holds this exact Song object, or -1; in a setlist with
	 * duplicates it finds the first copy.
	 */
	private int findGroupRow( Song song )
	{
		ListAdapter adapter = groupSongList.getAdapter();
		for( int i = 0, end = adapter.getCount(); i < end; i++ )
		{
			Object item = adapter.getItem( i );
			if( item instanceof SongEntry && ((SongEntry) item).getSong() == song )
				return i;
		}
		return -1;
	}

	/**
	 * pos indexes the database list for this group kind, the same list getGroupSource returns; for
	 * an unmapped kind nothing is shown.
	 */
	public void selectGroupAt( int pos )
	{
		SongList selectedGroup = null;

		if( groupType == 3 )
			selectedGroup = appContext.database.books.get( pos );

		else if( groupType == 2 )
			selectedGroup = appContext.database.artists.get(pos);

		else if( groupType == 8 )
			selectedGroup = appContext.database.composers.get(pos);

		else if( groupType == 7 )
			selectedGroup = appContext.database.customGroups.get(pos);

		else if( groupType == 4 )
			selectedGroup = appContext.database.genres.get(pos);

		else if( groupType == 5 )
			selectedGroup = appContext.database.keys.get(pos);

		else if( groupType == 9 )
			selectedGroup = appContext.database.signatures.get(pos);

		else if( groupType == 6 )
			selectedGroup = appContext.database.sourceTypes.get(pos);

		else if( groupType == 10 )
			selectedGroup = appContext.database.years.get(pos);

		else if( groupType == 1 )
			selectedGroup = appContext.database.collections.get(pos);
		else if( groupType == 0 )
			selectedGroup = appContext.database.setlists.get( pos );

		// show the group
		if( selectedGroup != null )
			showGroup( selectedGroup );
	}

	/**
	 * Kinds 3, 2, 8 and 10 use the label resource with "by" in its id; every other kind uses the
	 * plain songs label.
	 */
	protected int getSongsLabelRes()
	{
		if( groupType == 3 || groupType == 2  || groupType == 8 || groupType == 10 )
			return StringResourceIds.group_songs_by_label;

		return StringResourceIds.group_songs_label;
	}

	/**
	 * Custom groups (7) use the name set in library settings; every other mapped kind uses a
	 * string resource, and an unmapped kind returns null.
	 */
	public String getGroupTypeName()
	{
		if( groupType == 3 )
			return activity.getString( StringResourceIds.album	);

		else if( groupType == 2 )
			return activity.getString( StringResourceIds.artist	);

		else if( groupType == 8 )
			return activity.getString( StringResourceIds.composer	);

		else if( groupType == 7 )
			return LibrarySettings.customGroupName;

		else if( groupType == 4 )
			return activity.getString( StringResourceIds.genre	);

		else if( groupType == 5 )
			return activity.getString( StringResourceIds.key );

		else if( groupType == 9 )
			return activity.getString( StringResourceIds.sig );

		else if( groupType == 6 )
			return activity.getString( StringResourceIds.source );

		else if( groupType == 10 )
			return activity.getString( StringResourceIds.year );

		else if( groupType == 1 )
			return activity.getString( StringResourceIds.collection	);

		else if( groupType == 0 )
			return activity.getString( StringResourceIds.setlist );

		return null;
	}

	/**
	 * Walks the library list from lastEditedIndex and wraps around, skipping section headers and
	 * the song just edited. When lastEditedIndex is no row (editSong found none) or no other song
	 * exists, it returns null; the latter also resets it to -1.
	 */
	public Song findNextSong()
	{
		if( currentGroup != null && libraryAdapter != null && lastEditedIndex >= 0 && lastEditedIndex < libraryAdapter.items.size() )
		{
			SongEntry cur = libraryAdapter.items.get( lastEditedIndex );
			if( cur == null || cur.song == null )
				return null;

			Song curSong = (Song) cur.song;
			int count = libraryAdapter.items.size();
			Sortable sorted;

			// post-search
			for( int i = lastEditedIndex + 1; i < count; i++ )
			{
				sorted = libraryAdapter.items.get( i ).song;
				if( sorted != null && sorted != curSong )
				{
					lastEditedIndex = i;
					return (Song) sorted;
				}
			}

			// continue pre-search
			for( int i = 0; i < lastEditedIndex; i++ )
			{
				sorted = libraryAdapter.items.get( i ).song;
				if( sorted != null && sorted != curSong )
				{
					lastEditedIndex = i;
					return (Song) sorted;
				}
			}

			lastEditedIndex = -1;
		}

		return null;
	}

	/**
	 * Hook returning the list the date-ordered populate methods show.
	 */
	protected ArrayList<Song> getGroupSongs()
	{
		return currentGroup.songs;
	}

	/**
	 * The add-all button asks for confirmation, naming the visible library song count and the
	 * group, then calls addAllSongs; it does nothing until a group is open and the library list
	 * has an adapter.
	 */
	@Override
	public void onClick( View view )
	{
		if( view == addAllButton && activity != null && currentGroup != null && allSongsList!=null && allSongsList.getAdapter()!=null )
		{
			AppUtils.showOkCancelDialog( activity, activity.getString( StringResourceIds.confirm_add_all,
					((SectionedListAdapter)allSongsList.getAdapter()).getTotalCount(), currentGroup.toString() ), (dialog, which) -> addAllSongs(), null );
		}
	}

	/**
	 * Enter in the search box adds the first song of the filtered library list. A hardware Enter
	 * arrives with an event and IME_NULL, where only the key-down counts and the key-up is
	 * consumed. A soft keyboard sends DONE or NEXT with a null event.
	 */
	@Override
	public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
	{
		// keyboard search
		if( event != null )
		{
			if (actionId != EditorInfo.IME_NULL)
				return false;

			// only react to the key press, not the release
			if( event.getAction() != KeyEvent.ACTION_DOWN )
				return true;
		}
		else
		if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_NEXT )
			return false;

		// add the top song to the group songs
		if( libraryAdapter != null && libraryAdapter.getCount() > 0 )
		{
			ComplexTitleListAdapter adapter = (ComplexTitleListAdapter) allSongsList.getAdapter();
			SongEntry t = adapter.getItemAt(0);
			int index = 0;
			// Skips section header rows, which hold no song: if row 0 is the header "A" and row 1
			// a song, row 1 is added.
			while( t != null && t.song == null )
			{
				t = adapter.getItemAt( ++index );
			}
			if( t != null)
			{
				addSong((Song) t.song);
				syncCheckedSongs();
			}
		}

		return true;
	}

	/**
	 * A tap on a library row adds that song, or removes it again for kinds without duplicates, and
	 * then refreshes the highlights. In two-pane mode a tap on the group list opens that group.
	 */
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int pos, long id )
	{
		if( parent == allSongsList )
		{
			if( addSongAtPosition(pos) )
				syncCheckedSongs();
		}
		else if( twoPane && parent == groupListView )
		{
			SongList group = (SongList) getListItem(groupListView, null, pos);
			if( group != null )
				showGroup(group);
		}
	}

	/**
	 * True when the song order comes from sorting or shuffling rather than manual placement.
	 */
	public boolean hasAutoSort()
	{
		SongList group = currentGroup;
		return group != null && group.sortOrder != 0;
	}

	/**
	 * Handles the action bar items. It returns true only for sort, reshuffle and save order; the
	 * other handled items still return false.
	 */
	@Override
	public boolean filterItem( ActionBarItem item )
	{
		final int id = item.getId();

		if( id == ViewIds.create_setlist_item )
		{
			showCreateSetlistDialog();
		}
		else if( id == ViewIds.clear_all_songs_item )
		{
			confirmClearAll();
		}
		else if( id == ViewIds.ab_add_group)
		{
			showAddGroupDialog();
		}
		else if( id == ViewIds.ab_toggle_filters)
		{
			toggleFilters(true);
		}
		else if( id == ViewIds.ab_cancel )
		{
			// In two-pane mode cancel first closes an open group, without the unsaved-changes
			// prompt; otherwise it finishes the activity.
			if( twoPane )
			{
				// exit the song list first
				if( currentGroup != null )
					closeEditor( true );
				else
					// get out of editor
					activity.finish();
			}
			else
				activity.finish();
		}
		else if( id == ViewIds.ab_save )
		{
			saveGroup();
		}
		else if( id == ViewIds.ab_sort )
		{
			showSortOptions();
			return true;
		}
		else if( id == ViewIds.rename_item )
		{
			// After a rename, the new title and modifiedTime are copied back to originalGroup when
			// the name changed, and pendingRefresh makes the group list rebuild when the editor
			// closes.
			GroupDialogs.renameGroup( activity, appContext.database, currentGroup, getGroupTypeName(), () -> {
                // if name changed, update the label
                if( !currentGroup.toString().equals( originalGroup.toString() ) )
                {
                    originalGroup.setTitle( currentGroup.toString() );
                    originalGroup.modifiedTime = currentGroup.modifiedTime;
                }

                if( songListLabel != null && currentGroup != null )
                    songListLabel.setText( activity.getString( getSongsLabelRes(),
                            currentGroup.toString() ) );

                reloadListView( true );
				pendingRefresh = true;
            } );
		}
		else if( id == ViewIds.ab_create_placeholder )
		{
			promptCreatePlaceholder();
		}
		else if( id == ViewIds.ab_reshuffle )
		{
			// A new shuffle marks the group changed, although only shuffledSongs is replaced.
			dirty = true;
			SongList curGroup = currentGroup;
			if( curGroup != null )
				curGroup.shuffle();
			reloadListView( false );
			return true;
		}
		else if( id == ViewIds.ab_save_order )
		{
			final Activity curActivity = activity;
			// On confirm, the shuffled order replaces the stored order of songs, so it survives a
			// save; sortOrder stays at shuffle and the list is not reloaded.
			AppUtils.showOkCancelDialog( curActivity, curActivity.getString( StringResourceIds.group_confirm_order_save	),
					(dialog, which) -> {
                        SongList curGroup = currentGroup;
                        if (curGroup != null) {
                            dirty = true;

                            curGroup.songs.clear();
                            curGroup.songs.addAll(curGroup.shuffledSongs);
                        }
                    }, null	);
			return true;
		}

		return false;
	}

	/**
	 * Called with the action bar menu: inflates the editor items into it and caches them through
	 * initActionItems.
	 */
	@Override
	public boolean filterMenu( ActionMenu menu )
	{
		menu.inflate( MenuResources.ab_library_group_editor_menu );
		actionMenu = menu;

		initActionItems();
		return true;
	}

	/**
	 * Asks for a name and creates a locked placeholder song holding one PdfHandle built from fixed
	 * arguments. The song is registered through copySong, and the object that call returns is the
	 * one added to the group. The library list is refreshed first so the new song appears there
	 * and can be highlighted.
	 */
	public void promptCreatePlaceholder()
	{
		final Activity curActivity = activity;
		if( curActivity == null )
			return;

		PositionDialog pd = new PositionDialog( curActivity, curActivity.getString( StringResourceIds.create_placeholder_title), (name,ignore) -> {
		Song placeholder = new Song();
		placeholder.title = name;
		placeholder.addSong( new PdfHandle( "", -1, 5, "1-1", 0L, 0L ), false );
		placeholder.locked = true;
		placeholder = appContext.database.copySong(placeholder);
		refreshLibraryList();

		if( addSong( placeholder ) )
			syncCheckedSongs();

		dirty = true;
	}	);

		pd.show();
	}

	/**
	 * Closes the open group with animation and without asking about unsaved changes.
	 */
	public void goBack()
	{
		closeEditor( true );
	}

	public void updateContextMenu()
	{
		// The selection count starts at the number of selected rows. Edit song is enabled for
		// exactly one selection, and batch edit for more than one.
		selectedCount = ((SelectableListAdapter) (currentGroup != null ? allSongsList : groupListView).getAdapter()).getSelectedItems().size();

		// update the title of the action bar
		actionBarHost.setTitle(String.valueOf( selectedCount ) );

		SongList group = currentGroup;
		if( group != null )
		{
			ArrayList<SongEntry> selectedItems = ((ComplexTitleListAdapter)allSongsList.getAdapter()).getSelectedItems();

			// collect which songs were selected
			selectedSongs.clear();
			Sortable s;
			for( SongEntry curItem : selectedItems)
			{
				if((s = curItem.song) != null )
					selectedSongs.add( (Song) s );
			}

			// enable or disable specific buttons
			contextMenu.findItem( ViewIds.ab_edit_song).setEnabled( selectedCount == 1 );
			contextMenu.findItem( ViewIds.ab_edit_songs).setEnabled( selectedCount > 1 );
		}
		else
		{
			ArrayList<SongEntry> selectedItems = ((SelectableListAdapter) groupListView.getAdapter()).getSelectedItems();

			// collect which groups were selected
			selectedGroups.clear();
			Sortable s;
			for( SongEntry curItem : selectedItems)
			{
				if((s = curItem.song) != null )
					selectedGroups.add( (SongList) s );
			}

			// enable or disable specific buttons
			contextMenu.findItem( ViewIds.ab_rename_group).setEnabled( selectedCount == 1 );
			contextMenu.findItem( ViewIds.ab_copy_group).setEnabled( selectedCount == 1 );
		}

		actionBarHost.refreshMenu();
    }

	/**
	 * Leaves edit mode: clears both group references, restores the tabs and hides the group items.
	 * If a rename happened, the group list is rebuilt; in single-pane mode groupListView is null,
	 * so that reload does nothing.
	 */
	public void resetEditorState()
	{
		editMode = false;
		originalGroup = null;
		currentGroup = null;
		actionBarHost.expandTabs();
		updateSortState();

		// hide the group action items
		if( sortItem != null )
		{
			sortItem.hide();
			saveItem.hide();
			reshuffleItem.hide();
			saveOrderItem.hide();
		}

		actionBarHost.refreshMenu();
		if( pendingRefresh )
			reloadListView(true);

		pendingRefresh = false;
	}

	/**
	 * Shows save and sort and updates the sort header when initActionItems has run; needs
	 * currentGroup set, since updateSortHeader reads its sortOrder.
	 */
	public void enterEditMode()
	{
		editMode = true;
		actionBarHost.collapseTitle();

		// show the group action items
		if( sortItem != null )
		{
			// show save option
			saveItem.show();

			// show sort option
			sortItem.show();

			// update header
			updateSortHeader( currentGroup );
		}

		actionBarHost.refreshMenu();
	}

	/**
	 * Wires every view and listener of the editor to the inflated layout. Only the first call has
	 * any effect, because actionBarHost is set at its start. In single-pane mode it also restores
	 * the filter state and enables the group items, so initActionItems must already have run.
	 */
	public void bindViews( View view, ActionBarManager _actionBarHost )
	{
		if( this.actionBarHost != null )
			return;

		this.actionBarHost = _actionBarHost;
		appContext = (CoreApplication) activity.getApplicationContext();
		rootView = view;

		//animation
		if( twoPane )
		{
			viewFlipper = (ViewSwitcher) rootView.findViewById(ViewIds.groupFlipper);
			inFromLeftAnim = AnimationUtils.loadAnimation(activity, AnimRes.in_from_left);
			inFromRightAnim = AnimationUtils.loadAnimation(activity,AnimRes.in_from_right);
			outToLeftAnim = AnimationUtils.loadAnimation(activity,AnimRes.out_to_left);
			outToRightAnim = AnimationUtils.loadAnimation( activity, AnimRes.out_to_right);
			viewFlipper.setInAnimation(inFromRightAnim);
			viewFlipper.setOutAnimation(outToLeftAnim);
		}

		// filter controls
		filtersContent = rootView.findViewById(ViewIds.filters_content);
		filtersContent.setVisibility(View.GONE);

		//list of groups
		if( twoPane )
		{
			groupListView = (ListView) rootView.findViewById(ViewIds.groupListView);
			groupAlphabet = new AlphabetListHandler( (ListView) rootView.findViewById(ViewIds.alphabetView), null,
					new GroupAlphabetListener( this ), false );
		}

		//list of songs in set
		groupSongList = (DragSortListView) rootView.findViewById(ViewIds.groupSongList);

		// button for adding all songs
		addAllButton = (ImageButton) rootView.findViewById( ViewIds.btnAddAll);
		addAllButton.setOnClickListener( this );

		//all songs flipped list
		allSongsList = (ListView) rootView.findViewById(ViewIds.allSongsList);

		// The library alphabet index is created in both modes, while the group alphabet exists
		// only in two-pane mode.
		libraryAlphabet = new AlphabetListHandler( (ListView) rootView.findViewById( ViewIds.libraryAlphabetView ), null,
				new LibraryAlphabetListener(this), false );
		if( twoPane )
			groupListView.setOnItemClickListener( this );
		allSongsList.setOnItemClickListener( this );

		// move the alphabet list to the left side
		if( LibrarySettings.leftHandAlphabetList && twoPane )
		{
			LinearLayout root = (LinearLayout) rootView.findViewById(ViewIds.selectGroupLayout);
			root.removeView(groupAlphabet.getListView());
			root.addView(groupAlphabet.getListView(), 0);
		}

		// set up the filter UI
		songListLabel = (TextView) rootView.findViewById( ViewIds.songListLabel);
		filterController = new SearchFilterPanel( appContext, activity, appContext.primaryList,
				appContext.secondaryList );
		filterController.initialize( activity, rootView );
		filterController.setListener( new EditorEventListener( this ) );

		// A removal in the song list gives a list row, which removeSongAt maps back to a song
		// index.
		groupSongList.setRemoveListener(pos -> {
			if( removeSongAt( pos ) )
				syncCheckedSongs();
		});
		groupSongList.setDropListener(this);

		DragSortListView dslv = groupSongList;
		DragSortController controller = new DragSortController( dslv );
		dslv.setFloatViewManager( controller );

		// setup listeners
		allSongsList.setOnItemLongClickListener( (av, clickedView, pos, rowId) -> {

            if (!dragging)
                onLibrarySongLongPress(pos);
            return true;
        } );

		Resources res = activity.getResources();
		float density = res.getDisplayMetrics().density;
		// At density 2.0 this gives 70 px for dragSlopPx and 40 px for swipeThresholdPx.
		dragSlopPx = density * 35;
		swipeThresholdPx = density * 20;

		// setup additional listeners for the two pane
		if( twoPane )
		{
			groupListView.setOnItemLongClickListener( (av, clickedView, pos, rowId) -> {
				onGroupSongLongPress(pos);
				return true;
			} );

			groupGestureDetector = new GestureDetector( activity, new FlingGestureListener( groupListView ) );
			groupListView.setOnTouchListener( (touchedView,motionEvent) -> groupGestureDetector .onTouchEvent(motionEvent));
		}

		// For kinds other than setlists, the long-press listener is replaced by one that ignores
		// the dragging flag.
		if( getGroupTypeId() != 0 )
		{
			allSongsList.setOnItemLongClickListener((av, clickedView, pos, rowId) -> {
				onLibrarySongLongPress(pos);
				return true;
			} );
		}

		// minimum fling velocity, 120 density independent pixels
		double threshold = res.getDisplayMetrics().densityDpi * 120.0F / 160.0F;
		flingThreshold = (int) (threshold + 0.5);

		setupDragListeners();

		// setup the listener for the keyboard search on phones
		filterController.getSearchEditText().setOnEditorActionListener( this );

		if( twoPane == false )
		{
			// update the library list for the filters
			if( appContext != null && appContext.viewController != null && appContext.viewController.isFilterEmpty() == false )
			{
				if( filterController != null )
					filterController.copyFilterFrom( appContext.viewController, false );

				refreshLibraryList();
			}
			// With no active filter the saved show_filters preference is restored; with a filter
			// active the panel is always shown. toggleFilters(false) flips the panel without
			// writing the preference.
			if( filterController != null && filterController.isFilterEmpty() )
			{
				SharedPreferences settings = activity.getSharedPreferences( "group_editor", Context.MODE_PRIVATE );
				boolean showFilters = settings.getBoolean("show_filters", false);
				if( showFilters != filtersVisible )
					toggleFilters(false);
			}
			else
			{
				if( filtersVisible == false )
					toggleFilters(false);
			}

			// show the action items
			saveItem.setEnabled(true);
			sortItem.setEnabled(true);
			reshuffleItem.setEnabled(true);
			saveOrderItem.setEnabled(true);
		}

		if( groupType == 0 )
		{
			durationLabel = (TextView)rootView.findViewById(ViewIds.totalDurationLabel);
			durationLabel.setVisibility(View.VISIBLE);
			durationLabelText = activity.getString(StringResourceIds.durationLabel);
		}
	}

	/**
	 * Inflates the editor items into a new child menu attached to the given one and keeps the
	 * outer menu for initActionItems to search.
	 */
	public void initActionMenu( final ActionMenu menu )
	{
		final ActionMenu libraryMenu = new ActionMenu( menu.getRoot(), activity );
		libraryMenu.inflate(MenuResources.ab_library_group_editor_menu );
		menu.addMenu( libraryMenu );
		actionMenu = menu;

		initActionItems();
	}

	/**
	 * Opens a group for editing, with group.copy() as the working object, and flips to the song
	 * pane in two-pane mode. enterEditMode must come before reloadListView because editMode makes
	 * the reload fill the song list instead of the group list.
	 */
	public void showGroup( SongList group )
	{
		originalGroup = group;
		currentGroup = group.copy();

		// now flip
		if( viewFlipper != null )
		{
			viewFlipper.setInAnimation( inFromRightAnim );
			viewFlipper.setOutAnimation( outToLeftAnim );
			viewFlipper.showNext();

		}

		updateSortState();

		addGroupItem.setEnabled(false);
		clearAllSongsItem.setEnabled(true);
		// Creating a setlist from the group is offered only for kinds other than setlists.
		createSetlistItem.setEnabled(isGroupMode());
		renameItem.setEnabled(true);
		createPlaceholderItem.setEnabled(true);
		filtersItem.setEnabled(true);

		lastGroup = group;

		// update the label
		if( songListLabel != null )
			songListLabel.setText( activity.getString( getSongsLabelRes(), group.toString() ) );

		// update the items
		enterEditMode();
		reloadListView( false );
		// Rebuilt after the songs so the library rows show which songs are already in the group.
		refreshLibraryList();

		if( groupType == 0 )
		{
			updateDurationLabel();
		}
	}

	/**
	 * Asks for the name of a setlist to create from the open group, with a message naming its kind
	 * and title; CreateSetlistNameCallback receives the result.
	 */
	protected void showCreateSetlistDialog()
	{
		final Activity curActivity = activity;
		if( curActivity == null )
			return;

		String label = curActivity.getString( StringResourceIds.setlist );
		NameDialog dialog = new NameDialog( curActivity, "", label, false, false );
		dialog.setCancelListener( new CreateSetlistNameCallback( this, curActivity, label ) );
		dialog.setMessage( activity.getString( StringResourceIds.create_setlist_message, getGroupTypeName(), currentGroup.toString() ) );
		dialog.show();
	}

	protected void onLibrarySongLongPress( int position )
	{
		actionBarHost.enterCab(new SongActionModeCallback( this, position ));
	}

	/**
	 * Opens the song editor on the library song after the last edited one, using findNextSong, and
	 * returns results with request code 101. Native image memory is released first to leave room
	 * for the editor.
	 */
	protected void openSongEditor()
	{
		final Activity curActivity = activity;
		if( curActivity == null )
			return;

		Song song = findNextSong();
		if( song == null )
			return;

		// release the image caches so that the editor has more memory to work with
		appContext.layoutEngine.releaseNativeMemory();

		Intent startEditor = new Intent( activity, SongEditorActivity.class );
		appContext.selectedIndex = appContext.database.songs.indexOf( song );
		startEditor.putExtra( "com.quabevel.mobilesheetspro.SongId", song.index );
		curActivity.startActivityForResult( startEditor, 101 );
	}

	protected void showAddGroupDialog()
	{
		final Activity curActivity = activity;
		if( curActivity == null )
			return;

		String label = getGroupTypeName();
		NameDialog dialog = new NameDialog( curActivity, "", label, false, false );
		dialog.setCancelListener( new AddGroupNameCallback( this, curActivity, label ) );

		dialog.show();
	}

	/**
	 * Editing a single song uses the first entry of selectedSongs; batch edit passes all of them.
	 */
	protected void handleEditAction( int action )
	{
		if( action == ViewIds.ab_edit_song)
			editSong( selectedSongs.get( 0 ) );
		else if( action == ViewIds.ab_edit_songs)
			batchEditSongs( selectedSongs );
	}

	/**
	 * Returns the database list of groups for this kind, or null for an unmapped kind;
	 * selectGroupAt indexes the same lists.
	 */
	protected List<? extends SongList> getGroupSource()
	{
		if( groupType == 3 )
			return appContext.database.books;

		else if( groupType == 2 )
			return appContext.database.artists;

		else if( groupType == 8 )
			return appContext.database.composers;

		else if( groupType == 7 )
			return appContext.database.customGroups;

		else if( groupType == 4 )
			return appContext.database.genres;

		else if( groupType == 5 )
			return appContext.database.keys;
		else if( groupType == 9 )
			return appContext.database.signatures;
		else if( groupType == 6 )
			return appContext.database.sourceTypes;
		else if( groupType == 10 )
			return appContext.database.years;
		else if( groupType == 1 )
			return appContext.database.collections;
		else if( groupType == 0 )
			return appContext.database.setlists;

		return null;
	}

	/**
	 * Rebuilds the visible list and returns its entry count. An open contextual action bar is
	 * closed first, because its selection refers to the old adapter. The first visible row is
	 * restored when asked, and the title shows the group and its count, for example "Gig (12)".
	 */
	public int reloadListView( boolean maintainPosition )
	{
		if( contextMenu != null )
			actionBarHost.closeCab();

		int firstPos = -1;
		lastSelection = -1;

		ListView curView = editMode == false ? groupListView : groupSongList;
		// In single-pane mode with no group open, groupListView is null and nothing is rebuilt.
		if( curView == null )
			return 0;

		// get the current position
		if( maintainPosition )
			firstPos = curView.getFirstVisiblePosition();
		songCount = 0;

		if( currentGroup == null)
		{
			songCount = populateLibraryList();
			actionBarHost.setTitle( "" );
			actionBarHost.setTitleVisible( false );
		}
		else
		{
			songCount = populateSongList();
			actionBarHost.setTitle( currentGroup.toString() + " (" + songCount + ")" );
			actionBarHost.setTitleVisible( true );
		}

		// reposition if necessary
		if( maintainPosition && firstPos >= 0 )
			curView.setSelectionFromTop(firstPos, 0);
		
		return songCount;
	}

	/**
	 * Bound in bindViews to long presses on the two-pane group list; opens the action bar with
	 * ActionModeCallback for that row.
	 */
	protected void onGroupSongLongPress( int position )
	{
		actionBarHost.enterCab( new ActionModeCallback( this, position ) );
	}

	protected int getMenuResId()
	{
		if( groupType == 0 )
			return MenuResources.ab_group_editor_setlist_menu;

		return MenuResources.ab_group_editor_menu;
	}

	public boolean hasGroupSelected()
	{
		return currentGroup != null;
	}

	/**
	 * Flips the filter panel and its menu label. It writes the new state to the group_editor
	 * preferences only when setVisibility is true, so restoring the saved state in bindViews does
	 * not rewrite it.
	 */
	public void toggleFilters( boolean setVisibility )
	{
		final Activity curActivity = activity;
		if( curActivity == null )
			return;

		filtersVisible = !filtersVisible;

		if( filtersContent != null )
			filtersContent.setVisibility( (filtersVisible==false) ? View.GONE : View.VISIBLE );

		if(filtersItem!=null)
			filtersItem.setLabel(filtersVisible ? activity.getString(StringResourceIds.ab_hide_filters) : activity.getString(StringResourceIds.ab_show_filters) );

		if( setVisibility )
		{
			SharedPreferences settings = curActivity.getSharedPreferences( "group_editor", Context.MODE_PRIVATE );
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean( "show_filters", filtersVisible );
			AppUtils.applyPreferences(editor);
		}
	}

	public boolean isSetlistMode()
	{ return groupType == 0; }

	/**
	 * Closes the open group and returns true, or returns false when none is open. It slides back
	 * with animation or switches instantly, disables the group items and resets editor state. It
	 * neither saves nor checks dirty.
	 */
	public boolean closeEditor( boolean animate )
	{
		if( currentGroup != null )
		{
			if( viewFlipper != null )
			{
				if( animate == true )
				{
					viewFlipper.setInAnimation(inFromLeftAnim);
					viewFlipper.setOutAnimation(outToRightAnim);
				}
				else
				{
					viewFlipper.setInAnimation(null);
					viewFlipper.setOutAnimation(null);
				}
				viewFlipper.showPrevious();
			}
			actionBarHost.setTitle("");

			if(addGroupItem!=null)
			{
				addGroupItem.setEnabled(true);
				clearAllSongsItem.setEnabled(false);
				createSetlistItem.setEnabled(false);
				filtersItem.setEnabled(false);
				renameItem.setEnabled(false);
				createPlaceholderItem.setEnabled(false);
			}

			resetEditorState();

			return true;
		}

		return false;
	}

	/**
	 * Runs a contextual action on the selected groups. Setlist-only actions (export, load, print)
	 * come first and use the first selected setlist where one is needed. Rename, copy and delete
	 * then apply to every kind.
	 */
	protected void handleGroupAction( int action )
	{
		if( groupType == 0 )
		{
			Setlist curSetlist = (Setlist) selectedGroups.get(0);

			// An .mss export covers only the first selected setlist; the .msf export below
			// includes all of them.
			if( action == ViewIds.ab_export_mss_local || action == ViewIds.ab_export_mss_dropbox || action == ViewIds.ab_export_mss_drive || action == ViewIds.ab_export_mss_onedrive )
			{
				exportGroupFile(curSetlist, exportTargetFor(action) );
			}
			else if( action == ViewIds.ab_export_msf_local || action == ViewIds.ab_export_msf_dropbox || action == ViewIds.ab_export_msf_drive || action == ViewIds.ab_export_msf_onedrive )
			{
				// create the result
				ArrayList<Setlist> setlists = new ArrayList<>();
				for( SongList songList : selectedGroups )
				{
					setlists.add((Setlist) songList);
				}

				exportSetlists(setlists, exportTargetFor(action));
			}
			else if( action == ViewIds.ab_export_files_local || action == ViewIds.ab_export_files_dropbox || action == ViewIds.ab_export_files_drive || action == ViewIds.ab_export_files_onedrive )
			{
				// get a unique list of selected songs
				SparseBooleanArray addedSongs = new SparseBooleanArray();
				ArrayList<Song> songsToExport = new ArrayList<>();
				for( SongList selectedGroup : selectedGroups )
				{
					for( Song song : selectedGroup.songs )
					{
						if( addedSongs.get( song.index, false ) == false )
						{
							songsToExport.add( song );
							addedSongs.put( song.index, true );
						}
					}
				}

				// While groups are selected currentGroup is usually null, and exportSongs then
				// names a multi-song file by date.
				exportSongs( currentGroup, songsToExport, false, exportTargetFor(action) );
			}
			else if( action == ViewIds.ab_load_setlist_start )
			{
				final Activity curActivity = activity;
				Intent returnIntent = new Intent();
				// Returns the setlist's position in the database list to the calling activity and
				// finishes.
				returnIntent.putExtra( "com.quabevel.mobilesheetspro.SetlistToLoad", appContext.database.setlists.indexOf( curSetlist ) );
				curActivity.setResult( Activity.RESULT_OK, returnIntent );
				curActivity.finish();
			}
			else if( action == ViewIds.ab_load_setlist_last )
			{
				final Activity curActivity = activity;
				Intent returnIntent = new Intent();
				returnIntent.putExtra( "com.quabevel.mobilesheetspro.SetlistToLoad", appContext.database.setlists.indexOf( curSetlist ) );
				// Also sends the setlist's displayMode and sortMode fields under the song and page
				// keys.
				returnIntent.putExtra( "com.quabevel.mobilesheetspro.SongToLoad", curSetlist.displayMode);
				returnIntent.putExtra( "com.quabevel.mobilesheetspro.PageToLoad", curSetlist.sortMode);
				curActivity.setResult( Activity.RESULT_OK, returnIntent );
				curActivity.finish();
			}
            else if( action == ViewIds.ab_print )
            {
                // Printing concatenates the songs of all selected groups, keeping duplicates, into
                // one PDF named after the first group.
                ArrayList<Song> songsToPrint = new ArrayList<>();
                for( SongList s : selectedGroups )
                {
                    songsToPrint.addAll( s.songs );
                }

                if( songsToPrint.size() > 0 )
                {
                    // do the export in the background
                    new PdfExporter( activity, appContext.database, songsToPrint, selectedGroups.get( 0 ).toString() + ".pdf", appContext.annotationCache, true );
                }
            }
		}

		if( action == ViewIds.ab_rename_group )
		{
			promptRenameGroup();
		}
		else if( action == ViewIds.ab_copy_group )
		{
			showCopyGroupDialog();
		}
		else if( action == ViewIds.ab_delete_group )
		{
			if( selectedGroups.size() == 1 )
			{
				final SongList grp = selectedGroups.get( 0 );
				// Deletion from the library happens only in the confirmation callback; the group
				// list is then reloaded, keeping its scroll position.
				GroupDialogs.confirmDeleteGroup( activity, grp, getGroupTypeName(), () -> {
                    removeGroupFromLibrary(grp);
                    reloadListView(true);
                }, appContext.database );
			}
			else
			{
				GroupDialogs.confirmDeleteGroups( activity, selectedGroups, () -> {
					for( SongList grp : selectedGroups )
					{
						removeGroupFromLibrary( grp );
					}
					reloadListView( true );
				}, appContext.database );
			}
		}
	}

	/**
	 * Turns a row of the song list into an index in currentGroup.songs, or -1 when the row is past
	 * the cached order; needs a group open. With duplicates, indexOf gives the first copy.
	 */
	public int mapPositionToIndex( int pos )
	{
		final SongList curGroup = currentGroup;
		int sortOrder = curGroup.sortOrder;

		// sorted orders map through the cached sorted list
		if( sortOrder == 1 || sortOrder == 3 || sortOrder == 4 )
		{
			if( pos >= curGroup.sortedSongs.size() )
				return -1;
			return curGroup.songs.indexOf(curGroup.sortedSongs.get(pos));
		}
		else if( sortOrder == 2 )
		{
			if( pos >= curGroup.shuffledSongs.size() )
				return -1;

			// Descending shuffle reads the shuffled list from the end: with 5 songs row 0 maps to
			// shuffledSongs[4].
			if( curGroup.ascending )
				return curGroup.songs.indexOf(curGroup.shuffledSongs.get(pos));
			return curGroup.songs.indexOf(curGroup.shuffledSongs.get(curGroup.songs.size()-pos-1));
		}

		// Manual order: ascending rows match indices; descending with 5 songs maps row 0 to index
		// 4.
		return curGroup.ascending ? pos : (curGroup.songs.size()-pos-1);
	}

	/**
	 * Opens the song editor for one song with request code 101 and records its library row so
	 * findNextSong can continue from there.
	 */
	protected void editSong( Song song )
	{
		final Activity curActivity = activity;
		if( curActivity == null )
			return;

		// release the image caches so that the editor has more memory to work with
		SheetController layoutEngine = appContext.layoutEngine;
		if( layoutEngine != null )
			layoutEngine.releaseNativeMemory();

		Intent startEditor = new Intent( activity, SongEditorActivity.class );
		appContext.selectedIndex = appContext.database.songs.indexOf( song );
		lastEditedIndex = indexOfSongInList( song );

		startEditor.putExtra( "com.quabevel.mobilesheetspro.SongId", song.index );
		curActivity.startActivityForResult( startEditor, 101 );
	}

	/**
	 * Turns an export menu id into the target code 0, 1, 2 or 4 by its local, Dropbox, Drive or
	 * OneDrive variant; any other id gives 0, like local.
	 */
	protected int exportTargetFor(int selectedId )
	{
		if( selectedId == ViewIds.ab_export_msf_local || selectedId == ViewIds.ab_export_files_local || selectedId == ViewIds.ab_export_mss_local)
			return 0;
		if( selectedId == ViewIds.ab_export_msf_dropbox || selectedId == ViewIds.ab_export_files_dropbox || selectedId == ViewIds.ab_export_mss_dropbox)
			return 1;
		if( selectedId == ViewIds.ab_export_msf_drive || selectedId == ViewIds.ab_export_files_drive || selectedId == ViewIds.ab_export_mss_drive)
			return 2;
		if( selectedId == ViewIds.ab_export_msf_onedrive || selectedId == ViewIds.ab_export_files_onedrive || selectedId == ViewIds.ab_export_mss_onedrive)
			return 4;
		return 0;
	}

	/**
	 * Row of this exact Song object in libraryAdapter, or -1 when no group is open or the song is
	 * not listed.
	 */
	public int indexOfSongInList( Song song )
	{
		if( currentGroup != null && libraryAdapter != null)
		{
			int count = libraryAdapter.items.size();

			for( int i = 0; i < count; i++ )
			{
				if( libraryAdapter.items.get( i ).song == song )
					return i;
			}
		}

		return -1;
	}

	/**
	 * Drop callback of DragSortListView: ignores negative rows and drops onto the same row, and
	 * clamps a target past the end to the last row (10 rows, target 12 becomes 9).
	 */
	@Override
	public void drop( int from, int to )
	{
		if( from >= 0 && to >= 0 && from != to )
		{
			int maxSize = groupSongList.getCount() - 1;
			if( to > maxSize )
				to = maxSize;

			onItemMoved( from, to );
		}
	}

	/**
	 * Called when a row is checked or unchecked in the contextual action bar; updates
	 * selectedCount and the selection lists one step at a time instead of recounting. The action
	 * bar closes when the count drops to zero.
	 */
	public void onRowCheckChanged( ListView listView, SongEntry item, int position, boolean isChecked )
	{
		if( groupType == 0 && listView == groupListView )
		{
			// Computed before selectedCount changes, so the load-setlist items are enabled only
			// when exactly one setlist stays checked.
			int newcount = selectedCount + (isChecked?1:-1);
			if( newcount > 0 )
			{
				contextMenu.findItem( ViewIds.ab_load_setlist_start ).setEnabled( newcount == 1 );
				contextMenu.findItem( ViewIds.ab_load_setlist_last ).setEnabled( newcount == 1 );
			}
		}
		if( isChecked )
			selectedCount++;
		else
			selectedCount--;

		actionBarHost.setTitle( String.valueOf( selectedCount ) );
		if( selectedCount == 0 )
		{
			actionBarHost.closeCab();
		}
		else
		{
			if( listView == groupListView )
			{
				SongList group = (SongList) item.song;
				if( group != null )
				{
					if( isChecked == false )
						selectedGroups.remove( group );
					else
						selectedGroups.add( group );
				}

				// hide operations on more than one group
				contextMenu.findItem( ViewIds.ab_rename_group).setEnabled( selectedCount == 1 );
				contextMenu.findItem( ViewIds.ab_copy_group).setEnabled( selectedCount == 1 );
			}
			else
			{
				Song song = (Song) item.song;
				if( song != null )
				{
					if( isChecked == false )
						selectedSongs.remove( song );
					else
						selectedSongs.add( song );
				}

				if( contextMenu != null )
				{
					ActionBarItem editSong = contextMenu.findItem( ViewIds.ab_edit_song);
					if( editSong != null )
						editSong.setEnabled( selectedCount == 1 );

					ActionBarItem editSongs = contextMenu.findItem( ViewIds.ab_edit_songs);
					if( editSongs != null )
						editSongs.setEnabled( selectedCount > 1);
				}
			}
		}

		// update the ui
		actionBarHost.refreshMenu();
	}

	/**
	 * Pauses rendering and opens batch editing for the songs, passed as an int array of song
	 * indexes under "song_ids", with request code 124.
	 */
	protected void batchEditSongs( ArrayList<Song> songs )
	{
		final Activity curActivity = activity;
		if( curActivity == null)
			return;

		// pause rendering for the duration of the editing
		appContext.layoutEngine.pauseRendering();

		Intent intent = new Intent( activity, BatchEditActivity.class );
		int[] songIds = new int[songs.size()];
		for( int i = 0; i < songIds.length; ++i )
			songIds[i] = songs.get( i ).index;
		intent.putExtra("song_ids",songIds);
		curActivity.startActivityForResult( intent, 124 );
	}

	/**
	 * With a group open, every row is a SongEntry; in the group list the sectioned adapter's
	 * getItemAt is used instead.
	 */
	protected Object getListItem( ListView listView, SongList curGroup, int pos )
	{
		if( curGroup != null )
		{
			SongEntry e = (SongEntry) listView.getAdapter().getItem( pos );
			return e.getSong();
		}

		return ((SectionedListAdapter)listView.getAdapter()).getItemAt(pos).getSong();
	}

	/**
	 * Adds every song visible in the filtered library list. Setlists take all of them even when
	 * already present. Other kinds skip songs already in the group: with song 1 in the group and
	 * rows 1, 2, 3 visible, songs 2 and 3 are added and the toast reports 2.
	 */
	protected void addAllSongs()
	{
		final Activity curActivity = activity;
		if( curActivity == null )
			return;

		boolean allowDups = isSetlistMode();
		SparseBooleanArray addedSongs = null;

		if( !allowDups )
		{
			// get a unique list of the songs that are already in the group
			addedSongs = new SparseBooleanArray();
			for( Song song : currentGroup.songs )
			{
				addedSongs.put( song.index, true );
			}
		}

		SongEntry e;
		SelectableListAdapter adapter = (SelectableListAdapter) allSongsList.getAdapter();
		ArrayList<Song> result = new ArrayList<>();
		Song curSong;
		for( SongEntry next : adapter.items )
		{
			e = next;

			Sortable s = e.song;
			if( s != null )
			{
				curSong = (Song) s;
				if( allowDups || !addedSongs.get( curSong.index ) )
				{
					result.add( curSong );
					if( !allowDups )
						addedSongs.put( curSong.index, true );
				}
			}
		}

		// add the songs and update the ui
		int count = result.size();
		currentGroup.addSongs( result );
		dirty = true;
		reloadListView( true );
		refreshLibraryList();

		AppUtils.showLongToast( curActivity, activity.getString( StringResourceIds.added_songs,
				count, currentGroup.toString() ) );
	}

	/**
	 * pos is a library row; header rows hold no song and give false, and so does a tap that
	 * removes an existing song through addSong.
	 */
	public boolean addSongAtPosition( int pos )
	{
		final SongList curGroup = currentGroup;
		if( curGroup == null )
			return false;

		// add the song if possible
		ComplexTitleListAdapter adapter = (ComplexTitleListAdapter) allSongsList.getAdapter();
		SongEntry item = adapter.getItemAt( pos );
		Song s = (Song) item.getSong();
		if( s != null )
		{
			// check duplicates
			return addSong( s );
		}

		return false;
	}

	/**
	 * Adds without reloading the list; the caller reloads.
	 */
	protected void addSongToGroup( SongList songList, Song song)
	{
		songList.addSong( song );
		updateDurationLabel();
		dirty = true;
	}

	/**
	 * Adds a song to the open group and scrolls to it. For kinds other than setlists, a song
	 * already in the group is removed instead and false is returned. The song's modifiedTime is
	 * set to now before it is added.
	 */
	public boolean addSong( Song song )
	{
		if( song != null && currentGroup != null )
		{
			// only set lists can have duplicates
			if( !isSetlistMode() )
			{
				int songIndex = currentGroup.songs.indexOf( song );
				if( songIndex >= 0 )
				{
					removeSongIndex( songIndex );
					syncCheckedSongs();

					return false;
				}
			}

			song.modifiedTime = System.currentTimeMillis();
			addSongToGroup( currentGroup, song );
			reloadListView( true );

			// tell the song list to scroll to the song
			int pos = hasAutoSort() ? findGroupRow( song ) :
				(currentGroup.ascending ? currentGroup.songs.size() - 1 : 0);

			// Posted so the scroll runs after the rebuilt adapter has been laid out.
			groupSongList.post( () -> AppUtils.scrollListToPosition(groupSongList, pos));
			return true;
		}

		return false;
	}

	/**
	 * Finds the row holding this entry, using indexOf on the known adapter types and an identity
	 * scan otherwise, and scrolls it to the top; it does nothing if the entry is absent.
	 */
	public void scrollToRow( ListView listView, SongEntry item)
	{
		int pos = -1;

		ListAdapter adapter = listView.getAdapter();
		if( adapter instanceof SectionedListAdapter )
			pos = ((SectionedListAdapter)adapter).items.indexOf(item);
		else if( adapter instanceof ComplexListAdapter) {
			pos = ((ComplexListAdapter) adapter).items.indexOf(item);
		}
		else
		{
			for( int i = 0, end = adapter.getCount(); i < end; i++)
			{
				if( adapter.getItem(i) == item )
				{
					pos = i;
					break;
				}
			}
		}

		if( pos >= 0 )
			listView.setSelectionFromTop(pos, 0);
	}

	/**
	 * Scrolls to the rows for an alphabet index entry. Sectioned adapters look up the section.
	 * Otherwise a one-letter query takes the first row starting with that character, or else the
	 * last row whose first character sorts before it: rows "Apple", "Banana", "Dog" with "C" give
	 * row 1. A longer query needs a case-insensitive match of the whole sort key.
	 */
	public void scrollToLetter( ListView listView, String query )
	{
		ListAdapter adapter = listView.getAdapter();

		int pos = -1;
		if( adapter instanceof SectionedListAdapter)
			pos = ((SectionedListAdapter) adapter).getSectionPosition( query, true);
		else
		{
			int compare = query.charAt(0);

			int itemCount = listView.getCount();
			int queryLength = query.length();
			String display;
			SongEntry item;
			int c;

			for( int i = 0; i < itemCount; i++)
			{
				item = (SongEntry) adapter.getItem(i);
				display = item.getSortKey();

				if( queryLength == 1 )
				{
					c = display.charAt(0);

					// exact first character match
					if( c == compare )
					{
						pos = i;
						break;
					}

					if( c < compare )
						pos = i;
				}
				else if( display.equalsIgnoreCase( query ) )
				{
					pos = i;
					break;
				}
			}
		}

		if( pos < 0 )
			return;
		
		listView.setSelectionFromTop( pos, 0 );
	}

	/**
	 * Every mapped kind makes the same database call with its own type code; an unmapped kind
	 * returns null.
	 */
	protected SongList createGroup( String name )
	{
		if( groupType == 3 )
			return appContext.database.createItemByType(name, groupType);

		else if( groupType == 2 )
			return appContext.database.createItemByType(name, groupType);

		else if( groupType == 8 )
			return appContext.database.createItemByType(name, groupType);

		else if( groupType == 7 )
			return appContext.database.createItemByType(name, groupType);

		else if( groupType == 4 )
			return appContext.database.createItemByType(name, groupType);

		else if( groupType == 5 )
			return appContext.database.createItemByType(name, groupType);
		else if( groupType == 9 )
			return appContext.database.createItemByType(name, groupType);
		else if( groupType == 6 )
			return appContext.database.createItemByType(name, groupType);
		else if( groupType == 10 )
			return appContext.database.createItemByType(name, groupType);
		else if( groupType == 1 )
			return appContext.database.createItemByType(name, groupType);
		else if( groupType == 0 )
			return appContext.database.createItemByType(name, groupType);

		return null;
	}

	/**
	 * Deletes the group through the delete method for its kind; the cast relies on songList
	 * belonging to this editor's kind.
	 */
	protected void removeGroupFromLibrary( SongList songList)
	{
		if( groupType == 3 )
			appContext.database.deleteBook((Book) songList);

		else if( groupType == 2 )
			appContext.database.deleteArtist((Artist) songList);

		else if( groupType == 8 )
			appContext.database.deleteComposer((Composer) songList);

		else if( groupType == 7 )
			appContext.database.deleteCustomGroup((CustomGroup) songList);

		else if( groupType == 4 )
			appContext.database.deleteGenre((Genre) songList);

		else if( groupType == 5 )
			appContext.database.deleteKey((Key) songList);
		else if( groupType == 9 )
			appContext.database.deleteSignature((Signature) songList);
		else if( groupType == 6 )
			appContext.database.deleteSourceType((SourceList) songList);
		else if( groupType == 10 )
			appContext.database.deleteYear((Year) songList);
		else if( groupType == 1 )
			appContext.database.deleteCollection((Collection) songList);
		else if( groupType == 0 )
			appContext.database.deleteSetlist((Setlist) songList);
	}

	protected void updateHomeButton( boolean refresh )
	{
		actionBarHost.setTitleVisible( currentGroup != null );
	}

	/**
	 * Matches spoken phrases against library titles, lower-cased in the app locale, by substring.
	 * Each matching row is offered once in a dialog, and picking one adds it like a tap on that
	 * row.
	 */
	public void handleVoiceResults( Intent data )
	{
		final Activity curActivity = activity;
		if( curActivity == null )
			return;

		ArrayList<String> results = data.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );
		ArrayList<String> matches = new ArrayList<>();
		ArrayList<String> lowerResults = new ArrayList<>();
		IntList matchPositions = new IntList();

		for( String result : results )
		{
			lowerResults.add( result.toLowerCase( AppSettings.appLocale ) );
		}

		// find every library entry that contains one of the spoken phrases
		int pos = 0;
		for( SongEntry entry : ((SelectableListAdapter) allSongsList.getAdapter()).items )
		{
			Sortable s = entry.song;
			if( s != null )
			{
				String title = s.toString().toLowerCase( AppSettings.appLocale );
				for( String result : lowerResults )
				{
					if( title.contains( result ) )
					{
						matches.add( entry.toString() );
						matchPositions.add( pos );
						break;
					}
				}
			}
			pos++;
		}

		if( matches.size() > 0 )
		{
			AlertDialog.Builder dialogBuilder = AppUtils.createAlertDialogBuilder( curActivity );
			dialogBuilder.setAdapter( new ArrayAdapter<>( dialogBuilder.getContext(), android.R.layout.simple_list_item_1, matches ), (dialog, which) -> {
				if( addSongAtPosition( matchPositions.get( which ) ) )
					syncCheckedSongs();
			} );
			dialogBuilder.setCancelable( true );
			dialogBuilder.setTitle( activity.getString( StringResourceIds.matches_found ) );
			dialogBuilder.show();
		}
		else
			AppUtils.showMessageDialog( curActivity, activity.getString( StringResourceIds.no_matches_found ) );
	}

	public void setActionItems( ActionBarItem addGroup, ActionBarItem clearAllSongs, ActionBarItem createSetlist, ActionBarItem filters,
			ActionBarItem rename, ActionBarItem createPlaceholder )
	{
		addGroupItem = addGroup;
		clearAllSongsItem = clearAllSongs;
		createSetlistItem = createSetlist;
		filtersItem = filters;
		renameItem = rename;
		createPlaceholderItem = createPlaceholder;
	}

	/**
	 * Caches the four group items from actionMenu and hides them until a group is opened.
	 */
	public void initActionItems()
	{
		saveItem = actionMenu.findItem( ViewIds.ab_save );
		sortItem = actionMenu.findItem( ViewIds.ab_sort );
		reshuffleItem = actionMenu.findItem( ViewIds.ab_reshuffle );
		saveOrderItem = actionMenu.findItem( ViewIds.ab_save_order );

		// hide the group action items
		saveItem.hide();
		sortItem.hide();
		reshuffleItem.hide();
		saveOrderItem.hide();
	}

	/**
	 * Leaves the editor, first asking save, discard or cancel when there are unsaved changes. Save
	 * only starts saveGroup and stays in the editor; discard clears dirty and leaves. The method
	 * returns true only when the dialog was shown, and false after leaving directly or when
	 * building the dialog threw.
	 */
	public boolean confirmLeaveEditor()
	{
		if( dirty )
		{
			final Activity curActivity = activity;
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( activity, StyleRes.AppCompatAlertDialogStyle );

			try
			{
				dialogBuilder.setMessage( activity.getString( StringResourceIds.accept_discard_changes	) );
				dialogBuilder.setTitle( activity.getString( StringResourceIds.accept_discard_title ) );

				dialogBuilder.setPositiveButton( activity.getString( StringResourceIds.save_changes ), (dialog, which) -> saveGroup() );


				dialogBuilder.setNegativeButton( activity.getString(StringResourceIds.discard_changes ), (dialog, which) -> {
                    dirty = false;
                    // In single-pane mode leaving means finishing the activity with
                    // RESULT_CANCELED; in two-pane mode the group is closed instead.
                    if (!twoPane) {
                        curActivity.setResult(Activity.RESULT_CANCELED);
                        curActivity.finish();
                    } else
                        closeEditor(true);
                } );

				dialogBuilder.setNeutralButton( activity.getString(StringResourceIds.cancelText), null );
				dialogBuilder.show();
				return true;
			}
			catch (Exception ignored)
			{
				return false;
			}
		}

		if( twoPane )
			closeEditor(true);
		else
			activity.finish();

		return false;
	}

	/**
	 * The file name is the setlist name passed through sanitizeFileName plus ".mss".
	 */
	protected void exportGroupFile(Setlist group, final int type)
	{
		String path = FileUtils.sanitizeFileName(group.toString()) + ".mss";

		if( exportListener != null )
			exportListener.onGroupExport(path, group, type );
	}

	/**
	 * Builds a file name and hands a new list with the same songs to the listener, so later
	 * changes to the caller's list do not reach it. A single song is named after its sanitized
	 * title, with the extension of its first file unless isMsf. Several songs take the group's
	 * name, or "ms_files-" plus a MM_dd_yyyy date.
	 */
	protected void exportSongs(SongList songList, ArrayList<Song> songs, boolean isMsf, int type )
	{
		ArrayList<Song> copy = new ArrayList<>( songs );

		String suffix;
		String fileName;

		if( isMsf )
			suffix = ".msf";
		else
			suffix = ".pdf";

		if( songs.size() == 1 )
		{
			if( isMsf == false )
				suffix = "." + FileUtils.getFileExtension(songs.get(0).songs.get(0).getPath());

			fileName = FileUtils.sanitizeFileName(songs.get(0).title) + suffix;
		}
		else
		{
			if( songList != null )
				fileName = songList.toString() + suffix;
			else
			{
				SimpleDateFormat df = new SimpleDateFormat("MM_dd_yyyy", AppSettings.appLocale);
				fileName = "ms_files-" + df.format(new Date()) + suffix;
			}
		}

		if( exportListener != null )
			exportListener.onSongsExport( fileName, copy, isMsf, type);
	}

	/**
	 * A single setlist gives its sanitized name plus ".msf"; several give a dated "ms_files-"
	 * name.
	 */
	public void exportSetlists(ArrayList<Setlist> songLists, final int type)
	{
		ArrayList<Setlist> copy = new ArrayList<>(songLists);
		String fileName;
		if( songLists.size() == 1 )
		{
			fileName = FileUtils.sanitizeFileName(songLists.get(0).toString()) + ".msf";
		}
		else
		{
			SimpleDateFormat df = new SimpleDateFormat("MM_dd_yyyy", AppSettings.appLocale);
			fileName = "ms_files-" + df.format(new Date()) + ".msf";
		}

		if( exportListener != null )
			exportListener.onSetlistExport( fileName, copy, type );
	}

	/**
	 * Moves a song between list rows; only manual order is accepted, and other orders show a
	 * message instead. Rows are converted to song indices when descending: with 5 songs, from 0 to
	 * 2 becomes 4 to 2.
	 */
	@Override
	public void onItemMoved( int from, int to )
	{
		final Activity curActivity = activity;
		if( curActivity == null )
			return;

		SongList curGroup = currentGroup;
		if( curGroup == null )
			return;

		// only manually sorted groups can be reordered
		if( curGroup.sortOrder != 0 )
		{
			AppUtils.showMessageDialog( curActivity, curActivity.getString( StringResourceIds.modify_alpha_sort ) );
			return;
		}

		// the list is shown in reverse when descending
		if( !curGroup.ascending )
		{
			from = curGroup.songs.size() - from - 1;
			to = currentGroup.songs.size() - to - 1;
		}

		currentGroup.moveSong( from, to );
		reloadListView( true );
		dirty = true;
	}

	/**
	 * The clip text must be a song id in decimal. The highlight is cleared, then the song is
	 * inserted at the row under the pointer or appended when there was none. A parse or lookup
	 * failure, or any other exception, ends in a toast.
	 */
	void handleDroppedItem( ClipData.Item item )
	{
		try
		{
			int songId = Integer.parseInt( item.getText().toString() );
			Song song = appContext.database.getSongById( songId );
			int dropPosition = pendingPosition;
			pendingPosition = -1;

			if( songAdapter != null )
				songAdapter.setHighlightPosition( -1 );
			else
				removableAdapter.setSelectedPosition( -1 );

			if( dropPosition >= 0 )
				insertSong( song, dropPosition );
			else
			{
				addSong( song );
				syncCheckedSongs();
			}
		}
		catch( Exception e )
		{
			Toaster.makeText( activity, "Drag and drop operation failed", Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Inserts at a list row, with the same duplicate rule as addSong. Descending uses size - pos,
	 * with no -1, because an insertion index may equal the size: with 4 songs, a drop on row 0
	 * gives index 4, the end of songs, which shows at the top.
	 */
	public boolean insertSong( Song song, int pos )
	{
		if( activity != null && song != null && currentGroup != null )
		{
			// only set lists can have duplicates
			if( !isSetlistMode() )
			{
				int songIndex = currentGroup.songs.indexOf( song );
				if( songIndex >= 0 )
				{
					removeSongIndex( songIndex );
					syncCheckedSongs();

					return false;
				}
			}

			SongList curGroup = currentGroup;
			int insertPos = !curGroup.ascending ? curGroup.songs.size() - pos : pos;
			currentGroup.insertSong( song, insertPos );
			reloadListView( true );
			syncCheckedSongs();
			updateDurationLabel();
			dirty = true;
			return true;
		}

		return false;
	}

	/**
	 * Hook for populateLibraryList; this class always shows sections.
	 */
	public boolean isSectionEnabled()
	{
		return true;
	}

	/**
	 * Attached in two-pane mode to the group list and turns horizontal flings into onSwipeBack or
	 * onSwipeForward.
	 */
	protected class FlingGestureListener extends GestureDetector.SimpleOnGestureListener
	{

		final ListView listView;

		public FlingGestureListener( ListView listView )
		{
			this.listView = listView;
		}

		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX,
								float velocityY )
		{
			if( e1 == null || e2 == null )
				return false;

			// A fling slower than flingThreshold on both axes is consumed and ignored.
			if( Math.abs( velocityX ) < flingThreshold && Math.abs( velocityY ) < flingThreshold )
				return true;

			float distanceX = e2.getX() - e1.getX();
			float distanceY = e2.getY() - e1.getY();

			// only horizontal swipes count
			if( Math.abs( distanceX ) > Math.abs( distanceY ) * 2 )
			{
				if( distanceX > 0 )
					return onSwipeBack();
				else
					return onSwipeForward();
			}

			return false;
		}
	}

	/**
	 * Receives the export requests built by this class, with a file name and the target code from
	 * exportTargetFor.
	 */
	public interface ExportListener
	{
		void onDismiss();
		void onGroupExport(String name,  Setlist group, final int type);
		void onSetlistExport(String name, ArrayList<Setlist> songLists, int type );
		void onSongsExport(String name, ArrayList<Song> songs, boolean msf, int type);
	}
}
