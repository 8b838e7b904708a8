/*
 * Hosts the group editor in one of two modes chosen from the launching intent. With a tab index it
 * shows tabs whose fragments each build their own editor; without one it builds a single editor
 * for a given group type and group id. Setup waits for the database, showing a progress dialog
 * while it opens, and its body runs once. The activity supplies the shared menu items and forwards
 * item filtering to the editor in view. It routes activity results to the editor or the export
 * manager, runs the editor's exports, and notifies registered link listeners on orientation flips.
 */
package com.quabevel.mobilesheetspro.ui.group;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.LinkListener;
import com.quabevel.mobilesheetspro.core.LinkSubject;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase2;
import com.quabevel.mobilesheetspro.export.ExportManager;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

import java.util.ArrayList;

public class GroupEditorTabActivity extends AppCompatActivity implements SongDatabase2.DatabaseListener, ActionBarManager.ActionMenuFilter, LinkSubject, GroupEditor.ExportListener
{
	CoreApplication sheetsApp = null;

	/**
	 * Stays null in tab mode, where each tab fragment owns an editor, so most methods here check
	 * it first.
	 */
	GroupEditor groupEditor = null;
	/**
	 * Created in setupEditor; tab fragments finish the activity if they find it still null.
	 */
	ActionBarManager actionModeHelper;
	// tab mode: the group type tab to show, and the tabs of all group types
	int pendingTabIndex = -1;
	TabManager tabManager;
	/**
	 * Both ids stay -1 until read from the intent or saved state. setupEditor applies groupId and
	 * then resets it to -1.
	 */
	int groupTypeId = -1;
	int groupId = -1;
	ProgressDialog progressDialog = null;
	// runs the group editor's exports, as the library's MainScreenController does
	ExportManager exportManager;

	/**
	 * Set once setupEditor has built either mode; later calls then only dismiss the progress
	 * dialog.
	 */
	boolean initialized = false;

	// action bar items
	ActionBarItem addGroupItem;
	/**
	 * These items, like addGroupItem, are assigned in filterMenu and handed to editors through
	 * setActionItems, so they are null until the menu is built.
	 */
	ActionBarItem clearAllSongsItem;
	ActionBarItem createSetlistItem;
	ActionBarItem toggleFiltersItem;
	ActionBarItem renameItem;
	ActionBarItem createPlaceholderItem;

	protected void setupEditor()
	{
		// The progress dialog from onCreate is dismissed on every call, even after setup has
		// already run.
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		if(initialized)
			return;

		// tab mode: the tab fragments bring their own editors and menus
		if(pendingTabIndex >= 0)
		{
			// In tab mode the song picker layout is hidden; each tab fragment inflates its own
			// layout.
			findViewById(ViewIds.selectSongLayout).setVisibility(View.GONE);
			actionModeHelper = new ActionBarManager(this, getWindow().getDecorView(), findViewById(ViewIds.groupFragmentHolder), this);
			addObserver(actionModeHelper);
			// TabManager shares the action bar manager's tab indicator and host; filterItem later
			// uses the host's current item to find the tab in view.
			tabManager = new TabManager(this, actionModeHelper, actionModeHelper.getTabIndicator(), actionModeHelper.getHost(), true);
			initialized = true;
			return;
		}

		// two pane group list and editor on the right
		groupEditor = new GroupEditor(this, false, groupTypeId);
		actionModeHelper = new ActionBarManager(this, getWindow().getDecorView(), findViewById(ViewIds.groupFragmentHolder), this);
		addObserver(actionModeHelper);
		groupEditor.setActionItems(addGroupItem, clearAllSongsItem, createSetlistItem, toggleFiltersItem, renameItem, createPlaceholderItem);
		groupEditor.bindViews(findViewById(ViewIds.selectSongLayout), actionModeHelper);
		groupEditor.exportListener = this;

		// The group id from the intent is applied once, then reset to -1. Callers pass the
		// group's id, so its position in the type's list is looked up.
		if(groupId != -1)
		{
			// The loop does not stop at the first match, so selectGroupAt runs once for each group
			// with that id.
			for(int pos = 0; pos < groupEditor.getGroupSource().size(); pos++)
				if(groupEditor.getGroupSource().get(pos).id == groupId)
					groupEditor.selectGroupAt(pos);
			groupId = -1;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null)
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}

