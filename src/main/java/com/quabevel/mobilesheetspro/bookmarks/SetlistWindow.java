/*
 * Builds and drives the setlist panel of the sheet viewer overlay: a drag-sortable, numbered list
 * of song titles, with buttons to add songs, add placeholders, pause for a request, save, and open
 * the setlist editor. Each edit (drop, remove, insert) is applied to the SheetViewController host
 * first. The list adapter is then rebuilt from a new title array, so the list always reflects the
 * host's order. An enabled save button marks unsaved edits. A successful database save disables it
 * and sets the changed flag, which callers read with isChanged and reset with clearChanged. Most
 * actions read the setlist field that setSetlist assigns.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.actions.BaseSongListFragment;
import com.quabevel.mobilesheetspro.adapter.DragNumberedAdapter;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.LinkSubject;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.PositionDialog;
import com.quabevel.mobilesheetspro.dialogs.QuickFindDialog;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AdapterFactory;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;
import com.quabevel.mobilesheetspro.ui.group.GroupEditorTabActivity;

import java.util.ArrayList;

public class SetlistWindow implements AdapterView.OnItemClickListener,
		View.OnClickListener, DragSortListView.DropListener, PositionDialog.PositionCallback {

	protected DragSortListView listView = null;
	protected SheetViewController host = null;
	public Setlist setlist = null;
	CoreApplication controller = null;
	DragNumberedAdapter adapter = null;
	TextView titleView;
	/**
	 * Set only by a successful database save and cleared only by clearChanged, so it reports
	 * whether a save happened since the caller last checked.
	 */
	boolean changed = false;
	/**
	 * Localized setlist label, used alone or as the prefix of the title.
	 */
	String setlistName;
	ImageButton addSongButton;
	ImageButton saveButton;
	ImageButton editButton;
	ImageButton placeholderButton;
	ImageButton pauseButton;
	String titleText;

	View rootView = null;

	public SetlistWindow(SheetViewController host) {
		controller = host.getHost();
		Activity activity = host.getActivity();
		// The overlay layout is passed as the parent only so that layout parameters resolve; the
		// view is not attached here, and callers take it from getView.
		rootView = activity.getLayoutInflater().inflate(LayoutIds.setlist_window,
                (ViewGroup) activity.findViewById(ViewIds.overlayBottomLayout), false);
		listView = (DragSortListView) rootView
				.findViewById(ViewIds.setListListView);
		addSongButton = (ImageButton) rootView.findViewById(ViewIds.btnAddSong);
		saveButton = (ImageButton) rootView
				.findViewById(ViewIds.btnSaveSetlist);
		editButton = (ImageButton) rootView
				.findViewById(ViewIds.btnEditSetlist);
		placeholderButton = (ImageButton) rootView
				.findViewById(ViewIds.btnAddPlaceHolder);
		pauseButton = (ImageButton) rootView
				.findViewById(ViewIds.btnPauseSetlist);
		titleView = (TextView) rootView.findViewById(ViewIds.setlistTitle);

		this.host = host;

		setlistName = activity.getString(StringResourceIds.setlist);
		titleText = setlistName;

		listView.setOnItemClickListener(this);
		listView.setDropListener(this);

		activity.registerForContextMenu(listView);

		// Both buttons stay disabled until a stored setlist is set or an edit is made.
		saveButton.setEnabled(false);
		editButton.setEnabled(false);

		addSongButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		placeholderButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
	}

	/**
	 * A setlist with id of 0 or more counts as stored and shows "label - name" (for example
	 * "Setlist - Gig"). A negative id shows the label alone and hides the save, edit, placeholder
	 * and pause buttons. A null setlist blanks the title.
	 */
	public void setSetlist(Setlist setlist) {
		if (setlist == null){
			titleText = "";
			titleView.setText("");
		}
		else{
			if(setlist.id >= 0){
				titleText = setlistName + " - " + setlist.name;
			}
			else{
				titleText = setlistName;
			}
			titleView.setText(titleText);
		}
		this.setlist = setlist;
		reloadItems();

		boolean noSetlistOpen = setlist == null || setlist.id < 0;
		int visibility = noSetlistOpen ? View.GONE : View.VISIBLE;
		saveButton.setVisibility(visibility);
		editButton.setVisibility(visibility);
		editButton.setEnabled(!noSetlistOpen);
		placeholderButton.setVisibility(visibility);

		pauseButton.setVisibility(visibility);

		if(noSetlistOpen){
			// The greyed alpha signals the disabled edit button, which stays visible so the layout
			// does not jump.
			editButton.setAlpha(0.3f);
		}
		else{
			editButton.setAlpha(1.0f);
		}

	}

	/**
	 * The host drops the song first. The titles are then copied without the removed row. For
	 * example, [A, B, C] with position 1: i=0 copies A; at i=1 oldi skips to 2 and copies C; the
	 * result is [A, C].
	 */
	public void removeItem(int position) {
		host.removeSong(position);

		String[] currentItems = adapter.getItems();
		String[] remainingItems = new String[currentItems.length - 1];
		for (int i = 0, oldi = 0; i < remainingItems.length; i++) {
			if (i == position)
				oldi++;
			remainingItems[i] = currentItems[oldi];
			oldi++;
		}
		adapter = new DragNumberedAdapter(controller.currentActivity,
				remainingItems, false);
		// setAdapter resets the scroll, so the first visible row is saved beforehand and restored
		// afterwards.
		int firstvisible = listView.getFirstVisiblePosition();
		listView.setAdapter(adapter);
		if (firstvisible >= 0) {
			listView.setSelectionFromTop(firstvisible, 0);
		}

		if (adapter.getCount() > 0) {
			// Removing the last row moves the selection up one row. For example, with 3 rows and
			// position 2, the count becomes 2 and the selection becomes 1.
			if (position >= adapter.getCount()) {
				position--;
			}
			adapter.setSelectedPosition(position, true);
		}

		this.saveButton.setEnabled(true);
	}

	public void selectItem(int position) {
		if (adapter != null) {
			if (adapter.getSelectedPosition() != position)
				adapter.setSelectedPosition(position, true);
			// The half-height offset places the selected row near the middle of the list.
			listView.setSelectionFromTop(position, listView.getHeight() / 2);
		}
	}

	public View getView() {
		return rootView;
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * A stored setlist (id of 0 or more) opens a QuickFindDialog whose pick goes to insertSong. An
	 * unsaved setlist instead opens the library's select-list dialog over a copy of its songs. A
	 * null setlist does nothing.
	 */
	public void addSong() {
		if (setlist == null)
			return;

		if (setlist.id >= 0) {
			Activity activity = host.getActivity();
			QuickFindDialog qfd = new QuickFindDialog(activity, host.getHost(),
					host.getSetlist(), activity.getString(StringResourceIds.add_song_to_setlist_title),
					this::insertSong);
			((LinkSubject) host.getActivity()).addObserver(qfd);
			qfd.show();
		} else {
			MainActivity mainActivity = (MainActivity) host.getActivity();
			ArrayList<Song> originalSongs = new ArrayList<>(setlist.songs);
			BaseSongListFragment.showSelectListDialog(mainActivity,
					originalSongs, this.controller.database,
					StringResourceIds.add_song_to_setlist,
					controller.database.setlists);
		}
	}

	public void requestPause() {
		// The chosen song is only opened for viewing through host.openPage; the setlist itself is
		// not changed.
		QuickFindDialog qfd = new QuickFindDialog(host.getActivity(), host.getHost(),
				host.getActivity().getString(StringResourceIds.pause_for_request), (final Song s, int position) -> {
					host.openPage(s);
		});
		((LinkSubject) host.getActivity()).addObserver(qfd);
		qfd.show();

	}

	/**
	 * These hold the title settings that reloadItems last used. refresh rebuilds the list only
	 * when either setting has changed since then.
	 */
	boolean cachedFlag = true;
	String cachedFormat = "";

	public void refresh() {
		if (cachedFlag != ScoreSettings.showFormattedTitles
				|| !cachedFormat.equals(LibrarySettings.songTitleFormat))
			reloadItems();
	}

	/**
	 * Builds one title per setlist song. When showFormattedTitles is set, each title is formatted
	 * through primaryList; otherwise the raw title is used. Row 0 is then selected. Nothing
	 * happens while the setlist or the host is null.
	 */
	protected void reloadItems() {
		if (setlist != null && host != null) {
			cachedFlag = ScoreSettings.showFormattedTitles;
			cachedFormat = LibrarySettings.songTitleFormat;
			ArrayList<Song> songs = setlist.songs;
			int size = songs.size();
			String[] titles = new String[size];

			for (int i = 0; i < size; i++) {
				if (ScoreSettings.showFormattedTitles)
					titles[i] = controller.primaryList.format(songs.get(i));
				else
					titles[i] = songs.get(i).title;
			}

			adapter = new DragNumberedAdapter(host.getActivity(),
					titles, false);
			adapter.setSelectedPosition(0, false);
			listView.setAdapter(adapter);
		}
	}

	public void save() {
		// a sort order other than 0 means the setlist is currently sorted
		if (setlist.sortOrder != 0) {
			// OK saves; cancel has no listener, so nothing is written and the save button stays
			// enabled.
			AppUtils.showOkCancelDialog(host.getActivity(),
					host.getActivity().getString(StringResourceIds.group_currently_sorted),
					(dialog, whichButton) -> saveToDatabase(),
					null);
		} else
			saveToDatabase();
	}

	/**
	 * On success the save button is disabled, the edit button is enabled at full opacity, and a
	 * copy of the setlist with its songs replaces the host's song book. On failure only a toast is
	 * shown, and the window state is unchanged.
	 */
	protected void saveToDatabase() {
		if (controller.database.saveSetlist(setlist)) {
			saveButton.setEnabled(false);
			editButton.setEnabled(true);
			editButton.setAlpha(1.0f);

			// copy the setlist
			host.getSongBook().copyFrom(
					setlist.copyWithSongs(true));
			changed = true;
		} else
			AppUtils.showLongToast(controller.currentActivity,
					controller.currentActivity
							.getString(StringResourceIds.err_save_set_db));
	}

	protected void editSetlist() {
		Intent editGroupIntent = new Intent(controller.currentActivity,
				GroupEditorTabActivity.class);
		// group type 0 is a setlist
		editGroupIntent.putExtra(
				"com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupTypeId",
				0);
		editGroupIntent.putExtra(
				"com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupId",
				setlist.id);
		// Rendering is paused before the editor activity takes over. Its result comes back to the
		// current activity under request code 104.
		host.pauseRendering();
		controller.currentActivity.startActivityForResult(editGroupIntent,
				104);
	}

	@Override
	public void onClick(View view) {
		// Views are matched by identity against the buttons found in the constructor.
		Activity activity = host.getActivity();
		if (view == addSongButton) {
			addSong();
		} else if (view == placeholderButton) {
			if (host.getSetlist() == null) {
				return;
			}
			// The dialog is given the current song count as its range of insert positions; the
			// chosen position comes back through onPositionChosen.
			PositionDialog nameDialog = new PositionDialog(activity, activity.getString(StringResourceIds.create_placeholder_title),
					host.getSetlist().songs.size(), this);
			nameDialog.show();
		} else if (view == pauseButton) {
			requestPause();
		} else if (view == saveButton) {
			save();
		} else if (view == editButton) {
			// unsaved changes are lost when the editor opens, so ask first
			if (this.saveButton.isEnabled()) {
				AlertDialog.Builder dialog = AppUtils
						.createAlertDialogBuilder((Context) controller.currentActivity);
				Resources res = controller.currentActivity.getResources();
				dialog.setMessage(res
						.getString(StringResourceIds.setlist_changes_lost));
				dialog.setTitle(res
						.getString(StringResourceIds.confirm_setlist_save));
				dialog.setPositiveButton(res.getString(StringResourceIds.yesText),
						(dialog1, which) -> editSetlist());
				dialog.setNegativeButton(res.getString(StringResourceIds.noText), null);
				dialog.show();
			} else
				editSetlist();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tapped row is turned into the setlist's starting page offset for that song; the view
		// jumps there, then the row is marked as selected.
		Setlist s = host.getSetlist();
		if (s == null) {
			return;
		}

		int offset = s.getStartOffset(position);
		host.goToPage(offset, true);
		adapter.setSelectedPosition(position, true);
	}

	public ListView getListView() {
		return listView;
	}

	public void clearChanged() {
		changed = false;
	}

	@Override
	public void drop(int from, int to) {
		// Equal or negative positions are ignored. The selection is checked before the adapter is
		// replaced, because the new adapter starts with no selection. For example, moving the
		// selected row 0 to 2 leaves row 2 selected. The host is reordered with the same indices,
		// so both stay in the same order.
		if (from != to) {
			if (from >= 0 && to >= 0) {
				boolean wasSelected = adapter.getSelectedPosition() == from;

				String[] posArr = adapter.getItems();
				AdapterFactory.moveItem(posArr, from, to);

				adapter = new DragNumberedAdapter(controller.currentActivity,
						posArr, false);

				int firstvisible = listView.getFirstVisiblePosition();
				listView.setAdapter(adapter);

				if (firstvisible >= 0) {
					listView.setSelectionFromTop(firstvisible, 0);
				}

				host.reorderSong(from, to);
				saveButton.setEnabled(true);

				if (wasSelected)
					adapter.setSelectedPosition(to, true);
			}
		}
	}

	public void updateContextMenu(MenuItem item) {
		// With one song left, the given menu item is disabled.
		if (setlist.songs.size() == 1) {
			item.setEnabled(false);
		}
	}

	/**
	 * Rendering pauses before the song editor opens under request code 102. selectedIndex records
	 * the song's index in the current library fragment, or -1 when no fragment is shown.
	 */
	public void editSongAt(int position) {
		host.pauseRendering();

		Song song = setlist.getSongAt(position);

		Intent i = new Intent(controller.currentActivity,
				SongEditorActivity.class);
		i.putExtra("com.quabevel.mobilesheetspro.SongId", song.index);

		BaseSongListFragment listFragment = ((MainActivity) host.getActivity())
				.getMainController().getCurrentFragment();
		if (listFragment != null)
			controller.selectedIndex = listFragment.getSongIndex(song);
		else
			controller.selectedIndex = -1;

		controller.currentActivity.startActivityForResult(i,
				102);
	}

	/**
	 * Unlocked songs have their data loaded from the database first; locked ones, such as
	 * placeholders, skip this. A song with no file entries is rejected with a toast. When no
	 * adapter exists yet, nothing is inserted.
	 */
	public void insertSong(Song song, int position) {
		if (song != null) {
			if (!song.locked)
				controller.database.loadSongData(song);

			if (song.songs.isEmpty()) {
				// There are no songs with valid paths. Display message
				// and return
				AppUtils.showLongToast(controller.currentActivity,
						controller.currentActivity
								.getString(StringResourceIds.song_not_valid));
				return;
			}
			if (adapter != null) {
				// Add the song to the setlist
				int activeSong = host.getCurrentSongIndex();
				host.addSong(song, position);

				// The host setlist must have grown by exactly one, because this many titles are
				// read from it. Titles follow the same formatting setting as reloadItems.
				String[] oldSongs = new String[adapter.getCount() + 1];
				SongList setlist = host.getSetlist();

				for (int i = 0; i < oldSongs.length; i++) {
					final Song currentSong = setlist.songs.get(i);
					if (ScoreSettings.showFormattedTitles)
						oldSongs[i] = controller.primaryList.format(currentSong);
					else
						oldSongs[i] = currentSong.title;
				}

				adapter = new DragNumberedAdapter(controller.currentActivity,
						oldSongs, false);
				// activeSong is the index taken before the insertion, so it shifts when the new
				// song lands at or before it.
				if (position >= 0 && position <= activeSong)
					activeSong++;
				adapter.setSelectedPosition(activeSong, false);

				listView.setAdapter(adapter);

				saveButton.setEnabled(true);

				// The scroll is posted so that it runs after the list has laid out the new
				// adapter; it then scrolls to the last row.
				listView.post(()-> AppUtils.scrollListToPosition(listView, adapter.getCount() - 1));
			}
		}
	}

	/**
	 * Empties the title and the list only; the setlist field and the button states are kept.
	 */
	public void clear() {
		titleView.setText("");
		listView.setAdapter(null);
	}

	@Override
	public void onPositionChosen(String inputText, int position) {
		Song song = new Song();
		song.title = inputText;

		// Add the placeholder
		song.addSong(new PdfHandle("", -1,
				5, "1-1", 0L, 0L), false);
		song.locked = true;
		song = controller.database.saveSong(null, null, null, null, null, null, song.songs, song.annotations, song.pages, null, null, null, null, song);

		// Add it to the setlist
		insertSong(song, position);
		((MainActivity) controller.currentActivity).getMainController().refreshAllTabs();
	}
}
