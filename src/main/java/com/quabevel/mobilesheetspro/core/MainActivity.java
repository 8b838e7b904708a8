/*
 * Runs the main screen: window flags, power locks and preferences, the library bar and main
 * controller, and the routing of every child-activity result by request code. onCreate sets
 * session before initSettings, whose storage-permission gate leads through offerDatabaseRestore to
 * initMainView and the database; handleNewIntent then wires MIDI, device-group auto-connect and
 * the idle check. After an hour without user or MIDI activity the keep-screen-on flag and CPU lock
 * are dropped, and resetIdleTimer restores them. Synchronized MIDI callbacks match messages
 * against stored triggers to load their songs, while sendMidiCommands turns triggers into outgoing
 * messages, sharing lastPayload and lastMidiTime with the receive side.
 */
package com.quabevel.mobilesheetspro.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.radaee.pdf.Global;
import com.quabevel.mobilesheetspro.actions.MainScreenController;
import com.quabevel.mobilesheetspro.actions.SearchFilterPanel;
import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.XmlResources;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongDatabase2;
import com.quabevel.mobilesheetspro.export.CloudDownloadTask;
import com.quabevel.mobilesheetspro.export.DriveDownloadTask;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.ScanFilesTask;
import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.dialogs.NameInputDialog;
import com.quabevel.mobilesheetspro.midi.DeviceFlagListener;
import com.quabevel.mobilesheetspro.midi.DeviceFlagSetter;
import com.quabevel.mobilesheetspro.midi.MidiMessageSink;
import com.quabevel.mobilesheetspro.preference.PrefsUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.sync.ConnectingToolbar;
import com.quabevel.mobilesheetspro.sync.ConnectionManager;
import com.quabevel.mobilesheetspro.ui.activities.UserGuideActivity;
import com.quabevel.mobilesheetspro.ui.common.HardwareProbeView;
import com.quabevel.mobilesheetspro.ui.common.Toaster;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;

/**
 * Serves as the library bar's menu filter, the subject LinkListener observers bind to for
 * orientation changes, the audio focus listener, the MIDI message sink and device-flag listener,
 * and the device group's refresh target. MIDI callbacks may arrive off the main thread, as
 * resetIdleTimer's looper check allows, so the handlers that share the match lists are
 * synchronized on this instance.
 */