		initialized = true;
	}

	@Override
	public boolean filterMenu(ActionMenu menu)
	{
		// Both modes inflate this menu and keep its items in fields before any editor receives
		// them.
		menu.inflate(MenuResources.ab_group_menu);

		addGroupItem = menu.findItem(ViewIds.ab_add_group);
		clearAllSongsItem = menu.findItem(ViewIds.clear_all_songs_item);
		createSetlistItem = menu.findItem(ViewIds.create_setlist_item);
		toggleFiltersItem = menu.findItem(ViewIds.ab_toggle_filters);
		renameItem = menu.findItem(ViewIds.rename_item);
		createPlaceholderItem = menu.findItem(ViewIds.ab_create_placeholder);

		// Every item except addGroupItem starts disabled here.
		clearAllSongsItem.setEnabled(false);
		createSetlistItem.setEnabled(false);
		toggleFiltersItem.setEnabled(false);
		renameItem.setEnabled(false);
		createPlaceholderItem.setEnabled(false);

		// tab mode: each tab's editor adds its own menu
		if(groupEditor != null)
			groupEditor.initActionMenu(menu);

		return true;
	}

	// update landscape status
	boolean landscape = false;
	/**
	 * Observers registered through addObserver; onConfigurationChanged notifies each one on an
	 * orientation flip.
	 */
	ArrayList<LinkListener> listeners = new ArrayList<>();

	@Override
    public void addObserver(LinkListener linkListener) {
        // Each listener is stored and also given this subject at once through registerSubject.
        listeners.add(linkListener);
        linkListener.registerSubject(this);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 101 ||
				requestCode == 124 ||
				requestCode == 102)
		{
			// Only successful results refresh anything, and in tab mode nothing is refreshed here
			// because groupEditor is null.
			if(resultCode == RESULT_OK)
			{
				if(groupEditor != null)
				{
					groupEditor.reloadListView(true);
					groupEditor.refreshLibraryList();
					groupEditor.updateDurationLabel();
					// When the result carries load_next as true, openSongEditor runs after the
					// refresh.
					if(data.getBooleanExtra("load_next", false))
						groupEditor.openSongEditor();
				}
			}
		}
		else if(requestCode == 106)
		{
			// Voice results are handled only when a group is open in the editor.
			if(resultCode == RESULT_OK && groupEditor != null && groupEditor.currentGroup != null)
				groupEditor.handleVoiceResults(data);
		}
		// the export chooser's pick (121 songs, 122 setlists, 127 one setlist), else a Drive sign-in's result
		else if(resultCode == RESULT_OK && (requestCode == 121 || requestCode == 122 || requestCode == 127))
			exportManager.onFileChosen(data, requestCode);
		else
			exportManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// With a group open, back only calls confirmLeaveEditor and the activity stays. With no
		// group open, the result is set to cancelled before the default back handling.
		if(groupEditor != null && groupEditor.hasGroupSelected())
		{
			groupEditor.confirmLeaveEditor();
		}
		else
		{
			setResult(RESULT_CANCELED);
			try
			{
				super.onBackPressed();
			}
			catch(Exception e) {}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Only languages are compared, so a change of country alone does not reapply the locale.
		if(!newConfig.locale.getLanguage().equals(AppSettings.appLocale.getLanguage()))
		{
			// keep locale consistent
			AppSettings.applyLocale(this);
		}

		boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Only an orientation change notifies listeners; other configuration changes leave them
		// alone.
		if(landscape != isLandscape)
		{
			landscape = isLandscape;
			if(groupEditor != null)
				groupEditor.updateHomeButton(isLandscape);

			// post changed events
			for(LinkListener linkListener : listeners)
			{
				// Each listener gets this subject together with the new landscape value.
				linkListener.registerSubjectWithFlag(this, isLandscape);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppSettings.applyLocale(this);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(LayoutIds.group_song_editor_tab_activity);

		sheetsApp = (CoreApplication) getApplicationContext();
		// onActivityResult forwards results it does not handle itself to this manager.
		exportManager = new ExportManager(this, sheetsApp);

		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		ScoreSettings.applyOrientation(this);
		// The initial orientation is recorded so onConfigurationChanged reacts only to real flips.
		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		if(AppSettings.fullScreen)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Group type and group id come from the intent, falling back to the saved state. Both are
		// required unless a tab index opens the tabs, and the activity finishes otherwise.
		groupTypeId = getIntent().getIntExtra("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupTypeId", -1);
		if(groupTypeId == -1 && savedInstanceState != null)
			groupTypeId = savedInstanceState.getInt("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupTypeId",  -1);

		groupId = getIntent().getIntExtra("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupId", -1);
		if(groupId == -1 && savedInstanceState != null)
			groupId = savedInstanceState.getInt("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupId",  -1);

		pendingTabIndex = getIntent().getIntExtra("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.TabIndex", -1);
		// For example, a tab index of 2 opens even with both ids at -1. With no tab index, a
		// missing group id or group type id finishes the activity.
		if((groupTypeId == -1 || groupId == -1) && pendingTabIndex < 0)
        {
            this.finish();
            return;
        }

		// With no open database, setup is left to the database listener callbacks, and the
		// progress dialog stays until setupEditor dismisses it.
		if(sheetsApp.database == null)
		{
			progressDialog = new ProgressDialog(this, 0);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getString(StringResourceIds.initial_db));
			progressDialog.show();
			sheetsApp.openDatabase(this, this);
		}
		else
		{
			setupEditor();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Only when finishing in single-editor mode is the editor's filter copied back into the
		// app's shared view controller.
		if(isFinishing() && sheetsApp != null && sheetsApp.viewController != null && groupEditor != null && groupEditor.filterController != null)
			sheetsApp.viewController.copyFilterFrom(groupEditor.filterController, true);
	}

	@Override
	protected void onDestroy()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The open group's id is saved so a recreated activity can fall back to it when the intent
		// carries none; the type id is saved every time.
		if(groupEditor != null && groupEditor.currentGroup != null)
			savedInstanceState.putInt("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupId", groupEditor.currentGroup.id);
		savedInstanceState.putInt("com.quabevel.mobilesheetspro.ui.group.GroupEditorActivity.GroupTypeId", groupTypeId);
		
		super.onSaveInstanceState(savedInstanceState);
	}

	void showTab(TabManager.Tab tab)
	{
		// Only the tab indicator is refreshed.
		actionModeHelper.getTabIndicator().notifyDataSetChanged();
	}

	@Override
	public void onDatabaseError()
    {
        // setupEditor touches views, so the database callbacks post it to the UI thread.
        runOnUiThread(this::setupEditor);
	}

	@Override
	public void onLoadStarted() {

	}

	@Override
	public void onCreateStarted() {

	}

	@Override
	public void onCreateFinished(boolean success) {
        // Setup runs from here only when creation reports failure.
        if(!success)
            runOnUiThread(this::setupEditor);
	}

	@Override
	public void onUpgradeStarted() {

	}

	@Override
	public void onUpgradeFinished(boolean success) {
        if(!success)
            runOnUiThread(this::setupEditor);
	}

	@Override
	public boolean filterItem(ActionBarItem item)
	{
		// tab mode: the item goes to the editor of the tab in view
		if(groupEditor == null && tabManager != null)
			for(TabManager.Tab tab : tabManager.tabs)
				if(tab.visible && tab.position == actionModeHelper.getHost().getCurrentItem() && tab.fragment instanceof GroupEditorFragmentBase)
					return ((GroupEditorFragmentBase) tab.fragment).filterItem(item);
		return groupEditor == null || groupEditor.filterItem(item);
	}

	@Override
	public void removeObserver(LinkListener linkListener) {
		listeners.remove(linkListener);
	}

	@Override
	public void onSetlistExport(String suggestedName, ArrayList<Setlist> setlists, int shareFormat) {
		// Each export callback passes the editor's request straight to the matching ExportManager
		// method.
		exportManager.startSheetListExport(suggestedName, setlists, shareFormat);
	}

	@Override
	public void onGroupExport(String suggestedName, Setlist setlist, int shareFormat) {
		exportManager.startSingleSheetExport(suggestedName, setlist, shareFormat);
	}

	@Override
	public void onSongsExport(String suggestedName, ArrayList<Song> songs, boolean includeNames, int shareFormat) {
		exportManager.startSongExport(suggestedName, songs, includeNames, shareFormat);
	}


	@Override
	public void onDismiss() {
		// do nothing
	}
}
