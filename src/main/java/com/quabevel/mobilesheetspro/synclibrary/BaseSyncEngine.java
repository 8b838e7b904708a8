/*
 * Compares the local song database with a second database opened from dbPath and carries
 * differences between them: songs and their files, audio entries, metadata, MIDI commands,
 * annotations, and then grouped lists such as setlists. syncSongs passes every local song through
 * syncSong, then handles remote songs that matched nothing. syncLibraryMetadata runs
 * syncGroupLists for each group kind. Edits to matched songs collect on cached working copies
 * (localCopies, remoteCopies) and in removal lists, while new songs and groups are written to the
 * databases at once. Which side may be written follows options.syncType; when
 * options.mergeBehavior asks for prompts, the worker thread waits on lock while a dialog runs on
 * uiHandler.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.chordpro.ChordKey;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.dialogs.ListDialog;
import com.quabevel.mobilesheetspro.dialogs.TextSettingsPanel;
import com.quabevel.mobilesheetspro.database.AnnotationLayers;
import com.quabevel.mobilesheetspro.database.AutoScrollSettings;
import com.quabevel.mobilesheetspro.database.DatabaseOpener;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.database.ListEntry;
import com.quabevel.mobilesheetspro.database.ListFilter;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.database.PageLayout;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.SetlistSongEntry;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.SongState;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import org.acra.ACRA;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.TimeUtils;
import com.quabevel.mobilesheetspro.ui.annotations.Annotation;
import com.quabevel.mobilesheetspro.ui.annotations.OvalShape;
import com.quabevel.mobilesheetspro.ui.annotations.PolylineAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.ShapeRectAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.StampAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.StrokedShape;
import com.quabevel.mobilesheetspro.ui.annotations.TextAnnotation;
import com.quabevel.mobilesheetspro.ui.audio.TimeFormat;
import com.quabevel.mobilesheetspro.ui.editor.MidiCommandFormatter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Left always means the local database (localDb) and right the opened one (remoteDb): matching,
 * prompts, copy caches and counters all use this pairing. Subclasses implement the abstract hooks
 * at the end of the class. openDatabase needs dbPath and rootPath to be set before it runs.
 */
public abstract class BaseSyncEngine {
	/**
	 * Song counts of both libraries, taken at the start of syncSongs; they size the match maps and
	 * the progress total.
	 */
	protected int leftSongCount;
	protected int rightSongCount;
	/**
	 * One twentieth of all songs on both sides, and never below 1; syncSongs reserves seven of
	 * these steps in the progress maximum.
	 */
	protected int progressStep;
	/**
	 * File of the second database; openDatabase opens it and closeDatabases deletes it after
	 * closing.
	 */
	protected String dbPath;
	protected boolean running;
	/**
	 * Null until openDatabase succeeds and again after closeDatabases; the sync methods
	 * dereference it directly, so they need an open database.
	 */
	protected SongDatabase remoteDb;
	/**
	 * Folder of the second library; it takes the place of StorageSettings.storageDir in relative
	 * paths and heads converted Windows paths.
	 */
	protected String rootPath;
	/**
	 * Monitor shared by the worker and the dialogs: promptUser and chooseSong wait on it, and only
	 * a notify on it lets them go on.
	 */
	protected final Object lock = new Object();
	/**
	 * Last answer from a merge dialog, read right after promptUser returns. In the conflict
	 * branches 1 writes the local side to the remote working copy, 2 takes the remote side, 3
	 * skips the song and any other value cancels the run; the new-song branches give 1 and 2 their
	 * own meanings.
	 */
	protected int userChoice = 0;
	/**
	 * Answer reused for later prompts: while it is -1 the dialog is shown, and once it holds 0 or
	 * more each prompt is skipped and this value is copied into userChoice. resetState sets it
	 * back to -1.
	 */
	protected int presetChoice = -1;
	/**
	 * Working copies of local songs keyed by the original song's index, made on first change by
	 * getOrCreateCopy so every edit to one song lands on one object; removing an entry throws away
	 * that song's pending changes.
	 */
	protected SparseArray<Song> localCopies = new SparseArray<>();
	/**
	 * Same as localCopies, for songs of the second database.
	 */
	protected SparseArray<Song> remoteCopies = new SparseArray<>();
	/**
	 * Remote songs chosen for deletion by syncSongs; that method only adds them to this list.
	 */
	protected ArrayList<Song> songsToDelete = new ArrayList<>();
	/**
	 * Paths of files taken off local working copies in syncSong; removedRemoteFiles holds the same
	 * for remote copies.
	 */
	protected ArrayList<String> removedLocalFiles = new ArrayList<>();
	protected ArrayList<String> removedRemoteFiles = new ArrayList<>();
	/**
	 * Paths of audio entries removed from local working copies in compareAudioFiles;
	 * removedRemoteAudio mirrors it for remote copies.
	 */
	protected ArrayList<String> removedLocalAudio = new ArrayList<>();
	protected ArrayList<String> removedRemoteAudio = new ArrayList<>();
	/**
	 * One buffer of 10 × 1024 × 1024 = 10,485,760 bytes, allocated with each engine.
	 */
	protected byte[] copyBuffer = new byte[1024*1024*10];
	/**
	 * Set by a cancel answer; the long loops test it after almost every step and return early, and
	 * work already written to a database stays written.
	 */
	protected boolean cancelled = false;
	protected boolean interactive = false; // check if we are sending messages to the user
	protected final String indent;
	/**
	 * When true, resolvePath and resolveLocalPath swap the storageDir prefix and rootPath before
	 * any Windows conversion.
	 */
	protected boolean relativePaths;
	/**
	 * Name-to-path pairs for the second library: resolveMapping looks entries up by first,
	 * ignoring case, and resolveLocalPath tests paths against second.
	 */
	ArrayList<StringPair> pathMappings;
	/**
	 * Song pairs found so far, keyed by local index here and by remote index in
	 * matchedRightToLeft. findMatchingSong reads them before any search and createCopy records new
	 * copies in both, so each pair is resolved once per run.
	 */
	SparseArray<Song> matchedLeftToRight;
	SparseArray<Song> matchedRightToLeft;
	// the remote library stores Windows style paths
	protected boolean windowsPaths;
	/**
	 * Index the song chooser reports; chooseSong resets it to -1 before showing the dialog and
	 * returns whatever it holds once the dialog has closed.
	 */
	int matchResult;
	/**
	 * Matches the characters | ? * < " > , which normalizePath turns into spaces.
	 */
	Pattern invalidCharPattern;
	/**
	 * Held weakly so the engine does not keep the context alive; get() returns null once it is
	 * collected, so the context has to outlive the run.
	 */
	protected WeakReference<Context> contextRef;
	protected SyncProgressListener progress;
	protected SongDatabase localDb;
	protected SyncSettings options;
	protected SimpleDateFormat dateFormat;
	/**
	 * Format strings with one %s, filled through String.format with a song, file or group title
	 * for progress messages.
	 */
	protected String mergingTitleFormat;
	protected String comparingSongFormat;
	protected String storageLabel;
	protected String fileSizeLabel;
	protected String lastModifiedLabel;
	protected String pageOrderLabel;
	protected String passwordLabel;
	protected String secondsLabel;
	protected String percentLabel;
	protected String songLabel;
	protected String yesText;
	protected String noText;
	protected String noneText;
	protected String conflictActionLabel;
	protected String doNothingText;
	protected String bytesLabel;
	protected String portraitLabel;
	protected String landscapeLabel;
	protected String noteTypeLabel;
	protected String freeformLabel;
	protected String circleLabel;
	protected String rectLabel;
	protected String stampTypeLabel;
	protected String lineLabel;
	protected String highlightLabel;
	protected String textLabel;
	/**
	 * Arrays indexed by values stored in annotations (pen cap style, font family, stamp,
	 * alignment); a stored index outside an array's range throws.
	 */
	protected String[] penModes;
	protected String[] smoothModes;
	protected String[] drawTypes;
	protected String[] foreColors;
	protected String[] fillColors;
	protected String[] stampNames;
	protected String[] fontNames;
	protected String[] textAlignments;
	protected String dateAddedLabel;
	protected String lineWidthLabel;
	protected String colorLabel;
	protected String fillLabel;
	protected String textSizeLabel;
	protected String fontLabel;
	protected String stampLabel;
	protected String groupLabel;
	protected String hasBorderLabel;
	protected String sizeLabel;
	protected String penTypeLabel;
	protected String pointsLabel;
	protected String opacityLabel;
	protected String zoomLabel;
	protected String radiusLabel;
	protected String boldLabel;
	protected String italicLabel;
	protected String textAlignLabel;
	protected String autoSizeLabel;
	/**
	 * Turns MIDI commands into the readable lines used in the button and MIDI sections of the
	 * prompts.
	 */
	protected MidiCommandFormatter midiFormatter;
	/**
	 * Bound to the looper of the thread that builds the engine; dialogs are posted here, so the
	 * waits in promptUser and chooseSong must run on another thread or the posted show never runs.
	 */
	final Handler uiHandler;

	/**
	 * Reads every label and string array once from the context's resources, so later comparison
	 * text needs no resource lookups; options and progress are kept by reference and the context
	 * only weakly.
	 */
	public BaseSyncEngine(Context context, SyncSettings options, SyncProgressListener progress, SongDatabase localDb) {
		indent = "    ";
		relativePaths = false;
		pathMappings = new ArrayList<>();
		matchedLeftToRight = new SparseArray<>();
		matchedRightToLeft = new SparseArray<>();
		windowsPaths = false;
		matchResult = -1;
		// In the pattern source \\\" is an escaped quote, so the class holds | ? * < " > and no
		// backslash, which leaves Windows separators alone.
		invalidCharPattern = Pattern.compile("[|?*<\\\">]");
		contextRef = new WeakReference<>(context);
		this.progress = progress;
		this.localDb = localDb;
		this.options = options;
		Resources resources = context.getResources();
		// Formats last-modified times in the conflict prompts as year-month-day
		// hours:minutes:seconds, using the app's locale.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppSettings.appLocale);
		mergingTitleFormat = resources.getString(StringResourceIds.merging_title);
		comparingSongFormat = resources.getString(StringResourceIds.comparing_song);
		storageLabel = resources.getString(StringResourceIds.storage_label);
		fileSizeLabel = resources.getString(StringResourceIds.textSizeLabel2);
		lastModifiedLabel = resources.getString(StringResourceIds.lastModified);
		pageOrderLabel = resources.getString(StringResourceIds.pageOrderLabel);
		passwordLabel = resources.getString(StringResourceIds.passwordLabel);
		secondsLabel = resources.getString(StringResourceIds.seconds);
		percentLabel = resources.getString(StringResourceIds.labelPagePercent);
		// A trailing space lets titles follow directly, as in songLabel + left.title.
		songLabel = resources.getString(StringResourceIds.pedal_song_label) + " ";
		yesText = resources.getString(StringResourceIds.yesText);
		noText = resources.getString(StringResourceIds.noText);
		noneText = resources.getString(StringResourceIds.none);
		// Only the first entry of the conflict-action array is kept.
		conflictActionLabel = resources.getStringArray(ResourceIds.song_conflict_actions)[0];
		doNothingText = resources.getString(StringResourceIds.do_nothing);
		bytesLabel = resources.getString(StringResourceIds.bytes);
		// Entry 0 labels portrait values and entry 1 landscape values in the page and display
		// comparisons.
		String[] orientations = resources.getStringArray(ResourceIds.orientations);
		portraitLabel = orientations[0];
		landscapeLabel = orientations[1];
		noteTypeLabel = resources.getString(StringResourceIds.noteTypesLabel);
		freeformLabel = resources.getString(StringResourceIds.freeform);
		circleLabel = resources.getString(StringResourceIds.circle);
		rectLabel = resources.getString(StringResourceIds.rect);
		stampTypeLabel = resources.getString(StringResourceIds.stamp);
		lineLabel = resources.getString(StringResourceIds.line);
		highlightLabel = resources.getString(StringResourceIds.highlight);
		textLabel = resources.getString(StringResourceIds.text);
		penModes = resources.getStringArray(ResourceIds.penModes);
		smoothModes = resources.getStringArray(ResourceIds.smoothModes);
		drawTypes = resources.getStringArray(ResourceIds.drawTypes);
		foreColors = resources.getStringArray(ResourceIds.fore_colors);
		fillColors = resources.getStringArray(ResourceIds.fill_colors);
		stampNames = resources.getStringArray(ResourceIds.stamps);
		fontNames = resources.getStringArray(ResourceIds.fonts);
		textAlignments = resources.getStringArray(ResourceIds.textAlignments);
		// Taken from the second entry of the song sort options.
		dateAddedLabel = resources.getStringArray(ResourceIds.song_sort_options)[1];
		lineWidthLabel = resources.getString(StringResourceIds.lineWidthLabel);
		colorLabel = resources.getString(StringResourceIds.colorLabel);
		fillLabel = resources.getString(StringResourceIds.fillLabel);
		textSizeLabel = resources.getString(StringResourceIds.textSizeLabel);
		fontLabel = resources.getString(StringResourceIds.fontLabel);
		stampLabel = resources.getString(StringResourceIds.stampLabel);
		groupLabel = resources.getString(StringResourceIds.groupLabel);
		// Colon added here because appendAnnotationDetails writes this label and its value with
		// only a space between.
		hasBorderLabel = resources.getString(StringResourceIds.hasBorderLabel) + ":";
		sizeLabel = resources.getString(StringResourceIds.size);
		penTypeLabel = resources.getString(StringResourceIds.pen_type);
		pointsLabel = resources.getString(StringResourceIds.points);
		opacityLabel = resources.getString(StringResourceIds.opacity);
		zoomLabel = resources.getString(StringResourceIds.zoom_label);
		radiusLabel = resources.getString(StringResourceIds.radius_label);
		boldLabel = resources.getString(StringResourceIds.boldLabel);
		italicLabel = resources.getString(StringResourceIds.italicLabel);
		textAlignLabel = resources.getString(StringResourceIds.title_text_align_pref).concat(":");
		autoSizeLabel = resources.getString(StringResourceIds.auto_size_text);
		midiFormatter = new MidiCommandFormatter(context, true);
		// A Handler built without arguments needs a Looper on the current thread and throws
		// otherwise, so the engine must be constructed on such a thread.
		uiHandler = new Handler();
	}

	/**
	 * Cleans a Windows-style path: bad characters become spaces, dots just before the extension
	 * go, colons leave the file name and the last folder name, and trailing dots leave the folder
	 * part. Example: "C:\Music\Song..pdf" splits into "C:\Music" and "Song..pdf"; the extra dot
	 * goes, "\Music" has no colon, and the result is "C:\Music\Song.pdf".
	 */
	private String normalizePath(String path) {
		String cleaned = invalidCharPattern.matcher(path).replaceAll(" ");
		// Splits at the last backslash; without one, java.io.File splits with the platform
		// separator instead.
		int index = cleaned.lastIndexOf('\\');
		String basePath;
		String fileName;
		if (index >= 0) {
			basePath = cleaned.substring(0, index);
			fileName = cleaned.substring(index + 1);
		} else {
			File file = new File(cleaned);
			basePath = file.getParent();
			fileName = file.getName();
		}

		// remove any dots directly in front of the extension
		for (int i = fileName.lastIndexOf(".") - 1; i >= 0 && fileName.charAt(i) == '.'; i--) {
			// Each dot left of the last dot is deleted and the index moves down to test the next
			// character, so "a...pdf" becomes "a..pdf" and then "a.pdf"; the loop ends at the
			// first character that is not a dot.
			fileName = fileName.substring(0, i) + fileName.substring(i + 1);
		}

		// Only the last folder name loses colons; folderName starts at the backslash itself, so a
		// drive such as "C:" in front of it is kept.
		int folderIndex = basePath.lastIndexOf('\\');
		if (folderIndex >= 0) {
			String folderName = basePath.substring(folderIndex);
			if (folderName.contains(":")) {
				basePath = basePath.substring(0, folderIndex) + folderName.replace(":", "");
			}
		}
		// Colons are dropped from the file name in every case.
		fileName = fileName.replace(":", "");
		// if base path ends with a dot remove it, and all subsequent dots
		if (basePath.endsWith(".")) {
			// A folder part ending in dots, e.g. "D:\Band..", is trimmed to "D:\Band" and always
			// joined with a backslash.
			String trimmed = basePath.substring(0, basePath.length() - 1);
			while (trimmed.endsWith(".")) {
				trimmed = trimmed.substring(0, trimmed.length() - 1);
			}
			return trimmed + "\\" + fileName;
		}
		// A folder part that already ends in a separator is joined without adding another.
		if (basePath.endsWith("\\") || basePath.endsWith("/")) {
			return basePath + fileName;
		}
		return basePath + "\\" + fileName;
	}

	/**
	 * Name of a song file as used for matching: empty for a missing file, the part after the last
	 * backslash when the second library uses Windows paths, and getFileName otherwise.
	 */
	protected String displayFileName(PdfHandle pdf) {
		if (pdf.isMissing()) {
			return "";
		}

		String path = pdf.getFilePath();
		if (windowsPaths) {
			int index = path.lastIndexOf('\\');
			if (index >= 0) {
				return path.substring(index + 1);
			}
			return pdf.getFileName();
		}
		return pdf.getFileName();
	}

	/**
	 * getCurrentPage carries the file id here, the value createCopy and assignFileId store with
	 * setCurrentPage. The first file with that id is returned, or null after a log line.
	 */
	protected PdfHandle findFileById(Song song, int id) {
		for (PdfHandle pdf : song.songs) {
			if (pdf.getCurrentPage() == id) {
				return pdf;
			}
		}

		Log.d("mbs_pro", "Unable to find file with id " + id + " for song " + song.title);
		return null;
	}

	/**
	 * Text after the last forward slash, or after the last backslash if there is none; with
	 * neither, index is -1 and the whole string comes back. For "a/b\c.pdf" the slash wins and the
	 * result is "b\c.pdf".
	 */
	protected String getFileName(String filePath) {
		int index = filePath.lastIndexOf('/');
		if (index < 0) {
			index = filePath.lastIndexOf('\\');
		}
		return filePath.substring(index + 1);
	}

	/**
	 * Name of the folder holding the file: "/x/y/z.pdf" is cut to "/x/y" and getFileName then
	 * gives "y". A bare name such as "z.pdf" comes back unchanged, and null gives an empty string.
	 */
	protected String getParentFolderName(String filePath) {
		if (filePath == null) {
			return "";
		}
		int index = filePath.lastIndexOf('/');
		if (index < 0) {
			index = filePath.lastIndexOf('\\');
		}
		return getFileName(index >= 0 ? filePath.substring(0, index) : filePath);
	}

	/**
	 * Case-insensitive lookup of a mapping name; the first match wins and null means the name is
	 * not mapped.
	 */
	protected String resolveMapping(String fromPath) {
		for (StringPair curPath : pathMappings) {
			if (curPath.first.equalsIgnoreCase(fromPath)) {
				return curPath.second;
			}
		}
		return null;
	}

	/**
	 * Sync type 2 is the only one for which canWriteLeft and canWriteRight both hold.
	 */
	public boolean isMergeMode() {
		return options.syncType == 2;
	}

	/**
	 * Clears the per-run caches and the preset answer so the engine can start another run;
	 * cancelled, interactive and the path settings keep their values.
	 */
	public void resetState() {
		localCopies.clear();
		remoteCopies.clear();
		matchedLeftToRight.clear();
		matchedRightToLeft.clear();
		songsToDelete.clear();
		removedLocalFiles.clear();
		removedRemoteFiles.clear();
		removedLocalAudio.clear();
		removedRemoteAudio.clear();
		presetChoice = -1;
	}