public class MainActivity extends AppCompatActivity implements ActionBarManager.ActionMenuFilter, LinkSubject,
		AudioManager.OnAudioFocusChangeListener, DeviceFlagListener, DeviceFlagSetter, MidiMessageSink,
		ConnectionManager.Refreshable {
	/**
	 * Partial CPU wake lock, created by applyScreenSettings only when cpuLockMode is nonzero and
	 * null otherwise; mode 2 holds it whenever the activity is resumed, mode 1 only while a score
	 * is shown.
	 */
	PowerManager.WakeLock wakeLock;
	/**
	 * Created in initSettings with this activity as its menu filter and then added as an observer,
	 * so it is bound to this subject at once.
	 */
	ActionBarManager libraryPanel;
	/**
	 * The last menu handed to filterMenu, returned by getActionMode.
	 */
	ActionMenu actionMode;
	/**
	 * Non-null exactly while a metronome runs; a type 13 trigger toggles it, onPause saves its
	 * port key and drops it, and onResume builds a new one from savedTimerState.
	 */
	MetronomeScheduler pageTurnTimer;
	/**
	 * Copy of the last sysex starting with SYSEX_PREFIX_BASE, whether received in onSysEx or sent
	 * by sendMidiCommands; compressed-script handling compares compound triggers against it, and
	 * sending a type 0 trigger on device type 2 sets it back to null.
	 */
	byte[] lastPayload;
	/**
	 * Set when a compressed-script message arrives before any lastPayload exists; the next
	 * base-prefixed message completes the exchange and clears it.
	 */
	boolean awaitingPayload;
	/**
	 * Clone of that compressed-script message, replayed through onSysEx once the base-prefixed
	 * reply has been handled; the clone keeps it apart from the caller's buffer.
	 */
	byte[] pendingPayload;
	/**
	 * Created only for MIDI source type 1 while the adapter is off, registered in onResume for
	 * found-device and adapter-state broadcasts, and unregistered in onPause.
	 */
	BroadcastReceiver bluetoothReceiver;
	/**
	 * The auto-connect status bar; setDeviceGroupBinding removes its view and sets it to null once
	 * the group binding changes.
	 */
	ConnectingToolbar connectPanel;
	/**
	 * Wall-clock milliseconds of the last user interaction, MIDI message or sync refresh, compared
	 * against screenOffTimeMs by checkIdle.
	 */
	long lastInteractionTime;
	/**
	 * True only while checkIdle has removed the keep-screen-on flag, so restoreScreenState knows
	 * to put it back.
	 */
	boolean screenFlagPending;
	/**
	 * True only while checkIdle has released the wake lock, so restoreScreenState reacquires it,
	 * while a lock released by the settings code stays released.
	 */
	boolean wakeLockReleased;
	/**
	 * Port key of the metronome that onPause stopped; onResume passes it to the replacement
	 * scheduler.
	 */
	String savedTimerState;
	/**
	 * Defaults to false, in which case onCreate skips the telephony probe, hasTelephony stays
	 * false and audio focus is never requested or abandoned on pause and resume.
	 */
	protected boolean telephonyCheckEnabled;
	/**
	 * Obtained in onCreate only when the device reports a phone type; otherwise it stays null.
	 */
	AudioManager audioManager;

	/**
	 * Returns true when write access to external storage is already granted; otherwise it asks for
	 * it and returns false, and onRequestPermissionsResult resumes start-up under request code
	 * 128, calling offerDatabaseRestore whether or not the user granted it.
	 */
	private boolean checkStoragePermission() {
		// don't have permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					128);
			return false;
		}

		return true;
	}

	// interval between idle checks
	final int screenDimDelayMs = 15 * 60 * 1000;
	// how long to wait before removing screen on flag
	final int screenOffTimeMs = 60 * 60 * 1000;

	/**
	 * Static, so it outlives a restarted activity within the same process; handleNewIntent shows
	 * the splash image only while it is true and then clears it.
	 */
	public static boolean splashShown = true;

    /**
     * Start-up extras naming a song or setlist to reopen; handleLaunchIntent reads them only when
     * the intent carries no URI or shared text, and handleNewIntent sets them to null after every
     * launch intent, so they act at most once.
     */
    protected Bundle pendingExtras = null;
	/**
	 * Built by initMainView, so it stays null until start-up reaches the database;
	 * onActivityResult and onContextItemSelected return early while it is null.
	 */
	protected MainScreenController mainController = null;
    /**
     * The application object, holding the layout engine, database, MIDI helper, sync manager, view
     * controller and pedal controller used throughout this class.
     */
    protected CoreApplication session = null;
	/**
	 * Runs every screenDimDelayMs (15 min = 900,000 ms) and acts once the last interaction is
	 * screenOffTimeMs (60 min = 3,600,000 ms) old: with an interaction at minute 0, the checks
	 * near 15, 30 and 45 only reschedule, and the one near 60 times out. After timing out it stops
	 * rescheduling; restoreScreenState posts the next check once activity resumes.
	 */
	private void checkIdle() {
		if(System.currentTimeMillis() - lastInteractionTime >= screenOffTimeMs) {
			// idleTimedOut makes the timeout act once; resetIdleTimer clears it.
			if(!idleTimedOut) {
				idleTimedOut = true;
				// only remove screen on flag if the option is enabled
				if(AppSettings.enableFlag) {
					// Recorded before clearing, so restoring re-adds only what this check took
					// away.
					screenFlagPending = true;
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					AppSettings.enableFlag = false;
					// register a receiver to wake up when the screen turns back on
					final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
					// Kept in screenOnReceiver so restoreScreenState can unregister it.
					screenOnReceiver = new UnregisteringReceiver(this);
					registerReceiver(screenOnReceiver, intentFilter);
				}
				// clear the wake lock if it's held
				if(wakeLock != null && wakeLock.isHeld()) {
					wakeLockReleased = true;
					wakeLock.release();
				} 
			}
		} else
			handler.postDelayed(idleCheck, screenDimDelayMs);
	}

	/**
	 * Device-group traffic counts as activity and holds off the idle timeout.
	 */
	@Override
	public void refresh() {
		resetIdleTimer();
	}

    /**
     * Created by initMenu from the library panel's tab indicator and host, so libraryPanel must
     * exist first; applyDisplaySettings and exitSetlistMode refresh its tabs.
     */
    TabManager menuController;
	/**
	 * Observers bound through addObserver; onConfigurationChanged re-registers each with the new
	 * landscape flag.
	 */
	ArrayList<LinkListener> listeners = new ArrayList<>();

    /**
     * Each list holds the triggers that matched the last message of one kind and pairs with an
     * index field below. In the control change, program change, NRPN, bank-select and sysex paths,
     * a repeat of the same message steps the index to the next owner, and a different message
     * clears the list and sets the index to -1.
     */
    ArrayList<MidiTrigger> programChangeMatches = new ArrayList<>();
	ArrayList<MidiTrigger> noteMatches = new ArrayList<>();
	ArrayList<MidiTrigger> controlChangeMatches = new ArrayList<>();
	ArrayList<MidiTrigger> channelMatches = new ArrayList<>();
	ArrayList<MidiTrigger> sysexMatches = new ArrayList<>();
	ArrayList<MidiTrigger> sysexMatchesB = new ArrayList<>();
	/**
	 * Filled by the note-off lookup, whose search restarts at index 0 for every message.
	 */
	ArrayList<MidiTrigger> pendingMatches = new ArrayList<>();

	int programIndex = 0;
	int noteIndex = 0;
	int controlIndex = 0;
	int channelIndex = 0;
	int sysexIndex = 0;
	int sysexBIndex = 0;
	int pendingIndex = 0;
	/**
	 * Output of pickNextSong: the list position of the trigger whose owner it returned, or where
	 * its search stopped; callers copy it into their own index.
	 */
	int lastMatchIndex = 0;
	// tracks the steps of an NRPN sequence (CC 99, 98, 6, 38)
	int ccStep = 0;
	/**
	 * Value of the NRPN data entry MSB (CC 6); CC 38 then combines it as bankMsb * 100 + LSB.
	 */
	int bankMsb = 0;

	/**
	 * Time of the last postscript-related send or receive; onSysEx drops postscript and
	 * compressed-script messages arriving within 2000 ms of it, and stamps it when one of them
	 * loads a song.
	 */
	long lastMidiTime = 0L;

    /**
     * Request code 136; a grant makes onRequestPermissionsResult start MIDI scanning. Nothing is
     * requested when access is already granted.
     */
    protected void requestLocationPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.ACCESS_COARSE_LOCATION},
					136);
		}
	}
	
	/**
	 * Called from onPause when the activity is finishing. Each top-level entry of the internal and
	 * external cache directories is removed; a directory is passed to FileUtils.deleteRecursively
	 * before File.delete, which only removes empty directories.
	 */
	public void clearCaches() {
		Global.a(MainActivity.this);
		
		// delete all of the cached files
		File cacheDir = getCacheDir();
		if(cacheDir != null) {
			File[] files = cacheDir.listFiles();
			// listFiles returns null when the directory cannot be read, so that directory is
			// skipped instead of throwing.
			if(files != null) {
				for(File f: files) {
					if(f.isDirectory()) {
						FileUtils.deleteRecursively(f, true);
					}
					f.delete();
				}
			}
		}

		// getExternalCacheDir returns null when shared storage is unavailable, so that case is
		// skipped.
		cacheDir = getExternalCacheDir();
		if(cacheDir != null) {
			File[] files = cacheDir.listFiles();
			if(files != null) {
				for(File f: files) {
					if(f.isDirectory()) {
						FileUtils.deleteRecursively(f, true);
					}
					f.delete();
				}
			}
		}
        
        // delete any temp files
		File tmpDir = new File(FileUtils.getCacheDirPath(this) + "/tmp");
		// The tmp folder under FileUtils' cache path is removed as well.
		FileUtils.deleteRecursively(tmpDir, true);
	}
	
	/**
	 * Stops the reader's rendering, audio and timers; the callers here do this before a new
	 * setlist, song or database replaces what is shown. While a score is showing,
	 * mainController.onResume is also called, as onBackPressed does when leaving the reader;
	 * pauseFragment then runs whenever a main controller exists.
	 */
	public void stopPlayback() {
        if(session.layoutEngine != null) {
			session.layoutEngine.resetRendering();
			session.layoutEngine.getAudioPlayer().pausePlayback();
            session.layoutEngine.stopTimers();

            if(session.layoutEngine.isShowing())
				mainController.onResume();
		}

		if(mainController != null)
			mainController.pauseFragment();
	}
	
	/**
	 * Stops the metronome and drops it, so scheduleTimer and sendMidiCommands see no running timer
	 * afterwards.
	 */
	public void releaseTimer() {
		if(pageTurnTimer != null) {
			pageTurnTimer.stop();
			pageTurnTimer = null;
		}
	}
	
	/**
	 * setDefaultValues with readAgain false writes defaults only on the first run, leaving user
	 * choices alone. onCreate always adds FLAG_FULLSCREEN, so it is cleared here when the
	 * preference turns full screen off.
	 */
	protected void initSettings() {
		PreferenceManager.setDefaultValues(this, XmlResources.settings_fragment_1, false);

		applyScreenSettings();
		if(!AppSettings.fullScreen) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().getRootView().requestLayout();
		}

		libraryPanel = new ActionBarManager(this, getWindow().getDecorView(),
				(ViewPager)findViewById(ViewIds.libraryFragmentPager), this);
		addObserver(libraryPanel);

		// Without the storage grant, the restore prompt and the main view wait for the permission
		// answer under request code 128.
		if(checkStoragePermission()) {
			offerDatabaseRestore();
		}
	}

	/**
	 * Only creates the receiver; onResume registers it, so a receiver created after that waits for
	 * the next resume.
	 */
	protected void createBluetoothReceiver() {
		bluetoothReceiver = new BluetoothReceiver(this);
	}
	
	/**
	 * True when either of the two backup names derived from the configured database file exists in
	 * the app's database directory.
	 */
	protected boolean hasLegacyDatabase() {
		return getDatabasePath(SongDatabase2.toAutoBackupName(AppSettings.databaseFile)).exists() || 
			getDatabasePath(SongDatabase2.toSecondBackupName(AppSettings.databaseFile)).exists();
	}
	
	/**
	 * AppUtils.getDataFile may return null; both null and a missing file count as no database.
	 */
	protected boolean hasDatabase() {
		File db = AppUtils.getDataFile(this, AppSettings.databaseFile);
		return db != null && db.exists();
	}

    /**
     * Set by checkIdle when the screen flag and wake lock were dropped; resetIdleTimer clears it
     * and restores them.
     */
    boolean idleTimedOut = false;
    /**
     * Created while the activity is constructed on the main thread, so the idle checks and
     * restoreScreenState posted to it run there.
     */
    final Handler handler = new Handler();

	/**
	 * True between onPause saving a running metronome and onResume rebuilding it.
	 */
	boolean metronomeSaved = false;
	public ActionMenu getActionMode() {
		return actionMode;
	}

    /**
     * One shared Runnable, so removeCallbacks in onPause cancels exactly the posted idle check.
     */
    final Runnable idleCheck = this::checkIdle;
	public ActionBarManager getLibraryPanel() {
		return libraryPanel;
	}
	
	public MainScreenController getMainController() {
		return mainController;
	}

	/**
	 * Null while the session is not set.
	 */
	public PedalController getKeyboardHandler() {
		return session != null ? session.pedalController : null;
	}

	public TabManager getMenuController() {
        return menuController;
	}

	/**
	 * Requires libraryPanel from initSettings; the false argument is passed to TabManager as is.
	 */
	public void initMenu() {
        menuController = new TabManager(this, libraryPanel, libraryPanel.getTabIndicator(), libraryPanel.getHost(), false);
	}

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, which counts as disabled.
     */
    protected boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
	}

    /**
     * Result of request code 104. A null intent gives setlistId -1, so nothing new is chosen, but
     * a setlist that was showing is shown again. The current setlist is read before stopPlayback
     * so it can be redisplayed afterwards.
     */
    protected void handleSetlistResult(Intent data) {
		// load the selected setlist
		int setlistId = data == null ? -1 : data.getIntExtra("com.quabevel.mobilesheetspro.SetlistToLoad", -1);
		int songIndex = data == null ? -1 : data.getIntExtra("com.quabevel.mobilesheetspro.SongToLoad", -1);
		int pageIndex = data == null ? 0 : data.getIntExtra("com.quabevel.mobilesheetspro.PageToLoad", 0);

		Setlist current = null;
		boolean wasSetlist = false;
		if(session.layoutEngine != null) {
			current = session.layoutEngine.getSongBook();
			wasSetlist = session.layoutEngine.isShowing() && current != null;
		}
		stopPlayback();

		SearchFilterPanel filterPanel = session.viewController;
		if(filterPanel != null) {
			// Filters are cleared and the list refreshed without the final pass; refresh(true)
			// runs only after any setlist has been displayed and the tabs rebuilt.
			filterPanel.clearFilters();
			filterPanel.refresh(false);
			filterPanel.reloadCollections(false);

			if(mainController != null) {
				if(setlistId >= 0) {
					Setlist setlist = session.database.setlists.get(setlistId);
					session.layoutEngine.prepareForLoad();
					mainController.displaySetlist(setlist, songIndex, pageIndex);
				} else if(wasSetlist) {
					session.layoutEngine.prepareForLoad();
					// displayMode and sortMode fill the same argument positions as songIndex and
					// pageIndex above, so the setlist reopens at its stored song and page.
					mainController.displaySetlist(current, current.displayMode, current.sortMode);
				}

				mainController.refreshAllTabs();
				mainController.refreshSelectedTabs();
			}
			filterPanel.refresh(true);
		}
    }

    /**
     * Creates the main controller, binds it as an observer and opens the database with it as the
     * load listener; the library loads from here.
     */
    protected void initMainView() {
		mainController = new MainScreenController(this);
		addObserver(mainController);
		session.openDatabase(this, mainController);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(ViewIds.mainRelativeLayout);

		// perform a test to get the max Bitmap size the device can render
		if(!ScoreSettings.bitmapSizeProbed) {
			// Set before the probe view is added, so the probe runs at most once per process, and
			// a missing layout skips it for good.
			ScoreSettings.bitmapSizeProbed = true;
			Window w = getWindow();
			if(mainLayout != null) {
				// The callback stores the largest bitmap size the device rendered and removes the
				// probe view.
				mainLayout.addView(new HardwareProbeView(this, (probeView, maxWidth, maxHeight) -> {
					ScoreSettings.maxBitmapWidth = maxWidth;
					ScoreSettings.maxBitmapHeight = maxHeight;
					mainLayout.removeView(probeView);
				}, w));
			}
		}
	}
		
    /**
     * Chooses what a launch intent opens: a shared or viewed URI (the user guide, or a file opened
     * or imported), shared plain text saved as a new file and opened in the song editor, or else
     * the song or setlist named in pendingExtras.
     */
    void handleLaunchIntent(Intent intent) {
		Uri uri;
		// ACTION_SEND carries the file in EXTRA_STREAM; any other action carries it as the intent
		// data.
		if(Intent.ACTION_SEND.equals(intent.getAction()) && intent.getExtras() != null)
    		uri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
    	else
    		uri = intent.getData();

		if (uri != null) {
			if (intent.getExtras() != null) {
				// Intents flagged as the manual open the user guide with the built-in viewer and
				// go no further.
				boolean isManual = intent.getExtras().getBoolean("is_mspro_manual");
				if (isManual) {
					Intent i = new Intent(this, UserGuideActivity.class);
					i.putExtra("use_internal_viewer", true);
					i.putExtra("user_guide", intent.getExtras().getBoolean("is_user_guide"));
					startActivity(i);
					return;
				}
			}

			String destName = null;
			// No import target is chosen for a file opened this way.
			session.importTarget = -1;
			// extract the file directly
			Uri finalUri = uri;
			if("content".equals(uri.getScheme())) {
				destName = FileUtils.resolveUriToPath(this, uri, path -> openFromUri(finalUri, path));
				// A "downloading" result leaves the work to the callback, which calls openFromUri
				// with the resolved path, so returning here keeps the file from opening twice.
				if ("downloading".equals(destName)) return;
			} else if (uri.getPath() != null)
				destName = new File(uri.getPath()).getAbsolutePath();

			// destName is null when a non-content URI has no path; openFromUri then asks FileUtils
			// to fetch a path from the URI.
			openFromUri(uri, destName);
		} else if (intent.getType() != null && intent.getType().equals("text/plain") &&
					DeviceCapabilities.isSupported() && intent.getClipData() != null &&
					intent.getClipData().getItemCount() > 0) {
			// text was shared with the app
			final String chordproText = intent.getClipData().getItemAt(0).getText().toString();
			// The text is written under storageDir with the chosen name, then opened in the song
			// editor under request code 100, which onActivityResult treats as an editor result;
			// any failure drops the import without a message.
			new NameInputDialog(this, getString(StringResourceIds.enter_filename_title), "",
					fileName -> {
				try {
					String newFilename = StorageSettings.storageDir + "/" + fileName;
					try (FileOutputStream fOut = new FileOutputStream(newFilename);
							OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
						myOutWriter.write(chordproText);
						myOutWriter.close();
						fOut.close();
					}
					// open the file in the song editor
					Intent editorIntent = new Intent(this, SongEditorActivity.class);
					editorIntent.putExtra("com.quabevel.mobilesheetspro.InitialUri", newFilename);
					startActivityForResult(editorIntent, 100);
				} catch (Exception ignored) {}
			}).show();
		} else if (pendingExtras != null) {
			// WasSetlist reopens the setlist with SetlistId; otherwise the song with StartSongId
			// opens at its current page. An unknown id opens nothing.
			boolean wasSetlist = pendingExtras.getBoolean("com.quabevel.mobilesheetspro.WasSetlist");
			int songId = pendingExtras.getInt("com.quabevel.mobilesheetspro.StartSongId");
			Song s = session.database.getSongById(songId);

			if(wasSetlist) {
				int setlistId = pendingExtras.getInt("com.quabevel.mobilesheetspro.SetlistId");
				Setlist setlist = session.database.setlistsById.get(setlistId);
				if(setlist != null)
					mainController.displaySetlist(setlist, setlist.displayMode,
							setlist.sortMode);
			} else if(s != null) {
				if(mainController != null)
					mainController.displaySong(s, s.currentPage);
			}
		}
	}

	/**
	 * Rereads preferences and reapplies power and orientation settings from scratch: any existing
	 * keep-screen-on flag and wake lock are dropped first, so switching modes never leaves a stale
	 * one, and wakeLock is rebuilt from cpuLockMode.
	 */
	protected void applyScreenSettings() {
		PrefsUtils.loadSettings(this, true);
		if(session != null && session.viewController != null)
			session.viewController.refreshInputType();
		
		if(AppSettings.enableFlag) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppSettings.enableFlag = false;
		}
		if(wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLock = null;

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// set the screen flag if necessary
		if(AppSettings.wakeLockMode == 2) {
			// Mode 2 keeps the screen on always. Mode 1 keeps it on only while a score is showing,
			// and applyWakeSettings and onBackPressed switch it with the score. Mode 1 reads
			// session.layoutEngine, so session must be set by then.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppSettings.enableFlag = true;
		} else if(AppSettings.wakeLockMode == 1) {
			if(session.layoutEngine != null && session.layoutEngine.isShowing()) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				AppSettings.enableFlag = true;
			}
		}

		// create the appropriate cpu wake lock if necessary
		int mode = AppSettings.cpuLockMode != 0 ? PowerManager.PARTIAL_WAKE_LOCK : 0;
		// cpuLockMode 2 acquires the lock now; 1 acquires it only while a score is shown and
		// otherwise leaves it to applyWakeSettings and onResume. Example: mode 1 in the library
		// creates the lock but does not hold it.
		if(mode != 0 && pm != null) {
			wakeLock = pm.newWakeLock(mode, "mbspro:MainActivityWakeLock");
			if(AppSettings.cpuLockMode == 2) {
				if(!wakeLock.isHeld())
					AppUtils.acquireWakeLock(wakeLock);
			} else if(AppSettings.cpuLockMode == 1) {
				if(session.layoutEngine != null && session.layoutEngine.isShowing()) {
					if(!wakeLock.isHeld())
						AppUtils.acquireWakeLock(wakeLock);
				}
			}
		}
		
		ScoreSettings.applyOrientation(this);

		if(mainController != null)
			mainController.showSelectionButtons();
	}

    /**
     * Result of request code 102. A setlist with id >= 0 reopens at its stored song (displayMode)
     * and page (sortMode); one with a negative id shows its first song on its own. The page is
     * clamped to the last one, so a stored page 5 of a 3-page song becomes 2.
     */
    protected void moveToPreviousSong() {
    	Setlist current = session.layoutEngine.getSongBook();
        if(current != null) {
			if(current.id >= 0) {
				session.layoutEngine.prepareForLoad();

				Song curSong = session.layoutEngine.getSetlist().getSongAt(current.displayMode);
				if(curSong != null) {
					if(current.sortMode >= curSong.totalPages)
						current.sortMode = curSong.totalPages - 1;
				}

				stopPlayback();

				mainController.displaySetlist(current, current.displayMode, current.sortMode);
			} else {
				stopPlayback();

				Song curSong = current.getSongAt(0);
				if(curSong != null) {
					session.layoutEngine.prepareForLoad();
					if(curSong.currentPage >= curSong.totalPages)
						curSong.currentPage = curSong.totalPages - 1;
					mainController.displaySong(curSong, curSong.currentPage);
				}
			}
		}
	}
    
    /**
     * Called from UI interaction, MIDI callbacks and sync refresh. Only the first call after a
     * timeout restores the screen state; restoreScreenState changes window flags and so runs on
     * the main thread, posted through handler from other threads.
     */
    void resetIdleTimer() {
        lastInteractionTime = System.currentTimeMillis();
        if(idleTimedOut) {
            idleTimedOut = false;
            if(Looper.getMainLooper() == Looper.myLooper()) {
    			restoreScreenState();
            } else {
                handler.post(this::restoreScreenState);
			}
        }
    }

	/**
	 * Turns on the mode-1 pieces for a shown score: the keep-screen-on flag unless enableFlag says
	 * it is already set, and the CPU lock only if applyScreenSettings created one and it is not
	 * yet held.
	 */
	@SuppressLint("WakelockTimeout")
	public void applyWakeSettings() {
		//set wake settings
		if(AppSettings.wakeLockMode == 1) {
			if(!AppSettings.enableFlag) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				AppSettings.enableFlag = true;
			}
		}
		if(AppSettings.cpuLockMode == 1) {
			if (wakeLock != null && !wakeLock.isHeld())
				AppUtils.acquireWakeLock(wakeLock);
		}
	}

    /**
     * Result of request code 105. State flags 1, 2 or 8 go through exitSetlistMode, and a restart
     * there ends this method; otherwise screen settings are reapplied here and the tabs refreshed.
     */
    protected void applyDisplaySettings() {
		boolean oldFullScreen = AppSettings.fullScreen;
		boolean oldNight = ScoreSettings.nightMode;

		boolean exited = false;
		if(AppSettings.hasStateFlag1() || AppSettings.hasStateFlag2() || AppSettings.hasStateFlag8()) {
			if (exitSetlistMode()) {
				return;
			}
			exited = true;
		} else {
			applyScreenSettings();
			if(menuController != null)
				menuController.refreshTabs(false);
		}

		// True when full screen changed either way; the window flag follows the new value and the
		// layout is redone.
		if((oldFullScreen && !AppSettings.fullScreen) || (!oldFullScreen && AppSettings.fullScreen)) {
			if(!AppSettings.fullScreen)
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			getWindow().getDecorView().getRootView().requestLayout();
		}

		if(session.layoutEngine != null && session.layoutEngine.getCurrentSong() != null)
			session.layoutEngine.applyPageLayout();
		if(session.layoutEngine != null) {
			session.layoutEngine.initializeRenderer();
			session.layoutEngine.refreshScroll();
		}
		if(session.midiHelper != null)
			session.midiHelper.setEcho(MidiSettings.midiEcho);

        if(!exited) {
        	// only reload if no state flags were handled
			if (AppSettings.hasStateFlag4() || oldNight != ScoreSettings.nightMode) {
				// Flag 4 also empties the renderer's caches; it or a night-mode change resets the
				// state flags and redraws every tab, otherwise only the current fragment is
				// refreshed.
				if(AppSettings.hasStateFlag4() && session.layoutEngine != null) {
					session.layoutEngine.getRenderer().clearCaches();
				}
				AppSettings.stateFlags = 0;
				mainController.refreshAllTabs();
			} else
				mainController.refreshCurrentFragment(true);
        }
	}

	/**
	 * Runs for request code 101 when an editor result (or the end of a load_next chain) calls for
	 * it.
	 */
	protected void reloadLibrary() {
		stopPlayback();
		session.viewController.refresh(true);
	}

	/**
	 * Offers a restore only when the live database is missing and a backup exists. Both answers
	 * end in initMainView, with the restore attempted first so the database opens the restored
	 * file; the error dialog is skipped if the activity is finishing.
	 */
	protected void offerDatabaseRestore() {
		if (!hasDatabase() && hasLegacyDatabase()) {
			AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
			builder.setMessage(getString(StringResourceIds.db_backup_found));
			builder.setTitle(getString(StringResourceIds.db_backup_found_title));
			builder.setPositiveButton(getString(StringResourceIds.yesText), (di, i) -> {
				if(!SongDatabase.restoreDatabase(session.database, this, AppSettings.databaseFile) && !isFinishing()) {
					AppUtils.showMessageDialog(this, getString(StringResourceIds.db_load_error));
				}
				initMainView();
			});
			builder.setNegativeButton(getString(StringResourceIds.noText), (di, i) -> initMainView());
			builder.show();
		} else {
			initMainView();
		}
	}

    /**
     * Returns true when the activity is being restarted, so callers must not go on. Flags 8 or 2
     * restart at once; flag 1 reloads the database in place, rebuilds filters and tabs and returns
     * false, unless a step throws, which also restarts. Each handled flag sets stateFlags to 0
     * first; no flag returns false.
     */
    public boolean exitSetlistMode() {
		boolean reload = false;
		try {
			if (AppSettings.hasStateFlag8() || AppSettings.hasStateFlag2()) {
				AppSettings.stateFlags = 0;
				reload = true;
			} else if (AppSettings.hasStateFlag1()) {
				AppSettings.stateFlags = 0;

				stopPlayback();
				applyScreenSettings();
				session.reloadDatabaseFrom(MainActivity.this, true);

				session.viewController.refresh(false);
				mainController.clearTabSelection();
				TabManager.loadTabStates(this, menuController.tabs);
				menuController.refreshTabs(false);
				mainController.refreshAllTabs();
			}
		} catch (Exception ignored) {reload = true;}

		// Before restarting, the reading position is saved, the metronome stopped and the
		// session's resources released, so the new instance builds them again.
		if(reload) {
			if(session.layoutEngine != null)
				session.layoutEngine.saveReadingPosition();
			// stop the timer
			releaseTimer();
			session.releaseResources();

			restartActivity(this);
			return true;
		}
		return false;
    }

	/**
	 * Does nothing without a running metronome; otherwise restarts it at the new tempo.
	 */
	public void scheduleTimer(int tempo) {
		if(pageTurnTimer == null)
			return;

		pageTurnTimer.stop();
		pageTurnTimer.setTempo(tempo);
		pageTurnTimer.start();
	}

	BroadcastReceiver screenOnReceiver = null;
    /**
     * Main-thread counterpart of checkIdle: puts back only what the timeout removed, unregisters
     * the screen-on receiver and restarts the 15-minute idle checks.
     */
    void restoreScreenState() {
		// reset the screen on flag and put the wake lock back in if necessary
		if(screenFlagPending) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppSettings.enableFlag = true;
			screenFlagPending = false;
		}
		if(wakeLock != null && wakeLockReleased) {
			wakeLockReleased = false;

			AppUtils.acquireWakeLock(wakeLock);
		}

		if(screenOnReceiver != null) {
			unregisterReceiver(screenOnReceiver);
			screenOnReceiver = null;
		}
		
		handler.postDelayed(idleCheck, screenDimDelayMs);
	}

	/**
	 * -1 when no editor chain is running; otherwise the request code of the result that started a
	 * chain of load_next results. Trace: 101 with load_next stores 101 and calls loadNext; a later
	 * 101 without it refreshes the tabs, finds 101 stored, calls reloadLibrary even if that result
	 * was not OK, and resets this to -1.
	 */
	int loadNextRequest = -1;

	/**
	 * Dispatches on the request code; nothing is handled before initMainView has built the main
	 * controller.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

		if(mainController == null)
			return;

		// Editor-style results: 100, 101, 102, 116 and 124.
		if (requestCode == 100 || requestCode == 101 || requestCode == 116 ||
				requestCode == 124 || requestCode == 102) {
			boolean loadNext;

			if(data != null && data.getBooleanExtra("collections_changed", false) && session.viewController != null)
				session.viewController.reloadCollections(false);

			// Only 101 and 102 can ask for the next item.
			if (data != null && (requestCode == 101 || requestCode == 102))
				loadNext = data.getBooleanExtra("load_next", false);
			else
				loadNext = false;

			// Only the first load_next of a chain records its request code.
			boolean reloaded = loadNextRequest == -1;
			if(loadNext && reloaded)
				loadNextRequest = requestCode;

			if(session != null && session.viewController != null) {
				if(data != null && data.getBooleanExtra("something_changed", false)) {
					session.viewController.refresh(false);
				}

				if(loadNext)
					mainController.loadNext();
				else {
					mainController.refreshAllTabs();
					if (resultCode == RESULT_OK || loadNextRequest >= 0) {
						int req = loadNextRequest >= 0 ? loadNextRequest : requestCode;

						if (req == 101) {
							reloadLibrary();
						} else if (req == 102) {
							moveToPreviousSong();
						}
					}
					loadNextRequest = -1;
				}
			}

			// reapply screen settings when returning to a displayed score
			if(!loadNext && session != null && session.layoutEngine != null && session.layoutEngine.isShowing())
				ReaderOverlay.applySystemUiVisibility(this);
    	} else if(requestCode == 104) {
			handleSetlistResult(data);
    	} else if(requestCode == 106 && resultCode == RESULT_OK) {
			mainController.onVoiceSearchResult(data);
    	} else if(requestCode == 110) {
    		// Request code 110 closes the main screen.
    		finish();
    	} else if (requestCode == 105) {
			applyDisplaySettings();
    	} else if(requestCode == 112) {
    		// exitSetlistMode runs only when state flags are pending.
    		if(AppSettings.stateFlags != 0)
    			exitSetlistMode();
    	} else if(requestCode == 115) {
			// Request code 115 reapplies the reader's layout; a pending reload rebuilds the song,
			// otherwise the reader returns to page 0 and redraws.
			ReaderOverlay.applySystemUiVisibility(this);
			if(session.layoutEngine != null) {
				session.layoutEngine.applyPageLayout();
				if(session.reloadPending) {
					session.reloadPending = false;
					session.layoutEngine.resetRendering();
					session.layoutEngine.reload();
				} else {
					session.layoutEngine.goToPage(0, true);
					session.layoutEngine.refreshView(true);
				}
			}
    	} else if(requestCode == 117 && resultCode == RESULT_OK) {
    		handleSendIntent(data);
    	} else if(requestCode == 118 && resultCode == RESULT_OK) {
			mainController.handleImportFileResult(data);
    	} else if(requestCode == 125 && resultCode == RESULT_OK) {
			mainController.handleIndexFileResult(data);
    	} else if(requestCode == 119 && resultCode == RESULT_OK) {
			mainController.handleOpenUriIntent(data);
    	} else if(requestCode == 203) {
			ReaderOverlay.applySystemUiVisibility(this);
    		if(resultCode == RESULT_OK) {
				// data is read only on RESULT_OK. The listed songs' files are deleted on the
				// engine's task runner, then the reader reloads.
				int[] delete_ids = data.getIntArrayExtra("CropSongIds");
				session.layoutEngine.executeTask(() -> {
					for(int delete_id : delete_ids) {
						Song song = session.database.getSongById(delete_id);
						if(song != null)
							session.database.deleteSongFiles(MainActivity.this, null, MainActivity.this, song, false, false);
					}
    			});
				session.layoutEngine.prepareForLoad();
				session.layoutEngine.reload();
    		}
    	} else if(resultCode == RESULT_OK && (requestCode == 121 || 
				requestCode == 122 || 
				requestCode == 127)) {
			// Requests 121, 122 and 127 go to the main controller together with their code.
			mainController.forwardActivityIntent(data, requestCode);
    	} else if(resultCode == RESULT_OK && requestCode == 132) {
			mainController.handleExportResult(data);
		} else if (resultCode != 1002 && resultCode != 1000 && resultCode != 1001) {
			if (resultCode == RESULT_OK && requestCode == 126) {
				// Request 126 reopens what the reader holds, as moveToPreviousSong does but
				// without clamping the page.
				Setlist setlist = session.layoutEngine.getSongBook();
				if (setlist != null) {
					session.layoutEngine.prepareForLoad();
					if (setlist.id >= 0) {
						mainController.displaySetlist(setlist, setlist.displayMode, setlist.sortMode);
					} else {
						Song curSong = setlist.getSongAt(0);
						if (curSong != null) {
							mainController.displaySong(curSong, curSong.currentPage);
						}
					}
				}
			} else if(resultCode == RESULT_OK && requestCode == 300) {
				// Request 300 resumes the device-group scan.
				if(session.syncManager != null)
					session.syncManager.resumeScan();
			} else if(requestCode == 301) {
				// A cancelled request 301 stops the sync manager waiting and returns; any other
				// result makes it wait.
				if(resultCode == RESULT_CANCELED) {
					if(session.syncManager != null) {
						session.syncManager.stopWaiting();
						return;
					}
				}
				if(session.syncManager != null)
					session.syncManager.startWaiting();
			} else if (requestCode == 133) {
				if (resultCode == RESULT_OK) {
					// Request 133 passes the first chosen file's path to the annotation
					// controller, or null when cancelled.
					group.pals.android.lib.ui.filechooser.remote.ChooserFile chosen = (group.pals.android.lib.ui.filechooser.remote.ChooserFile)
							((List) data.getSerializableExtra(FileChooserActivity.EXTRA_RESULTS)).get(0);
					session.layoutEngine.getAnnotationController().onFileChosen(chosen.getAbsolutePath());
				} else {
					session.layoutEngine.getAnnotationController().onFileChosen((String)null);
				}
			} else if ((requestCode == 131 || requestCode == 130 || requestCode == 134) && AppSettings.hasStateFlag1()) {
				exitSetlistMode();
			}
		} else {
			mainController.onActivityResult(requestCode, resultCode, data);
		}
	}

    /**
     * Transient loss pauses audio; permanent loss also gives focus back. Regaining focus resumes
     * nothing. audioManager is set only when telephony was found, which is also the only case
     * focus was requested.
     */
    @Override
    public void onAudioFocusChange(int i) {
		if (i == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
		{
			// pause playback
			if(session != null && session.layoutEngine != null && session.layoutEngine.getAudioPlayer() != null)
				session.layoutEngine.getAudioPlayer().pausePlayback();
		}
		else if (i == AudioManager.AUDIOFOCUS_LOSS)
		{
			// Stop playback, take extra care to release the audio focus
			audioManager.abandonAudioFocus(this);
			if(session != null && session.layoutEngine != null && session.layoutEngine.getAudioPlayer() != null)
				session.layoutEngine.getAudioPlayer().pausePlayback();
		}
    }

    /**
     * Back steps out one layer at a time: a visible overlay is hidden; a shown score is closed,
     * its native memory released and the mode-1 screen flag and CPU lock dropped; in the library
     * an open contextual bar is closed first, then the app exits, asking first when a device group
     * is active or askBeforeExit is set.
     */
    @Override
    public void onBackPressed() {
    	boolean isScoreDisplayed =  session != null && session.layoutEngine != null;
        if(isScoreDisplayed && session.layoutEngine.getOverlayController().isVisible()) {
        	session.layoutEngine.getOverlayController().hide();
        } else if(isScoreDisplayed && session.layoutEngine.isShowing()) {
			session.layoutEngine.pauseRendering();
			// stopAudioInBack decides whether audio keeps playing after leaving the reader.
			if(AudioSettings.stopAudioInBack) {
                session.layoutEngine.audioPlayer.pausePlayback();
            }

			session.layoutEngine.dismissPageDialog();
			session.layoutEngine.getNavigator().cancelAll();
			session.layoutEngine.releaseNativeMemory();

			mainController.onResume();

			// clear the screen on flag if mode is "depends on score state"
			if(AppSettings.wakeLockMode != 2 &&
					AppSettings.enableFlag) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				AppSettings.enableFlag = false;
			}
			
			// stop the wake lock if mode is "depends on score state"
			if(AppSettings.cpuLockMode != 2 &&
					wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
        } else {
			if(libraryPanel != null && libraryPanel.dismissCab())
				return;
			if(mainController != null) {
				// While the main fragment is playing, back in the library does nothing.
				if(!mainController.isFragmentPlaying()) {
					if(session != null && session.syncManager != null && session.syncManager.isGroupActive()) {
						AlertDialog.Builder adb = AppUtils.createAlertDialogBuilder(MainActivity.this);
						adb.setTitle(getString(StringResourceIds.warn_connected_title));
						adb.setMessage(getString(StringResourceIds.warn_connected_before_exit));
						adb.setPositiveButton(getString(StringResourceIds.okText), (di, i) -> {
                            di.dismiss();
                            finish();
                        });
						adb.setNegativeButton(getString(StringResourceIds.cancelText), null);
						adb.show();
					} else if(AppSettings.askBeforeExit) {
	        			AlertDialog.Builder adb = AppUtils.createAlertDialogBuilder(MainActivity.this);
	        			adb.setMessage(getString(StringResourceIds.exit_confirm));
						adb.setPositiveButton(getString(StringResourceIds.okText), (di, i) -> {
                            di.dismiss();
                            finish();
                        });
						adb.setNegativeButton(getString(StringResourceIds.cancelText), null);
						adb.show();
	        		} else
	        			finish();
				}
			} else
				finish();
		}
    }
    
    /**
     * Last known orientation, so observers are told only when it flips.
     */
    boolean landscape;

    /**
     * Reapplies the app locale only when the system language differs from it, and notifies
     * observers only on a real orientation change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

    	if(!newConfig.locale.getLanguage().equals(AppSettings.appLocale.getLanguage())) {
    		AppSettings.applyLocale(this);
    	}

		boolean nLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

		if(landscape != nLandscape) {
			landscape = nLandscape;
			
			for(LinkListener listener: listeners) {
				listener.registerSubjectWithFlag(this, nLandscape);
			}
		}
    }

    /**
     * Bookmark items are handled before any adapter info is read; setlist list items use the
     * adapter position. Any other item still returns true.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		if(mainController == null)
			return false;
		
		AdapterView.AdapterContextMenuInfo info = null;
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == ViewIds.bookmarkGotoItem) {
            session.layoutEngine.getSliderController().jumpToSelectedBookmark();

			return true;
		} else if (menuItemIndex == ViewIds.bookmarkEditItem) {
			session.layoutEngine.getSliderController().editSelectedBookmark();

			return true;
		} else if (menuItemIndex == ViewIds.bookmarkDeleteItem) {
			session.layoutEngine.getSliderController().deleteSelectedBookmark();

			return true;
		} else if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			int index = info.position;
			if(menuItemIndex == ViewIds.editSongItem) {
                session.layoutEngine.getScrollController().editSongAt(index);
            } else if(menuItemIndex == ViewIds.removeSongFromActiveSetlistItem) {
                session.layoutEngine.getScrollController().removeItem(index);
            }
		}

		return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// The keyboard is kept hidden, full screen is added (initSettings removes it when the
		// setting is off), and the window background is removed so the layout draws the whole
		// screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setBackgroundDrawable(null);

        // unified check to see if there's a telephone
		if(telephonyCheckEnabled) {
			try {
				TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				hasTelephony = manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
				if(hasTelephony)
					audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			} catch (Exception ignored) {}
		}

		// The system locale is recorded before PrefsUtils can apply the app's chosen locale.
		AppSettings.defaultLocale = Locale.getDefault();
		PrefsUtils.initPreferences(this, null);

		// The main screen: its layout, the session, the settings and the bar. The database opens
		// once the main view exists (initMainView), and its load builds the tabs and handles the
		// intent.
		setContentView(LayoutIds.main);
		// getApplication is cast directly, so the application class must be CoreApplication.
		session = (CoreApplication) getApplication();
		initSettings();
	}

    /**
     * Set once in onCreate; gates requesting and abandoning audio focus.
     */
    boolean hasTelephony = false;
	/**
	 * Inflates a menu only for the reader's two lists: the active setlist list gets the setlist
	 * menu with its second item updated for the row; bookmark rows get the bookmark menu only when
	 * setContextMenuTarget accepts them, expandable-list rows passing -1 as the position.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	if(menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		
    		if(session.layoutEngine != null) {
    			if (info.targetView.getParent() == session.layoutEngine.getScrollController().getListView()) {
    				super.onCreateContextMenu(menu, v, menuInfo);
    				MenuInflater inflater = new MenuInflater(this);
    				inflater.inflate(MenuResources.active_setlist_menu, menu);
    				session.layoutEngine.getScrollController().updateContextMenu(menu.getItem(1));
    			} else
    			if (info.targetView.getParent() == session.layoutEngine.getSliderController().getActiveView()) {
    				// prepare the menu
    				if(session.layoutEngine.getSliderController().setContextMenuTarget(menuInfo, info.position)) {
    					super.onCreateContextMenu(menu, v, menuInfo);
    					MenuInflater inflater = new MenuInflater(this);
    					inflater.inflate(MenuResources.bookmark_menu, menu);
    				}
    			}
    		}
    	} else if(menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
    		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
    		
    		if (info.targetView.getParent() == session.layoutEngine.getSliderController().getActiveView()) {
				// prepare the menu
				if(session.layoutEngine.getSliderController().setContextMenuTarget(menuInfo, -1)) {
					super.onCreateContextMenu(menu, v, menuInfo);
					MenuInflater inflater = new MenuInflater(this);
					inflater.inflate(MenuResources.bookmark_menu, menu);
				}
			}
		}
	}

	/**
	 * Off by default; while false the MIDI message and device callbacks return before doing
	 * anything, and handleNewIntent skips reloading the MIDI command cache.
	 */
	boolean eventsEnabled = false;
    /**
     * Keys are intercepted only while a score is shown. With treatMouseAsPedal, a mouse's back
     * button turns pages: swapMouseClicks makes it pedal 2 or the next page, otherwise pedal 1 or
     * the previous page. Other keys go to the pedal controller first and reach default handling
     * only if it declines.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (session != null && session.layoutEngine != null && session.layoutEngine.isShowing()) {
			// we should filter some events for mice
			if (AppSettings.treatMouseAsPedal) {
				if (event.getSource() == InputDevice.SOURCE_MOUSE && keyCode == KeyEvent.KEYCODE_BACK) {
					if (AppSettings.swapMouseClicks) {
						if (session.pedalController != null) {
                            session.pedalController.pressPedal2();
						} else
							session.layoutEngine.gotoNextContentPage();
					} else {
						if (session.pedalController != null) {
                            session.pedalController.pressPedal1();
						} else
							session.layoutEngine.gotoPreviousContentPage();
					}

					return true;
				}
			}

            boolean handled = session.pedalController != null && session.pedalController.handlePedalKey(keyCode);
            if (!handled) {
                handled = super.onKeyDown(keyCode, event);
            }

            return handled;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * setIntent keeps getIntent current, which restartActivity relaunches with. A URI containing
     * "/attachments" is refused with a dialog whose OK closes the activity.
     */
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		if (intent.getData() != null && intent.getData().toString().lastIndexOf("/attachments") >= 0) {
			final Resources res = getResources();
			AlertDialog.Builder adb = AppUtils.createAlertDialogBuilder(this);
			adb.setMessage(res.getString(StringResourceIds.cant_load_attach_msg));
			adb.setTitle(res.getString(StringResourceIds.cant_load_attach_title));
			adb.setPositiveButton(res.getString(StringResourceIds.okText), (di, i) -> finish());
			adb.setNegativeButton(res.getString(StringResourceIds.cancelText), null);
			adb.show();
		} else {
			handleNewIntent(intent);
		}
	}

	/**
	 * Releases what onResume takes: audio focus, the wake lock, the device-group scan, the MIDI
	 * listeners and metronome, the Bluetooth receiver and the idle check. A finishing activity
	 * also clears caches and frees the reader and session; otherwise only the reading position is
	 * saved.
	 */
	@Override
    protected void onPause() {
    	if (hasTelephony && audioManager != null) {
	       	audioManager.abandonAudioFocus(this);
    	}
    	
    	if(libraryPanel != null)
    		libraryPanel.onPause();
    	
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

		if(session != null && session.syncManager != null) {
			session.syncManager.stopScan();
		}

        if(session != null && session.midiHelper != null) {
			// free the timer
			if (pageTurnTimer != null) {
				// The running metronome's port key is kept so onResume can start an equivalent
				// one.
				savedTimerState = pageTurnTimer.portKey;
				metronomeSaved = true;

				releaseTimer();

			}

        	// stop midi
			session.midiHelper.removeListeners(null, null, this);
			session.midiHelper.suspend();
		}

		if(session != null && session.viewController != null) {
			session.viewController.saveTempFilter();
		}

        // The idle check is posted only once handleNewIntent has run, so before that there is
        // nothing to cancel.
        if(idleCheckActive)
			handler.removeCallbacks(idleCheck);

		if (this.isFinishing()) {
			if(mainController != null) {
				mainController.cancelFileChoosers();
			}
			clearCaches();

			if(session != null) {
				if(session.layoutEngine != null) {
					session.layoutEngine.releaseResources();
					if(session.layoutEngine.getAudioPlayer() != null)
						session.layoutEngine.getAudioPlayer().releasePlayers(true);
				}
				session.releaseResources();
			}
		} else if(session != null && session.layoutEngine != null)
			session.layoutEngine.saveReadingPosition();

		if(bluetoothReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, such as one created after the last onResume; that case is swallowed.
			try {
				unregisterReceiver(bluetoothReceiver);
			} catch (Exception ignored) {

			}
		}
		
    	super.onPause();
    }

	/**
	 * 128 continues start-up whatever the answer; 129 resumes the device-group scan and 136 starts
	 * MIDI scanning, both only when the first permission was granted.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 128) {
    		offerDatabaseRestore();
    	} else if(requestCode == 129) {
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (session.syncManager != null) {
                    session.syncManager.resumeScan();
                }
    		}
		} else if(requestCode == 136) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (session.midiHelper != null) {
					session.midiHelper.startScanning();
				}
			}
		}
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	/**
	 * Takes back what onPause released. The reader, sync and MIDI blocks are each wrapped so a
	 * failure in one does not stop the rest of resume.
	 */
	@Override
	@SuppressLint("WakelockTimeout")
    protected void onResume() {
		super.onResume();

		if (hasTelephony && audioManager != null) {
			audioManager.requestAudioFocus(this,
	                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}

		try {
			if(session != null && session.layoutEngine != null) {
				session.layoutEngine.resumeAfterMemory();
				// The reader takes back what pauseRendering stopped before it opened another screen.
				if(session.layoutEngine.isShowing())
					session.layoutEngine.rebuildLayout();
				// The shown pages read their annotations again, which the annotation editor may have changed.
				if(session.layoutEngine.getPageView() != null) {
					session.layoutEngine.getPageView().refreshSections();
					session.layoutEngine.getPageView().invalidateChildViews();
				}
				// A shown file that the annotation editor wrote into is read again, as opening its song reads it.
				Song shown = session.layoutEngine.getCurrentSong();
				// Each file of the shown song is compared with the modification time it was loaded
				// with; the first changed one triggers one asynchronous reload at the current page
				// and ends the loop. With no shown song the loop is empty.
				for (PdfHandle pdf : shown != null ? shown.songs : new ArrayList<PdfHandle>()) {
					if (pdf.getFile().exists() && pdf.getFile().lastModified() != pdf.getLastModified()) {
						session.layoutEngine.loadSongAsync(session.layoutEngine.getSetlist(), true, 0, session.layoutEngine.getCurrentPage());
						break;
					}
				}
			}
		} catch (Exception ignored) {}

		try {
			if(session != null && session.syncManager != null) {
				session.syncManager.registerScanReceiver();
			}
		} catch (Exception ignored) {}

		try {
			if (session != null && session.midiHelper != null) {
				session.midiHelper.addListeners(null, null, this);
				session.midiHelper.resume();

				// restart metronome if necessary
				if (metronomeSaved) {
					metronomeSaved = false;
					// The metronome is rebuilt at the reader's current tempo with the saved port
					// key.
					pageTurnTimer = new MetronomeScheduler(session.midiHelper, session.layoutEngine.getGestureController().getTempo(), 0, savedTimerState);
					pageTurnTimer.start();
				}
			}
		} catch (Exception ignored) {}

		// Mode 2 reacquires whenever resumed; mode 1 only with a score on screen.
		if (AppSettings.cpuLockMode == 2 && wakeLock != null && !wakeLock.isHeld()) {
			AppUtils.acquireWakeLock(wakeLock);
		} else if(AppSettings.cpuLockMode == 1) {
			if (session != null && session.layoutEngine != null && session.layoutEngine.isShowing()) {
				if (wakeLock != null && !wakeLock.isHeld())
					AppUtils.acquireWakeLock(wakeLock);
			}
		}

		if(mainController != null && mainController.needsReload())
			mainController.reload();

		if (bluetoothReceiver != null) {
			final IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(bluetoothReceiver, intentFilter);
		}

		// Reposts the idle check that onPause cancelled.
		if(idleCheckActive)
			handler.postDelayed(idleCheck, screenDimDelayMs);
	}

    /**
     * Every touch or key in the activity resets the idle timeout.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        resetIdleTimer();
    }

    /**
     * Result of request code 117 from pickPdfFile. The first chosen file replaces the file behind
     * pendingHandle: service modes 1, 2 and 4 download it through their own task with a replacer,
     * and a local file is replaced directly by its canonical path. The last browsed folder is
     * stored per service first.
     */
    void handleSendIntent(Intent data) {
		final List<group.pals.android.lib.ui.filechooser.remote.ChooserFile> files = (List<group.pals.android.lib.ui.filechooser.remote.ChooserFile>) data
				.getSerializableExtra(FileChooserActivity.EXTRA_RESULTS);
		group.pals.android.lib.ui.filechooser.remote.ChooserFile file = files.get(0);

		int mode = data.getIntExtra(FileChooserActivity.EXTRA_SERVICE, 0);
		boolean isCloudFile = mode == 1;
		boolean isDrive = mode == 2;
		boolean isAttachment = mode == 4;
		String filePath = file.getAbsolutePath();

		if (isCloudFile) {
			FileUtils.setLastDropboxBrowsePath(this, file.getAbsolutePath());
		} else if (isDrive) {
			group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile driveFile = (group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile)file;
			// Root and shared-with-me folders are not stored as the last browse path.
			if(!driveFile.isRoot() && !driveFile.isSharedWithMe()) {
				FileUtils.setLastDriveBrowsePath(this, file.getParent());
			}
		} else if (isAttachment) {
			FileUtils.setLastOneDriveBrowsePath(this, file.getParent());
		} else {
			FileUtils.saveBrowsePath(this, file.getAbsolutePath());
		}

		try {
			// pendingHandle is set by pickPdfFile before the chooser opens.
			PdfHandle handle = pendingHandle;
			if (isCloudFile) {
				new CloudDownloadTask(this, new CloudFileReplacer(this, handle))
						.execute(files.get(0));
			} else if (isDrive) {
				new DriveDownloadTask(this, new DriveFileReplacer(this, handle))
						.execute(files.get(0));
			} else if (isAttachment) {
				new ScanFilesTask(this, new ScannedFileReplacer(this, handle))
						.execute(files.get(0));
			} else {
				mainController.replaceSongFile(handle, FileUtils.resolveCanonicalPath(filePath));
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Stores the menu and hides the actions that need a song selection, leaving the rest of the
	 * library menu visible.
	 */
	@Override
	public boolean filterMenu(ActionMenu menu) {
		actionMode = menu;
		menu.inflate(MenuResources.ab_library_menu);
		menu.findItem(ViewIds.ab_edit).hide();
		menu.findItem(ViewIds.ab_add_songs_to_setlist).hide();
		menu.findItem(ViewIds.ab_add_songs_to_collection).hide();
		menu.findItem(ViewIds.ab_remove_songs_from_setlist).hide();
		menu.findItem(ViewIds.ab_remove_songs_from_collection).hide();
		menu.findItem(ViewIds.ab_create_setlist_from_songs).hide();
		menu.findItem(ViewIds.ab_create_collection_from_songs).hide();

		return true;
	}

	/**
	 * Set by handleNewIntent once the first idle check is posted; onPause and onResume cancel and
	 * repost only after that.
	 */
	boolean idleCheckActive = false;
	/**
	 * Keeps the missing-library dialog to one per activity instance.
	 */
	boolean pdfErrorShown = false;

	/**
	 * May be called from any thread; the dialog is shown on the UI thread.
	 */
	public void showError(Exception e) {
		runOnUiThread(() -> reportLibraryError(e));
	}

	/**
	 * A false flag shows the attached-device toast with the property name; true shows nothing.
	 */
	@Override
	public void onFlagChanged(String property, boolean flag) {
		if (!flag) {
			runOnUiThread(() -> Toaster.makeText(this,
					getString(StringResourceIds.usb_device_attached, property),
					Toast.LENGTH_LONG).show());
		}
	}

    /**
     * Synchronized with the other message callbacks, since they share the match lists and pending
     * bank-select state. A message passes only when enabled, with a loaded session, and on the
     * configured channel; input sequences are fed first, then compound triggers, then plain
     * note-off triggers (code 6).
     */
    @Override
	public synchronized void onNoteOff(String id, int channel, int note, int velocity, String deviceName) {
		if (!eventsEnabled || session == null || session.database == null || session.layoutEngine == null)
			return;

		resetIdleTimer();

		if(MidiSettings.midiChannel != channel)
			return;

		for (InputSequence seq : session.database.midiActions) {
			if (seq.feed(6, channel, 0, note, deviceName) && session.pedalController != null) {
				dispatchSequence(seq);
			}
		}

		// check for a specific trigger that has been set up
		if (matchMessage(6, channel, 0, note, deviceName))
			return;

		// The search restarts at index 0 for every message, so with owners A (loaded) and B each
		// message loads B.
		session.database.getMidiCommandsForType6(note, pendingMatches, deviceName);

		if (pendingMatches.size() > 0) {
			pendingIndex = 0;
			Song s = pickNextSong(pendingMatches, pendingIndex);
			pendingIndex = lastMatchIndex;
			if (s != null) {
				runOnUiThread(() -> {
					if (LibrarySettings.autoReloadLastPage)
						mainController.displaySong(s, s.currentPage);
					else
						mainController.displaySong(s, 0);
				});
			}

			// A note message ends any pending bank-select sequence.
			ccActive = false;
		}

		ccActive = false;
	}

	/**
	 * Item clicks in the library bar go to the main controller; false while it does not exist.
	 */
	@Override
	public boolean filterItem(ActionBarItem item) {
		return mainController != null && mainController.onMenuItemSelected(item);
	}

	/**
	 * Runs for every launch or new intent: the intent is handled (errors only printed), then
	 * Bluetooth MIDI setup, MIDI listeners and connection, device-group auto-connect, the splash,
	 * the first idle check and a reload of the MIDI command cache.
	 */
	public void handleNewIntent(Intent intent) {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		try {
			handleLaunchIntent(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		pendingExtras = null;

		// For source type 1, an adapter that is off gets a receiver to watch it; one that is on
		// asks for location permission, whose grant starts MIDI scanning.
		if (MidiSettings.midiSourceType == 1) {
			try {
				if (!isBluetoothEnabled())
					createBluetoothReceiver();
				else
					requestLocationPermission();
			} catch (Exception ignored) {}
		}

		if (session != null && session.midiHelper != null) {
			session.midiHelper.addListeners(this, this, this);
			session.midiHelper.setEcho(MidiSettings.midiEcho);
			session.midiHelper.initialize();
			session.midiHelper.connect();
		}

		RelativeLayout mainLayout = (RelativeLayout) findViewById(ViewIds.mainRelativeLayout);
		// Auto-connect runs only with a reader and no existing sync manager, and only when both a
		// group name and an address were saved.
		if (session != null && session.layoutEngine != null && AppSettings.autoConnectLast && session.syncManager == null) {
			SharedPreferences prefs = getSharedPreferences("connect_devices_settings", Context.MODE_PRIVATE);
			int connectionType = prefs.getInt("connection_type", 1);
			int matchSongsUsing = prefs.getInt("match_songs_using", 0);
			boolean letMasterTurnPages = prefs.getBoolean("let_master_turn_pages", true);
			boolean letMasterLoadSongs = prefs.getBoolean("let_master_load_songs", true);
			boolean letMasterSyncSongs = prefs.getBoolean("let_master_sync_songs", true);
			String deviceName = Build.BRAND + " " + Build.DEVICE;
			String groupName = prefs.getString("device_group_name", "");
			String address = prefs.getString("ip_or_name", "");
			if (groupName.length() > 0 && address.length() > 0) {
				session.syncManager = new ConnectionManager(mainController, session, session.layoutEngine);
				session.syncManager.setCallback(this);
				connectPanel = new ConnectingToolbar(session.syncManager, groupName);
				connectPanel.createView(this, mainLayout, new SyncConnectionListener(this));
				boolean isMaster = prefs.getBoolean("is_master", false);
				session.syncManager.setUiListener(connectPanel);
				session.syncManager.setConnectionFlags(connectionType, deviceName, letMasterTurnPages,
						letMasterLoadSongs, letMasterSyncSongs, matchSongsUsing, false);
				String message;
				// A saved non-master device joins the group at the address; a master starts a
				// session with its saved page-turn and song options.
				if (!isMaster) {
					session.syncManager.sendSongAndStart(groupName, address);
					message = connectionType == 0 ? getString(StringResourceIds.connecting_to_group, groupName)
							: getString(StringResourceIds.waiting_for_group, groupName);
				} else {
					boolean bookMode = prefs.getBoolean("book_mode", false);
					boolean turnPages = prefs.getBoolean("turn_pages", true);
					boolean loadSongs = prefs.getBoolean("load_songs", true);
					boolean keepOnSamePage = prefs.getBoolean("keep_on_same_page", false);
					boolean syncSongChanges = prefs.getBoolean("sync_song_changes", false);
					boolean createTempSetlist = prefs.getBoolean("create_temp_setlist", false);
					boolean separateSongs = prefs.getBoolean("separate_songs", false);
					int pageTurnMode = prefs.getInt("page_turn_mode", 1);
					session.syncManager.startSession(groupName, turnPages, loadSongs, keepOnSamePage,
							syncSongChanges, createTempSetlist, bookMode, separateSongs, pageTurnMode);
					message = getString(StringResourceIds.waiting_for_client);
				}
				connectPanel.setMessage(message);
				// The bar is added after one second and only if connectPanel is still set then,
				// since setDeviceGroupBinding may have dropped it.
				mainLayout.postDelayed(() -> {
					ConnectingToolbar panel = connectPanel;
					if (panel != null) {
						mainLayout.addView(panel.getView());
					}
				}, 1000L);
			}
		}

		// The splash image shows for one second, once per process, on API 16 and later.
		if (mainLayout != null && DeviceCapabilities.isApiAtLeast(16) && MainActivity.splashShown) {
			ImageView view = (ImageView) mainLayout.findViewById(ViewIds.splashVideo);
			view.setVisibility(View.VISIBLE);
			view.postDelayed(() -> view.setVisibility(View.GONE), 1000L);
			MainActivity.splashShown = false;
		}

		idleCheckActive = true;
		handler.postDelayed(idleCheck, screenDimDelayMs);

		// MIDI commands are loaded on a background thread, holding the activity's lock as the MIDI
		// callbacks do, so they never walk the lists while they are refilled.
		if (eventsEnabled && session.database != null) {
			// The receive caches are filled anew: the loader appends, so they are emptied first.
			new Thread(() -> {
				// Taking the activity lock before the map lock matches the order in the MIDI
				// callbacks, where matchMessage takes the map lock inside them, so the two cannot
				// deadlock.
				synchronized (MainActivity.this) {
				synchronized (session.database.midiCommandsByType) {
					for (int i = 0; i < session.database.midiCommandsByType.size(); i++)
						session.database.midiCommandsByType.valueAt(i).clear();
					session.database.midiCommandOwners.clear();
					session.database.loadMidiListenCommands();
				}
				}
			}).start();
		}
	}

	/**
	 * The handle is stored for handleSendIntent, which receives the choice under request code 117.
	 * The pattern is case-insensitive through (?si) and accepts PDF, image and chord-text
	 * extensions.
	 */
	public void pickPdfFile(PdfHandle handle) {
		pendingHandle = handle;

		FileUtils.startChooserForResult(this, 117, null, null,
				group.pals.android.lib.ui.filechooser.services.FileChooserModes.SelectionMode.FilesOnly, false,
				"(?si).*\\.(pdf|PDF|jpg|JPG|jpeg|JPEG|png|PNG|bmp|BMP|gif|GIF|txt|TXT|webp|cho|CHO|crd|CRD|pro|PRO|chordpro|CHORDPRO|chopro|CHOPRO)$",
				true, 0, false, false);
	}

	/**
	 * Finishes and relaunches with the same intent, suppressing the transition animations; a
	 * failed relaunch is swallowed, leaving the activity finished.
	 */
	public static void restartActivity(Activity activity){
        Intent intent = activity.getIntent();
        activity.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();

        activity.overridePendingTransition(0, 0);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {

		}
    }

    public void setEventsEnabled(boolean eventsEnabled) {
		this.eventsEnabled = eventsEnabled;
	}

	/**
	 * An existing file opens directly; otherwise FileUtils fetches a local path from the URI, and
	 * a "downloading" or null result opens nothing here.
	 */
	void openFromUri(Uri uri, String path) {
		File f = path == null? null : new File(path);
		if (f != null && f.exists()) {
			openFile(f, uri, path);
		} else {
			FileUtils.fetchPathFromUri(this, uri, fetchedPath -> {
				if ("downloading".equals(fetchedPath)) return;

				if (fetchedPath != null) {
					openFile(new File(fetchedPath), uri, fetchedPath);
				}
			});
		}
	}

	/**
	 * Shows the missing-library dialog and passes the exception to the crash reporter only the
	 * first time.
	 */
	protected void reportLibraryError(Exception e) {
		if (!pdfErrorShown) {
			AppUtils.showMessageDialog(this,
					getString(StringResourceIds.pdf_library_missing));
			pdfErrorShown = true;

			ACRA.getErrorReporter().a(e);
		}
	}

	/**
	 * Files ending in .msf or .msf.txt, or in .mss or .mss.xml, are imported in place; any other
	 * existing file opens in the song editor under request code 100. The suffix checks catch a
	 * name such as "list.msf.txt", whose final extension is txt.
	 */
	void openFile(File f, Uri uri, String path) {
		if (f != null && f.exists()) {
			if (path != null) {
				String ext = FileUtils.getFileExtension(path);
				if (!ext.equalsIgnoreCase("msf") && !path.endsWith(".msf.txt")) {
					if (!ext.equalsIgnoreCase("mss") && !path.endsWith(".mss.xml")) {
						// open the file in the song editor
						Intent editorIntent = new Intent(MainActivity.this, SongEditorActivity.class);
						editorIntent.putExtra("com.quabevel.mobilesheetspro.InitialUri", path);
						startActivityForResult(editorIntent, 100);
					} else {
						// handle import in place
						ArrayList<String> uris = new ArrayList<>();
						uris.add(path);
						mainController.importPaths(uris);
					}
				} else {
					// handle import in place
					ArrayList<String> uris = new ArrayList<>();
					uris.add(path);
					mainController.importPaths(uris);
				}
			}
		} else {
			// A missing file shows its path, or the URI when there is no file.
			AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
			builder.setTitle(getString(StringResourceIds.unable_to_load_title));
			builder.setCancelable(true);
			builder.setMessage(String.format(getString(StringResourceIds.unable_to_load_file),
					f != null ? f.getAbsolutePath() : uri.toString()));
			builder.setPositiveButton(getString(StringResourceIds.okText), null);
			builder.show();
		}
	}

    /**
     * Device removal feeds input sequences with code 10; no channel filter or trigger lookup
     * applies.
     */
    @Override
	public void onDeviceRemoved(String id, String deviceName) {
		if (!eventsEnabled || session == null || session.database == null) return;

		resetIdleTimer();

		for (InputSequence seq : session.database.midiActions) {
			if (seq.feed(10, 0, 0, 0, deviceName) && session.pedalController != null) {
				dispatchSequence(seq);
			}
		}
	}

	/**
	 * Sequence commands run on the UI thread and only while a score is shown; otherwise the
	 * completed sequence is dropped.
	 */
	private void dispatchSequence(InputSequence seq) {
		runOnUiThread(() -> {
			if (session.layoutEngine != null && session.layoutEngine.isShowing()) {
				session.pedalController.handleCommand(seq.sequenceNumber);
			}
		});
	}

    /**
     * Mirrors onNoteOff with code 5 and sysexMatchesB: input sequences, compound triggers, then
     * plain triggers, with the search starting at index 0 each time.
     */
    @Override
	public synchronized void onNoteOn(String id, int channel, int note, int velocity, String deviceName) {
		if (!eventsEnabled || session == null || session.database == null || session.layoutEngine == null)
		    return;

		resetIdleTimer();

		if(MidiSettings.midiChannel != channel)
			return;

		for (InputSequence seq : session.database.midiActions) {
			if (seq.feed(5, channel, 0, note, deviceName) && session.pedalController != null) {
				dispatchSequence(seq);
			}
		}

		// check for a specific trigger that has been set up
		if (matchMessage(5, channel, 0, note, deviceName))
			return;

		session.database.getMidiCommandsForType5(note, sysexMatchesB, deviceName);

		if (sysexMatchesB.size() > 0) {
			sysexBIndex = 0;
			Song s = pickNextSong(sysexMatchesB, sysexBIndex);
			sysexBIndex = lastMatchIndex;
			if (s != null) {
				runOnUiThread(() -> {
					if (LibrarySettings.autoReloadLastPage)
						mainController.displaySong(s, s.currentPage);
					else
						mainController.displaySong(s, 0);
				});
			}

			ccActive = false;
		}

		ccActive = false;
	}

	/**
	 * The listener is bound to this subject at once. removeObserver only drops it from the
	 * list.
	 */
	@Override
	public void addObserver(LinkListener listener) {
		listeners.add(listener);
		listener.registerSubject(this);
	}

	/**
	 * Timing messages only count as activity.
	 */
	@Override
	public void onTimingEvent(String deviceId, int timingType) {
		resetIdleTimer();
	}

    /**
     * Device arrival feeds input sequences with code 11.
     */
    @Override
	public void onDeviceAdded(String id, String deviceName) {
		if (!eventsEnabled || session == null || session.database == null) return;

		resetIdleTimer();

		for (InputSequence seq : session.database.midiActions) {
			if (seq.feed(11, 0, 0, 0, deviceName) && session.pedalController != null) {
				dispatchSequence(seq);
			}
		}
	}

	/**
	 * A false flag shows the detached-device toast with the property name.
	 */
	@Override
	public void onFlagSet(String propertyName, boolean flag) {
		if (!flag) {
			runOnUiThread(() -> Toaster.makeText(this,
					getString(StringResourceIds.usb_device_detached, propertyName),
					Toast.LENGTH_LONG).show());
		}
	}

	/**
	 * Handles a sysex message in order: input sequences, postscript handling on device type 2,
	 * compound triggers, repeats of the last match, then a fresh lookup. It re-enters itself to
	 * replay a postscript exchange, which Java allows because the monitor is reentrant.
	 */
	@Override
	public synchronized void onSysEx(String id, byte[] bytes, int count, String deviceName) {
		if (!eventsEnabled || session == null || session.database == null || session.layoutEngine == null || bytes == null || session.ignoreMidiInput)
			return;

		resetIdleTimer();

		for (InputSequence seq : session.database.midiActions) {
			if (seq.feedBytes(bytes, deviceName) && session.pedalController != null) {
				dispatchSequence(seq);
			}
		}

		boolean isPostscript = false;
		boolean isCompressedScript = false;
		if (MidiSettings.midiDeviceType == 2) {
			// A message counts as postscript or compressed script only when it is strictly longer
			// than the prefix and starts with it; other device types never set either.
			if (count > MidiTrigger.SYSEX_PREFIX_BASE.length) {
				isPostscript = MidiTrigger.startsWith(bytes, MidiTrigger.SYSEX_PREFIX_BASE);
			}

			if (!isPostscript && count > MidiTrigger.SYSEX_PREFIX_ALT2.length) {
				isCompressedScript = MidiTrigger.startsWith(bytes, MidiTrigger.SYSEX_PREFIX_ALT2);
			}
		}

		// Compound triggers, the same list matchMessage reads under code 7.
		ArrayList<MidiTrigger> pt = session.database.midiCommandsByType.get(7);

		if (isPostscript) {

			// A postscript answering a pending compressed script: byte 7 is zeroed in the caller's
			// buffer, compound triggers of two note children whose first child's sysex equals
			// lastPayload are reset, and the zeroed message and the stored compressed message both
			// go through onSysEx before returning.
			if (awaitingPayload) {
				awaitingPayload = false;
				if (pendingPayload != null) {
					// completed action, so reset the postscript
					bytes[7] = 0;
					for (MidiTrigger t : pt) {
						if (t.getChildren().size() == 2 && t.getChildren().get(0).isNote() &&
								t.getChildren().get(1).isNote() &&
								Arrays.equals(t.getChildren().get(0).getSysex(), lastPayload)) {
							t.reset();
						}
					}

					onSysEx(id, bytes, count, deviceName);

					onSysEx(id, pendingPayload, pendingPayload.length, deviceName);

					pendingPayload = null;
					return;
				}

			} else if (System.currentTimeMillis() - lastMidiTime < 2000)
				return;

			// A postscript within 2000 ms of lastMidiTime was dropped above; one reaching here is
			// copied into lastPayload, reusing the array when the length matches.
			if (lastPayload == null || lastPayload.length != count)
				lastPayload = new byte[count];

			System.arraycopy(bytes, 0, lastPayload, 0, count);

		} else if (isCompressedScript) {

			// With no payload yet, the message is kept and the full prefix is sent to the device
			// on the UI thread while awaitingPayload waits for the answer; with a payload,
			// matching compound triggers are reset and fed it again before this message is
			// matched.
			if (lastPayload == null) {
				awaitingPayload = true;

				pendingPayload = bytes.clone();

				// request the payload from the device
				runOnUiThread(() -> {
					session.midiHelper.sendSystemExclusive(MidiTrigger.SYSEX_PREFIX_FULL,
							MidiTrigger.SYSEX_PREFIX_FULL.length, "");
				});
			} else {
				if (System.currentTimeMillis() - lastMidiTime < 2000)
					return;

				for (MidiTrigger t : pt) {
					if (t.getChildren().size() == 2 && t.getChildren().get(0).isNote() &&
							t.getChildren().get(1).isNote() &&
							Arrays.equals(t.getChildren().get(0).getSysex(), lastPayload)) {
						t.reset();
						t.matchChildren(lastPayload, deviceName);
					}
				}
			}
		}

		// The first compound trigger whose children complete with this message loads its owner and
		// ends the handling; a disabled one is skipped after matching.
		for (MidiTrigger t : pt) {
			if (t.matchChildren(bytes, deviceName)) {
				if (!t.isEnabled()) continue;

				t.clearState();
				Song s = session.database.midiCommandOwners.get(t);
				// The owner already loaded is skipped, except that a compressed script still
				// reopens it while the reader is hidden.
				if (session.layoutEngine.getCurrentSong() == s && (!isCompressedScript || session.layoutEngine.isShowing()))
					continue;

				boolean dispatched = false;
				if (isCompressedScript) {
					lastMidiTime = System.currentTimeMillis();
					if (session.layoutEngine.getSetlist() != null) {
						// indexOf gives -1 for a song outside the current setlist, which falls
						// back to displaySong.
						int songIndex = session.layoutEngine.getSetlist().songs.indexOf(s);
						if (songIndex >= 0) {
							dispatched = true;
							// load the song at its index in the current setlist
							if (session.layoutEngine.isShowing()) {
								runOnUiThread(() -> session.layoutEngine.goToSongPage(songIndex,
										LibrarySettings.autoReloadLastPage ? s.currentPage : 0, true));
							} else {
								runOnUiThread(() ->
										mainController.displaySetlist(session.layoutEngine.getSongBook(), songIndex,
												LibrarySettings.autoReloadLastPage ? s.currentPage : 0));
							}
						}
					}
				}

				if (!dispatched) {
					runOnUiThread(() -> {
						if (LibrarySettings.autoReloadLastPage)
							mainController.displaySong(s, s.currentPage);
						else
							mainController.displaySong(s, 0);
					});
				}

				return;
			}
		}

		// keeps track of consecutive sysex messages
		if (sysexMatches.size() > 1) {
			// Example: triggers owned by A, B and C match one sysex and A was loaded; the same
			// bytes again move sysexIndex to 1 and load B, then C, then wrap to A. A different
			// message clears the list for the fresh lookup below.
			MidiTrigger first = sysexMatches.get(0);
			if (first.getType() == 3 && Arrays.equals(first.getSysex(), bytes)) {
				sysexIndex++;
				if (sysexIndex >= sysexMatches.size())
					sysexIndex = 0;

				Song s = pickNextSong(sysexMatches, sysexIndex);
				sysexIndex = lastMatchIndex;
				if (s != null) {
					boolean dispatched = false;
					if (isPostscript) {
						lastMidiTime = System.currentTimeMillis();
						if (session.layoutEngine.getSetlist() != null) {
							int songIndex = session.layoutEngine.getSetlist().songs.indexOf(s);
							if (songIndex >= 0) {
								dispatched = true;
								// load the song at its index in the current setlist
								if (session.layoutEngine.isShowing()) {
									runOnUiThread(() -> session.layoutEngine.goToSongPage(songIndex,
											LibrarySettings.autoReloadLastPage ? s.currentPage : 0, true));
								} else {
									runOnUiThread(() ->
											mainController.displaySetlist(session.layoutEngine.getSongBook(), songIndex,
													LibrarySettings.autoReloadLastPage ? s.currentPage : 0));
								}
							}
						}
					}

					if (!dispatched) {
						runOnUiThread(() -> {
							if (LibrarySettings.autoReloadLastPage)
								mainController.displaySong(s, s.currentPage);
							else
								mainController.displaySong(s, 0);
						});
					}

				}

				return;
			}

			// not a match for next value, so start over
			sysexIndex = -1;
			sysexMatches.clear();
		}

		session.database.getMidiCommandsBySysex(bytes, sysexMatches, deviceName);

		if (sysexMatches.size() > 0) {
			sysexIndex = 0;
			Song s = pickNextSong(sysexMatches, sysexIndex);
			sysexIndex = lastMatchIndex;
			if (s != null) {
				boolean dispatched = false;
				if (isPostscript) {
					lastMidiTime = System.currentTimeMillis();
					if (session.layoutEngine.getSetlist() != null) {
						int songIndex = session.layoutEngine.getSetlist().songs.indexOf(s);
						if (songIndex >= 0) {
							dispatched = true;
							// load the song at its index in the current setlist
							if (session.layoutEngine.isShowing()) {
								runOnUiThread(() -> session.layoutEngine.goToSongPage(songIndex,
										LibrarySettings.autoReloadLastPage ? s.currentPage : 0, true));
							} else {
								runOnUiThread(() ->
										mainController.displaySetlist(session.layoutEngine.getSongBook(), songIndex,
												LibrarySettings.autoReloadLastPage ? s.currentPage : 0));
							}
						}
					}
				}

				if (!dispatched) {
					runOnUiThread(() -> {
						if (LibrarySettings.autoReloadLastPage)
							mainController.displaySong(s, s.currentPage);
						else
							mainController.displaySong(s, 0);
					});
				}
			}

			ccActive = false;
		}

		ccActive = false;
	}

	/**
	 * The dialog that a library action shows last; a later one takes its place.
	 */
	Object currentDialog;

	/**
	 * Keeps only the most recent dialog.
	 */
	public void registerDialog(Object dialog) {
		currentDialog = dialog;
	}

	/**
	 * Runs on the database thread once the library has loaded, before the PDF engine starts:
	 * this activity is the session's current one again.
	 */
	public void prepareLibrary() {
		session.currentActivity = this;
	}

	/**
	 * Removes the connect bar once the group binding changes and sets it to the opposite of
	 * active; when no group remains the sync manager is dropped, so a later handleNewIntent may
	 * auto-connect again.
	 */
	public void setDeviceGroupBinding(boolean active) {
		if(connectPanel != null) {
			RelativeLayout mainLayout = (RelativeLayout) findViewById(ViewIds.mainRelativeLayout);
			mainLayout.removeView(connectPanel.getView());
			connectPanel.setActive(!active);
			connectPanel = null;
			
			if(!active)
				session.syncManager = null;
		}
	}

	/**
	 * Tries compound triggers (code 7) against one message. The calling MIDI callback holds the
	 * activity's lock across the iteration. Returns true only when a song load was posted. A match
	 * owned by the current song has its state cleared and scanning continues.
	 */
	private boolean matchMessage(int type, int channel, int action, int note, final String deviceName) {
		ArrayList<MidiTrigger> pt;
		synchronized (session.database.midiCommandsByType) {
			pt = session.database.midiCommandsByType.get(7);
		}
		for (final MidiTrigger t : pt) {
			// matchEvent runs before isEnabled is checked, so disabled triggers still advance
			// their match state.
			if (t.matchEvent(type, channel, action, note, deviceName) && t.isEnabled()) {
				// reset any note/start sequences
				t.clearState();
				final Song s = session.database.midiCommandOwners.get(t);
				if (session.layoutEngine.getCurrentSong() != s) {
					runOnUiThread(() -> {
						if (LibrarySettings.autoReloadLastPage)
							mainController.displaySong(s, s.currentPage);
						else
							mainController.displaySong(s, 0);
					});
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the owner of commands[startIndex] unless it is the song already loaded, then
	 * searches forward, wrapping, for the first other owner; lastMatchIndex records where the
	 * search ended. Example: owners [A, B, A] with A loaded and startIndex 0 return B with
	 * lastMatchIndex 1. When every owner is loaded it returns null and, with the reader hidden,
	 * posts prepareSongDisplay. Callers check that the list is non-empty.
	 */
	protected Song pickNextSong(ArrayList<MidiTrigger> commands, int startIndex) {
		lastMatchIndex = startIndex;
		Song s = session.database.midiCommandOwners.get(commands.get(lastMatchIndex));
		if (session.layoutEngine.getCurrentSong() == s) {
			int stopIndex = lastMatchIndex;
			int count = commands.size();
			if (count > 1) {
				// pick the next song that isn't already loaded
				lastMatchIndex++;
				if (lastMatchIndex >= count)
					lastMatchIndex = 0;

				while (lastMatchIndex != stopIndex) {
					s = session.database.midiCommandOwners.get(commands.get(lastMatchIndex));
					if (session.layoutEngine.getCurrentSong() != s) {
						return s;
					}
					lastMatchIndex++;
					if (lastMatchIndex >= count) {
						lastMatchIndex = 0;
					}
				}

				if (s != null) {
					if (!session.layoutEngine.isShowing()) {
						// Posted through session.currentActivity, which prepareLibrary sets.
						session.currentActivity.runOnUiThread(() -> mainController.prepareSongDisplay());
					}
				}
				return null;
			} else if (s != null) {
				if (!session.layoutEngine.isShowing()) {
					session.currentActivity.runOnUiThread(() -> mainController.prepareSongDisplay());
				}
			}

			return null;
		}

		return s;
	}

    /**
     * Control change handling, in order: input sequences, compound triggers, a four-message NRPN
     * on device type 1, bank-select tracking with matchCommand, then plain control change triggers
     * (type 1).
     */
    @Override
	public synchronized void onControlChange(String id, int channel, int action, int value, String deviceName) {
		if (!eventsEnabled || session == null || session.database == null || session.layoutEngine == null)
			return;

		resetIdleTimer();

		if(MidiSettings.midiChannel != channel)
			return;

		for (InputSequence seq : session.database.midiActions) {
			if (seq.feed(1, channel, action, value, deviceName) && session.pedalController != null) {
				dispatchSequence(seq);
			}
		}

        boolean matched = matchMessage(1, channel, action, value, deviceName);

		if(matched)
			return;

		if (MidiSettings.midiDeviceType == 1) {
			// keep track of step
			if (ccStep == 0) {
				// ccStep counts accepted NRPN messages, each returning early. Example: CC 99=2, CC
				// 98=64, CC 6=3, CC 38=45 give channelData 3 * 100 + 45 = 345. A message out of
				// order drops to the reset below and is handled as an ordinary control change.
				if (action == 99 && value == 2) {
					ccStep++;
					return;
				}
            } else if (ccStep == 1) {
                if(action == 98 && value == 64) {
                    ccStep++;
                    return;
                }
            } else if (ccStep == 2) {
                if(action == 6) {
                    ccStep++;
                    bankMsb = value;
                    return;
                }
            } else if (ccStep == 3) {
                // Unless a repeat match returns, the final CC 38 goes on past the NRPN lookup
                // through the bank-select tracking and the checks below.
                if(action == 38) {
                    ccStep = 0;
                    int channelData = bankMsb * 100 + value;

                    // keeps track of consecutive NRPN messages
					if (channelMatches.size() > 0) {
						// Repeats of the same NRPN value step through channelMatches; a different
						// value clears it for a fresh lookup of type 4 triggers.
						MidiTrigger first = channelMatches.get(0);
						if (first.getType() == 4 && first.getValue() == channelData) {
							channelIndex++;
							if (channelIndex >= channelMatches.size())
								channelIndex = 0;
							Song s = pickNextSong(channelMatches, channelIndex);
							channelIndex = lastMatchIndex;
							if (s != null) {
								runOnUiThread(() -> {
									if (LibrarySettings.autoReloadLastPage)
										mainController.displaySong(s, s.currentPage);
									else
										mainController.displaySong(s, 0);
								});
							}
							return;
						}

						channelIndex = -1;
						channelMatches.clear();
					}

					session.database.getMidiCommandsForType4(channelData, channelMatches, deviceName);

					if (channelMatches.size() > 0) {
						channelIndex = 0;
						Song s = pickNextSong(channelMatches, channelIndex);
						channelIndex = lastMatchIndex;
						if (s != null) {
							runOnUiThread(() -> {
								if (LibrarySettings.autoReloadLastPage)
									mainController.displaySong(s, s.currentPage);
								else
									mainController.displaySong(s, 0);
							});
						}
					}
                }
            }
        }

		ccStep = 0;

		// track bank select messages (CC 0 and CC 32)
		if (!ccActive) {
			// Outside a sequence, CC 0 starts one holding its value in pendingNote, CC 32 starts
			// one holding its value in pendingCc, and any other controller leaves none active.
			pendingCc = -1;
			if (action == 0) {
				pendingNote = value;
                ccActive = true;
            } else if (action == 32) {
				pendingNote = -1;
                pendingCc = value;
                ccActive = true;
            } else
                ccActive = false;
		} else {
			// In a sequence started by CC 0, a following CC 32 adds the LSB and any other
			// controller cancels it; a sequence started by CC 32 is left unchanged.
			if (pendingNote >= 0) {
				if (action == 32) {
					pendingCc = value;
                    ccActive = true;
                } else {
					pendingNote = pendingCc = -1;
                    ccActive = false;
                }
            }
		}

		// Bank-select triggers without a program are tried next; a hit ends the message.
		if (matchCommand(action, value, -1, deviceName))
            return;

		// keeps track of consecutive control change messages
		if (programChangeMatches.size() > 0) {
			// Unlike the sysex and program change lists, a single entry already counts for a
			// repeat; the first entry must be a type 1 trigger with the same controller and value.
			MidiTrigger first = programChangeMatches.get(0);
            if (first.getType() == 1 && first.getData1() == action && first.getData2() == value) {
				programIndex++;
				if (programIndex >= programChangeMatches.size())
					programIndex = 0;
				Song s = pickNextSong(programChangeMatches, programIndex);
				programIndex = lastMatchIndex;
				if (s != null) {
					runOnUiThread(() -> {
						if (LibrarySettings.autoReloadLastPage)
							mainController.displaySong(s, s.currentPage);
						else
							mainController.displaySong(s, 0);
					});
				}
				return;
			}

			programIndex = -1;
			programChangeMatches.clear();
		}

		session.database.getMidiCommandsForType1(action, value, programChangeMatches, deviceName);

		if (programChangeMatches.size() > 0) {
			programIndex = 0;
			Song s = pickNextSong(programChangeMatches, programIndex);

			programIndex = lastMatchIndex;

			if (s != null) {
				runOnUiThread(() -> {
					if (LibrarySettings.autoReloadLastPage)
						mainController.displaySong(s, s.currentPage);
					else
						mainController.displaySong(s, 0);
				});
			}
		}
	}

	/**
	 * True while a bank select (CC 0, optionally followed by CC 32) waits for the program change
	 * that completes it; note, sysex and program change handling clear it.
	 */
	boolean ccActive = false;
    /**
     * Bank-select MSB from CC 0, or -1.
     */
    int pendingNote = -1;
	/**
	 * Bank-select LSB from CC 32, or -1.
	 */
	int pendingCc = -1;

    /**
     * Matches type 0 triggers: isNoteOn marks a CC 0 part in data1, isNoteOff a CC 32 part in
     * data3 and isLastOne a program in data2, as sendMidiCommands sends them. Returns true when a
     * repeat or lookup found triggers, which also clears the pending bank select.
     */
    protected boolean matchCommand(int control, int value, int program, final String deviceName) {
		boolean hasPendingMessages = pendingNote >= 0 || pendingCc >= 0;
		boolean hasProgram = program >= 0;

		// With a program and a pending bank select, triggers ending in that program are tried.
		// Example: CC 0=5, CC 32=7, then program 12 looks up (5, 7, 12).
		if (hasPendingMessages && hasProgram) {
			if (noteMatches.size() > 1) {
				MidiTrigger first = noteMatches.get(0);
				if (first.getType() == 0 &&
						(!first.isNoteOn() || (ccActive && first.getData1() == pendingNote)) &&
						(!first.isNoteOff() || (ccActive && first.getData3() == pendingCc)) &&
						first.isLastOne() && first.getData2() == program) {
					noteIndex++;
					if (noteIndex >= noteMatches.size())
						noteIndex = 0;
					Song s = pickNextSong(noteMatches, noteIndex);
					noteIndex = lastMatchIndex;

					if (s != null) {
						runOnUiThread(() -> {
							if (LibrarySettings.autoReloadLastPage)
								mainController.displaySong(s, s.currentPage);
							else
								mainController.displaySong(s, 0);
						});
					}

					ccActive = false;
					pendingNote = -1;
					pendingCc = -1;
					return true;
				}

				// The list is cleared only while a bank select is active.
				if (ccActive) {
					noteIndex = -1;
					noteMatches.clear();
				}
			}

			session.database.getMidiCommandsForType0(pendingNote, pendingCc, program, noteMatches, ccActive, deviceName);

			if (noteMatches.size() > 0) {
				noteIndex = 0;
				Song s = pickNextSong(noteMatches, noteIndex);
				noteIndex = lastMatchIndex;
				if (s != null) {
					runOnUiThread(() -> {
						if (LibrarySettings.autoReloadLastPage)
							mainController.displaySong(s, s.currentPage);
						else
							mainController.displaySong(s, 0);
					});
				}

				ccActive = false;
				pendingNote = -1;
				pendingCc = -1;
				return true;
			}
		} else if(value >= 0) {
			// Without a program, triggers without a program part are tried. Traces: CC 0=5 alone
			// gives msb 5, value -1; CC 32=7 after it gives msb 5, value 7; CC 32=7 alone gives
			// msb 7, value 7, since a missing MSB takes the value. From onProgramChange with
			// nothing pending, value is -1 and nothing is tried.
			int msb = pendingNote;
			int lsb = pendingCc;
			if (lsb >= 0 || control != 32) {
				if (msb < 0)
					msb = value;
				value = lsb;
			}

			if (noteMatches.size() > 1) {
				MidiTrigger first = noteMatches.get(0);
				if (first.getType() == 0 &&
						(!first.isNoteOn() || (msb >= 0 && first.getData1() == msb)) &&
						(!first.isNoteOff() || (value >= 0 && first.getData3() == value)) &&
						!first.isLastOne()) {
					noteIndex++;
					if (noteIndex >= noteMatches.size())
						noteIndex = 0;
					Song s = pickNextSong(noteMatches, noteIndex);
					noteIndex = lastMatchIndex;
					if (s != null) {
						runOnUiThread(() -> {
							if (LibrarySettings.autoReloadLastPage)
								mainController.displaySong(s, s.currentPage);
							else
								mainController.displaySong(s, 0);
						});
					}

					ccActive = false;
					pendingNote = -1;
					pendingCc = -1;
					return true;
				}

				noteIndex = -1;
				noteMatches.clear();
			}

			// true is passed as the active state, where the program path passes ccActive.
			session.database.getMidiCommandsForType0(msb, value, -1, noteMatches, true, deviceName);

			if (noteMatches.size() > 0) {
				noteIndex = 0;
				Song s = pickNextSong(noteMatches, noteIndex);
				noteIndex = lastMatchIndex;
				if (s != null) {
					runOnUiThread(() -> {
						if (LibrarySettings.autoReloadLastPage)
							mainController.displaySong(s, s.currentPage);
						else
							mainController.displaySong(s, 0);
					});
				}

				ccActive = false;
				pendingNote = -1;
				pendingCc = -1;
				return true;
			}

		}

		return false;
	}

	/**
	 * Program change handling: input sequences, compound triggers, a pending bank select completed
	 * by this program, then plain program change triggers (type 2).
	 */
	@Override
	public synchronized void onProgramChange(String id, int channel, int value, String deviceName)
	{
		if (!eventsEnabled || session == null || session.database == null || session.layoutEngine == null)
		    return;

		resetIdleTimer();

		if(MidiSettings.midiChannel != channel)
			return;

		for (InputSequence seq : session.database.midiActions) {
			if (seq.feed(2, channel, 0, value, deviceName) && session.pedalController != null) {
				dispatchSequence(seq);
			}
		}

		// check for a specific trigger that has been set up
		if (matchMessage(2, channel, 0, value, deviceName))
			return;

		if (matchCommand(-1, -1, value, deviceName))
			return;

		// keeps track of consecutive program change messages
		if (controlChangeMatches.size() > 1) {
			// Needs at least two entries; a single owner is looked up afresh each time, and a
			// mismatch clears the list.
			MidiTrigger first = controlChangeMatches.get(0);
			if (first.getType() == 2 && first.getData2() == value) {
				controlIndex++;
				if (controlIndex >= controlChangeMatches.size())
					controlIndex = 0;
				Song s = pickNextSong(controlChangeMatches, controlIndex);
				controlIndex = lastMatchIndex;

				if (s != null) {
					runOnUiThread(() -> {
						if (LibrarySettings.autoReloadLastPage)
							mainController.displaySong(s, s.currentPage);
						else
							mainController.displaySong(s, 0);
					});
				}

				return;
			}

			controlIndex = -1;
			controlChangeMatches.clear();
		}

		session.database.getMidiCommandsForType2(value, controlChangeMatches, deviceName);

		if (controlChangeMatches.size() > 0) {
			controlIndex = 0;
			Song s = pickNextSong(controlChangeMatches, controlIndex);
			controlIndex = lastMatchIndex;

			if (s != null) {
				runOnUiThread(() -> {
					if (LibrarySettings.autoReloadLastPage)
						mainController.displaySong(s, s.currentPage);
					else
						mainController.displaySong(s, 0);
				});
			}

			ccActive = false;
		}

		ccActive = false;
	}

	/**
	 * Control events only count as activity.
	 */
	@Override
	public void onControlEvent(String id, int channel, int value) {
		resetIdleTimer();
	}

    /**
     * Name events feed input sequences with code 9, the channel count as value.
     */
    @Override
	public void onNameEvent(String id, int numChannels, String deviceName) {
		if (!eventsEnabled || session == null || session.database == null) return;

		resetIdleTimer();

		for (InputSequence seq : session.database.midiActions) {
			if (seq.feed(9, 0, 0, numChannels, deviceName) && session.pedalController != null) {
				dispatchSequence(seq);
			}
		}
	}

    /**
     * Status changes feed input sequences with code 12.
     */
    @Override
	public void onStatusChanged(String id, String deviceName) {
		if (!eventsEnabled || session == null || session.database == null) return;

		resetIdleTimer();

		for (InputSequence seq : session.database.midiActions) {
			if (seq.feed(12, 0, 0, 0, deviceName) && session.pedalController != null) {
				dispatchSequence(seq);
			}
		}
	}

	/**
	 * Set by pickPdfFile and read by handleSendIntent; it stays set after use.
	 */
	PdfHandle pendingHandle = null;

	/**
	 * With use_async the list is sent again from the reader's task runner without use_async;
	 * without a reader nothing is sent. Each trigger is skipped when checkSelection is set and it
	 * is inactive, or when it is a sysex with no bytes; its channel is its group when multiple
	 * channels are supported, else the configured one. A null name falls back to each trigger's
	 * label.
	 */
	public void sendMidiCommands(ArrayList<MidiTrigger> triggers, boolean use_async, boolean checkSelection, String name) {
		if(use_async) {
			if(session.layoutEngine == null)
				return;

			session.layoutEngine.executeTask(() -> sendMidiCommands(triggers, false, checkSelection, name));
		} else {
			for(MidiTrigger t: triggers) {
                String triggerName = name;
                if(triggerName == null) {
                    triggerName = t.getLabel();
                }
				if(checkSelection && !t.isActive())
					continue;
				
				if(t.getType() == 3 && (t.getSysex() == null || t.getSysex().length == 0))
					continue;
				
				int midiChannel;
                if(MidiSettings.supportMultipleMidiChannels)
                    midiChannel = t.getGroup();
				else
                    midiChannel = MidiSettings.midiChannel;

				// NRPN on device type 1 mirrors the receive side: value 345 is sent as CC 99=2, CC
				// 98=64, CC 6=3, CC 38=45. On other device types a type 4 trigger matches no
				// branch below and sends nothing.
				if(MidiSettings.midiDeviceType == 1 && t.getType() == 4) {
                    session.midiHelper.sendControlChange(midiChannel, 99, 2, triggerName);
                    session.midiHelper.sendControlChange(midiChannel, 98, 64, triggerName);
					
					int dataEntryMsb = t.getValue()/100;
					int dataEntryLsb = t.getValue()%100;
                    session.midiHelper.sendControlChange(midiChannel, 6, dataEntryMsb, triggerName);
                    session.midiHelper.sendControlChange(midiChannel, 38, dataEntryLsb, triggerName);
				} else {
					byte[] bytes;
					// Type 0 sends the parts its flags mark, in the order bank MSB, bank LSB,
					// program; on device type 2 it also clears lastPayload and stamps
					// lastMidiTime, so postscript messages in the next 2000 ms are dropped.
					if(t.getType() == 0) {
						if(MidiSettings.midiDeviceType == 2) {
							lastMidiTime = System.currentTimeMillis();
							lastPayload = null;
						}
						if(t.isNoteOn())
                            session.midiHelper.sendControlChange(midiChannel, 0, t.getData1(), triggerName);
						if(t.isNoteOff())
                            session.midiHelper.sendControlChange(midiChannel, 32, t.getData3(), triggerName);
						if(t.isLastOne())
                            session.midiHelper.sendProgramChange(midiChannel, t.getData2(), triggerName);
					}
					else if(t.getType() == 1)
                        session.midiHelper.sendControlChange(midiChannel, t.getData1(), t.getData2(), triggerName);
					else if(t.getType() == 2)
                        session.midiHelper.sendProgramChange(midiChannel, t.getData2(), triggerName);
					else if(t.getType() == 3) {
						// track postscript
						if(MidiSettings.midiDeviceType == 2 && MidiTrigger.startsWith(t.getSysex(), MidiTrigger.SYSEX_PREFIX_BASE)) {
							// A postscript sent out is recorded as lastPayload, as a received one
							// is.
							bytes = t.getSysex();
								
							if(lastPayload == null || bytes.length != lastPayload.length)
								lastPayload = new byte[bytes.length];
	
							System.arraycopy(bytes, 0, lastPayload, 0, bytes.length);

							lastMidiTime = System.currentTimeMillis();
						}
						
                        session.midiHelper.sendSystemExclusive(t.getSysex(), t.getSysex().length, triggerName);
					}
					else if(t.getType() == 7) {
						// Compound triggers send their children in order, without the selection
						// check, under the parent's name.
						sendMidiCommands(t.getChildren(), false, false, triggerName);
					} else if(t.getType() == 12) {
                        session.midiHelper.sendStop(triggerName);
					} else if(t.getType() == 10) {
                        session.midiHelper.sendStart(triggerName);
					} else if(t.getType() == 11) {
                        session.midiHelper.sendContinue(triggerName);
					} else if(t.getType() == 5) {
                        // Type 5 sends a note-off and type 6 a note-on, at velocity 127 on the
                        // channel chosen above.
                        session.midiHelper.sendNoteOff(midiChannel, t.getData2(), 127, triggerName);
					} else if(t.getType() == 6) {
                        session.midiHelper.sendNoteOn(midiChannel, t.getData2(), 127, triggerName);
					} else if(t.getType() == 8) {
						// Type 8 pauses the sending thread for the trigger's value, so on the
						// synchronous path it holds up the caller.
						AppUtils.sleepQuietly(t.getValue());
					} else if(t.getType() == 9) {
                        session.midiHelper.sendSongSelect(t.getData2(), triggerName);
					} else if (t.getType() == 13) {
						// Type 13 toggles the metronome: a running one stops, otherwise a new one
						// starts at the reader's tempo with the trigger's label as its key.
						if(pageTurnTimer != null) {
							pageTurnTimer.stop();
							pageTurnTimer = null;
						} else {
							pageTurnTimer = new MetronomeScheduler(session.midiHelper, session.layoutEngine.getGestureController().getTempo(), 0, t.getLabel());
							pageTurnTimer.start();
						}
					}
				}
			}
		}
	}

	@Override
	public void removeObserver(LinkListener listener) {
		listeners.remove(listener);
	}

}