	/**
	 * Runs syncGroupLists for each group kind in a fixed order and stops as soon as cancelled is
	 * set. findMatchingSong, called for group members, reuses song pairs recorded earlier in the
	 * run.
	 */
	protected void syncLibraryMetadata() {
		Context context = contextRef.get();
		SongDatabase localDb = this.localDb;
		syncGroupLists(context, localDb.books, remoteDb.books, context.getString(StringResourceIds.albums));
		if (cancelled) return;
		syncGroupLists(context, localDb.artists, remoteDb.artists, context.getString(StringResourceIds.artists));
		if (cancelled) return;
		syncGroupLists(context, localDb.collections, remoteDb.collections, context.getString(StringResourceIds.collections));
		if (cancelled) return;
		syncGroupLists(context, localDb.composers, remoteDb.composers, context.getString(StringResourceIds.composers));
		if (cancelled) return;
		syncGroupLists(context, localDb.customGroups, remoteDb.customGroups, LibrarySettings.customGroupName);
		if (cancelled) return;
		syncGroupLists(context, localDb.genres, remoteDb.genres, context.getString(StringResourceIds.genres));
		if (cancelled) return;
		syncGroupLists(context, localDb.keys, remoteDb.keys, context.getString(StringResourceIds.keys));
		if (cancelled) return;
		syncGroupLists(context, localDb.signatures, remoteDb.signatures, context.getString(StringResourceIds.sig));
		if (cancelled) return;
		syncGroupLists(context, localDb.sourceTypes, remoteDb.sourceTypes, context.getString(StringResourceIds.source_types));
		if (cancelled) return;
		syncGroupLists(context, localDb.years, remoteDb.years, context.getString(StringResourceIds.years));
		if (cancelled) return;

		// Setlist notes are loaded on both sides before setlists are compared, because
		// setlistSongsEqual, appendSetlistChanges and copyGroup read songStyles.
		if (options.syncNotes) {
			for (Setlist setlist : localDb.setlists) {
				localDb.loadSetlistSongNotes(setlist);
			}
			for (Setlist setlist : remoteDb.setlists) {
				remoteDb.loadSetlistSongNotes(setlist);
			}
		}

		if (cancelled) return;
		syncGroupLists(context, localDb.setlists, remoteDb.setlists, context.getString(StringResourceIds.setlists));
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Drives the song pass. Each local song is loaded and given to syncSong, which marks its
	 * remote partner in matchedRight. Each remote song left unmarked is then matched back against
	 * the local library and, if still unmatched, copied to the local side or queued for deletion.
	 * An exception anywhere ends the pass and is reported through showError.
	 */
	void syncSongs() {
		leftSongCount = localDb.songs.size();
		rightSongCount = remoteDb.songs.size();
		int maxCount = Math.max(leftSongCount, rightSongCount);
		// Fresh maps sized for the larger library replace those of earlier runs.
		matchedLeftToRight = new SparseArray<>(maxCount);
		matchedRightToLeft = new SparseArray<>(maxCount);

		double total = leftSongCount + rightSongCount;
		// Example: 100 local and 60 remote songs give total 160, progressStep 8 and a maximum of
		// 101 + 61 + 56 = 218. This method adds 1 at once and 1 per song in each loop, which
		// leaves 1 + 7 steps it does not add.
		progressStep = (int)(total * 0.05);
		if (progressStep == 0) {
			progressStep = 1;
		}
		int totalProgress = leftSongCount + 1 + rightSongCount + 1 + progressStep * 7;
		progress.setProgressMax(totalProgress);
		progress.addProgress(1);

		final Context context = contextRef.get();

		// check if we should prompt the user
		int mergeBehavior = options.mergeBehavior;
		// Merge behaviors 1 and 3 prompt the user; all others decide from options and modification
		// times.
		interactive = (mergeBehavior == 1 || mergeBehavior == 3);

		int size = localDb.songs.size();
		// Keyed by remote song index; marks remote songs that already have a local partner so the
		// second loop passes over them.
		SparseBooleanArray matchedRight = new SparseBooleanArray();
		try {
			for (int i = 0; i < size; i++) {
				if (cancelled) return;
				Song left = localDb.songs.get(i);
				// Song details are loaded one song at a time, just before comparison.
				localDb.loadSongData(left);

				syncSong(context, left, matchedRight);
				if (cancelled) return;

				progress.addProgress(1);
				// the song may be removed from the database while syncing
				int newSize = localDb.songs.size();
				// If syncSong removed the current song, the list shrank and the next song moved
				// into index i, so i steps back to visit it; e.g. a size of 10 falling to 9 at i =
				// 4 runs index 4 again.
				if (newSize < size) {
					i--;
				}
				size = newSize;
			}

			// look for songs that are new in the remote database
			int rightSize = remoteDb.songs.size();
			// progressAmount collects one unit per remote song passed over and adds them in a lump
			// when a new song is handled or at the end, so this loop adds one unit per remote
			// song. Example: matched, new, matched adds 2 at the new song and 1 at the end.
			int progressAmount = 1;
			for (int i = 0; i < rightSize; i++) {
				if (cancelled) return;
				Song right = remoteDb.songs.get(i);
				// Data is loaded before the matched test, so songs already handled are loaded too.
				remoteDb.loadSongData(right);
				if (!matchedRight.get(right.index)) {
					progress.onMessage(String.format(mergingTitleFormat, right.title));
					// Looks for a local partner that the first loop missed; the remote song is
					// marked right after, so it is never handled twice.
					Song left = findMatchingSong(right, localDb, matchedRight);
					matchedRight.put(right.index, true);
					if (cancelled) return;
					if (left == null) {
						boolean addSong;
						boolean deleteSong;
						// With no preset answer the left text offers deleting the remote song and
						// the right text offers adding it locally; either text becomes the
						// do-nothing text when that side may not be written.
						if (interactive) {
							if (presetChoice < 0) {
								promptUser(context, songLabel + right.title,
										canWriteRight() ? context.getString(StringResourceIds.delete_data, right.title) : doNothingText,
										canWriteLeft() ? context.getString(StringResourceIds.add_data, right.title) : doNothingText);
							} else {
								userChoice = presetChoice;
							}

							// Answer 1 deletes the remote song, 2 adds it locally, 4 cancels the
							// run, and any other answer leaves it as it is.
							if (userChoice == 1) {
								addSong = false;
								deleteSong = true;
							} else {
								if (userChoice != 2) {
									if (userChoice == 4) {
										cancelled = true;
										return;
									}
									addSong = false;
								} else {
									addSong = true;
								}
								deleteSong = false;
							}
						} else if (!canWriteLeft() || !options.addNewSongs) {
							// A remote-only song is added locally when the local side is writable
							// and addNewSongs is on. Otherwise it is deleted only with removeSongs
							// on and merge behavior other than 2 on a side that is writable
							// remotely but not in merge mode, which only sync type 0 gives.
							addSong = false;
							deleteSong = canWriteRight() && options.removeSongs && !isMergeMode() && options.mergeBehavior != 2;
						} else {
							addSong = true;
							deleteSong = false;
						}

						if (addSong) {
							// create a copy of the song in the local database
							boolean[] excludeFiles = new boolean[right.songs.size()];
							// One flag per file and per audio entry, all false at first;
							// confirmAddToLeft may set them and they are then handed to
							// createCopy.
							boolean[] excludeAudio = new boolean[right.annotations.size()];
							// The subclass can refuse the copy; createCopy writes the new song to
							// localDb at once and records the pair.
							if (confirmAddToLeft(context, right, excludeFiles, excludeAudio)) {
								if (!interactive) {
									progress.onMessage(context.getString(StringResourceIds.adding_song_msg, right.title, getLeftName()));
								}
								createCopy(right, localDb, null, excludeFiles, excludeAudio);
							}
						} else if (deleteSong) {
							if (!interactive) {
								progress.onMessage(context.getString(StringResourceIds.deleting_song_msg, right.title, getRightName()));
							}
							// The remote song is only queued here.
							songsToDelete.add(right);
						}
						// Adds the units saved up for earlier songs plus this one, then restarts
						// the count at 1.
						progress.addProgress(progressAmount);
						progressAmount = 1;
						continue;
					}
				}
				progressAmount++;
			}
			if (progressAmount > 1) {
				progress.addProgress(progressAmount - 1);
			}
		} catch (Exception ex) {
			// Any exception ends the whole pass; the message shown carries the exception's text.
			showError(context.getString(StringResourceIds.error_str, ex.toString()));
			ACRA.getErrorReporter().a(ex);
		}
	}

	/**
	 * Sync types 0 and 2 allow writes to the second database.
	 */
	public boolean canWriteRight() {
		int syncType = options.syncType;
		return syncType == 2 || syncType == 0;
	}

	/**
	 * Sync types 1 and 2 allow writes to the local database.
	 */
	public boolean canWriteLeft() {
		int syncType = options.syncType;
		return syncType == 2 || syncType == 1;
	}

	// converts a path of the local library into the format used by the remote library
	protected String resolvePath(Song song, String path) {
		// Folder mappings come first: when the path starts with a mapping's local folder (second)
		// and the mapping's name resolves for the second library, the folder is swapped for the
		// mapped one and returned, converted for Windows if needed. Only with no usable mapping do
		// the relative and Windows rules below run.
		for (StringPair mapping : options.folderMappings) {
			if (path.startsWith(mapping.second)) {
				String mapped = resolveMapping(mapping.first);
				if (mapped != null) {
					String result = path.replace(mapping.second, mapped);
					return windowsPaths ? normalizePath(result.replace("/", "\\")) : result;
				}
			}
		}
		// Relative libraries store paths under rootPath instead of the device storage folder.
		if (relativePaths && path.startsWith(StorageSettings.storageDir)) {
			path = path.replace(StorageSettings.storageDir, rootPath);
		}
		if (windowsPaths) {
			String converted;
			// An absolute Unix path is rebuilt under rootPath from the first occurrence of the
			// song title onward. Example: rootPath "D:\Sheets", title "Bach" and
			// "/sdcard/Bach/Suite.pdf" give "D:\Sheets\Bach\Suite.pdf"; when the title does not
			// occur, only the file name is kept.
			if (path.startsWith("/")) {
				int index = path.indexOf(song.title);
				if (index >= 0) {
					String backslashPath = path.replace("/", "\\");
					converted = rootPath + "\\" + backslashPath.substring(index);
				} else {
					String name = new File(path).getName();
					converted = rootPath + "\\" + name;
				}
			} else {
				// A path that is already relative keeps its folders and only swaps separators.
				converted = path.replace("/", "\\");
			}
			path = normalizePath(converted);
		}
		return path;
	}

	/**
	 * Returns false at the first difference in an enabled category: metadata with pages, links,
	 * buttons, metronome and scroll settings; notes; and display settings. Categories switched off
	 * in options never count, so with all of them off two songs always compare equal.
	 */
	protected boolean songSettingsEqual(Song left, Song right) {
		if (options.syncSongMetadata) {
			// Each listed field must match exactly; strings are compared with equals, so a null
			// title sort or subtitle on the left would throw here.
			if (left.rotation != right.rotation || !left.titleSort.equals(right.titleSort) || left.pageCount != right.pageCount
					|| !left.subtitle.equals(right.subtitle) || !left.filePath.equals(right.filePath)
					|| left.sortKey != right.sortKey || left.year != right.year || !left.tempos.equals(right.tempos)
					|| left.zoomLevel != right.zoomLevel || left.dirty != right.dirty
					|| left.fitToWidth != right.fitToWidth || left.columnCount != right.columnCount
					|| left.viewMode != right.viewMode) {
				return false;
			}
			// Songs sharing a nonzero rotation value (used as a song id elsewhere in this class)
			// are equal even with different titles; only 0 makes the title count.
			if (left.rotation == 0 && !left.title.equals(right.title)) {
				return false;
			}
			// Walks the left song's pages; a page missing on the right makes the songs differ,
			// while extra right pages are not looked at.
			for (int i = 0; i < left.totalPages; i++) {
				PageSettings leftPage = left.getPage(i);
				PageSettings rightPage = right.getPage(i);
				if (rightPage == null) {
					return false;
				}
				if (pageDiffers(leftPage, rightPage)) {
					return false;
				}
			}
			// Links and buttons are paired by position, so a reorder counts as a difference, and
			// extra items on the longer side pair with null, which always differs.
			int leftLinkCount = left.highlights.size();
			int rightLinkCount = right.highlights.size();
			int maxLinks = Math.max(leftLinkCount, rightLinkCount);
			for (int i = 0; i < maxLinks; i++) {
				PageTransform leftLink = i < leftLinkCount ? left.highlights.get(i) : null;
				PageTransform rightLink = i < rightLinkCount ? right.highlights.get(i) : null;
				if (linksDiffer(leftLink, rightLink)) {
					return false;
				}
			}
			int leftButtonCount = left.bookmarks.size();
			int rightButtonCount = right.bookmarks.size();
			int maxButtons = Math.max(leftButtonCount, rightButtonCount);
			for (int i = 0; i < maxButtons; i++) {
				DrawElement leftButton = i < leftButtonCount ? left.bookmarks.get(i) : null;
				DrawElement rightButton = i < rightButtonCount ? right.bookmarks.get(i) : null;
				// Different when exactly one side is missing, or when the left button does not
				// match the right one's content.
				if ((leftButton != null || rightButton != null)
						&& (leftButton != null && rightButton == null || leftButton == null || !leftButton.matchesContent(rightButton))) {
					return false;
				}
			}
			if (metronomeDiffers(left.metronome, right.metronome)) {
				return false;
			}
			if (scrollSettingsDiffer(left.viewSettings, right.viewSettings)) {
				return false;
			}
		}
		// Notes count only when present on at least one side; a missing side on either end
		// differs, and otherwise name, enabled flag, sort mode and both values are compared.
		if (options.syncNotes && (left.songNotes != null || right.songNotes != null)) {
			if (left.songNotes != null && right.songNotes == null) {
				return false;
			}
			ListFilter leftNotes = left.songNotes;
			if (leftNotes == null || !leftNotes.name.equals(right.songNotes.name)) {
				return false;
			}
			ListFilter rightNotes = right.songNotes;
			if (leftNotes.enabled != rightNotes.enabled || leftNotes.sortMode != rightNotes.sortMode
					|| leftNotes.maxValue != rightNotes.maxValue || leftNotes.minValue != rightNotes.minValue) {
				return false;
			}
		}
		// When either side has display settings, this check decides the result;
		// displaySettingsEqual counts one missing side as a difference.
		if (options.syncDisplaySettings) {
			PageLayout leftLayout = left.layoutSettings;
			PageLayout rightLayout = right.layoutSettings;
			if (leftLayout != null || rightLayout != null) {
				return displaySettingsEqual(leftLayout, rightLayout);
			}
		}
		return true;
	}

	// compares the crop, pan, zoom, half page turn, bookmark, rotation and beats settings of two pages
	private boolean pageDiffers(PageSettings page, PageSettings other) {
		// && binds tighter than ||, so the crop flag reads (page has a crop that sameBounds
		// rejects) || other page has no crop.
		boolean cropDiffers = page.crop != null && !page.sameBounds(other.crop, 1) || other.crop == null;
		boolean panDiffers = !(page.offsetX == other.offsetX && page.offsetY == other.offsetY
				&& page.fineOffsetX == other.fineOffsetX && page.fineOffsetY == other.fineOffsetY);
		boolean zoomDiffers = !(page.zoomX == other.zoomX && page.zoomY == other.zoomY);
		boolean halfTurnDiffers = !(page.lineIndex == other.lineIndex && page.lineCount == other.lineCount);
		boolean bookmarkDiffers = bookmarkDiffers(page, other);
		boolean rotationDiffers = page.rotation != other.rotation;
		boolean beatsDiffer = page.pageOffset != other.pageOffset;
		return cropDiffers || panDiffers || zoomDiffers || halfTurnDiffers || bookmarkDiffers || rotationDiffers || beatsDiffer;
	}

	/**
	 * Differs unless both pages lack an entry or both have one with the same display text and
	 * visibility. The inner test is reached with one side null only when page has none; then
	 * bookmark is null and the negation yields true.
	 */
	private boolean bookmarkDiffers(PageSettings page, PageSettings other) {
		if (page.listEntry != null || other.listEntry != null) {
			if (page.listEntry == null || other.listEntry != null) {
				ListEntry bookmark = page.listEntry;
				return !(bookmark != null && bookmark.displayText.equals(other.listEntry.displayText)
						&& page.listEntry.visible == other.listEntry.visible);
			}
			return true;
		}
		return false;
	}

	/**
	 * Both null means equal and exactly one null means different; otherwise every position, skew,
	 * scale, zoom, mode, index and flags field must match.
	 */
	private boolean linksDiffer(PageTransform leftLink, PageTransform rightLink) {
		return (leftLink != null || rightLink != null) && (leftLink != null && rightLink == null || leftLink == null
				|| leftLink.mode != rightLink.mode || leftLink.index != rightLink.index
				|| leftLink.translateX != rightLink.translateX || leftLink.skewX != rightLink.skewX || leftLink.translateY != rightLink.translateY
				|| leftLink.skewY != rightLink.skewY || leftLink.scaleX != rightLink.scaleX
				|| leftLink.scaleY != rightLink.scaleY || leftLink.zoomX != rightLink.zoomX
				|| leftLink.zoomY != rightLink.zoomY || leftLink.flags != rightLink.flags);
	}

	/**
	 * Both settings must be non-null; only the listed fields are compared.
	 */
	private boolean metronomeDiffers(SongState left, SongState right) {
		return left.accentFirst != right.accentFirst || left.autoStart != right.autoStart || left.autoTurn != right.autoTurn
				|| left.countIn != right.countIn || left.numberCount != right.numberCount || left.sig1 != right.sig1
				|| left.sig2 != right.sig2 || left.soundFx != right.soundFx || left.subdivision != right.subdivision;
	}

	/**
	 * Covers the fields appendScrollChanges prints; startPage is left out, matching
	 * applySongUpdate, which keeps the target's own startPage.
	 */
	private boolean scrollSettingsDiffer(AutoScrollSettings left, AutoScrollSettings right) {
		return left.scrollMode != right.scrollMode || left.maxInterval != right.maxInterval
				|| left.maxSpeed != right.maxSpeed || left.stepSize != right.stepSize
				|| left.minInterval != right.minInterval || left.startDelay != right.startDelay
				|| left.loop != right.loop;
	}

	// returns true if both display settings exist and match in every setting that is in use
	private boolean displaySettingsEqual(PageLayout left, PageLayout right) {
		// The guard reduces to both layouts being non-null. showHeader and showFooter act as
		// use-default switches: margins count only when showHeader is false and rows and columns
		// only when showFooter is false, so two layouts with showHeader true and different margins
		// compare equal.
		if ((left == null || right != null) && left != null) {
			boolean useDefault = left.showHeader;
			return useDefault == right.showHeader && left.showFooter == right.showFooter
					&& (useDefault || left.footerMargin == right.footerMargin && left.headerMargin == right.headerMargin)
					&& (left.showFooter || left.rows == right.rows && left.columns == right.columns);
		}
		return false;
	}

	/**
	 * Writes page-by-page differences into two texts shown side by side, giving the right text one
	 * line for each left line so the rows stay aligned. The tests in the else branch repeat
	 * pageDiffers and must be kept in step with it, or the prompt would list something other than
	 * what songSettingsEqual detected.
	 */
	protected void appendPageChanges(Context context, Song left, Song right, StringBuilder leftBuilder, StringBuilder rightBuilder) {
		for (int i = 0; i < left.totalPages; i++) {
			PageSettings page = left.getPage(i);
			PageSettings other = right.getPage(i);
			// For a song whose pages are created on demand, the missing right page is added now
			// from its first file, which changes the right song before any answer is given.
			if (other == null && right.hasLockedSong()) {
				other = right.addPendingPage(right.songs.get(0));
			}
			// A right page that still does not exist: every left value is listed, and the right
			// text gets "none" for the crop and blank lines for the rest.
			if (other == null) {
				String pageLabel = context.getString(StringResourceIds.page_num_label, i + 1);
				leftBuilder.append(pageLabel).append('\n');
				rightBuilder.append(pageLabel).append('\n');
				String cropLabel = context.getString(StringResourceIds.cropLbl);
				Rect crop = page.crop;
				if (crop != null && !crop.isEmpty()) {
					leftBuilder.append("    ").append(cropLabel).append(' ').append(page.crop.left).append(',')
							.append(page.crop.top).append(',').append(page.crop.right).append(',').append(page.crop.bottom).append('\n');
				} else {
					leftBuilder.append("    ").append(cropLabel).append(' ').append(noneText).append('\n');
				}
				// The unindented "none" on the right pairs with the crop line on the left.
				rightBuilder.append(noneText).append('\n');
				String panLabel = context.getString(StringResourceIds.pan_values_label);
				leftBuilder.append("    ").append(panLabel).append('\n');
				rightBuilder.append('\n');
				leftBuilder.append("        ").append(portraitLabel).append(" - [").append(page.offsetX).append(',')
						.append(page.offsetY).append("]\n");
				rightBuilder.append("\n");
				leftBuilder.append("        ").append(landscapeLabel).append(" - [").append(page.fineOffsetX).append(',')
						.append(page.fineOffsetY).append("]\n");
				rightBuilder.append("\n");
				leftBuilder.append("    ").append(zoomLabel).append('\n');
				rightBuilder.append("\n");
				leftBuilder.append("        ").append(portraitLabel).append(" - ").append(page.zoomX).append('\n');
				rightBuilder.append('\n');
				leftBuilder.append("        ").append(landscapeLabel).append(" - ").append(page.zoomY).append('\n');
				rightBuilder.append("\n");
				String halfTurnLabel = context.getString(StringResourceIds.half_page_turn_positions);
				leftBuilder.append("    ").append(halfTurnLabel).append(' ').append(page.lineIndex).append(',')
						.append(page.lineCount).append('\n');
				rightBuilder.append("\n");
				appendBookmarkChanges(context, page.listEntry, null, leftBuilder, rightBuilder);
				String rotationLabel = context.getString(StringResourceIds.rotationLabel);
				leftBuilder.append("    ").append(rotationLabel).append(' ').append(page.rotation).append('\n');
				rightBuilder.append("\n");
				String beatsLabel = context.getString(StringResourceIds.beatsPerPageLabel);
				leftBuilder.append("    ").append(beatsLabel).append(' ').append(page.pageOffset).append('\n');
				rightBuilder.append("\n");
			} else {
				boolean cropDiffers = page.crop != null && !page.sameBounds(other.crop, 1) || other.crop == null;
				boolean panDiffers = !(page.offsetX == other.offsetX && page.offsetY == other.offsetY
						&& page.fineOffsetX == other.fineOffsetX && page.fineOffsetY == other.fineOffsetY);
				boolean zoomDiffers = !(page.zoomX == other.zoomX && page.zoomY == other.zoomY);
				boolean halfTurnDiffers = !(page.lineIndex == other.lineIndex && page.lineCount == other.lineCount);
				boolean bookmarkDiffers = bookmarkDiffers(page, other);
				boolean rotationDiffers = page.rotation != other.rotation;
				boolean beatsDiffer = page.pageOffset != other.pageOffset;
				// Only pages with at least one difference get a header, and within them only the
				// differing groups are listed on both sides.
				if (cropDiffers || panDiffers || zoomDiffers || halfTurnDiffers || bookmarkDiffers || rotationDiffers || beatsDiffer) {
					String pageLabel = context.getString(StringResourceIds.page_num_label, i + 1);
					leftBuilder.append(pageLabel).append('\n');
					rightBuilder.append(pageLabel).append('\n');
					if (cropDiffers) {
						String cropLabel = context.getString(StringResourceIds.cropLbl);
						Rect crop = page.crop;
						if (crop != null && !crop.isEmpty()) {
							leftBuilder.append("    ").append(cropLabel).append(' ').append(page.crop.left).append(',')
									.append(page.crop.top).append(',').append(page.crop.right).append(',').append(page.crop.bottom).append('\n');
						} else {
							leftBuilder.append("    ").append(cropLabel).append(' ').append(noneText).append('\n');
						}
						Rect otherCrop = other.crop;
						if (otherCrop != null && !otherCrop.isEmpty()) {
							rightBuilder.append("    ").append(cropLabel).append(' ').append(other.crop.left).append(',')
									.append(other.crop.top).append(',').append(other.crop.right).append(',').append(other.crop.bottom).append('\n');
						} else {
							rightBuilder.append("    ").append(cropLabel).append(' ').append(noneText).append('\n');
						}
					}
					if (panDiffers) {
						String panLabel = context.getString(StringResourceIds.pan_values_label);
						leftBuilder.append("    ").append(panLabel).append('\n');
						rightBuilder.append("    ").append(panLabel).append('\n');
						leftBuilder.append("        ").append(portraitLabel).append(" - [").append(page.offsetX).append(',')
								.append(page.offsetY).append("]\n");
						rightBuilder.append("        ").append(portraitLabel).append(" - [").append(other.offsetX).append(',')
								.append(other.offsetY).append("]\n");
						leftBuilder.append("        ").append(landscapeLabel).append(" - [").append(page.fineOffsetX).append(',')
								.append(page.fineOffsetY).append("]\n");
						rightBuilder.append("        ").append(landscapeLabel).append(" - [").append(other.fineOffsetX).append(',')
								.append(other.fineOffsetY).append("]\n");
					}
					if (zoomDiffers) {
						leftBuilder.append("    ").append(zoomLabel).append('\n');
						rightBuilder.append("    ").append(zoomLabel).append('\n');
						leftBuilder.append("        ").append(portraitLabel).append(" - ").append(page.zoomX).append('\n');
						rightBuilder.append("        ").append(portraitLabel).append(" - ").append(other.zoomX).append('\n');
						leftBuilder.append("        ").append(landscapeLabel).append(" - ").append(page.zoomY).append('\n');
						rightBuilder.append("        ").append(landscapeLabel).append(" - ").append(other.zoomY).append('\n');
					}
					if (halfTurnDiffers) {
						String halfTurnLabel = context.getString(StringResourceIds.half_page_turn_positions);
						leftBuilder.append("    ").append(halfTurnLabel).append(' ').append(page.lineIndex).append(',')
								.append(page.lineCount).append('\n');
						rightBuilder.append("    ").append(halfTurnLabel).append(' ').append(other.lineIndex).append(',')
								.append(other.lineCount).append('\n');
					}
					if (bookmarkDiffers) {
						appendBookmarkChanges(context, page.listEntry, other.listEntry, leftBuilder, rightBuilder);
					}
					if (rotationDiffers) {
						String rotationLabel = context.getString(StringResourceIds.rotationLabel);
						leftBuilder.append("    ").append(rotationLabel).append(' ').append(page.rotation).append('\n');
						rightBuilder.append("    ").append(rotationLabel).append(' ').append(other.rotation).append('\n');
					}
					if (beatsDiffer) {
						String beatsLabel = context.getString(StringResourceIds.beatsPerPageLabel);
						leftBuilder.append("    ").append(beatsLabel).append(' ').append(page.pageOffset).append('\n');
						rightBuilder.append("    ").append(beatsLabel).append(' ').append(other.pageOffset).append('\n');
					}
				}
			}
		}
	}

	/**
	 * Same rule as displayFileName, applied to an audio entry and without a missing-file case.
	 */
	protected String displayAudioName(SetlistItem audio) {
		if (windowsPaths) {
			String path = audio.getFilePath();
			int index = path.lastIndexOf('\\');
			if (index >= 0) {
				return path.substring(index + 1);
			}
			return audio.getFileName();
		}
		return audio.getFileName();
	}

	// applies the user's choice for a conflict; returns false if syncing of the song must stop
	void syncSong(Context context, Song left, SparseBooleanArray matchedRight) {
		// Compares one local song with its remote partner, or decides what to do when there is
		// none. A matched pair goes through file pairing, removal of dropped files, audio,
		// metadata, MIDI commands and annotations in that order, each stage reading the working
		// copies left by earlier ones through resolveCopy. In this method an answer of 3 drops
		// both songs' pending copies and ends the song; -1 from compareFile also ends it.
		progress.onMessage(String.format(comparingSongFormat, left.title));
		// The partner may come from a pair recorded earlier in the run; the search can open the
		// song chooser.
		Song right = findMatchingSong(left, remoteDb, matchedRight);
		if (cancelled) return;

		String songMessage = songLabel + left.title;
		// Merge behavior 5 starts with the remote side winning; behaviors below 4 recompute the
		// winner from modification times at each stage, and 4 keeps the local side unless an
		// answer says otherwise.
		boolean updateLeft = options.mergeBehavior == 5;
		if (right != null) {
			matchedRight.put(right.index, true);
			int mergeBehavior = options.mergeBehavior;
			// Behaviors 2 and 3 only add or remove songs; a matched song is marked and then left
			// as it is.
			if (mergeBehavior == 2 || mergeBehavior == 3) {
				// we are not updating existing songs
				return;
			}
			remoteDb.loadSongData(right);

			int leftFileCount = left.songs.size();
			int rightFileCount = right.songs.size();
			IntList removedLeftIndices = new IntList();
			IntList removedRightIndices = new IntList();
			SparseBooleanArray usedRightFiles = new SparseBooleanArray();
			boolean dynamicPages = left.hasLockedSong();
			// Files are paired one by one only when both songs agree on having on-demand pages
			// and, if they do, their first files have the same name; otherwise the two file lists
			// are treated as unrelated.
			if (dynamicPages == right.hasLockedSong()
					&& (!dynamicPages || left.songs.get(0).getFileName().equals(displayFileName(right.songs.get(0))))) {
				for (int m = 0; m < leftFileCount; m++) {
					if (cancelled) return;
					PdfHandle leftFile = left.songs.get(m);
					PdfHandle rightFile = null;
					// search for a matching right file, giving preference to files close to the same spot in the song
					int foundIndex = -1, minDistance = 1024*1024*16;
					// A right file qualifies when its shown name equals the left file's name, or
					// both are missing, and it is not yet paired. Equal file ids end the search;
					// otherwise the nearest position wins, e.g. left file 2 with candidates at 0
					// and 3 picks 3. minDistance starts at 16,777,216, so the first candidate
					// always takes the lead.
					for (int n = 0; n < rightFileCount; n++) {
						if (cancelled) return;
						PdfHandle candidate = right.songs.get(n);
						if ((leftFile.isMissing() && candidate.isMissing() || leftFile.getFileName().equals(displayFileName(candidate)))
								&& !usedRightFiles.get(n)) {
							if (leftFile.getCurrentPage() == candidate.getCurrentPage()) {
								// exact match, so exit the loop
								rightFile = candidate;
								foundIndex = n;
								break;
							}
							int distance = Math.abs(m - n);
							if (distance < minDistance) {
								minDistance = distance;
								foundIndex = n;
								rightFile = candidate;
							}
						}
					}

					if (rightFile != null) {
						// Marked as used so two left files cannot pair with one right file.
						usedRightFiles.put(foundIndex, true);
						// -1 ends this song at once; other results go on to the attribute
						// comparison.
						if (compareFile(context, left, right, leftFile, rightFile) == -1) {
							return;
						}
						// The newer song wins for these behaviors; equal times keep the local
						// side.
						if (options.mergeBehavior < 4) {
							updateLeft = left.modifiedTime < right.modifiedTime;
						}
						if (interactive) {
							StringBuilder leftBuilder = new StringBuilder();
							StringBuilder rightBuilder = new StringBuilder();
							// Page order is listed only for files that are neither text nor
							// ChordPro, matching applyFileChange, which pads the pages of text
							// files instead.
							if (!leftFile.isTextFile() && !leftFile.isChordProFile()
									&& !leftFile.getPageCache().toString().equals(rightFile.getPageCache().toString())) {
								leftBuilder.append(pageOrderLabel).append(" ").append(leftFile.getPageCache().toString()).append('\n');
								rightBuilder.append(pageOrderLabel).append(" ").append(rightFile.getPageCache().toString()).append('\n');
							}
							// getPath values are compared and shown under the password label.
							if (!leftFile.getPath().equals(rightFile.getPath())) {
								leftBuilder.append(passwordLabel).append(" ").append(leftFile.getPath()).append('\n');
								rightBuilder.append(passwordLabel).append(" ").append(rightFile.getPath()).append('\n');
							}
							if ((leftFile.isChordProFile() || leftFile.isTextFile()) && options.syncTextDisplaySettings) {
								appendTextSettingChanges(context, leftFile, rightFile, leftBuilder, rightBuilder);
								if (cancelled) return;
							}
							// No prompt when nothing differs; applyFileChange still runs and may
							// copy the last-modified time.
							if (leftBuilder.length() > 0 || rightBuilder.length() > 0) {
								if (presetChoice < 0) {
									String fileName = leftFile.getFileName();
									String nameLabel = context.getString(StringResourceIds.nameLabel);
									String header = nameLabel + " " + fileName + "\n\n";
									// Headers go in front only after the details are built, so an
									// empty details text is detected before any header is added.
									leftBuilder.insert(0, header);
									if (windowsPaths) {
										header = nameLabel + " " + displayFileName(rightFile) + "\n\n";
									}
									rightBuilder.insert(0, header);
									promptUser(context, songMessage, leftBuilder.toString(), rightBuilder.toString());
								} else {
									userChoice = presetChoice;
								}
								// 1 writes the local file's attributes to the remote copy, 2 the
								// reverse, 3 drops both pending copies and ends the song, and
								// anything else cancels.
								int choice = userChoice;
								if (choice == 1) {
									updateLeft = false;
								} else if (choice == 2) {
									updateLeft = true;
								} else if (choice == 3) {
									localCopies.remove(left.index);
									remoteCopies.remove(right.index);
									return;
								} else {
									cancelled = true;
									return;
								}
							}
						}
						// Removals are deferred until after this loop, so no removal shifts the
						// indexes m and foundIndex while copies are being edited.
						applyFileChange(left, right, leftFile, rightFile, m, foundIndex, updateLeft);
						if (cancelled) return;
					} else {
						// no matching file found on the right side
						if (interactive) {
							// A left file with no partner: the left text offers adding it to the
							// remote song and the right text offers deleting it locally; answer 1
							// adds and 2 deletes.
							if (presetChoice < 0) {
								promptUser(context, songLabel + left.title, context.getString(StringResourceIds.add_data, leftFile.getFilePath()),
										context.getString(StringResourceIds.delete_data, leftFile.getFilePath()));
							} else {
								userChoice = presetChoice;
							}
							int choice = userChoice;
							if (choice == 1) {
								updateLeft = false;
							} else if (choice == 2) {
								updateLeft = true;
							} else if (choice == 3) {
								localCopies.remove(left.index);
								remoteCopies.remove(right.index);
								return;
							} else {
								cancelled = true;
								return;
							}
						} else if (options.mergeBehavior < 4) {
							updateLeft = left.modifiedTime < right.modifiedTime;
						}
						// Deleting is only recorded here; adding copies the file entry into the
						// remote working copy, gives it a free id and calls onFileMatched for a
						// file that exists.
						if (updateLeft && canWriteLeft()) {
							removedLeftIndices.add(m);
						} else if (!updateLeft && canWriteRight()) {
							Song rightCopy = getOrCreateCopy(right, remoteCopies);
							PdfHandle addedFile = new PdfHandle(leftFile);
							rightCopy.addSong(addedFile, true);
							assignFileId(rightCopy, addedFile);
							if (!leftFile.isMissing()) {
								onFileMatched(left, rightCopy, leftFile, addedFile);
							}
						}
					}
				}
				// In this branch only the subclass can add indexes to removedRightIndices before
				// the removals below.
				handleRemovedFiles(context, left, right, leftFileCount, rightFileCount, removedRightIndices);
			} else {
				// the files of the two songs are completely different
				if (options.mergeBehavior < 4) {
					updateLeft = left.modifiedTime < right.modifiedTime;
				}
				// One side's whole file list replaces the other's; the prompt lists every file
				// name of both songs, each followed by a blank line.
				if (interactive) {
					StringBuilder leftBuilder = new StringBuilder();
					StringBuilder rightBuilder = new StringBuilder();
					for (int i = 0; i < leftFileCount; i++) {
						leftBuilder.append(left.songs.get(i).getFileName()).append("\n\n");
					}
					for (int i = 0; i < rightFileCount; i++) {
						rightBuilder.append(right.songs.get(i).getFileName()).append("\n\n");
					}
					if (presetChoice < 0) {
						promptUser(context, songLabel + left.title, leftBuilder.toString(), rightBuilder.toString());
					} else {
						userChoice = presetChoice;
					}
					int choice = userChoice;
					if (choice == 1) {
						updateLeft = false;
					} else if (choice == 2) {
						updateLeft = true;
					} else if (choice == 3) {
						localCopies.remove(left.index);
						remoteCopies.remove(right.index);
						return;
					} else {
						cancelled = true;
						return;
					}
				}
				// Taking the remote side marks every local file for removal and leaves adding the
				// remote files to copyMissingFiles.
				if (updateLeft && canWriteLeft()) {
					for (int i = 0; i < leftFileCount; i++) {
						removedLeftIndices.add(i);
					}
					copyMissingFiles(left, right, rightFileCount, removedRightIndices, updateLeft);
				} else if (!updateLeft && canWriteRight()) {
					// Keeping the local side marks every remote file for removal and adds a copy
					// of each local file to the remote working copy.
					for (int i = 0; i < rightFileCount; i++) {
						removedRightIndices.add(i);
					}
					for (int i = 0; i < leftFileCount; i++) {
						if (cancelled) return;
						PdfHandle leftFile = left.songs.get(i);
						progress.onMessage(String.format(mergingTitleFormat, getFileName(leftFile.getFilePath())));
						Song rightCopy = getOrCreateCopy(right, remoteCopies);
						PdfHandle addedFile = new PdfHandle(leftFile);
						rightCopy.addSong(addedFile, true);
						assignFileId(rightCopy, addedFile);
						if (!leftFile.isMissing()) {
							onFileMatched(left, rightCopy, leftFile, addedFile);
						}
					}
				}
				// When both songs share a positive id, the winning title goes to the other side's
				// working copy; songs without a shared id keep their titles here.
				if ((updateLeft && canWriteLeft() || !updateLeft && canWriteRight()) && !left.title.equals(right.title)) {
					int songId = left.rotation;
					if (songId == right.rotation && songId > 0) {
						if (updateLeft) {
							getOrCreateCopy(left, localCopies).title = right.title;
						} else {
							getOrCreateCopy(right, remoteCopies).title = left.title;
						}
					}
				}
			}

			// Removal runs from the last recorded index down so earlier indexes stay valid, and
			// stops once the copy holds one file, so a song is never emptied. Example: indexes 0,
			// 1, 2 on a three-file copy remove 2 and 1 and keep 0. Out-of-range indexes are
			// skipped.
			if (removedLeftIndices.count > 0) {
				Song leftCopy = getOrCreateCopy(left, localCopies);
				for (int i = removedLeftIndices.count - 1; i >= 0 && leftCopy.songs.size() > 1; i--) {
					int index = removedLeftIndices.values[i];
					if (index >= 0 && index < leftCopy.songs.size()) {
						removedLocalFiles.add(leftCopy.songs.get(index).getFilePath());
						leftCopy.removeSong(index);
					}
				}
			}
			if (removedRightIndices.count > 0) {
				Song rightCopy = getOrCreateCopy(right, remoteCopies);
				for (int i = removedRightIndices.count - 1; i >= 0 && rightCopy.songs.size() > 1; i--) {
					int index = removedRightIndices.values[i];
					if (index >= 0 && index < rightCopy.songs.size()) {
						removedRemoteFiles.add(rightCopy.songs.get(index).getFilePath());
						rightCopy.removeSong(index);
					}
				}
			}

			if (cancelled) return;
			// compareAudioFiles makes its own audio choices; afterwards the winner is recomputed
			// from modification times for behaviors below 4.
			compareAudioFiles(context, left, right, songMessage);
			if (options.mergeBehavior < 4) {
				updateLeft = left.modifiedTime < right.modifiedTime;
			}

			// resolveCopy returns pending working copies where they exist, so these comparisons
			// include the file changes made above.
			if (options.syncSongMetadata || options.syncNotes || options.syncDisplaySettings) {
				Song leftSong = resolveCopy(left, localCopies);
				Song rightSong = resolveCopy(right, remoteCopies);
				if (interactive) {
					StringBuilder leftBuilder = new StringBuilder();
					StringBuilder rightBuilder = new StringBuilder();
					appendSongChanges(context, leftSong, rightSong, leftBuilder, rightBuilder);
					if (cancelled) return;
					if (leftBuilder.length() > 0 || rightBuilder.length() > 0) {
						if (presetChoice < 0) {
							promptUser(context, songMessage, leftBuilder.toString(), rightBuilder.toString());
						} else {
							userChoice = presetChoice;
						}
						int choice = userChoice;
						if (choice == 1) {
							updateLeft = false;
						} else if (choice == 2) {
							updateLeft = true;
						} else if (choice == 3) {
							localCopies.remove(left.index);
							remoteCopies.remove(right.index);
							return;
						} else {
							cancelled = true;
							return;
						}
						// Only the side being written is switched to a working copy; the other
						// side may stay the original.
						if (!applySongUpdate(updateLeft ? getLeftCopy(left) : leftSong, !updateLeft ? getRightCopy(right) : rightSong, updateLeft)) {
							return;
						}
					}
				} else if (!songSettingsEqual(leftSong, rightSong)) {
					// Without prompts an update happens only when songSettingsEqual finds a
					// difference.
					if (updateLeft) {
						leftSong = getLeftCopy(left);
					}
					if (!updateLeft) {
						rightSong = getRightCopy(right);
					}
					// The message appears only when the chosen side may be written; otherwise
					// applySongUpdate returns without changes.
					if (updateLeft && canWriteLeft() || !updateLeft && canWriteRight()) {
						progress.onMessage(context.getString(StringResourceIds.updating_song_meta_msg, leftSong.title,
								updateLeft ? getLeftName() : getRightName()));
					}
					if (!applySongUpdate(leftSong, rightSong, updateLeft)) {
						return;
					}
				}
			}

			if (cancelled) return;

			// MIDI commands follow the same pattern as metadata, with copyMidiCommands writing
			// straight to the chosen side's database.
			if (options.syncMidiCommands) {
				Song leftSong = resolveCopy(left, localCopies);
				Song rightSong = resolveCopy(right, remoteCopies);
				if (interactive) {
					StringBuilder leftBuilder = new StringBuilder();
					StringBuilder rightBuilder = new StringBuilder();
					appendMidiChanges(context, leftSong, rightSong, leftBuilder, rightBuilder);
					if (cancelled) return;
					if (leftBuilder.length() > 0 || rightBuilder.length() > 0) {
						if (presetChoice < 0) {
							promptUser(context, songMessage + " (" + context.getString(StringResourceIds.midiCommandsLabel).replace(":", "") + ")",
									leftBuilder.toString(), rightBuilder.toString());
						} else {
							userChoice = presetChoice;
						}
						int choice = userChoice;
						if (choice == 1) {
							updateLeft = false;
						} else if (choice == 2) {
							updateLeft = true;
						} else if (choice == 3) {
							localCopies.remove(left.index);
							remoteCopies.remove(right.index);
							return;
						} else {
							cancelled = true;
							return;
						}
						if (!copyMidiCommands(updateLeft ? getLeftCopy(left) : leftSong, !updateLeft ? getRightCopy(right) : rightSong, updateLeft)) {
							return;
						}
					}
				} else if (!midiCommandsEqual(leftSong, rightSong)) {
					if (updateLeft) {
						leftSong = getLeftCopy(left);
					}
					if (!updateLeft) {
						rightSong = getRightCopy(right);
					}
					if (updateLeft && canWriteLeft() || !updateLeft && canWriteRight()) {
						progress.onMessage(context.getString(StringResourceIds.updating_song_midi_msg, leftSong.title,
								updateLeft ? getLeftName() : getRightName()));
					}
					if (!copyMidiCommands(leftSong, rightSong, updateLeft)) {
						return;
					}
				}
			}

			if (cancelled) return;

			if (options.syncAnnotations) {
				Song leftSong = resolveCopy(left, localCopies);
				Song rightSong = resolveCopy(right, remoteCopies);
				if (interactive) {
					StringBuilder leftBuilder = new StringBuilder();
					StringBuilder rightBuilder = new StringBuilder();
					appendAnnotationChanges(leftSong, rightSong, leftBuilder, rightBuilder);
					if (cancelled) return;
					if (leftBuilder.length() > 0 || rightBuilder.length() > 0) {
						if (presetChoice < 0) {
							promptUser(context, songMessage + " (" + context.getString(StringResourceIds.annotations) + ")",
									leftBuilder.toString(), rightBuilder.toString());
						} else {
							userChoice = presetChoice;
						}
						int choice = userChoice;
						// A separate flag holds this answer, so it governs only the annotations
						// and leaves updateLeft unchanged.
						boolean updateLeftAnnotations;
						if (choice == 1) {
							updateLeftAnnotations = false;
						} else if (choice == 2) {
							updateLeftAnnotations = true;
						} else if (choice == 3) {
							localCopies.remove(left.index);
							remoteCopies.remove(right.index);
							return;
						} else {
							cancelled = true;
							return;
						}
						copyAnnotationLayers(updateLeftAnnotations ? getLeftCopy(left) : leftSong,
								!updateLeftAnnotations ? getRightCopy(right) : rightSong, updateLeftAnnotations);
					}
				} else if (!annotationsEqual(leftSong, rightSong)) {
					if (updateLeft) {
						leftSong = getLeftCopy(left);
					}
					if (!updateLeft) {
						rightSong = getRightCopy(right);
					}
					if (updateLeft && canWriteLeft() || !updateLeft && canWriteRight()) {
						progress.onMessage(context.getString(StringResourceIds.updating_song_ann_msg, leftSong.title,
								updateLeft ? getLeftName() : getRightName()));
					}
					// Annotation changes stay on the working copy; copyAnnotationLayers makes no
					// database call.
					copyAnnotationLayers(leftSong, rightSong, updateLeft);
				}
			}
		} else {
			// no matching song in the right library
			boolean addToRight;
			// The left text offers adding the song remotely and the right text offers deleting it
			// locally; 1 adds, 2 deletes, 4 cancels and other answers leave the song alone.
			boolean deleteLeft;
			if (interactive) {
				if (presetChoice < 0) {
					promptUser(context, songMessage,
							canWriteRight() ? context.getString(StringResourceIds.add_data, left.title) : doNothingText,
							canWriteLeft() ? context.getString(StringResourceIds.delete_data, left.title) : doNothingText);
				} else {
					userChoice = presetChoice;
				}
				int choice = userChoice;
				addToRight = true;
				if (choice == 1) {
					deleteLeft = false;
				} else {
					if (choice != 2) {
						if (choice == 4) {
							cancelled = true;
							return;
						}
						deleteLeft = false;
					} else {
						deleteLeft = true;
					}
					addToRight = false;
				}
			} else if (canWriteRight() && options.addNewSongs) {
				// Without prompts a local-only song is added remotely when allowed. Deletion needs
				// removeSongs, no merge mode, merge behavior other than 2 and a writable local
				// side, which only sync type 1 gives.
				deleteLeft = false;
				addToRight = true;
			} else {
				deleteLeft = canWriteLeft() && options.removeSongs && !isMergeMode() && options.mergeBehavior != 2;
				addToRight = false;
			}

			if (cancelled) return;

			if (addToRight) {
				// create a copy of the song in the remote database
				boolean[] excludeFiles = new boolean[left.songs.size()];
				boolean[] excludeAudio = new boolean[left.annotations.size()];
				if (confirmAddToRight(context, left, excludeFiles, excludeAudio)) {
					if (!interactive) {
						progress.onMessage(context.getString(StringResourceIds.adding_song_msg, left.title, getRightName()));
					}
					// matchedRight receives the new remote song's index, so the remote pass in
					// syncSongs passes over it.
					createCopy(left, remoteDb, matchedRight, excludeFiles, excludeAudio);
				}
			} else if (deleteLeft) {
				if (!interactive) {
					progress.onMessage(context.getString(StringResourceIds.deleting_song_msg, left.title, getLeftName()));
				}
				// Local deletion goes to the database at once, unlike remote songs, which are only
				// queued. If the song leaves localDb.songs, the size check in syncSongs keeps its
				// loop index right.
				localDb.deleteSongFiles(contextRef.get(), uiHandler, null, left, true, true);
			}
		}
	}

	/**
	 * Remote working copy of a song, made on first use.
	 */
	Song getRightCopy(Song right) {
		return getOrCreateCopy(right, remoteCopies);
	}

	/**
	 * Returns the cached copy for original.index, or makes one with copyFrom and stores it. The
	 * copy reflects the original as it was when copied, and all later edits go to the copy.
	 */
	Song getOrCreateCopy(Song original, SparseArray<Song> cache) {
		Song copy = cache.get(original.index);
		if (copy == null) {
			copy = new Song();
			copy.copyFrom(original);
			cache.put(original.index, copy);
		}
		return copy;
	}

	/**
	 * Builds the side-by-side text for the metadata prompt. Each field is written under the label
	 * the code pairs with it, and sections appear only for the categories enabled in options.
	 */
	protected void appendSongChanges(Context context, Song left, Song right, StringBuilder leftBuilder, StringBuilder rightBuilder) {
		if (options.syncSongMetadata) {
			// A differing rotation value is shown under the song id label, with the titles as well
			// when they differ; when the ids are equal, title differences are not shown.
			if (left.rotation != right.rotation) {
				if (!left.title.equals(right.title)) {
					String titleLabel = context.getString(StringResourceIds.titleLabel);
					leftBuilder.append(titleLabel).append(" ").append(left.title).append('\n');
					rightBuilder.append(titleLabel).append(" ").append(right.title).append('\n');
				}
				String songIdLabel = context.getString(StringResourceIds.songIdLabel);
				leftBuilder.append(songIdLabel).append(" ").append(left.rotation).append('\n');
				rightBuilder.append(songIdLabel).append(" ").append(right.rotation).append('\n');
			}
			if (!left.titleSort.equals(right.titleSort)) {
				String label = context.getString(StringResourceIds.customSortTitleLabel);
				leftBuilder.append(label).append(" ").append(left.titleSort).append('\n');
				rightBuilder.append(label).append(" ").append(right.titleSort).append('\n');
			}
			if (left.pageCount != right.pageCount) {
				String label = context.getString(StringResourceIds.ratingLabel);
				leftBuilder.append(label).append(" ").append(left.pageCount).append('\n');
				rightBuilder.append(label).append(" ").append(right.pageCount).append('\n');
			}
			if (!left.subtitle.equals(right.subtitle)) {
				String label = context.getString(StringResourceIds.customLabel);
				leftBuilder.append(label).append(" ").append(left.subtitle).append('\n');
				rightBuilder.append(label).append(" ").append(right.subtitle).append('\n');
			}
			if (!left.filePath.equals(right.filePath)) {
				String label = context.getString(StringResourceIds.custom2Label);
				leftBuilder.append(label).append(" ").append(left.filePath).append('\n');
				rightBuilder.append(label).append(" ").append(right.filePath).append('\n');
			}
			if (left.sortKey != right.sortKey) {
				String label = context.getString(StringResourceIds.durationLabel);
				leftBuilder.append(label).append(" ").append(left.sortKey).append('\n');
				rightBuilder.append(label).append(" ").append(right.sortKey).append('\n');
			}
			if (left.year != right.year) {
				String label = context.getString(StringResourceIds.difficultyLabel);
				leftBuilder.append(label).append(" ").append(left.year).append('\n');
				rightBuilder.append(label).append(" ").append(right.year).append('\n');
			}
			if (!left.tempos.equals(right.tempos)) {
				String label = context.getString(StringResourceIds.temposLabel);
				leftBuilder.append(label).append(" ").append(left.tempos.join(", ")).append('\n');
				rightBuilder.append(label).append(" ").append(right.tempos.join(", ")).append('\n');
			}
			// May add an on-demand page to the right song, as described in appendPageChanges.
			appendPageChanges(context, left, right, leftBuilder, rightBuilder);
			if (left.zoomLevel != right.zoomLevel) {
				String label = context.getString(StringResourceIds.vertical_zoom);
				leftBuilder.append(label).append(" ").append(left.zoomLevel).append('\n');
				rightBuilder.append(label).append(" ").append(right.zoomLevel).append('\n');
			}
			int leftLinkCount = left.highlights.size();
			int rightLinkCount = right.highlights.size();
			int maxLinks = Math.max(leftLinkCount, rightLinkCount);
			// Heading flags are passed through each call, so the links and buttons headings appear
			// once, before the first differing entry.
			boolean buttonHeaderWritten = false;
			if (maxLinks > 0) {
				boolean linkHeaderWritten = false;
				for (int i = 0; i < maxLinks; i++) {
					linkHeaderWritten = appendLinkChanges(context, i < leftLinkCount ? left.highlights.get(i) : null,
							i < rightLinkCount ? right.highlights.get(i) : null, leftBuilder, rightBuilder, linkHeaderWritten, i);
				}
			}
			int leftButtonCount = left.bookmarks.size();
			int rightButtonCount = right.bookmarks.size();
			int maxButtons = Math.max(leftButtonCount, rightButtonCount);
			if (maxButtons > 0) {
				for (int i = 0; i < maxButtons; i++) {
					buttonHeaderWritten = appendSmartButtonChanges(context, i < leftButtonCount ? left.bookmarks.get(i) : null,
							i < rightButtonCount ? right.bookmarks.get(i) : null, leftBuilder, rightBuilder, buttonHeaderWritten, i);
				}
			}
		}
		// With both notes present, details are written only when the filters do not match; a
		// missing right side always writes them.
		if (options.syncNotes && (left.songNotes != null || right.songNotes != null)) {
			if (left.songNotes == null || right.songNotes != null) {
				ListFilter notes = left.songNotes;
				if (notes == null || !notes.matchesFilter(right.songNotes)) {
					appendNotesChanges(context, left.songNotes, right.songNotes, leftBuilder, rightBuilder);
				}
			} else {
				appendNotesChanges(context, left.songNotes, right.songNotes, leftBuilder, rightBuilder);
			}
		}
		if (options.syncSongMetadata) {
			if (left.dirty != right.dirty) {
				String label = context.getString(StringResourceIds.autoStartTrack) + ": ";
				leftBuilder.append(label).append(left.dirty ? yesText : noText).append('\n');
				rightBuilder.append(label).append(right.dirty ? yesText : noText).append('\n');
			}
			if (left.fitToWidth != right.fitToWidth || left.columnCount != right.columnCount) {
				String sharpenLabel = context.getString(StringResourceIds.sharpenTitle);
				leftBuilder.append(sharpenLabel).append(":\n");
				rightBuilder.append(sharpenLabel).append(":\n");
				if (left.fitToWidth != right.fitToWidth) {
					String label = context.getString(StringResourceIds.enable_sharpen) + ": ";
					leftBuilder.append(label).append(left.fitToWidth ? yesText : noText).append('\n');
					rightBuilder.append(label).append(right.fitToWidth ? yesText : noText).append('\n');
				}
				if (left.columnCount != right.columnCount) {
					String label = context.getString(StringResourceIds.levelLabel);
					leftBuilder.append(label).append(' ').append(left.columnCount).append('\n');
					rightBuilder.append(label).append(' ').append(right.columnCount).append('\n');
				}
			}
			appendMetronomeChanges(context, left.metronome, right.metronome, leftBuilder, rightBuilder);
			if (left.viewMode != right.viewMode) {
				String label = context.getString(StringResourceIds.orientation_lock);
				leftBuilder.append(label).append(' ').append(left.viewMode != 0 ? yesText : noText)
						.append(" [").append(left.viewMode).append(']').append('\n');
				rightBuilder.append(label).append(' ').append(right.viewMode != 0 ? yesText : noText)
						.append(" [").append(right.viewMode).append(']').append('\n');
			}
			appendScrollChanges(context, left, right, leftBuilder, rightBuilder);
		}
		if (options.syncDisplaySettings) {
			appendDisplayChanges(context, left.layoutSettings, right.layoutSettings, leftBuilder, rightBuilder);
		}
	}

	/**
	 * Lists scroll differences under one heading. Times are divided by 1000 with integer division,
	 * so 2500 shows as 2 seconds; mode and speed values index resource arrays and must be in
	 * range.
	 */
	protected void appendScrollChanges(Context context, Song left, Song right, StringBuilder leftBuilder, StringBuilder rightBuilder) {
		if (scrollSettingsDiffer(left.viewSettings, right.viewSettings)) {
			String title = context.getString(StringResourceIds.scroll_settings);
			leftBuilder.append(title).append(":\n");
			rightBuilder.append(title).append(":\n");
			if (left.viewSettings.scrollMode != right.viewSettings.scrollMode) {
				String[] items = context.getResources().getStringArray(ResourceIds.scrollBehaviors);
				String label = context.getString(StringResourceIds.labelScrollBehavior);
				leftBuilder.append("    ").append(label).append(" ").append(items[left.viewSettings.scrollMode]).append('\n');
				rightBuilder.append("    ").append(label).append(" ").append(items[right.viewSettings.scrollMode]).append('\n');
			}
			if (left.viewSettings.maxInterval != right.viewSettings.maxInterval) {
				String label = context.getString(StringResourceIds.labelTimeBeforeScroll);
				leftBuilder.append("    ").append(label).append(" ").append(left.viewSettings.maxInterval / 1000)
						.append(" ").append(secondsLabel).append('\n');
				rightBuilder.append("    ").append(label).append(" ").append(right.viewSettings.maxInterval / 1000)
						.append(" ").append(secondsLabel).append('\n');
			}
			if (left.viewSettings.maxSpeed != right.viewSettings.maxSpeed) {
				String label = context.getString(StringResourceIds.labelPauseDuration);
				leftBuilder.append("    ").append(label).append(" ").append(left.viewSettings.maxSpeed / 1000)
						.append(" ").append(secondsLabel).append('\n');
				rightBuilder.append("    ").append(label).append(" ").append(right.viewSettings.maxSpeed / 1000)
						.append(" ").append(secondsLabel).append('\n');
			}
			if (left.viewSettings.stepSize != right.viewSettings.stepSize) {
				String[] items = context.getResources().getStringArray(ResourceIds.scrollSpeeds);
				String label = context.getString(StringResourceIds.labelSpeed);
				leftBuilder.append("    ").append(label).append(" ").append(items[left.viewSettings.stepSize]).append('\n');
				rightBuilder.append("    ").append(label).append(" ").append(items[right.viewSettings.stepSize]).append('\n');
			}
			if (left.viewSettings.minInterval != right.viewSettings.minInterval) {
				String label = context.getString(StringResourceIds.labelFixedDuration);
				leftBuilder.append("    ").append(label).append(" ").append(left.viewSettings.minInterval / 1000)
						.append(" ").append(secondsLabel).append('\n');
				rightBuilder.append("    ").append(label).append(" ").append(right.viewSettings.minInterval / 1000)
						.append(" ").append(secondsLabel).append('\n');
			}
			if (left.viewSettings.startDelay != right.viewSettings.startDelay) {
				String label = context.getString(StringResourceIds.labelPagePercent);
				leftBuilder.append("    ").append(label).append(" ").append(left.viewSettings.startDelay)
						.append(" ").append(percentLabel).append('\n');
				rightBuilder.append("    ").append(label).append(" ").append(right.viewSettings.startDelay)
						.append(" ").append(percentLabel).append('\n');
			}
			// This line gets no newline of its own; the newline after the block ends it.
			if (left.viewSettings.loop != right.viewSettings.loop) {
				String label = context.getString(StringResourceIds.scrollOnLoad) + ": ";
				leftBuilder.append("    ").append(label).append(left.viewSettings.loop ? yesText : noText);
				rightBuilder.append("    ").append(label).append(right.viewSettings.loop ? yesText : noText);
			}
			// Closes the block with one newline on each side.
			leftBuilder.append('\n');
			rightBuilder.append('\n');
		}
	}

	/**
	 * Replaces every MIDI command of the target song with clones of the source's commands, inside
	 * one database transaction. Returns true both when it copies and when the chosen side may not
	 * be written.
	 */
	protected boolean copyMidiCommands(Song left, Song right, boolean updateLeft) {
		if (updateLeft && !canWriteLeft() || !updateLeft && !canWriteRight()) {
			return true;
		}
		Song target = updateLeft ? left : right;
		Song source = updateLeft ? right : left;
		SongDatabase db = updateLeft ? localDb : remoteDb;
		db.beginTransaction();
		for (MidiTrigger command : target.links) db.deleteMidiCommand(command);
		target.links.clear();
		for (MidiTrigger command : source.links) {
			MidiTrigger copy = command.clone();
			// Clones and their child commands get channel -1 before being saved.
			copy.setChannel(-1);
			if (copy.getChildren() != null) {
				for (MidiTrigger child : copy.getChildren()) {
					child.setChannel(-1);
				}
			}
			target.links.add(copy);
			db.saveMidiCommand(copy, target);
		}
		db.endTransaction(true);
		return true;
	}

	/**
	 * Equal only with the same number of commands and each pair equal by position, so the same
	 * commands in another order count as different.
	 */
	protected boolean midiCommandsEqual(Song left, Song right) {
		boolean matches = left.links.size() == right.links.size();
		if (matches) {
			int count = left.links.size();
			for (int i = 0; i < count; i++) {
				matches = MidiTrigger.isSameTrigger(left.links.get(i), right.links.get(i));
				if (!matches) {
					return false;
				}
			}
		}
		return matches;
	}

	/**
	 * Named colors map to fixed entries of foreColors; any other value prints as six hex digits of
	 * its low 24 bits, dropping alpha, so 0xFF123456 gives "#123456".
	 */
	protected String foreColorName(int color) {
		switch (color) {
			case Color.BLACK:
				return foreColors[0];
			case Color.BLUE:
				return foreColors[3];
			case Color.GREEN:
				return foreColors[1];
			case Color.RED:
				return foreColors[2];
			case -13312:
				return foreColors[4];
			case Color.YELLOW:
				return foreColors[5];
			case Color.WHITE:
				return foreColors[6];
			default:
				return String.format("#%06X", color & 0xffffff);
		}
	}

	/**
	 * First lines written by appendShapeDetails: opacity, then both zoom values.
	 */
	protected void appendAnnotationBase(Annotation annotation, StringBuilder builder) {
		builder.append("    ").append(opacityLabel).append(' ').append(annotation.getAlpha()).append('\n');
		builder.append("    ").append(zoomLabel).append(" [").append(annotation.getZoom()).append(',')
				.append(annotation.getZoomY()).append(']').append('\n');
	}

	/**
	 * Closes the second database and deletes its file, ignoring any exception, and clears remoteDb
	 * either way; a second call finds remoteDb null and only retries the file deletion.
	 */
	public void closeDatabases() {
		try {
			if (remoteDb != null) {
				remoteDb.closeDatabase();
			}
			if (dbPath != null && dbPath.length() > 0) {
				new File(dbPath).delete();
			}
		} catch (Exception ignored) {}
		remoteDb = null;
	}

	/**
	 * Writes the enabled categories of the source song onto the target in one transaction.
	 * Database records (links, buttons, bookmarks, metronome, notes, display settings) are deleted
	 * and written again from clones, and links and buttons are attached to the song that
	 * getSongById returns from the target side's database. Always returns true.
	 */
	protected boolean applySongUpdate(Song left, Song right, boolean updateLeft) {
		if (updateLeft && !canWriteLeft() || !updateLeft && !canWriteRight()) {
			return true;
		}
		// Both lookups run first; dbSong ends up as the target side's database song.
		Song dbSong = localDb.getSongById(left.index);
		Song remoteDbSong = remoteDb.getSongById(right.index);
		if (!updateLeft) {
			dbSong = remoteDbSong;
		}
		Song target = updateLeft ? left : right;
		Song source = updateLeft ? right : left;
		SongDatabase db = updateLeft ? localDb : remoteDb;
		db.beginTransaction();
		// The target's startPage is saved here and written back after each copy of the view
		// settings, so the target keeps its own value.
		int scrollId = target.viewSettings.startPage;
		if (options.syncSongMetadata) {
			int songId = target.rotation;
			// The title is taken only when the ids differ or the target has none (0); with equal
			// nonzero ids, e.g. both 42, the target keeps its title.
			if (songId != source.rotation || songId == 0) {
				target.title = source.title;
			}
			target.viewSettings.copyFrom(source.viewSettings);
			target.viewSettings.startPage = scrollId;
			target.titleSort = source.titleSort;
			target.rotation = source.rotation;
			target.pageCount = source.pageCount;
			target.subtitle = source.subtitle;
			target.filePath = source.filePath;
			target.sortKey = source.sortKey;
			target.year = source.year;
			target.tempos.clear();
			target.tempos.addAll(source.tempos);
			target.zoomLevel = source.zoomLevel;
			target.dirty = source.dirty;
			target.columnCount = source.columnCount;
			target.fitToWidth = source.fitToWidth;
			target.viewMode = source.viewMode;
			// Only pages both songs have are touched; extra target pages keep their settings.
			int pageCount = Math.min(target.totalPages, source.totalPages);
			for (int i = 0; i < pageCount; i++) {
				PageSettings page = target.pages.get(i);
				PageSettings sourcePage = source.getPage(i);
				// A missing source page is created on demand for songs with on-demand pages and
				// skipped otherwise.
				if (sourcePage == null) {
					if (!source.hasLockedSong()) {
						continue;
					}
					sourcePage = source.addPendingPage(source.getSongAt(i));
				}
				Rect crop = sourcePage.crop;
				if (crop == null) {
					page.crop = null;
				} else {
					page.crop = new Rect(crop);
				}
				// The target's old bookmark is removed from the database before the source's
				// clone, with id -1 and the target as owner, takes its place.
				ListEntry bookmark = page.listEntry;
				if (bookmark != null) {
					db.deleteBookmark(target, bookmark);
				}
				ListEntry sourceBookmark = sourcePage.listEntry;
				if (sourceBookmark != null) {
					page.listEntry = sourceBookmark.clone();
					ListEntry copiedBookmark = page.listEntry;
					copiedBookmark.id = -1;
					copiedBookmark.song = target;
				}
				page.offsetX = sourcePage.offsetX;
				page.offsetY = sourcePage.offsetY;
				page.zoomX = sourcePage.zoomX;
				page.fineOffsetX = sourcePage.fineOffsetX;
				page.fineOffsetY = sourcePage.fineOffsetY;
				page.zoomY = sourcePage.zoomY;
				page.lineIndex = sourcePage.lineIndex;
				page.lineCount = sourcePage.lineCount;
				page.rotation = sourcePage.rotation;
				page.pageOffset = sourcePage.pageOffset;
			}
			for (PageTransform link : target.highlights) {
				db.deleteLink(link);
			}
			target.highlights.clear();
			for (PageTransform link : source.highlights) {
				// Copies get pageId -1, like the other records written fresh here.
				PageTransform copy = link.withTarget(dbSong);
				copy.pageId = -1;
				target.highlights.add(copy);
			}
			for (DrawElement button : target.bookmarks) {
				db.deleteSmartButton(button);
			}
			target.bookmarks.clear();
			for (DrawElement button : source.bookmarks) {
				DrawElement copy = button.copyForOwner(dbSong);
				// For buttons of kind 13 the label is run through localDb.resolvePath.
				if (copy.kind == 13) {
					copy.label = localDb.resolvePath(copy.label);
				}
				copy.groupId = -1;
				ArrayList<MidiTrigger> commands = copy.children;
				if (commands != null) {
					for (MidiTrigger command : commands) {
						command.setChannel(-1);
						if (command.getChildren() != null) {
							for (MidiTrigger child : command.getChildren()) {
								child.setChannel(-1);
							}
						}
					}
				}
				target.bookmarks.add(copy);
			}
			// The target keeps its metronome id: a negative id leads to an insert and any other to
			// an update.
			long metronomeId = target.metronome.id;
			target.metronome = source.metronome.clone();
			target.metronome.id = metronomeId;
			if (metronomeId < 0L) {
				db.insertMetronomeSettings(target);
			} else {
				db.saveMetronomeSettings(target);
			}
		}
		if (options.syncNotes) {
			ListFilter notes = target.songNotes;
			if (notes != null) {
				// The target's notes are first saved with an empty name, then replaced by a clone
				// of the source's notes with groupId -1 and saved again.
				notes.name = "";
				db.saveSongNotes(target);
			}
			ListFilter sourceNotes = source.songNotes;
			if (sourceNotes != null) {
				target.songNotes = sourceNotes.clone();
				target.songNotes.groupId = -1;
				db.saveSongNotes(target);
			}
		}
		if (options.syncDisplaySettings) {
			if (target.layoutSettings != null) {
				db.deleteSongDisplaySettings(target);
			}
			PageLayout sourceLayout = source.layoutSettings;
			if (sourceLayout != null) {
				target.layoutSettings = sourceLayout.clone();
				target.layoutSettings.pageIndex = -1;
				db.saveSongDisplaySettings(target);
			}
		}
		// All changes are committed together; view settings are then replaced by a clone of the
		// source's, again keeping the target's startPage.
		db.endTransaction(true);
		if (options.syncSongMetadata) {
			int id = target.viewSettings.startPage;
			target.viewSettings = source.viewSettings.clone();
			target.viewSettings.startPage = id;
		}
		return true;
	}

	/**
	 * Pairs the audio entries of two songs the way syncSong pairs files, with getEntryId as the
	 * id, then applies or queues the differences on the working copies. It keeps its own winner
	 * flag, starting from merge behavior 5 as syncSong does.
	 */
	void compareAudioFiles(Context context, Song left, Song right, String songMessage) {
		boolean updateLeft = options.mergeBehavior == 5;
		int leftAudioCount = left.annotations.size();
		int rightAudioCount = right.annotations.size();
		IntList removedLeftIndices = new IntList();
		IntList removedRightIndices = new IntList();
		SparseBooleanArray usedRightAudio = new SparseBooleanArray();
		for (int m = 0; m < leftAudioCount; m++) {
			if (cancelled) return;
			SetlistItem leftAudio = left.annotations.get(m);
			SetlistItem rightAudio = null;
			// search for a right file that matches the current left file, giving preference to files close to the same spot in the song
			int foundIndex = -1, minDistance = 1024*1024*16;
			for (int n = 0; n < rightAudioCount; n++) {
				if (cancelled) return;
				SetlistItem candidate = right.annotations.get(n);
				// A right entry qualifies by shown name and being unused; equal ids stop the
				// search, otherwise the nearest position wins.
				if (leftAudio.getFileName().equals(displayAudioName(candidate)) && !usedRightAudio.get(n)) {
					if (leftAudio.getEntryId() == candidate.getEntryId()) {
						// exact match, so exit the loop
						rightAudio = candidate;
						foundIndex = n;
						break;
					}
					int distance = Math.abs(m - n);
					if (distance < minDistance) {
						minDistance = distance;
						foundIndex = n;
						rightAudio = candidate;
					}
				}
			}

			if (rightAudio != null) {
				usedRightAudio.put(foundIndex, true);
				// -1 ends the audio stage; 1 makes applyAudioChanges skip its progress message.
				int comparison = compareAudioFile(context, left, right, leftAudio, rightAudio);
				if (comparison == -1) {
					return;
				}
				if (options.mergeBehavior < 4) {
					updateLeft = left.modifiedTime < right.modifiedTime;
				}
				if (interactive) {
					StringBuilder leftBuilder = new StringBuilder();
					StringBuilder rightBuilder = new StringBuilder();
					// Offsets are shown as durations; group and section ids are formatted the same
					// way under the A-B label.
					if (leftAudio.getStartOffset() != rightAudio.getStartOffset() || leftAudio.getEndOffset() != rightAudio.getEndOffset()) {
						String startLabel = context.getString(StringResourceIds.startEndLabel);
						leftBuilder.append(startLabel).append(" ").append(TimeFormat.formatDuration(leftAudio.getStartOffset())).append(" - ")
								.append(TimeFormat.formatDuration(leftAudio.getEndOffset())).append('\n');
						rightBuilder.append(startLabel).append(" ").append(TimeFormat.formatDuration(rightAudio.getStartOffset())).append(" - ")
								.append(TimeFormat.formatDuration(rightAudio.getEndOffset())).append('\n');
					}
					if (!leftAudio.getTitle().equals(rightAudio.getTitle())) {
						String titleLabel = context.getString(StringResourceIds.titleLabel);
						leftBuilder.append(titleLabel).append(" ").append(leftAudio.getTitle()).append('\n');
						rightBuilder.append(titleLabel).append(" ").append(rightAudio.getTitle()).append('\n');
					}
					if (!leftAudio.getNotes().equals(rightAudio.getNotes())) {
						String artistLabel = context.getString(StringResourceIds.artist) + ": ";
						leftBuilder.append(artistLabel).append(" ").append(leftAudio.getNotes()).append('\n');
						rightBuilder.append(artistLabel).append(" ").append(rightAudio.getNotes()).append('\n');
					}
					if (leftAudio.getSpeed() != rightAudio.getSpeed()) {
						String volumeLabel = context.getString(StringResourceIds.volumeLabel);
						leftBuilder.append(volumeLabel).append(" ").append(leftAudio.getSpeed()).append('\n');
						rightBuilder.append(volumeLabel).append(" ").append(rightAudio.getSpeed()).append('\n');
					}
					if (leftAudio.getGroupId() != rightAudio.getGroupId() || leftAudio.getSectionId() != rightAudio.getSectionId()) {
						leftBuilder.append("A-B: ").append(TimeFormat.formatDuration(leftAudio.getGroupId())).append(" - ")
								.append(TimeFormat.formatDuration(leftAudio.getSectionId())).append('\n');
						rightBuilder.append("A-B: ").append(TimeFormat.formatDuration(rightAudio.getGroupId())).append(" - ")
								.append(TimeFormat.formatDuration(rightAudio.getSectionId())).append('\n');
					}
					if (leftBuilder.length() > 0 || rightBuilder.length() > 0) {
						if (presetChoice < 0) {
							String fileName = leftAudio.getFileName();
							String nameLabel = context.getString(StringResourceIds.nameLabel);
							String header = nameLabel + " " + fileName + "\n\n";
							leftBuilder.insert(0, header);
							if (windowsPaths) {
								header = nameLabel + " " + displayAudioName(rightAudio) + "\n\n";
							}
							rightBuilder.insert(0, header);
							promptUser(context, songMessage, leftBuilder.toString(), rightBuilder.toString());
						} else {
							userChoice = presetChoice;
						}
						int choice = userChoice;
						if (choice == 1) {
							updateLeft = false;
						} else if (choice == 2) {
							updateLeft = true;
						} else if (choice == 3) {
							localCopies.remove(left.index);
							remoteCopies.remove(right.index);
							return;
						} else {
							cancelled = true;
							return;
						}
					}
				}

				// Indexes are positions in the working copies; removals run only after this loop,
				// so they stay valid.
				applyAudioChanges(left, right, leftAudio, rightAudio, m, foundIndex, updateLeft, comparison == 1);
				if (cancelled) return;
			} else {
				// no matching audio file found on the right side
				if (interactive) {
					if (presetChoice < 0) {
						promptUser(context, songMessage, context.getString(StringResourceIds.add_data, leftAudio.getFilePath()),
								context.getString(StringResourceIds.delete_data, leftAudio.getFilePath()));
					} else {
						userChoice = presetChoice;
					}
					int choice = userChoice;
					if (choice == 1) {
						updateLeft = false;
					} else if (choice == 2) {
						updateLeft = true;
					} else if (choice == 3) {
						// Here 3 only leaves the audio stage; pending copies are kept and syncSong
						// goes on with its next stage.
						return;
					} else {
						cancelled = true;
						return;
					}
				} else if (options.mergeBehavior < 4) {
					updateLeft = left.modifiedTime < right.modifiedTime;
				}

				// Same outcomes as for unpaired files: record a local removal, or add a copy of
				// the entry with a fresh id to the remote working copy.
				if (updateLeft && canWriteLeft()) {
					removedLeftIndices.add(m);
				} else if (!updateLeft && canWriteRight()) {
					Song rightCopy = getOrCreateCopy(right, remoteCopies);
					SetlistItem addedAudio = new SetlistItem(leftAudio);
					rightCopy.annotations.add(addedAudio);
					assignAudioId(rightCopy, addedAudio);
					onAudioMatched(left, rightCopy, leftAudio, addedAudio);
				}
			}
		}

		// Subclass hook for audio, like handleRemovedFiles; removedRightIndices stays empty unless
		// it adds to it.
		handleRemovedAudio(context, left, right, leftAudioCount, rightAudioCount, removedRightIndices);

		if (removedLeftIndices.count > 0) {
			Song leftCopy = getOrCreateCopy(left, localCopies);
			// Highest index first so earlier indexes stay valid; unlike files, the audio list may
			// be emptied completely.
			for (int i = removedLeftIndices.count - 1; i >= 0; i--) {
				int index = removedLeftIndices.values[i];
				if (index >= 0 && index < leftCopy.annotations.size()) {
					removedLocalAudio.add(leftCopy.annotations.get(index).getFilePath());
					leftCopy.annotations.remove(index);
				}
			}
		}

		if (removedRightIndices.count > 0) {
			Song rightCopy = getOrCreateCopy(right, remoteCopies);
			for (int i = removedRightIndices.count - 1; i >= 0; i--) {
				int index = removedRightIndices.values[i];
				if (index >= 0 && index < rightCopy.annotations.size()) {
					removedRemoteAudio.add(rightCopy.annotations.get(index).getFilePath());
					rightCopy.annotations.remove(index);
				}
			}
		}
	}

	/**
	 * First audio entry with the given id, or null after a log line.
	 */
	protected SetlistItem findAudioById(Song song, int id) {
		for (SetlistItem audio : song.annotations) {
			if (audio.getEntryId() == id) {
				return audio;
			}
		}
		Log.d("mbs_pro", "Unable to find audio file with id " + id + " for song " + song.title);
		return null;
	}

	// converts a path of the remote library into the format used by the local library
	protected String resolveLocalPath(Song song, String path) {
		// Reverse of resolvePath: a prefix of the second library (second) is replaced by the local
		// folder that options.findPathByName gives for the mapping's name. Without a mapping,
		// relative libraries swap rootPath for storageDir and Windows paths are converted.
		for (StringPair mapping : pathMappings) {
			if (path.startsWith(mapping.second)) {
				String mapped = options.findPathByName(mapping.first);
				if (mapped != null) {
					return path.replace(mapping.second, mapped);
				}
			}
		}
		if (relativePaths && path.startsWith(rootPath)) {
			path = path.replace(rootPath, StorageSettings.storageDir);
		}
		if (windowsPaths) {
			// A Windows path with a drive colon is rebuilt under storageDir from the first
			// occurrence of the song title, or reduced to its file name. Example:
			// "D:\Sheets\Bach\Suite.pdf" with title "Bach" becomes storageDir + "/Bach/Suite.pdf".
			if (!path.startsWith("/") && path.contains(":")) {
				int index = path.indexOf(song.title);
				if (index >= 0) {
					String slashPath = path.replace("\\", "/");
					path = StorageSettings.storageDir + "/" + slashPath.substring(index);
				} else {
					int separator = path.lastIndexOf('\\');
					String name = separator >= 0 ? path.substring(separator + 1) : new File(path).getName();
					path = StorageSettings.storageDir + "/" + name;
				}
			} else {
				// Paths without a drive colon only swap separators.
				path = path.replace("\\", "/");
			}
		}
		return path;
	}

	Song getLeftCopy(Song left) {
		return getOrCreateCopy(left, localCopies);
	}

	/**
	 * Working copy if one exists, otherwise the original itself; never creates a copy.
	 */
	Song resolveCopy(Song original, SparseArray<Song> source) {
		Song result = source.get(original.index);
		return result != null ? result : original;
	}

	/**
	 * Creates remoteDb over dbPath; dbPath, and rootPath for relative libraries, must be set
	 * first. Returns false after showError when the version check fails, or after reportError when
	 * the database is not open or does not reload.
	 */
	protected boolean openDatabase(boolean allowUpgrade, boolean pathsRelative) {
		Context context = contextRef.get();
		remoteDb = new SongDatabase(context, null);
		DatabaseOpener opener = new DatabaseOpener(context, remoteDb, false);
		opener.setUpgradeAllowed(allowUpgrade);
		// Relative mode and its root are set before the open and the reload.
		remoteDb.setPathsRelative(pathsRelative);
		if (pathsRelative) {
			remoteDb.setRootPath(rootPath);
		}
		if (!opener.openDatabase(dbPath, remoteDb)) {
			showError(context.getString(StringResourceIds.incompatible_db_version, opener.getVersion(), 54));
			return false;
		}
		if (!remoteDb.isOpen() || !remoteDb.reloadAll()) {
			reportError(context.getString(StringResourceIds.failed_open_db, getRightName()), context.getString(StringResourceIds.library_merge_failed));
			return false;
		}
		return true;
	}

	/**
	 * Acts only when one of seven audio attributes differs, then copies all seven from the winning
	 * entry to the other side's working-copy entry at the given index; a side that may not be
	 * written stays untouched.
	 */
	void applyAudioChanges(Song left, Song right, SetlistItem leftAudio, SetlistItem rightAudio, int leftIndex, int rightIndex, boolean updateLeft, boolean silent) {
		if (leftAudio.getStartOffset() != rightAudio.getStartOffset()
				|| leftAudio.getEndOffset() != rightAudio.getEndOffset()
				|| !leftAudio.getTitle().equals(rightAudio.getTitle())
				|| !leftAudio.getNotes().equals(rightAudio.getNotes())
				|| leftAudio.getSpeed() != rightAudio.getSpeed()
				|| leftAudio.getGroupId() != rightAudio.getGroupId()
				|| leftAudio.getSectionId() != rightAudio.getSectionId()) {

			if (!silent) {
				progress.onMessage(String.format(mergingTitleFormat, getFileName(leftAudio.getFilePath())));
			}

			if (updateLeft && canWriteLeft()) {
				SetlistItem target = getOrCreateCopy(left, localCopies).annotations.get(leftIndex);
				target.setStartOffset(rightAudio.getStartOffset());
				target.setEndOffset(rightAudio.getEndOffset());
				target.setTitle(rightAudio.getTitle());
				target.setNotes(rightAudio.getNotes());
				target.setSpeed(rightAudio.getSpeed());
				target.setGroupId(rightAudio.getGroupId());
				target.setSectionId(rightAudio.getSectionId());
			} else if (!updateLeft && canWriteRight()) {
				SetlistItem target = getOrCreateCopy(right, remoteCopies).annotations.get(rightIndex);
				target.setStartOffset(leftAudio.getStartOffset());
				target.setEndOffset(leftAudio.getEndOffset());
				target.setTitle(leftAudio.getTitle());
				target.setNotes(leftAudio.getNotes());
				target.setSpeed(leftAudio.getSpeed());
				target.setGroupId(leftAudio.getGroupId());
				target.setSectionId(leftAudio.getSectionId());
			}
		}
	}

	/**
	 * Builds a new song in db from song: categories switched off in options are stripped, file and
	 * audio ids are renumbered from 0, paths are converted to the target library's form, and
	 * copySong writes it. The pair goes into both match maps and matchedSongs, if given, receives
	 * the new index. Returns null after an error message when the write fails.
	 */
	Song createCopy(Song song, SongDatabase db, SparseBooleanArray matchedSongs, boolean[] excludeFiles, boolean[] excludeAudio) {
		Song copy = new Song();
		copy.copyFrom(song);
		// Without annotation sync, page annotations go; page bookmarks go too unless metadata is
		// synced.
		if (!options.syncAnnotations) {
			for (PageSettings page : copy.pages) {
				page.annotations = null;
				if (!options.syncSongMetadata) {
					page.listEntry = null;
				}
			}
		}
		if (!options.syncNotes) {
			copy.songNotes = null;
		}
		// Ids follow list order, so three files get 0, 1 and 2; missing files get an id but keep
		// their path.
		int fileId = 0;
		for (PdfHandle pdf : copy.songs) {
			if (pdf.isMissing()) {
				pdf.setCurrentPage(fileId);
				fileId++;
				continue;
			}
			// The target database picks the direction: resolvePath for the second library,
			// resolveLocalPath for the local one.
			pdf.setFilePath(db == remoteDb ? resolvePath(song, pdf.getFilePath()) : resolveLocalPath(song, pdf.getFilePath()));
			pdf.setCurrentPage(fileId);
			fileId++;
			// Text display settings are kept with position -1 when synced and dropped otherwise.
			if (pdf.getBookmarks() != null) {
				if (options.syncTextDisplaySettings) {
					pdf.getBookmarks().position = -1;
				} else {
					pdf.setBookmarks(null);
				}
			}
		}
		int audioId = 0;
		for (SetlistItem audio : copy.annotations) {
			audio.setFilePath(db == remoteDb ? resolvePath(song, audio.getFilePath()) : resolveLocalPath(song, audio.getFilePath()));
			audio.setEntryId(audioId);
			audioId++;
		}
		for (DrawElement button : copy.bookmarks) {
			if (button.kind == 13) {
				button.label = localDb.resolvePath(button.label);
			}
		}
		// With metadata off, links, buttons and tempos are cleared and several fields are reset to
		// null, 0 or empty.
		if (!options.syncSongMetadata) {
			copy.highlights.clear();
			copy.bookmarks.clear();
			copy.tempos.clear();
			copy.viewSettings = null;
			copy.metronome = null;
			copy.viewMode = 0;
			copy.pageCount = 0;
			copy.subtitle = "";
			copy.filePath = "";
			copy.sortKey = 0;
			copy.year = 0;
			copy.genre = "";
		}
		if (!options.syncDisplaySettings) {
			copy.layoutSettings = null;
		}
		// The cached sort title is rebuilt for the copy.
		copy.refresh();
		if (!options.syncMidiCommands) {
			copy.links.clear();
		}
		// Display and scroll settings get -1 in pageIndex and startPage before being written as
		// new records.
		PageLayout layout = copy.layoutSettings;
		if (layout != null) {
			layout.pageIndex = -1;
		}
		AutoScrollSettings scrollSettings = copy.viewSettings;
		if (scrollSettings != null) {
			scrollSettings.startPage = -1;
		}

		Song result = db.copySong(copy);
		if (result == null) {
			showError(contextRef.get().getString(StringResourceIds.db_update_failed));
			return null;
		}

		// The local song's index keys matchedLeftToRight and the remote one keys
		// matchedRightToLeft, whichever way the copy went.
		if (db == remoteDb) {
			matchedLeftToRight.put(song.index, result);
			matchedRightToLeft.put(result.index, song);
		} else {
			matchedLeftToRight.put(result.index, song);
			matchedRightToLeft.put(song.index, result);
		}

		// Lets the caller's matched set include the new song.
		if (matchedSongs != null) {
			matchedSongs.put(result.index, true);
		}
		return result;
	}

	/**
	 * Shows path, size and last-modified time of both files, the dates through dateFormat, or
	 * copies presetChoice into userChoice without a prompt. Callers read userChoice afterwards.
	 */
	void promptFileConflict(Context context, String songMessage, PdfHandle leftFile, long leftSize, PdfHandle rightFile, long rightSize) {
		if (presetChoice < 0) {
			String leftPath = storageLabel + " " + leftFile.getFilePath() + "\n";
			String leftSizeText = fileSizeLabel + " " + leftSize + "\n";
			String leftDate = lastModifiedLabel + " " + dateFormat.format(new Date(leftFile.getLastModified()));
			String rightPath = storageLabel + " " + rightFile.getFilePath() + "\n";
			String rightSizeText = fileSizeLabel + " " + rightSize + "\n";
			String rightDate = lastModifiedLabel + " " + dateFormat.format(new Date(rightFile.getLastModified()));
			promptUser(context, songMessage, leftPath + leftSizeText + leftDate, rightPath + rightSizeText + rightDate);
		} else {
			userChoice = presetChoice;
		}
	}

	/**
	 * Same as promptFileConflict for audio entries, using getDateModified.
	 */
	void promptAudioConflict(Context context, String songMessage, SetlistItem leftFile, long leftSize, SetlistItem rightFile, long rightSize) {
		if (presetChoice < 0) {
			String leftPath = storageLabel + " " + leftFile.getFilePath() + "\n";
			String leftSizeText = fileSizeLabel + " " + leftSize + "\n";
			String leftDate = lastModifiedLabel + " " + dateFormat.format(new Date(leftFile.getDateModified()));
			String rightPath = storageLabel + " " + rightFile.getFilePath() + "\n";
			String rightSizeText = fileSizeLabel + " " + rightSize + "\n";
			String rightDate = lastModifiedLabel + " " + dateFormat.format(new Date(rightFile.getDateModified()));
			promptUser(context, songMessage, leftPath + leftSizeText + leftDate, rightPath + rightSizeText + rightDate);
		} else {
			userChoice = presetChoice;
		}
	}

	/**
	 * Lists differences between the display settings of two text files, each field under the label
	 * the code pairs with it. Both files must carry settings, and indexed values such as fonts and
	 * colors must be in range for their resource arrays.
	 */
	void appendTextSettingChanges(Context context, PdfHandle leftFile, PdfHandle rightFile, StringBuilder leftBuilder, StringBuilder rightBuilder) {
		DisplaySettings left = leftFile.getBookmarks();
		DisplaySettings right = rightFile.getBookmarks();
		if (left.leftMargin != right.leftMargin) {
			String label = context.getString(StringResourceIds.encodingLabel);
			leftBuilder.append(label).append(" ").append(TextPageLoader.charsetName(left.leftMargin));
			rightBuilder.append(label).append(" ").append(TextPageLoader.charsetName(right.leftMargin));
			leftBuilder.append('\n');
			rightBuilder.append('\n');
		}
		if (left.autoScroll != right.autoScroll) {
			String label = context.getString(StringResourceIds.rtlLabel);
			leftBuilder.append(label).append(" ").append(left.autoScroll ? yesText : noText).append('\n');
			rightBuilder.append(label).append(" ").append(right.autoScroll ? yesText : noText).append('\n');
		}
		if (left.topMargin != right.topMargin) {
			String[] fonts = context.getResources().getStringArray(ResourceIds.fonts);
			String label = context.getString(StringResourceIds.fontLabel);
			leftBuilder.append(label).append(" ").append(fonts[left.topMargin]).append('\n');
			rightBuilder.append(label).append(" ").append(fonts[right.topMargin]).append('\n');
		}
		if (left.bottomMargin != right.bottomMargin) {
			String label = context.getString(StringResourceIds.labelTitleSize);
			leftBuilder.append(label).append(" ").append(left.bottomMargin).append('\n');
			rightBuilder.append(label).append(" ").append(right.bottomMargin).append('\n');
		}
		if (left.rightMargin != right.rightMargin) {
			String label = context.getString(StringResourceIds.labelMetaSize);
			leftBuilder.append(label).append(" ").append(left.rightMargin).append('\n');
			rightBuilder.append(label).append(" ").append(right.rightMargin).append('\n');
		}
		if (left.pageSpacing != right.pageSpacing) {
			String label = context.getString(StringResourceIds.labelLyricsSize);
			leftBuilder.append(label).append(" ").append(left.pageSpacing).append('\n');
			rightBuilder.append(label).append(" ").append(right.pageSpacing).append('\n');
		}
		if (left.zoomMode != right.zoomMode) {
			String label = context.getString(StringResourceIds.labelChordsSize);
			leftBuilder.append(label).append(" ").append(left.zoomMode).append('\n');
			rightBuilder.append(label).append(" ").append(right.zoomMode).append('\n');
		}
		if (left.zoomLevel != right.zoomLevel) {
			String label = context.getString(StringResourceIds.labelTabSize);
			leftBuilder.append(label).append(" ").append(left.zoomLevel).append('\n');
			rightBuilder.append(label).append(" ").append(right.zoomLevel).append('\n');
		}
		if (left.fitMode != right.fitMode) {
			String label = context.getString(StringResourceIds.labelChorusSize);
			leftBuilder.append(label).append(" ").append(left.fitMode).append('\n');
			rightBuilder.append(label).append(" ").append(right.fitMode).append('\n');
		}
		if (left.scale != right.scale) {
			String label = context.getString(StringResourceIds.labelLineSpacing);
			leftBuilder.append(label).append(" ").append(left.scale).append('\n');
			rightBuilder.append(label).append(" ").append(right.scale).append('\n');
		}
		// The color names are read at most once and shared by both color lines.
		String[] colorNames = null;
		if (left.pageIndex != right.pageIndex) {
			String label = context.getString(StringResourceIds.labelChordHighlight);
			colorNames = context.getResources().getStringArray(ResourceIds.next_text_colors);
			String leftColor = colorNames[TextSettingsPanel.colorToIndex(left.pageIndex)];
			String rightColor = colorNames[TextSettingsPanel.colorToIndex(right.pageIndex)];
			leftBuilder.append(label).append(" ").append(leftColor).append('\n');
			rightBuilder.append(label).append(" ").append(rightColor).append('\n');
		}
		if (left.backgroundColor != right.backgroundColor) {
			String label = context.getString(StringResourceIds.labelChordColor);
			if (colorNames == null) {
				colorNames = context.getResources().getStringArray(ResourceIds.next_text_colors);
			}
			String leftColor = colorNames[TextSettingsPanel.colorToIndex(left.backgroundColor)];
			String rightColor = colorNames[TextSettingsPanel.colorToIndex(right.backgroundColor)];
			leftBuilder.append(label).append(" ").append(leftColor).append('\n');
			rightBuilder.append(label).append(" ").append(rightColor).append('\n');
		}
		if (left.rotation != right.rotation) {
			String label = context.getString(StringResourceIds.ab_te_chord) + ": ";
			leftBuilder.append(label);
			rightBuilder.append(label);
			// bit 1 is bold, bit 2 is italic
			if ((left.rotation & 1) == 1) {
				// Example: a value of 3 writes "B I", 2 writes only "I" and 0 leaves the line
				// empty after the label.
				leftBuilder.append("B ");
			}
			if ((left.rotation & 2) == 2) {
				leftBuilder.append("I");
			}
			if ((right.rotation & 1) == 1) {
				rightBuilder.append("B ");
			}
			if ((right.rotation & 2) == 2) {
				rightBuilder.append("I");
			}
			leftBuilder.append('\n');
			rightBuilder.append('\n');
		}
		// idsMatch treats any two values of 0 or less as equal, so 0 against -1 alone does not
		// start this block.
		if (!idsMatch(left.selectedPage, right.selectedPage) || left.offset != right.offset || left.bounds.semitone != right.bounds.semitone) {
			int leftKey = left.bounds.getScaleNote(left.offset, left.selectedPage);
			int rightKey = right.bounds.getScaleNote(right.offset, right.selectedPage);
			String leftKeyName = ChordKey.chordName(leftKey, false);
			String rightKeyName = ChordKey.chordName(rightKey, false);
			String keyLabel = context.getString(StringResourceIds.key_label);
			int leftOriginal = left.selectedPage;
			// A non-negative selectedPage that differs from the semitone is shown as "original ->
			// current".
			if (leftOriginal >= 0 && leftOriginal != left.bounds.semitone) {
				String originalName = ChordKey.chordName(left.bounds.semitone, left.bounds.altSet);
				leftBuilder.append(keyLabel).append(" ").append(originalName).append(" -> ").append(leftKeyName).append('\n');
			} else {
				leftBuilder.append(keyLabel).append(" ").append(leftKeyName).append('\n');
			}
			int rightOriginal = right.selectedPage;
			if (rightOriginal >= 0 && rightOriginal != right.bounds.semitone) {
				String originalName = ChordKey.chordName(right.bounds.semitone, right.bounds.altSet);
				rightBuilder.append(keyLabel).append(" ").append(originalName).append(" -> ").append(rightKeyName).append('\n');
			} else {
				rightBuilder.append(keyLabel).append(" ").append(rightKeyName).append('\n');
			}
		}
		if (left.scrollOffset != right.scrollOffset) {
			String label = context.getString(StringResourceIds.labelCapo);
			leftBuilder.append(label).append(" ").append(left.scrollOffset).append('\n');
			rightBuilder.append(label).append(" ").append(right.scrollOffset).append('\n');
		}
	}

	/**
	 * Copies one file pair's attributes onto the losing side's working copy: page order for
	 * non-text files, page padding for text files, the getPath value, text display settings and
	 * the last-modified time. A side that may not be written stays untouched.
	 */
	void applyFileChange(Song left, Song right, PdfHandle leftFile, PdfHandle rightFile, int leftIndex, int rightIndex, boolean updateLeft) {
		if (!leftFile.getPageCache().toString().equals(rightFile.getPageCache().toString())) {
			if (!leftFile.isTextFile() && !leftFile.isChordProFile()) {
				if (updateLeft && canWriteLeft()) {
					getOrCreateCopy(left, localCopies).songs.get(leftIndex).getPageCache().setPdfPath(rightFile.getPageCache().toString());
				} else if (!updateLeft && canWriteRight()) {
					getOrCreateCopy(right, remoteCopies).songs.get(rightIndex).getPageCache().setPdfPath(leftFile.getPageCache().toString());
				}
			} else if (options.syncTextDisplaySettings) {
				// make sure that both songs have as many pages as the longer text file
				int pageCount = Math.max(leftFile.getPageCount(), rightFile.getPageCount());
				// Example: files of 3 and 5 pages and a left song of 3 pages give the left copy
				// two on-demand pages from its file. The tests read the original songs' page
				// counts while the loops fill the copies.
				if (left.totalPages < pageCount) {
					Song leftCopy = getOrCreateCopy(left, localCopies);
					PdfHandle file = leftCopy.songs.get(leftIndex);
					while (leftCopy.totalPages < pageCount) {
						leftCopy.addPendingPage(file);
					}
				}
				if (right.totalPages < pageCount) {
					Song rightCopy = getOrCreateCopy(right, remoteCopies);
					PdfHandle file = rightCopy.songs.get(rightIndex);
					while (rightCopy.totalPages < pageCount) {
						rightCopy.addPendingPage(file);
					}
				}
			}
		}
		// getPath is copied whenever it differs, for any file type.
		if (!leftFile.getPath().equals(rightFile.getPath())) {
			if (updateLeft && canWriteLeft()) {
				getOrCreateCopy(left, localCopies).songs.get(leftIndex).setPath(rightFile.getPath());
			} else if (!updateLeft && canWriteRight()) {
				getOrCreateCopy(right, remoteCopies).songs.get(rightIndex).setPath(leftFile.getPath());
			}
		}
		if ((leftFile.isChordProFile() || leftFile.isTextFile()) && options.syncTextDisplaySettings) {
			DisplaySettings leftSettings = leftFile.getBookmarks();
			DisplaySettings rightSettings = rightFile.getBookmarks();
			if (updateLeft && canWriteLeft()) {
				PdfHandle target = getOrCreateCopy(left, localCopies).songs.get(leftIndex);
				// Missing settings are created with id -1 before copying; on the remote side only
				// when the local file has settings to copy.
				if (target.getBookmarks() == null) {
					target.setBookmarks(new DisplaySettings(-1));
				}
				if (rightSettings != null) {
					target.getBookmarks().copyFrom(rightSettings);
				}
			} else if (!updateLeft && canWriteRight()) {
				PdfHandle target = getOrCreateCopy(right, remoteCopies).songs.get(rightIndex);
				if (target.getBookmarks() == null && leftSettings != null) {
					target.setBookmarks(new DisplaySettings(-1));
				}
				if (leftSettings != null) {
					target.getBookmarks().copyFrom(leftSettings);
				}
			}
		}
		// The last-modified time follows the winner, so both sides end with the same time.
		if (leftFile.getLastModified() != rightFile.getLastModified()) {
			if (updateLeft && canWriteLeft()) {
				getOrCreateCopy(left, localCopies).songs.get(leftIndex).setLastModified(rightFile.getLastModified());
			} else if (!updateLeft && canWriteRight()) {
				getOrCreateCopy(right, remoteCopies).songs.get(rightIndex).setLastModified(leftFile.getLastModified());
			}
		}
	}

	// shows the merge dialog and blocks until the user has made a choice
	protected void promptUser(Context context, String title, String leftText, String rightText) {
		// The dialog gets a completion listener built from this engine and is stored in progress
		// while it is open. The wait ends when lock is notified, or on an interrupt, which leaves
		// userChoice as it was.
		SyncMergeDialog dialog = new SyncMergeDialog(context, title, new SyncCompletionListener(this), leftText, rightText);
		progress.setTask(dialog);
		// Must not run on uiHandler's thread: the wait would hold that thread and the posted show
		// could never run.
		synchronized (lock) {
			uiHandler.post(dialog::show); // posted under the lock, so that an answer can't notify before the wait
			try {
				lock.wait();
			} catch (InterruptedException ignored) {}
		}
		progress.setTask(null);
	}

	/**
	 * Finds the partner of song in db. Pairs recorded earlier are reused; otherwise candidates
	 * come by id or by title, those whose first file name differs are dropped, an exact index
	 * match wins, one match is taken, and several go to the song chooser. With no candidate at
	 * all, the song with the same index and creation time is taken. The result is recorded in both
	 * match maps.
	 */
	protected Song findMatchingSong(Song song, SongDatabase db, SparseBooleanArray usedSongs) {
		Song found;
		// Direction by db: the local index keys matchedLeftToRight when searching the second
		// library, and the remote index keys matchedRightToLeft otherwise.
		if (db == remoteDb) {
			found = matchedLeftToRight.get(song.index);
		} else {
			found = matchedRightToLeft.get(song.index);
		}
		if (found != null) {
			return found;
		}

		// A song without files cannot be compared by file and gets no partner.
		if (song.songs.size() == 0) {
			return null;
		}
		Song result = null;
		int songIndex = song.index;
		PdfHandle firstFile = song.songs.get(0);
		// Names from the second library are compared in their shown form, local names as stored.
		String firstFileName = db == remoteDb ? displayFileName(firstFile) : firstFile.getFileName();

		// prefer matching by song id, and fall back to matching by title
		ArrayList<Song> candidates = null;
		// A positive rotation value is used as the song id to search; an id search that finds
		// nothing falls back to the title.
		if (song.rotation > 0) {
			candidates = db.getSongsByIdInCollection(song.rotation);
		}
		boolean matchedById;
		if (candidates != null && candidates.size() != 0) {
			matchedById = true;
		} else {
			candidates = db.findSongsByTitle(song.title);
			matchedById = false;
		}

		if (candidates.size() > 0) {
			ArrayList<Song> fileMatches = new ArrayList<>();
			Song firstMatch = null;
			boolean exactMatch = false;
			for (Song candidate : candidates) {
				if (usedSongs != null && usedSongs.get(candidate.index)) {
					continue;
				}
				PdfHandle candidateFile = candidate.songs.get(0);
				// Skipped unless the first file names agree, or both first files are missing.
				if ((!candidateFile.isMissing() || !firstFile.isMissing())
						&& !(db == remoteDb ? displayFileName(candidateFile) : candidateFile.getFileName()).equals(firstFileName)) {
					continue;
				}
				fileMatches.add(candidate);
				// In a title search a candidate with the song's own index is taken at once without
				// asking.
				if (!matchedById && candidate.index == songIndex) {
					result = candidate;
					exactMatch = true;
					break;
				}
				if (firstMatch == null) {
					firstMatch = candidate;
				}
			}
			if (!exactMatch) {
				result = firstMatch;
			}

			// Several file matches open the chooser with possibleMatch true; -1 shows an empty
			// error and gives no partner, and an index past the list means none of them.
			if (result != null && !exactMatch && fileMatches.size() > 1) {
				int choice = chooseSong(song, fileMatches, db, true);
				if (choice == -1) {
					showError("");
					return null;
				}
				result = choice >= fileMatches.size() ? null : fileMatches.get(choice);
			} else if (result == null) {
				// No file match: candidates already used are removed, the index stepping back
				// after each removal, and none left means no partner.
				if (usedSongs != null) {
					for (int i = 0; i < candidates.size(); i++) {
						if (usedSongs.get(candidates.get(i).index)) {
							candidates.remove(i);
							i--;
						}
					}
					if (candidates.size() == 0) {
						return null;
					}
				}
				// One remaining candidate is taken; several go to the chooser with possibleMatch
				// false, and an answer past the list gives no partner.
				if (candidates.size() == 1) {
					result = candidates.get(0);
					if (usedSongs != null && usedSongs.get(result.index)) {
						result = null;
					}
				} else {
					int choice = chooseSong(song, candidates, db, false);
					if (choice == -1) {
						showError("");
						return null;
					}
					result = null;
					if (choice < candidates.size()) {
						result = candidates.get(choice);
					}
				}
			}
		} else {
			// No candidate by id or title: the same index and the same creation time count as the
			// same song.
			Song byIndex = db.getSongById(songIndex);
			if (byIndex != null && byIndex.createdTime == song.createdTime) {
				result = byIndex;
			}
		}

		// Recorded in both directions, so later calls for either song return at once.
		if (result != null) {
			if (db == remoteDb) {
				matchedLeftToRight.put(song.index, result);
				matchedRightToLeft.put(result.index, song);
			} else {
				matchedLeftToRight.put(result.index, song);
				matchedRightToLeft.put(song.index, result);
			}
		}
		return result;
	}

	/**
	 * Integer division throughout: 500 gives "500 bytes", 2048 gives "2 KB (2048 bytes)", and
	 * 3,500,000 gives 3417 KB and so "3 MB (3500000 bytes)".
	 */
	protected String formatFileSize(long fileSize) {
		long kilobytes = fileSize / 1024L;
		if (kilobytes >= 1024L) {
			return kilobytes / 1024L + " MB (" + fileSize + " " + bytesLabel + ")";
		}
		if (kilobytes < 1L) {
			return fileSize + " " + bytesLabel;
		}
		return kilobytes + " KB (" + fileSize + " " + bytesLabel + ")";
	}

	/**
	 * One-line description of a song: title, creation and modification times, and in the long form
	 * each file as ".../folder/name (size)". The Date passed in is reused for both times, so the
	 * call changes it.
	 */
	protected String describeSong(Song song, String label, String fileLabel, boolean shortList, Date date, SimpleDateFormat format) {
		date.setTime(song.createdTime);
		String createdText = format.format(date);
		date.setTime(song.modifiedTime);
		String modifiedText = format.format(date);
		if (shortList) {
			return label + " " + song.title + ", " + dateAddedLabel + ", " + createdText + ", " + lastModifiedLabel + " " + modifiedText;
		}

		StringBuilder filesBuilder = new StringBuilder();
		for (PdfHandle pdf : song.songs) {
			if (filesBuilder.length() > 0) {
				filesBuilder.append(", ");
			}
			filesBuilder.append(".../");
			filesBuilder.append(getParentFolderName(pdf.getFilePath()));
			filesBuilder.append("/");
			filesBuilder.append(getFileName(pdf.getFilePath()));
			filesBuilder.append(" (");
			filesBuilder.append(formatFileSize(pdf.getFileSize()));
			filesBuilder.append(")");
		}
		return label + " " + song.title + ", " + dateAddedLabel + ", " + createdText + ", " + lastModifiedLabel + " " + modifiedText
				+ ", " + fileLabel + " " + filesBuilder.toString();
	}

	// shows the song chooser and blocks until it is dismissed
	protected int chooseSong(Song song, ArrayList<Song> songs, SongDatabase db, boolean possibleMatch) {
		// The dismiss listener notifies lock, so closing the chooser in any way ends the wait.
		// matchResult is reset first; if nothing sets it while the dialog is open the caller gets
		// -1, which findMatchingSong treats as a failed choice.
		String otherName = db == remoteDb ? getRightName() : getLeftName();
		matchResult = -1;
		ListDialog dialog = new SongChooserDialog(this, contextRef.get(), song, possibleMatch, otherName, songs);
		dialog.setOnDismissListener(dialogInterface -> {
			synchronized (lock) {
				lock.notifyAll();
			}
		});
		synchronized (lock) {
			uiHandler.post(dialog::show); // posted under the lock, so that an answer can't notify before the wait
			try {
				lock.wait();
			} catch (InterruptedException ignored) {}
		}
		return matchResult;
	}

	// assigns the lowest file id that is not used by another file of the song
	protected void assignFileId(Song song, PdfHandle pdf) {
		// Starts at 1 and restarts the scan after each bump; other files with ids 1, 2 and 4 give
		// 3. The file itself is skipped, and its text settings get position -1.
		int id = 1;
		boolean used;
		do {
			used = false;
			for (PdfHandle other : song.songs) {
				if (other != pdf && other.getCurrentPage() == id) {
					id++;
					used = true;
					break;
				}
			}
		} while (used);
		pdf.setCurrentPage(id);
		if (pdf.getBookmarks() != null) {
			pdf.getBookmarks().position = -1;
		}
	}

	// assigns the lowest audio id that is not used by another audio file of the song
	protected void assignAudioId(Song song, SetlistItem audio) {
		// Same search as assignFileId over audio entries; ids 1 and 3 in use give 2.
		int id = 1;
		boolean used;
		do {
			used = false;
			for (SetlistItem other : song.annotations) {
				if (other != audio && other.getEntryId() == id) {
					id++;
					used = true;
					break;
				}
			}
		} while (used);
		audio.setEntryId(id);
	}

	/**
	 * Two lines per side, bookmark text and visibility; a missing side gets two blank lines so
	 * both texts keep the same row count.
	 */
	protected void appendBookmarkChanges(Context context, ListEntry leftEntry, ListEntry rightEntry, StringBuilder leftBuilder, StringBuilder rightBuilder) {
		String bookmarkTitle = context.getString(StringResourceIds.bookmark);
		if (leftEntry != null) {
			leftBuilder.append("    ").append(bookmarkTitle).append(": ").append(leftEntry.displayText).append('\n');
			leftBuilder.append(context.getString(StringResourceIds.includeInLibrary)).append(' ');
			leftBuilder.append(leftEntry.visible ? yesText : noText).append('\n');
		} else {
			leftBuilder.append('\n');
			leftBuilder.append('\n');
		}
		if (rightEntry != null) {
			rightBuilder.append("    ").append(bookmarkTitle).append(": ").append(rightEntry.displayText).append('\n');
			rightBuilder.append(context.getString(StringResourceIds.includeInLibrary)).append(' ');
			rightBuilder.append(rightEntry.visible ? yesText : noText).append('\n');
		} else {
			rightBuilder.append('\n');
			rightBuilder.append('\n');
		}
	}

	/**
	 * Writes the links heading once, then the details of a differing link; a missing side shows
	 * "none" plus five line breaks, the five lines appendLinkDetails writes. Returns the heading
	 * flag for the next call.
	 */
	protected boolean appendLinkChanges(Context context, PageTransform leftLink, PageTransform rightLink, StringBuilder leftBuilder, StringBuilder rightBuilder, boolean headerWritten, int index) {
		if (linksDiffer(leftLink, rightLink)) {
			if (!headerWritten) {
				String linksLabel = context.getString(StringResourceIds.links);
				leftBuilder.append(linksLabel).append('\n');
				rightBuilder.append(linksLabel).append('\n');
				headerWritten = true;
			}
			// Link numbers use the 0-based index, while buttons show index + 1.
			String linkLabel = context.getString(StringResourceIds.link_point, index);
			String pagesLabel = context.getString(StringResourceIds.pages);
			String positionLabel = context.getString(StringResourceIds.positionLabel);
			if (leftLink != null) {
				appendLinkDetails(leftLink, linkLabel, pagesLabel, positionLabel, leftBuilder);
			} else {
				leftBuilder.append(noneText);
				leftBuilder.append("\n\n\n\n\n");
			}
			if (rightLink != null) {
				appendLinkDetails(rightLink, linkLabel, pagesLabel, positionLabel, rightBuilder);
			} else {
				rightBuilder.append(noneText);
				rightBuilder.append("\n\n\n\n\n");
			}
		}
		return headerWritten;
	}

	/**
	 * Each pair of fields is written under the label the code pairs with it, as "from -> to".
	 */
	private void appendLinkDetails(PageTransform link, String linkLabel, String pagesLabel, String positionLabel, StringBuilder builder) {
		builder.append("    ").append(linkLabel).append('\n');
		builder.append("        ").append(pagesLabel).append(": ").append(link.mode).append(" -> ").append(link.index).append('\n');
		builder.append("        ").append(positionLabel).append(" [").append(link.translateX).append(',').append(link.translateY).append(']')
				.append(" -> ").append('[').append(link.skewX).append(',').append(link.skewY).append(']').append('\n');
		builder.append("        ").append(zoomLabel).append(" [").append(link.scaleX).append(',').append(link.scaleY).append(']')
				.append(" -> ").append('[').append(link.zoomX).append(',').append(link.zoomY).append(']').append('\n');
		builder.append("        ").append(radiusLabel).append(' ').append(link.flags).append('\n');
	}

	/**
	 * Writes one differing smart button per side and pads the shorter side with blank lines so
	 * both end on the same row. Returns the heading flag for the next call.
	 */
	protected boolean appendSmartButtonChanges(Context context, DrawElement leftButton, DrawElement rightButton, StringBuilder leftBuilder, StringBuilder rightBuilder, boolean headerWritten, int index) {
		if ((leftButton != null || rightButton != null)
				&& (leftButton != null && rightButton == null || leftButton == null || !leftButton.matchesContent(rightButton))) {
			if (!headerWritten) {
				String header = context.getString(StringResourceIds.smartButtons);
				leftBuilder.append(header).append('\n');
				rightBuilder.append(header).append('\n');
				headerWritten = true;
			}
			String buttonLabel = context.getString(StringResourceIds.smart_button, index + 1);
			String pageLabel = context.getString(StringResourceIds.pageLabel);
			String positionLabel = context.getString(StringResourceIds.positionLabel);
			String actionLabel = context.getString(StringResourceIds.pedal_action_label);
			String buttonSizeLabel = context.getString(StringResourceIds.smart_button_size);
			String[] actions = context.getResources().getStringArray(ResourceIds.smart_button_actions);

			// line counts are used to align both sides
			int rightLines = 5;
			// rightLines starts at 5, the count of label, action, size, page and position lines;
			// it drops to 4 when the position equals the left button's and is left out. leftLines
			// is set the same way in each branch below.
			int leftLines;
			if (leftButton != null) {
				leftBuilder.append("    ").append(buttonLabel).append('\n');
				int action = leftButton.kind;
				leftBuilder.append("        ").append(actionLabel).append(' ').append(actions[action]).append('\n');
				leftBuilder.append("        ").append(buttonSizeLabel).append(' ').append(leftButton.weight).append('\n');
				leftBuilder.append("        ").append(pageLabel).append(": ").append(leftButton.colorValue).append('\n');
				// Position and scale are shown only when they differ from the other button or that
				// button is missing.
				if (rightButton != null && leftButton.originX == rightButton.originX && leftButton.originY == rightButton.originY) {
					leftLines = 4;
				} else {
					leftBuilder.append("        ").append(positionLabel).append(" [").append(leftButton.originX).append(',')
							.append(leftButton.originY).append(']').append('\n');
					leftLines = 5;
				}
				if (rightButton == null || leftButton.scaleX != rightButton.scaleX || leftButton.scaleY != rightButton.scaleY) {
					leftBuilder.append("        ").append(zoomLabel).append(" [").append(leftButton.scaleX).append(',')
							.append(leftButton.scaleY).append(']').append('\n');
					leftLines++;
				}
				// The action details add their own line count.
				leftLines += appendSmartButtonAction(context, leftButton, action, leftBuilder);
			} else {
				leftLines = 0;
			}
			if (rightButton != null) {
				rightBuilder.append("    ").append(buttonLabel).append('\n');
				int action = rightButton.kind;
				rightBuilder.append("        ").append(actionLabel).append(' ').append(actions[action]).append('\n');
				rightBuilder.append("        ").append(buttonSizeLabel).append(' ').append(rightButton.weight).append('\n');
				rightBuilder.append("        ").append(pageLabel).append(": ").append(rightButton.colorValue).append('\n');
				if (leftButton != null && rightButton.originX == leftButton.originX && rightButton.originY == leftButton.originY) {
					rightLines = 4;
				} else {
					rightBuilder.append("        ").append(positionLabel).append(" [").append(rightButton.originX).append(',')
							.append(rightButton.originY).append(']').append('\n');
				}
				if (leftButton == null || rightButton.scaleX != leftButton.scaleX || rightButton.scaleY != leftButton.scaleY) {
					rightBuilder.append("        ").append(zoomLabel).append(" [").append(rightButton.scaleX).append(',')
							.append(rightButton.scaleY).append(']').append('\n');
					rightLines++;
				}
				rightLines += appendSmartButtonAction(context, rightButton, action, rightBuilder);
			} else {
				// A missing side shows "none" followed by as many line breaks as the other side
				// used.
				rightBuilder.append(noneText);
				for (int k = 0; k < leftLines; k++) {
					rightBuilder.append('\n');
				}
				rightLines = leftLines;
			}
			if (leftButton == null) {
				leftBuilder.append(noneText);
				for (int k = 0; k < rightLines; k++) {
					leftBuilder.append('\n');
				}
				leftLines = rightLines;
			}
			// Any difference left is evened out with blank lines on the shorter side.
			if (leftLines > rightLines) {
				for (int k = 0; k < leftLines - rightLines; k++) {
					leftBuilder.append('\n');
				}
			} else if (rightLines > leftLines) {
				for (int k = 0; k < rightLines - leftLines; k++) {
					rightBuilder.append('\n');
				}
			}
		}
		return headerWritten;
	}

	// appends the action specific details of a smart button and returns the number of counted lines
	private int appendSmartButtonAction(Context context, DrawElement button, int action, StringBuilder builder) {
		// Action codes 0, 7, 9, 13 and 14 add lines; any other code adds nothing and returns 0.
		// Commands of type 7 also list their children, each counted as one line.
		int lines = 0;
		if (action == 0) {
			builder.append("        ").append(context.getString(StringResourceIds.midiCommandsLabel)).append('\n');
			lines++;
			String prefix = "        " + "    ";
			int size = button.children.size();
			for (int i = 0; i < size; i++) {
				MidiTrigger command = button.children.get(i);
				builder.append(prefix).append(midiFormatter.getCommandDescription(command)).append('\n');
				lines++;
				if (command.getType() == 7) {
					appendMidiChildren(prefix + "    ", command, builder);
					lines += command.getChildren().size();
				}
			}
		} else if (action == 7) {
			String valueLabel = context.getString(StringResourceIds.valueLabel);
			builder.append("        ").append(valueLabel).append(' ').append(button.paramA).append('\n');
			lines++;
		} else if (action == 9) {
			builder.append("        ").append(storageLabel).append(button.label).append('\n');
			lines++;
		} else if (action == 13) {
			builder.append("        ").append(storageLabel).append(button.label).append(" (")
					.append(TimeUtils.formatTime(button.paramA)).append(")").append('\n');
			lines++;
		} else if (action == 14) {
			builder.append("        ").append(context.getString(StringResourceIds.url_label)).append(button.label).append('\n');
			lines++;
		}
		return lines;
	}

	/**
	 * One indented description line per child command.
	 */
	protected void appendMidiChildren(String prefix, MidiTrigger command, StringBuilder builder) {
		int size = command.getChildren().size();
		for (int i = 0; i < size; i++) {
			MidiTrigger child = command.getChildren().get(i);
			builder.append(prefix).append(midiFormatter.getCommandDescription(child)).append('\n');
		}
	}

	/**
	 * Writes the notes heading and details only when at least one side has non-empty text. A
	 * missing side gets as many blank lines as the other side wrote, and the shorter side is
	 * padded to match.
	 */
	protected void appendNotesChanges(Context context, ListFilter left, ListFilter right, StringBuilder leftBuilder, StringBuilder rightBuilder) {
		if (left != null && left.name.length() != 0 || right != null && right.name.length() != 0) {
			String notesLabel = context.getString(StringResourceIds.notesLabel);
			leftBuilder.append(notesLabel).append('\n');
			rightBuilder.append(notesLabel).append('\n');
			int leftLines = left != null ? appendNoteLines(context, left, right, leftBuilder) : 0;
			int rightLines;
			if (right != null) {
				rightLines = appendNoteLines(context, right, left, rightBuilder);
			} else {
				for (int k = 0; k < leftLines; k++) {
					rightBuilder.append('\n');
				}
				rightLines = leftLines;
			}
			if (left == null) {
				for (int k = 0; k < rightLines; k++) {
					leftBuilder.append('\n');
				}
				leftLines = rightLines;
			}
			if (leftLines > rightLines) {
				for (int k = 0; k < leftLines - rightLines; k++) {
					leftBuilder.append('\n');
				}
			} else if (rightLines > leftLines) {
				for (int k = 0; k < rightLines - leftLines; k++) {
					rightBuilder.append('\n');
				}
			}
		}
	}

	/**
	 * Writes the fields that differ from other, or all of them when other is null, and returns the
	 * line count: the note text counts as its number of text lines plus two, every other field as
	 * one. maxValue and sortMode index resource arrays.
	 */
	protected int appendNoteLines(Context context, ListFilter notes, ListFilter other, StringBuilder builder) {
		int lineCount = 0;
		if (other == null || !notes.name.equals(other.name)) {
			builder.append(notes.name).append('\n').append('\n');
			lineCount += notes.name.split("\n").length + 2;
		}
		if (other == null || notes.maxValue != other.maxValue) {
			String label = context.getString(StringResourceIds.title_text_align_pref);
			String[] items = context.getResources().getStringArray(ResourceIds.textAlignments);
			builder.append(label).append(' ').append(items[notes.maxValue]).append('\n');
			lineCount++;
		}
		if (other == null || notes.minValue != other.minValue) {
			builder.append(context.getString(StringResourceIds.textSizeLabel)).append(' ').append(notes.minValue).append('\n');
			lineCount++;
		}
		if (other == null || notes.sortMode != other.sortMode) {
			String label = context.getString(StringResourceIds.displayNotesLabel);
			String[] items = context.getResources().getStringArray(ResourceIds.displayNotesOptions);
			builder.append(label).append(' ').append(items[notes.sortMode]).append('\n');
			lineCount++;
		}
		if (other == null || notes.enabled != other.enabled) {
			builder.append(context.getString(StringResourceIds.cbNotesShow)).append(": ").append(notes.enabled ? yesText : noText).append("\n");
			lineCount++;
		}
		return lineCount;
	}

	/**
	 * Only differing metronome fields are listed, under a heading written once metronomeDiffers
	 * holds.
	 */
	protected void appendMetronomeChanges(Context context, SongState left, SongState right, StringBuilder leftBuilder, StringBuilder rightBuilder) {
		if (metronomeDiffers(left, right)) {
			String title = context.getString(StringResourceIds.metronome);
			leftBuilder.append(title).append('\n');
			rightBuilder.append(title).append('\n');
			if (left.sig1 != right.sig1 || left.sig2 != right.sig2) {
				String label = context.getString(StringResourceIds.timeSigLabel);
				leftBuilder.append("    ").append(label).append(' ').append(left.sig1).append('/').append(left.sig2).append('\n');
				rightBuilder.append("    ").append(label).append(' ').append(right.sig1).append('/').append(right.sig2).append('\n');
			}
			if (left.subdivision != right.subdivision) {
				String label = context.getString(StringResourceIds.beatSubdivisionLabel);
				leftBuilder.append("    ").append(label).append(' ').append(left.subdivision).append('\n');
				rightBuilder.append("    ").append(label).append(' ').append(right.subdivision).append('\n');
			}
			if (left.accentFirst != right.accentFirst) {
				String label = context.getString(StringResourceIds.accentFirstBeat);
				leftBuilder.append("    ").append(label).append(": ").append(left.accentFirst ? yesText : noText).append('\n');
				rightBuilder.append("    ").append(label).append(": ").append(right.accentFirst ? yesText : noText).append('\n');
			}
			if (left.soundFx != right.soundFx) {
				String label = context.getString(StringResourceIds.beatSoundLabel);
				String[] items = context.getResources().getStringArray(ResourceIds.beatSounds);
				leftBuilder.append("    ").append(label).append(' ').append(items[left.soundFx]).append('\n');
				rightBuilder.append("    ").append(label).append(' ').append(items[right.soundFx]).append('\n');
			}
			if (left.autoStart != right.autoStart) {
				String label = context.getString(StringResourceIds.autoStartLabel);
				leftBuilder.append("    ").append(label).append(": ").append(left.autoStart ? yesText : noText).append('\n');
				rightBuilder.append("    ").append(label).append(": ").append(right.autoStart ? yesText : noText).append('\n');
			}
			if (left.countIn != right.countIn) {
				String label = context.getString(StringResourceIds.countInLabel);
				leftBuilder.append("    ").append(label).append(": ").append(left.countIn ? yesText : noText).append('\n');
				rightBuilder.append("    ").append(label).append(": ").append(right.countIn ? yesText : noText).append('\n');
			}
			if (left.numberCount != right.numberCount) {
				String label = context.getString(StringResourceIds.numCounts);
				leftBuilder.append("    ").append(label).append(' ').append(left.numberCount).append('\n');
				rightBuilder.append("    ").append(label).append(' ').append(right.numberCount).append('\n');
			}
			if (left.autoTurn != right.autoTurn) {
				String label = context.getString(StringResourceIds.autoTurnLabel);
				leftBuilder.append("    ").append(label).append(": ").append(left.autoTurn ? yesText : noText).append('\n');
				rightBuilder.append("    ").append(label).append(": ").append(right.autoTurn ? yesText : noText).append('\n');
			}
		}
	}

	/**
	 * Nothing is written when displaySettingsEqual holds. A missing side shows both use-default
	 * switches as yes, spread over the other side's rows: 6 lines give (6 - 2) / 2 = 2 blank lines
	 * after each switch line. Any row left over is padded at the end.
	 */
	protected void appendDisplayChanges(Context context, PageLayout left, PageLayout right, StringBuilder leftBuilder, StringBuilder rightBuilder) {
		if (left != null || right != null) {
			if (displaySettingsEqual(left, right)) {
				return;
			}
			String displayLabel = context.getString(StringResourceIds.display_settings_label);
			leftBuilder.append(displayLabel).append('\n');
			rightBuilder.append(displayLabel).append('\n');
			int leftLines = left != null ? appendDisplayLines(context, left, right, leftBuilder) : 0;
			int rightLines;
			if (right == null) {
				String useDefaultLabel = context.getString(StringResourceIds.cbUseDefault);
				String useDefaultScaleLabel = context.getString(StringResourceIds.cbUseDefaultScale);
				rightBuilder.append(useDefaultLabel).append(": ").append(yesText).append('\n');
				int padding = (leftLines - 2) / 2;
				for (int k = 0; k < padding; k++) {
					rightBuilder.append('\n');
				}
				rightBuilder.append(useDefaultScaleLabel).append(": ").append(yesText).append('\n');
				for (int k = 0; k < padding; k++) {
					rightBuilder.append('\n');
				}
				rightLines = leftLines;
			} else {
				rightLines = appendDisplayLines(context, right, left, rightBuilder);
			}
			if (left == null) {
				String useDefaultLabel = context.getString(StringResourceIds.cbUseDefault);
				String useDefaultScaleLabel = context.getString(StringResourceIds.cbUseDefaultScale);
				leftBuilder.append(useDefaultLabel).append(": ").append(yesText).append('\n');
				int padding = (rightLines - 2) / 2;
				for (int k = 0; k < padding; k++) {
					leftBuilder.append('\n');
				}
				leftBuilder.append(useDefaultScaleLabel).append(": ").append(yesText).append('\n');
				for (int k = 0; k < padding; k++) {
					leftBuilder.append('\n');
				}
				leftLines = rightLines;
			}
			if (leftLines > rightLines) {
				for (int k = 0; k < leftLines - rightLines; k++) {
					leftBuilder.append('\n');
				}
			} else if (rightLines > leftLines) {
				for (int k = 0; k < rightLines - leftLines; k++) {
					rightBuilder.append('\n');
				}
			}
		}
	}

	/**
	 * Writes a use-default line and a use-default-scale line where they differ, or always when
	 * other is null, plus the mode values they govern when both sides have them off. Mode values
	 * index landscape_display_modes and scale_modes. Returns the number of lines written.
	 */
	protected int appendDisplayLines(Context context, PageLayout layout, PageLayout other, StringBuilder builder) {
		boolean useDefault = layout.showHeader;
		int lineCount;
		if (other != null && useDefault == other.showHeader) {
			lineCount = 0;
		} else {
			builder.append(context.getString(StringResourceIds.cbUseDefault)).append(": ").append(layout.showHeader ? yesText : noText).append('\n');
			lineCount = 1;
		}
		if (other == null || !useDefault && !other.showHeader) {
			String[] items = context.getResources().getStringArray(ResourceIds.landscape_display_modes);
			String label = context.getString(StringResourceIds.display_mode_label);
			if (other == null || layout.headerMargin != other.headerMargin) {
				builder.append(label).append(" [").append(portraitLabel).append("] ").append(items[layout.headerMargin]).append('\n');
				lineCount++;
			}
			if (other == null || layout.footerMargin != other.footerMargin) {
				builder.append(label).append(" [").append(landscapeLabel).append("] ").append(items[layout.footerMargin]).append('\n');
				lineCount++;
			}
		}
		boolean useDefaultScale = layout.showFooter;
		if (other == null || useDefaultScale != other.showFooter) {
			builder.append(context.getString(StringResourceIds.cbUseDefaultScale)).append(": ").append(layout.showFooter ? yesText : noText).append('\n');
			lineCount++;
		}
		if (other == null || !useDefaultScale && !other.showFooter) {
			String[] items = context.getResources().getStringArray(ResourceIds.scale_modes);
			String label = context.getString(StringResourceIds.scale_mode_label);
			if (other == null || layout.columns != other.columns) {
				builder.append(label).append(" [").append(portraitLabel).append("] ").append(items[layout.columns]).append('\n');
				lineCount++;
			}
			if (other == null || layout.rows != other.rows) {
				builder.append(label).append(" [").append(landscapeLabel).append("] ").append(items[layout.rows]).append('\n');
				lineCount++;
			}
		}
		return lineCount;
	}

	/**
	 * Syncs one kind of group. Right groups are found by their toString name, each left group goes
	 * through syncGroupItems with its partner or null, and then each right group no left group
	 * matched is handled with a null left side. An exception for one group is ignored so the
	 * others still run.
	 */
	protected <T extends SongList> void syncGroupLists(Context context, ArrayList<T> left, ArrayList<T> right, String title) {
		// Initial capacity from the last right group's id, or 16 for an empty list.
		SparseBooleanArray matchedRightSide = new SparseBooleanArray(right.size() > 0 ? right.get(right.size() - 1).id : 16);
		// lookup of the right side groups by name
		HashMap<String, T> cache = new HashMap<>();
		// With two right groups of the same name, the later one wins.
		for (T group : right) {
			cache.put(group.toString(), group);
		}

		if (cancelled) return;

		String nameLabel = context.getString(StringResourceIds.nameLabel) + " ";
		String songsLabel = context.getString(StringResourceIds.songs) + ": ";

		int leftCount = left.size();
		for (int m = 0; m < leftCount; m++) {
			T leftGroup = left.get(m);
			if (cancelled) return;
			T rightGroup = cache.get(leftGroup.toString());
			if (rightGroup != null) {
				matchedRightSide.put(rightGroup.id, true);
				int mergeBehavior = options.mergeBehavior;
				// Behaviors 2 and 3 leave existing groups alone; only unmatched groups go on.
				if (mergeBehavior == 2 || mergeBehavior == 3) {
					continue;
				}
			}
			int beforeCount = left.size();
			try {
				syncGroupItems(context, leftGroup, rightGroup, nameLabel, songsLabel, title, matchedRightSide);
			} catch (Exception ignored) {}
			if (cancelled) return;

			// the left group may have been deleted
			if (left.size() < beforeCount) {
				// If the current left group was deleted, the next group moved into index m, so
				// both the index and the count step back.
				leftCount--;
				m--;
			}
		}

		int rightCount = right.size();
		for (int n = 0; n < rightCount; n++) {
			T rightGroup = right.get(n);
			if (!matchedRightSide.get(rightGroup.id)) {
				int beforeCount = right.size();
				try {
					syncGroupItems(context, null, rightGroup, nameLabel, songsLabel, title, matchedRightSide);
				} catch (Exception ignored) {}
				// Same adjustment for deleted right groups.
				if (right.size() < beforeCount) {
					n--;
					rightCount--;
				}
				if (cancelled) return;
			}
		}
	}

	/**
	 * Titles joined with "| ", so A and B give "A| B"; null gives an empty string.
	 */
	protected String joinSongTitles(ArrayList<Song> songs) {
		if (songs == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder(songs.size() * 16);
		for (Song song : songs) {
			if (builder.length() > 0) {
				builder.append("| ");
			}
			builder.append(song.title);
		}
		return builder.toString();
	}

	/**
	 * Compares setlist notes position by position. Both style maps absent means equal; one absent
	 * or different sizes means not; otherwise each song pair must have matching styles or none.
	 * Callers must already know both setlists hold the same number of songs, as syncGroupItems
	 * does, because the right list is read with the left count.
	 */
	protected boolean setlistSongsEqual(Setlist leftSetlist, Setlist rightSetlist) {
		boolean same = false;
		int leftCount = leftSetlist != null ? leftSetlist.songs.size() : 0;
		SparseArray<SetlistSongEntry> leftStyles = leftSetlist != null ? leftSetlist.songStyles : null;
		SparseArray<SetlistSongEntry> rightStyles = rightSetlist != null ? rightSetlist.songStyles : null;
		if ((leftStyles != null || rightStyles == null) && (leftStyles == null || rightStyles != null)
				&& (leftStyles == null || leftStyles.size() == rightStyles.size())) {
			if (leftStyles != null) {
				for (int n = 0; n < leftCount; n++) {
					Song left = leftSetlist.songs.get(n);
					Song right = rightSetlist.songs.get(n);
					SetlistSongEntry leftStyle = leftSetlist.songStyles.get(left.index);
					SetlistSongEntry rightStyle = rightSetlist.songStyles.get(right.index);
					if (leftStyle == null && rightStyle != null || leftStyle != null && rightStyle == null
							|| leftStyle != null && !leftStyle.matchesStyle(rightStyle)) {
						return same;
					}
				}
			}
			same = true;
		}
		return same;
	}

	/**
	 * Builds note differences for two setlists. Songs pair by title or shared positive id, each
	 * used once; for pairs whose notes differ both titles and the notes are listed, and an
	 * unpaired song gets a blank line on the other side. Any exception ends the listing without a
	 * message.
	 */
	protected void appendSetlistChanges(Context context, Setlist leftSetlist, Setlist rightSetlist, StringBuilder leftBuilder, StringBuilder rightBuilder) {
		try {
			int leftCount = leftSetlist != null ? leftSetlist.songs.size() : 0;
			int rightCount = rightSetlist != null ? rightSetlist.songs.size() : 0;
			SparseArray<SetlistSongEntry> leftStyles = leftSetlist != null ? leftSetlist.songStyles : null;
			SparseArray<SetlistSongEntry> rightStyles = rightSetlist != null ? rightSetlist.songStyles : null;
			SparseBooleanArray usedLeft = new SparseBooleanArray();
			SparseBooleanArray usedRight = new SparseBooleanArray();

			String notesLabel = context.getString(StringResourceIds.notesLabel);
			leftBuilder.append(notesLabel).append('\n').append('\n');
			rightBuilder.append(notesLabel).append('\n').append('\n');

			for (int n = 0; n < leftCount; n++) {
				Song leftSong = leftSetlist.songs.get(n);
				if (usedLeft.get(leftSong.index)) continue;
				usedLeft.put(leftSong.index, true);

				Song rightSong = null;
				for (int m = 0; m < rightCount; m++) {
					Song candidate = rightSetlist.songs.get(m);
					if (!usedRight.get(candidate.index) && (candidate.title.equals(leftSong.title)
							|| candidate.rotation > 0 && candidate.rotation == leftSong.rotation)) {
						usedRight.put(candidate.index, true);
						rightSong = candidate;
						break;
					}
				}

				SetlistSongEntry leftStyle = leftStyles != null ? leftStyles.get(leftSong.index) : null;
				SetlistSongEntry rightStyle = rightStyles != null && rightSong != null ? rightStyles.get(rightSong.index) : null;
				// Listed when either side has notes and they do not match.
				if ((leftStyle != null || rightStyle != null) && (leftStyle == null || rightStyles == null || !leftStyle.matchesStyle(rightStyle))) {
					leftBuilder.append(songLabel).append(' ').append(leftSong.title).append('\n');
					if (rightSong != null) {
						rightBuilder.append(songLabel).append(' ').append(rightSong.title).append('\n');
					} else {
						rightBuilder.append('\n');
					}
					appendNotesChanges(context, leftStyle, rightStyle, leftBuilder, rightBuilder);
				}
			}

			for (int m = 0; m < rightCount; m++) {
				Song rightSong = rightSetlist.songs.get(m);
				if (usedRight.get(rightSong.index)) continue;
				usedRight.put(rightSong.index, true);

				Song leftSong = null;
				for (int n = 0; n < leftCount; n++) {
					Song candidate = leftSetlist.songs.get(n);
					if (!usedLeft.get(candidate.index) && (candidate.title.equals(rightSong.title)
							|| candidate.rotation > 0 && candidate.rotation == rightSong.rotation)) {
						usedLeft.put(candidate.index, true);
						leftSong = candidate;
						break;
					}
				}

				SetlistSongEntry leftStyle = leftStyles != null && leftSong != null ? leftStyles.get(leftSong.index) : null;
				SetlistSongEntry rightStyle = rightStyles != null ? rightStyles.get(rightSong.index) : null;
				if ((leftStyle != null || rightStyle != null) && (leftStyle == null || rightStyles == null || !leftStyle.matchesStyle(rightStyle))) {
					rightBuilder.append(songLabel).append(' ').append(rightSong.title).append('\n');
					if (leftSong != null) {
						leftBuilder.append(songLabel).append(' ').append(leftSong.title).append('\n');
					} else {
						leftBuilder.append('\n');
					}
					appendNotesChanges(context, leftStyle, rightStyle, leftBuilder, rightBuilder);
				}
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Decides whether a pair of same-named groups, or a group present on one side only, needs
	 * copying, and copies or deletes through copyGroup. Lists count as equal when they hold as
	 * many songs and each position pairs the same title or the same positive id.
	 */
	protected <T extends SongList> void syncGroupItems(Context context, T leftGroup, T rightGroup, String nameLabel, String songsLabel, String title, SparseBooleanArray matchedRightSide) {
		if (leftGroup == null && rightGroup == null) {
			return;
		}
		boolean updateLeft = false;
		int leftCount = leftGroup != null ? leftGroup.songs.size() : 0;
		boolean same = leftCount == (rightGroup != null ? rightGroup.songs.size() : 0);
		for (int i = 0; same && i < leftCount; i++) {
			Song leftSong = leftGroup.songs.get(i);
			Song rightSong = rightGroup.songs.get(i);
			if (!leftSong.title.equals(rightSong.title)) {
				int songId = leftSong.rotation;
				if (songId <= 0 || songId != rightSong.rotation) {
					same = false;
					continue;
				}
			}
			same = true;
		}
		int type = leftGroup != null ? leftGroup.getTypeId() : rightGroup.getTypeId();
		// The whole && chain is the ternary's condition: for setlists with note sync, equal song
		// lists still differ when setlistSongsEqual finds different notes; otherwise only the song
		// comparison counts.
		if (options.syncNotes && same && type == 0
				? !setlistSongsEqual(leftGroup != null ? (Setlist) leftGroup : null, rightGroup != null ? (Setlist) rightGroup : null)
				: !same) {
			int mergeBehavior = options.mergeBehavior;
			// Behavior 5 takes the remote side. Behaviors below 4 take it when the remote group is
			// newer or the local one is missing (except for sync type 0 with no local group), and
			// for sync type 1 when only a local group exists, which then deletes it. Behavior 4
			// keeps the local side.
			boolean defaultUpdateLeft = mergeBehavior == 5 || mergeBehavior < 4 && (options.syncType == 1 && leftGroup != null && rightGroup == null
					|| (options.syncType != 0 || rightGroup == null || leftGroup != null) && rightGroup != null
					&& (leftGroup == null || rightGroup.modifiedTime > leftGroup.modifiedTime));
			// A missing side is shown as the offer to delete the other side's group; 1 writes the
			// local state to the second library, 2 the reverse, 3 skips and anything else cancels.
			if (interactive) {
				if (presetChoice < 0) {
					StringBuilder leftBuilder = new StringBuilder();
					if (leftGroup == null) {
						leftBuilder.append(context.getString(StringResourceIds.delete_data, rightGroup.toString()));
					} else {
						leftBuilder.append(nameLabel).append(leftGroup.toString()).append('\n');
						leftBuilder.append(songsLabel).append('\n');
						leftBuilder.append(joinSongTitles(leftGroup.songs)).append('\n');
					}
					StringBuilder rightBuilder = new StringBuilder();
					if (rightGroup == null) {
						rightBuilder.append(context.getString(StringResourceIds.delete_data, leftGroup.toString()));
					} else {
						rightBuilder.append(nameLabel).append(rightGroup.toString()).append('\n');
						rightBuilder.append(songsLabel).append('\n');
						rightBuilder.append(joinSongTitles(rightGroup.songs)).append('\n');
					}
					if (options.syncNotes && type == 0) {
						appendSetlistChanges(context, leftGroup != null ? (Setlist) leftGroup : null,
								rightGroup != null ? (Setlist) rightGroup : null, leftBuilder, rightBuilder);
					}
					promptUser(context, title, leftBuilder.toString(), rightBuilder.toString());
				} else {
					userChoice = presetChoice;
				}
				int choice = userChoice;
				if (choice != 1) {
					if (choice != 2) {
						if (choice == 3) {
							return;
						}
						cancelled = true;
						return;
					}
					updateLeft = true;
				}
			} else {
				updateLeft = defaultUpdateLeft;
			}
			// The winning side is the source and the other side's group the one replaced or
			// deleted; only additions to the second library are recorded in matchedRightSide.
			if (updateLeft && canWriteLeft()) {
				copyGroup(context, rightGroup, leftGroup, remoteDb, localDb, null);
			} else if (!updateLeft && canWriteRight()) {
				copyGroup(context, leftGroup, rightGroup, localDb, remoteDb, matchedRightSide);
			}
		}
	}

	/**
	 * Label for a group type id; unknown ids give an empty string.
	 */
	protected String groupTypeLabel(Context context, int type) {
		if (type == 3) {
			return context.getString(StringResourceIds.album);
		}
		if (type == 2) {
			return context.getString(StringResourceIds.artist);
		}
		if (type == 8) {
			return context.getString(StringResourceIds.composer);
		}
		if (type == 7) {
			return LibrarySettings.customGroupName;
		}
		if (type == 4) {
			return context.getString(StringResourceIds.genre);
		}
		if (type == 5) {
			return context.getString(StringResourceIds.key);
		}
		if (type == 9) {
			return context.getString(StringResourceIds.sig);
		}
		if (type == 6) {
			return context.getString(StringResourceIds.source);
		}
		if (type == 0) {
			return context.getString(StringResourceIds.setlist);
		}
		if (type == 1) {
			return context.getString(StringResourceIds.collection);
		}
		if (type == 10) {
			return context.getString(StringResourceIds.year);
		}
		return "";
	}

	// copies the source group into the target database, or deletes the target group if there is no source
	protected void copyGroup(Context context, SongList source, SongList existing, SongDatabase sourceDb, SongDatabase targetDb, SparseBooleanArray matchedGroups) {
		// A new group is created through copyItem and marked matched, while an existing one is
		// emptied first. Each source song is then matched in the target database, with a locked
		// placeholder carrying the title created for songs it lacks. Setlist notes are copied or
		// pruned and the group is saved; a null source deletes the existing group instead.
		SongList target = existing;
		progress.onMessage(String.format(mergingTitleFormat, source != null ? source.toString() : existing.toString()));
		if (source != null) {
			if (existing == null) {
				if (!interactive) {
					progress.onMessage(context.getString(StringResourceIds.adding_group_msg, groupTypeLabel(context, source.getTypeId()),
							source.toString(), targetDb == remoteDb ? getRightName() : getLeftName()));
				}
				target = targetDb.copyItem(source, false);
				if (matchedGroups != null) {
					matchedGroups.put(target.id, true);
				}
			} else {
				// removeSongAt(0) returns null once the group is empty, which ends the loop.
				while (existing.removeSongAt(0) != null) {
					// remove all songs from the group
				}
			}
			int type = target.getTypeId();
			for (Song song : source.songs) {
				// No used set is passed, so one target song can serve several entries of the
				// group.
				Song match = findMatchingSong(song, targetDb, null);
				if (cancelled) return;
				if (match == null) {
					// add a placeholder song for the missing song
					Song placeholder = new Song();
					// The placeholder has one file entry built from fixed values and is locked; it
					// is written to the target database like any song and joins the group.
					placeholder.title = song.title;
					placeholder.addSong(new PdfHandle("", -1, 5, "1-1", 0L, 0L), false);
					placeholder.locked = true;
					Song added = targetDb.copySong(placeholder);
					target.addSong(added);
					targetDb.addAttachmentTo(target, added, false, false);
					continue;
				}
				target.addSong(match);
				// Non-setlist groups add the attachment only when the song is not already in the
				// list.
				if (type != 0 && !targetDb.isSongInList(match, target)) {
					targetDb.addAttachmentTo(target, match, false, false);
				}
			}
			if (type == 0) {
				Setlist setlist = (Setlist) target;
				if (options.syncNotes) {
					Setlist sourceSetlist = (Setlist) source;
					// Note sync replaces all notes of the target setlist: the map is created or
					// cleared, then each source note with text is cloned onto every target song
					// with the same title or shared positive id, with groupId -1 and the setlist's
					// id.
					if (setlist.songStyles == null) {
						setlist.songStyles = new SparseArray<>();
					} else {
						targetDb.clearSetlistNotes(setlist, true);
					}
					SparseArray<SetlistSongEntry> sourceStyles = sourceSetlist.songStyles;
					if (sourceStyles != null && sourceStyles.size() > 0) {
						ArrayList<SetlistSongEntry> entries = new ArrayList<>();
						for (int i = 0; i < sourceSetlist.songStyles.size(); i++) {
							entries.add(sourceSetlist.songStyles.valueAt(i));
						}
						for (int i = 0; i < entries.size(); i++) {
							SetlistSongEntry entry = entries.get(i);
							if (entry.name.length() != 0) {
								Song sourceSong = sourceDb.getSongById(entry.songId);
								if (sourceSong != null) {
									for (Song targetSong : setlist.songs) {
										if (!sourceSong.title.equals(targetSong.title)) {
											int songId = sourceSong.rotation;
											if (songId <= 0 || songId != targetSong.rotation) {
												continue;
											}
										}
										SetlistSongEntry copy = entry.clone();
										copy.groupId = -1;
										int songIndex = copy.songId = targetSong.index;
										copy.columnIndex = setlist.id;
										setlist.songStyles.put(songIndex, copy);
										targetDb.saveSetlistNote(setlist, copy);
									}
								}
							}
						}
					}
				} else if (setlist.songStyles != null) {
					// Without note sync existing notes stay, except those whose song no longer
					// belongs to the setlist; the loop walks a snapshot so changes to songStyles
					// cannot shift its positions.
					ArrayList<SetlistSongEntry> entries = new ArrayList<>();
					for (int i = 0; i < setlist.songStyles.size(); i++) {
						entries.add(setlist.songStyles.valueAt(i));
					}
					// remove the entries of songs that are no longer in the setlist
					for (SetlistSongEntry entry : entries) {
						Song entrySong = targetDb.getSongById(entry.songId);
						if (entrySong != null) {
							boolean found = false;
							for (Song setlistSong : setlist.songs) {
								if (setlistSong.index == entrySong.index) {
									found = true;
									break;
								}
							}
							if (!found) {
								targetDb.removeSongFromSetlist(setlist, entrySong);
							}
						}
					}
				}
			}
			if (!interactive) {
				progress.onMessage(context.getString(StringResourceIds.updating_group_msg, groupTypeLabel(context, target.getTypeId()),
						target.toString(), targetDb == remoteDb ? getRightName() : getLeftName()));
			}
			// The rebuilt group is saved after all songs and notes are in place.
			targetDb.saveItem(target);
		} else {
			if (!interactive) {
				progress.onMessage(context.getString(StringResourceIds.deleting_group_msg, groupTypeLabel(context, existing.getTypeId()),
						existing.toString(), targetDb == remoteDb ? getRightName() : getLeftName()));
			}
			targetDb.deleteItem(existing);
		}
	}

	/**
	 * Lists all commands of both songs, with children of type 7 commands indented below, whenever
	 * midiCommandsEqual reports a difference.
	 */
	protected void appendMidiChanges(Context context, Song left, Song right, StringBuilder leftBuilder, StringBuilder rightBuilder) {
		if (!midiCommandsEqual(left, right)) {
			String midiLabel = context.getString(StringResourceIds.midiCommandsLabel);
			leftBuilder.append(midiLabel).append('\n');
			rightBuilder.append(midiLabel).append('\n');
			for (MidiTrigger command : left.links) {
				leftBuilder.append("    ").append(midiFormatter.getCommandDescription(command)).append('\n');
				if (command.getType() == 7) {
					appendMidiChildren("        ", command, leftBuilder);
				}
			}
			for (MidiTrigger command : right.links) {
				rightBuilder.append("    ").append(midiFormatter.getCommandDescription(command)).append('\n');
				if (command.getType() == 7) {
					appendMidiChildren("        ", command, rightBuilder);
				}
			}
		}
	}

	/**
	 * Walks the left pages; a missing right page is equal only when the left one has no
	 * annotations. Otherwise layers are compared in order, each needing the same count and every
	 * pair equal by isSameAs, so a reorder counts as a difference.
	 */
	protected boolean annotationsEqual(Song left, Song right) {
		for (int i = 0; i < left.totalPages; i++) {
			PageSettings leftPage = left.pages.get(i);
			PageSettings rightPage = right.getPage(i);
			if (rightPage == null) {
				if (leftPage.annotations != null && leftPage.annotations.hasAnnotations()) {
					return false;
				}
			} else {
				AnnotationLayers leftLayers = leftPage.annotations;
				// Both sides holding empty layer sets skips the page.
				if (leftLayers != null && leftLayers.size() == 0) {
					AnnotationLayers rightLayers = rightPage.annotations;
					if (rightLayers != null && rightLayers.size() == 0) {
						continue;
					}
				}
				int leftLayerCount = leftPage.annotations != null ? leftPage.annotations.size() : 0;
				int rightLayerCount = rightPage.annotations != null ? rightPage.annotations.size() : 0;
				int layerCount = Math.max(leftLayerCount, rightLayerCount);
				for (int k = 0; k < layerCount; k++) {
					ArrayList<Annotation> leftList = leftPage.annotations != null ? leftPage.annotations.getLayer(k) : null;
					ArrayList<Annotation> rightList = rightPage.annotations != null ? rightPage.annotations.getLayer(k) : null;
					int leftSize = leftList != null ? leftList.size() : 0;
					if (leftSize != (rightList != null ? rightList.size() : 0)) {
						return false;
					}
					for (int j = 0; j < leftSize; j++) {
						if (!leftList.get(j).isSameAs(rightList.get(j))) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Same walk as annotationsEqual, writing each differing layer of both sides as a group
	 * numbered from 1 with the details of every annotation in it.
	 */
	protected void appendAnnotationChanges(Song left, Song right, StringBuilder leftBuilder, StringBuilder rightBuilder) {
		for (int i = 0; i < left.totalPages; i++) {
			PageSettings leftPage = left.pages.get(i);
			PageSettings rightPage = right.getPage(i);
			if (leftPage.annotations != null || rightPage != null) {
				AnnotationLayers leftLayers = leftPage.annotations;
				if (leftLayers != null && leftLayers.size() == 0) {
					if (rightPage == null) {
						continue;
					}
					AnnotationLayers rightLayers = rightPage.annotations;
					if (rightLayers != null && rightLayers.size() == 0) {
						continue;
					}
				}
				int leftLayerCount = leftPage.annotations != null ? leftPage.annotations.size() : 0;
				int rightLayerCount = rightPage != null && rightPage.annotations != null ? rightPage.annotations.size() : 0;
				int layerCount = Math.max(leftLayerCount, rightLayerCount);
				for (int k = 0; k < layerCount; k++) {
					ArrayList<Annotation> leftList = leftPage.annotations != null ? leftPage.annotations.getLayer(k) : null;
					ArrayList<Annotation> rightList = null;
					if (rightPage != null && rightPage.annotations != null) {
						rightList = rightPage.annotations.getLayer(k);
					}
					int leftSize = leftList != null ? leftList.size() : 0;
					boolean same = leftSize == (rightList != null ? rightList.size() : 0);
					if (same) {
						for (int j = 0; j < leftSize; j++) {
							same = leftList.get(j).isSameAs(rightList.get(j));
							if (!same) {
								break;
							}
						}
					}
					if (!same) {
						if (leftList != null) {
							leftBuilder.append(groupLabel).append(' ').append(k + 1).append('\n');
							for (Annotation annotation : leftList) {
								appendAnnotationDetails(annotation, leftBuilder);
							}
						}
						if (rightList != null) {
							rightBuilder.append(groupLabel).append(' ').append(k + 1).append('\n');
							for (Annotation annotation : rightList) {
								appendAnnotationDetails(annotation, rightBuilder);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Like foreColorName with its own indexes, plus transparent; other colors print as six hex
	 * digits.
	 */
	protected String fillColorName(int color) {
		switch (color) {
			case Color.BLACK:
				return fillColors[7];
			case Color.BLUE:
				return fillColors[4];
			case Color.GREEN:
				return fillColors[2];
			case Color.RED:
				return fillColors[3];
			case -13312:
				return fillColors[5];
			case Color.YELLOW:
				return fillColors[6];
			case Color.WHITE:
				return fillColors[1];
			case Color.TRANSPARENT:
				return fillColors[0];
			default:
				return String.format("#%06X", color & 0xffffff);
		}
	}

	/**
	 * Fill is shown only for annotation types 1 and 2; the cap style indexes penModes.
	 */
	protected void appendShapeDetails(StrokedShape shape, StringBuilder builder) {
		appendAnnotationBase(shape, builder);
		builder.append("    ").append(lineWidthLabel).append(' ').append(shape.getStrokeWidth()).append('\n');
		builder.append("    ").append(colorLabel).append(' ').append(foreColorName(shape.getColor())).append('\n');
		if (shape.getType() == 2 || shape.getType() == 1) {
			builder.append("    ").append(fillLabel).append(' ').append(fillColorName(shape.getFillColor())).append('\n');
		}
		builder.append("    ").append(penTypeLabel).append(' ').append(penModes[shape.getCapStyle()]).append('\n');
	}

	/**
	 * Type 0 is written as text, types 1 and 2 as stroked shapes picked by draw mode 0 to 3 (type
	 * 2 adds the highlight mark), and 3 as a stamp; other types write only the heading. Every
	 * annotation ends with a blank line.
	 */
	protected void appendAnnotationDetails(Annotation annotation, StringBuilder builder) {
		int type = annotation.getType();
		builder.append("    ").append(noteTypeLabel).append(' ');
		if (type == 0) {
			TextAnnotation text = (TextAnnotation) annotation;
			builder.append("    ").append(textLabel).append('\n');
			builder.append("    ").append(colorLabel).append(' ').append(foreColorName(annotation.getColor())).append('\n');
			builder.append("    ").append(fillLabel).append(' ').append(fillColorName(annotation.getFillColor())).append('\n');
			builder.append("    ").append(textSizeLabel).append(' ').append(text.getTextSize()).append('\n');
			builder.append("    ").append(fontLabel).append(' ').append(fontNames[text.getFontFamily()]).append('\n');
			builder.append("    ").append(boldLabel).append(' ').append(text.isBold() ? yesText : noText).append('\n');
			builder.append("    ").append(italicLabel).append(' ').append(text.isItalic() ? yesText : noText).append('\n');
			builder.append("    ").append(hasBorderLabel).append(' ').append(text.hasBorder() ? yesText : noText).append('\n');
			if (text.hasBorder()) {
				builder.append("    ").append("    ").append(colorLabel).append(' ').append(foreColorName(text.getBorderColor())).append('\n');
				builder.append("    ").append("    ").append(' ').append(lineWidthLabel).append(text.getStrokeWidth()).append('\n');
			}
			RectF bounds = text.getMinBounds();
			builder.append("    ").append(pointsLabel).append(" [").append(bounds.left).append(',').append(bounds.top).append(',')
					.append(bounds.right).append(',').append(bounds.bottom).append(']').append('\n');
			builder.append("    ").append(textAlignLabel).append(' ').append(textAlignments[text.getAlignmentCode()]).append('\n');
			builder.append("    ").append(autoSizeLabel).append(' ').append(text.isAutoSize() ? yesText : noText).append('\n');
		} else if (type != 1 && type != 2) {
			if (type == 3) {
				builder.append("    ").append(stampTypeLabel).append('\n');
				StampAnnotation stamp = (StampAnnotation) annotation;
				builder.append("    ").append(stampLabel).append(' ').append(stampNames[stamp.getAnchorX()]).append('\n');
				builder.append("    ").append(sizeLabel).append(' ').append(stamp.getSizePercent()).append('\n');
				if (stamp.getStampName() != null && stamp.getStampName().length() > 0) {
					builder.append("    ").append(storageLabel).append(stamp.getStampName()).append('\n');
				}
				PointF position = stamp.getPosition();
				builder.append("    ").append(pointsLabel).append(" [").append(position.x).append(',').append(position.y).append(']').append('\n');
			}
		} else {
			int shape = annotation.getDrawMode();
			boolean isHighlight = type == 2;
			if (shape == 0) {
				builder.append("    ").append(lineLabel);
				if (isHighlight) {
					builder.append(" (").append(highlightLabel).append(")");
				}
				builder.append('\n');
				appendShapeDetails((StrokedShape) annotation, builder);
				float[] points = ((PolylineAnnotation) annotation).getPoints();
				// Only the first point pair of a line is shown.
				builder.append("    ").append(pointsLabel).append(" [").append(points[0]).append(',').append(points[1]).append(']').append('\n');
			} else if (shape == 1) {
				builder.append("    ").append(rectLabel);
				if (isHighlight) {
					builder.append(" (").append(highlightLabel).append(")");
				}
				builder.append('\n');
				appendShapeDetails((StrokedShape) annotation, builder);
				RectF rect = ((ShapeRectAnnotation) annotation).getBounds();
				builder.append("    ").append(pointsLabel).append(" [").append(rect.left).append(',').append(rect.top).append(',')
						.append(rect.right).append(',').append(rect.bottom).append(']').append('\n');
			} else if (shape == 2) {
				builder.append("    ").append(circleLabel);
				if (isHighlight) {
					builder.append(" (").append(highlightLabel).append(")");
				}
				builder.append('\n');
				appendShapeDetails((StrokedShape) annotation, builder);
				OvalShape oval = (OvalShape) annotation;
				// An oval shows either its bounds or its center and radius, depending on isRect.
				if (oval.isRect()) {
					RectF rect = oval.getBounds();
					builder.append("    ").append(pointsLabel).append(" [").append(rect.left).append(',').append(rect.top).append(',')
							.append(rect.right).append(',').append(rect.bottom).append(']').append('\n');
				} else {
					PointF center = oval.getCenter();
					builder.append("    ").append(pointsLabel).append(" [").append(center.x).append(',').append(center.y).append(']').append('\n');
					builder.append("    ").append(radiusLabel).append(' ').append(oval.getRadius()).append('\n');
				}
			} else if (shape == 3) {
				builder.append("    ").append(freeformLabel);
				if (isHighlight) {
					builder.append(" (").append(highlightLabel).append(")");
				}
				builder.append('\n');
				appendShapeDetails((StrokedShape) annotation, builder);
				builder.append("    ").append(pointsLabel).append(" ").append(java.util.Arrays.toString(annotation.getPointArray())).append('\n');
			}
		}
		builder.append("\n");
	}

	/**
	 * A null array gives an empty list; otherwise a new list with the elements in array order.
	 */
	protected <T> ArrayList<T> toList(T[] array) {
		if (array == null) {
			return new ArrayList<>();
		}
		ArrayList<T> result = new ArrayList<>();
		Collections.addAll(result, array);
		return result;
	}

	/**
	 * Replaces each target page's annotations with clones whose id and detail id are -1, or with
	 * null where the source page has none. Only pages the target has are touched, and nothing is
	 * written to a database here.
	 */
	protected void copyAnnotationLayers(Song left, Song right, boolean updateLeft) {
		if (updateLeft && !canWriteLeft() || !updateLeft && !canWriteRight()) {
			return;
		}
		Song target = updateLeft ? left : right;
		Song source = updateLeft ? right : left;
		int pageCount = target.totalPages;
		for (int i = 0; i < pageCount; i++) {
			PageSettings page = target.pages.get(i);
			PageSettings sourcePage = source.getPage(i);
			if (sourcePage != null && sourcePage.annotations != null) {
				page.annotations = new AnnotationLayers();
				for (ArrayList<Annotation> layer : sourcePage.annotations.getLayers()) {
					ArrayList<Annotation> copiedLayer = new ArrayList<>(layer.size());
					for (Annotation annotation : layer) {
						Annotation copy = annotation.clone();
						copy.setId(-1);
						copy.setDetailId(-1);
						copiedLayer.add(copy);
					}
					page.annotations.getLayers().add(copiedLayer);
				}
			} else {
				page.annotations = null;
			}
		}
	}

	/**
	 * Subclass file comparison; syncSong ends the song when it returns -1.
	 */
	protected abstract int compareFile(Context context, Song left, Song right, PdfHandle leftFile, PdfHandle rightFile);

	/**
	 * Returns -1 to end the audio stage, and 1 to make the following update quiet.
	 */
	protected abstract int compareAudioFile(Context context, Song left, Song right, SetlistItem leftAudio, SetlistItem rightAudio);

	/**
	 * Called once after the audio loop with the original counts; indexes it adds to
	 * removedRightIndices are then removed from the remote working copy.
	 */
	protected abstract void handleRemovedAudio(Context context, Song left, Song right, int leftCount, int rightCount, IntList removedRightIndices);

	/**
	 * Called when the remote files replace all local ones, after every local index has been marked
	 * for removal.
	 */
	protected abstract void copyMissingFiles(Song left, Song right, int rightFileCount, IntList removedRightIndices, boolean updateLeft);

	/**
	 * Called for each existing local file whose entry was added to the remote working copy.
	 */
	protected abstract void onFileMatched(Song left, Song right, PdfHandle leftFile, PdfHandle rightFile);

	protected abstract void onAudioMatched(Song left, Song right, SetlistItem leftAudio, SetlistItem rightAudio);

	protected abstract void reportError(String message, String title);

	/**
	 * Equal, or both 0 or below: (0, -1) match and (0, 3) do not.
	 */
	boolean idsMatch(int id1, int id2) {
		return id1 == id2 || id1 <= 0 && id2 <= 0;
	}

	/**
	 * Returning false stops the copy; the two arrays, sized to the song's files and audio entries,
	 * may be filled with flags for createCopy.
	 */
	protected abstract boolean confirmAddToRight(Context context, Song song, boolean[] excludeFiles, boolean[] excludeAudio);

	protected abstract void handleRemovedFiles(Context context, Song left, Song right, int leftCount, int rightCount, IntList removedRightIndices);

	protected abstract void showError(String message);

	/**
	 * Same as confirmAddToRight, for songs going to the local library.
	 */
	protected abstract boolean confirmAddToLeft(Context context, Song song, boolean[] excludeFiles, boolean[] excludeAudio);

	/**
	 * Name of the second library used in messages; getLeftName names the local one.
	 */
	protected abstract String getRightName();

	protected abstract String getLeftName();
}
