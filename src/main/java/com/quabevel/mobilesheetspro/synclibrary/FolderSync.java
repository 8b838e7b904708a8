/*
 * Synchronizes the song library with a cloud folder by treating the folder's copy of the library
 * database, downloaded to a cache file, as one side and the device database as the other.
 * startSync drives a run: it loads the folder's hash file and database, merges songs through the
 * overridden compare, confirm, push and pull hooks, removes stale files, optionally imports new
 * folder files, then uploads the changed hash file and database. When the folder holds no library,
 * pushAllFiles uploads everything instead. fileRecords, sentPaths, renamedPaths and
 * conflictChoices are shared by all hooks during a run so each file is hashed, transferred and
 * decided once, and the cancelled flag is checked between stages to stop the run.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;

import com.dropbox.core.DbxException;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.export.CloudFileManager;
import com.quabevel.mobilesheetspro.export.DocumentFileWrapper;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.FileImporter;
import com.quabevel.mobilesheetspro.preference.PrefsUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.hash.Funnels;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Synchronizes the library with a folder on a cloud storage provider
public class FolderSync extends BaseSyncEngine {
    /**
     * Cached facts about one remote file: its byte size, the 32-bit murmur3 hash of its contents
     * and the remote modified time in milliseconds; with the path these are the four lines per
     * record in the hash file.
     */
    class FileRecord {
        public long size;
        public int hash;
        public long modified;
    }
	
	/**
	 * Cloud provider access, stays null until startSync assigns it, and every method touching the
	 * folder dereferences it.
	 */
	CloudFileManager fileSystem;

	/**
	 * Keyed by remote path (confirmAddToLeft keys it by the entry's own path); filled from the
	 * hash file, by computeHash and after each upload, and written back when hashesChanged is set.
	 */
	HashMap<String, FileRecord> fileRecords = new HashMap<String, FileRecord>();
	/**
	 * Decision per device file path: 1 uploads, 2 downloads, 3 skips the song, 4 cancels, 5 means
	 * already identical; compareFile and compareAudioFile replay a stored value instead of
	 * comparing or prompting again.
	 */
	HashMap<String, Integer> conflictChoices = new HashMap<String, Integer>();
	/**
	 * Maps a source file path to the path it got on the other side, so a file shared by several
	 * songs is transferred once and later entries are only relinked; scanFolderForUpload also uses
	 * it to skip files already synced.
	 */
	HashMap<String, String> sentPaths = new HashMap<String, String>();
	/**
	 * Upload destinations recorded by pushSongFile and pushPlainFile; a non-empty entry for the
	 * looked-up path makes a later push only relink the folder entry.
	 */
	HashMap<String, String> renamedPaths = new HashMap<String, String>();

	/**
	 * Held weakly; when the activity is gone the entry points set cancelled and return instead of
	 * working.
	 */
	WeakReference<SyncToFolderActivity> activityRef;

	final String deviceLabel;
	final String folderLabel;

	FileImporter folderScanner;
	FileImporter.PendingFiles scanResult;

	/**
	 * Set by startSync; when true and the device side is writable, the folder is scanned for files
	 * not yet in the library.
	 */
	boolean searchNewFiles;
	/**
	 * When true, hashMatches trusts a stored hash whose modified time still equals the remote
	 * file's and otherwise rehashes the remote file; when false it compares only against the
	 * stored hash.
	 */
	boolean useCachedHashes;
	/**
	 * Set whenever a record is created, updated or removed; decides whether startSync rewrites and
	 * uploads the hash file.
	 */
	boolean hashesChanged = false;

	String remoteFolder;
	/**
	 * Cache-directory copy of the folder's database; the sync edits this copy and uploads it back.
	 */
	String localTempDb;

	/**
	 * Only created when an SD card document URI is configured; otherwise null and passed as such
	 * to SafFileUtils.
	 */
	DocumentFileWrapper storageHelper;

	public FolderSync(SyncToFolderActivity activity, SyncSettings settings,
			SongDatabase localDb) {
		super(activity, settings, activity, localDb);

		activityRef = new WeakReference<>(activity);

		if(StorageSettings.useSdCardUri && StorageSettings.sdCardDocument != null)
			storageHelper = new DocumentFileWrapper(StorageSettings.sdCardDocument);

		// Lower-cased with the app locale; getRightName returns it as the device side's name.
		deviceLabel = activity.getString(StringResourceIds.device).toLowerCase(AppSettings.appLocale);
		folderLabel = activity.getString(StringResourceIds.afc_folder);
	}

	@Override
	protected boolean confirmAddToRight(Context context, Song song, boolean[] filesSent, boolean[] plainSent) {
		// This local flag only ends checking of this song (choice 3) and makes the method return
		// false; choice 4 instead sets the engine-wide cancelled field and stops the whole sync.
		boolean cancelled = false;

		// The path from buildTargetPath is the key into fileRecords; a file is skipped when that
		// record's size equals the entry's size and the hashes match, sent when no record exists,
		// and otherwise the user or presetChoice decides.
		for(int i = 0; i < filesSent.length; ++i) {
			PdfHandle testFile = song.songs.get(i);
			if(testFile.isMissing() == false) {
				String relTestPath[] = new String[1];
				String tmpTestPath = null;

                // relTestPath receives the path before normalizePath so the dialog can show it,
                // while tmpTestPath is the normalized key used for fileRecords.
                tmpTestPath = buildTargetPath(song, testFile.getFilePath(), getFileName(testFile.getFilePath()), relTestPath);

				String testPath = relTestPath[0];

				FileRecord rec = fileRecords.get(tmpTestPath);
				long tmpTestSize = rec != null ? rec.size : 0;

				// Size is checked first so the hash, which reads the whole local file, is only
				// computed when sizes agree; a missing record counts as size 0.
				if(tmpTestSize == testFile.getFileSize() && hashMatches(testFile.getFilePath(), tmpTestPath)) {
					filesSent[i] = false;
				} else {
					FileRecord fileRecord = fileRecords.get(tmpTestPath);
					if(fileRecord == null)
						filesSent[i] = true;
					else {
						// check this one on the remote side
						if(presetChoice < 0) {
                            // A negative presetChoice means no answer is fixed for all files, so
                            // the dialog shows path, size and modified time of both copies;
                            // otherwise the preset answer applies silently.
                            String message = context.getString(StringResourceIds.file_conflict);
                            FileRecord remoteRecord = fileRecords.get(tmpTestPath);
							long size = remoteRecord != null ? remoteRecord.size : 0;

							String localFileMessage = storageLabel + " " + testFile.getFilePath() + "\n";
							String localSizeMessage = sizeLabel + " " + testFile.getFileSize() + "\n";
							String localMdMessage = lastModifiedLabel + " " + dateFormat.format(new Date(testFile.getLastModified()));

							String remoteFileMessage = storageLabel + " " + testPath + "\n";
							String remoteSizeMessage = sizeLabel + " " + size + "\n";
							String remoteMdMessage = lastModifiedLabel + " " + (remoteRecord != null ? dateFormat.format(new Date(remoteRecord.modified)) : context.getString(StringResourceIds.none));

							// promptUser leaves its answer in userChoice, which the branches below
							// read.
							promptUser(context, message, localFileMessage + localSizeMessage + localMdMessage, remoteFileMessage + remoteSizeMessage + remoteMdMessage);
						} else
							userChoice = presetChoice;

						if(userChoice == 3) {
							cancelled = true;
							break;
						} else if(userChoice == 4) {
							this.cancelled = true;
							return false;
						} else {
							// Choice 1 sends this file; any other remaining answer keeps the
							// existing copy.
							filesSent[i] = userChoice == 1;
						}
					}

				}
			}
		}
		
		// Annotation entries get the same test, but only when the file loop wasn't stopped by
		// choice 3; they have no missing-entry check.
		for(int i = 0; i < plainSent.length && cancelled == false; ++i) {
			SetlistItem plainEntry = song.annotations.get(i);

            String[] relTestPath = new String[1];
            String tmpTestPath = buildTargetPath(song, plainEntry.getFilePath(), getFileName(plainEntry.getFilePath()), relTestPath);
            String testPath = relTestPath[0];

			FileRecord rec = fileRecords.get(tmpTestPath);
			long tmpTestSize = rec != null ? rec.size : 0;
			
			if(tmpTestSize == plainEntry.getFileSize() && hashMatches(plainEntry.getFilePath(), tmpTestPath)) {
				plainSent[i] = false;
			} else {
				
				FileRecord fileRecord = fileRecords.get(tmpTestPath);
				if(fileRecord == null)
					plainSent[i] = true;
				else {
					if(presetChoice < 0) {
                        String message = context.getString(StringResourceIds.file_conflict);

                        FileRecord remoteRecord = fileRecords.get(tmpTestPath);
						long size = remoteRecord != null ? remoteRecord.size : 0;

						String localFileMessage = storageLabel + " " + plainEntry.getFilePath() + "\n";
						String localSizeMessage = sizeLabel + " " + plainEntry.getFileSize() + "\n";
						String localMdMessage = lastModifiedLabel + " " + dateFormat.format(new Date(plainEntry.getDateModified()));
						
						String remoteFileMessage = storageLabel + " " + testPath + "\n";
						String remoteSizeMessage = sizeLabel + " " + size + "\n";
						String remoteMdMessage = lastModifiedLabel + " " + (remoteRecord != null ? dateFormat.format(new Date(remoteRecord.modified)) : context.getString(StringResourceIds.none));
						
						promptUser(context, message, localFileMessage + localSizeMessage + localMdMessage, remoteFileMessage + remoteSizeMessage + remoteMdMessage);
					} else
						userChoice = presetChoice;

					if(userChoice == 3) {
						cancelled = true;
						break;
					} else if(userChoice == 4) {
						this.cancelled = true;
						return false;
					} else {
						// Same convention as above: only choice 1 marks the entry for sending.
						plainSent[i] = userChoice == 1;
					}
				}
			}
		}

		return !cancelled;
	}

	@Override
	protected boolean confirmAddToLeft(Context context, Song song, boolean[] filesSent,
			boolean[] plainSent) {
		// Mirror of confirmAddToRight for the other direction: the local file is found by
		// resolving the entry's relative path, the remote record is keyed by the entry's own path,
		// and only choice 2 marks a file for sending.
		boolean cancelled = false;

		for(int i = 0; i < filesSent.length; ++i) {
			PdfHandle testFile = song.songs.get(i);
			if(testFile.isMissing() == false) {
				// A file already transferred in this run needs no second transfer.
				if(sentPaths.get(testFile.getFilePath()) != null)
					filesSent[i] = false;
				else {
					String relTestPath = buildRelativePath(testFile.getFilePath());
					// forTesting is true, so the relative path is resolved as is, without another
					// buildRelativePath pass.
					String tmpTestPath = resolvePathFor(song, relTestPath, true);
					File f = new File(tmpTestPath);
					if(f.exists()) {
						// use the file records to get the hashes
						FileRecord rec = fileRecords.get(testFile.getFilePath());
						// With no cached record the remote file is hashed now; computeHash fills a
						// record passed in without storing it, so it is put into the map here, and
						// a failed read leaves rec null so the size test fails and the prompt
						// follows.
						if(rec == null) {
							ChooserFile remoteFile = fileSystem.getFileByPath(relTestPath);
							if(remoteFile != null) {
								rec = new FileRecord();
								try {
									computeHash(relTestPath, remoteFile, rec);

									fileRecords.put(testFile.getFilePath(), rec);
								} catch(Exception e) {
                                    rec = null;
								}
							}
						}

						long tmpTestSize = rec != null ? rec.size : 0;

						// The existing local file's length is compared with the recorded remote
						// size before hashing. Example: 120000 local bytes against a record of
						// 118000 goes straight to the prompt.
						if(f.length() == tmpTestSize && hashMatches(tmpTestPath, testFile.getFilePath())) {
							filesSent[i] = false;
						} else {
							FileRecord fileRecord = fileRecords.get(testFile.getFilePath());
							long size = fileRecord != null ? fileRecord.size : 0;

							// check this one on the remote side
							if(presetChoice < 0) {
                                String message = context.getString(StringResourceIds.file_conflict);

                                String localFileMessage = storageLabel + " " + tmpTestPath + "\n";
								String localSizeMessage = sizeLabel + " " + f.length() + "\n";
								String localMdMessage = lastModifiedLabel + " " + dateFormat.format(new Date(f.lastModified()));
								
								String remoteFileMessage = storageLabel + " " + relTestPath + "\n";
								String remoteSizeMessage = sizeLabel + " " + size + "\n";
								String remoteMdMessage = lastModifiedLabel + " " + dateFormat.format(new Date(testFile.getLastModified()));
								
								promptUser(context, message, localFileMessage + localSizeMessage + localMdMessage, remoteFileMessage + remoteSizeMessage + remoteMdMessage);
							} else
								userChoice = presetChoice;
								
							if(userChoice == 3) {
								cancelled = true;
								break;
							} else if(userChoice == 4) {
								this.cancelled = true;
								return false;
							} else {
								// Here choice 2 sends the file, unlike confirmAddToRight where
								// choice 1 does.
								filesSent[i] = userChoice == 2;
							}
						}
					} else {
						// No local file exists yet, so it must be sent.
						filesSent[i] = true;
					}
				}
			}
		}
		
		// Annotations follow the same rules, skipped when choice 3 ended the file loop.
		for(int i = 0; i < plainSent.length && cancelled == false; ++i) {
			SetlistItem plainEntry = song.annotations.get(i);
			
			if(sentPaths.get(plainEntry.getFilePath()) != null) {
				plainSent[i] = false;
			} else {
				String relTestPath = buildRelativePath(plainEntry.getFilePath());
				String tmpTestPath = resolvePathFor(song, relTestPath, true);
				
				File f = new File(tmpTestPath);
				if(f.exists()) {
					FileRecord rec = fileRecords.get(plainEntry.getFilePath());
					if(rec == null) {
						ChooserFile remoteFile = fileSystem.getFileByPath(relTestPath);
						if(remoteFile != null) {
							rec = new FileRecord();
							try {
								computeHash(relTestPath, remoteFile, rec);

								fileRecords.put(plainEntry.getFilePath(), rec);
							} catch(Exception e) {
								rec = null;
							}
						}
					}

					long tmpTestSize =  rec != null ? rec.size : 0;

					if(f.length() == tmpTestSize && hashMatches(tmpTestPath, plainEntry.getFilePath())) {
						plainSent[i] = false;
					} else {
						if(presetChoice < 0) {
                            String message = context.getString(StringResourceIds.file_conflict);

                            String localFileMessage = storageLabel + " " + tmpTestPath + "\n";
							String localSizeMessage = sizeLabel + " " + f.length() + "\n";
							String localMdMessage = lastModifiedLabel + " " + dateFormat.format(new Date(f.lastModified()));
						
							String remoteFileMessage = storageLabel + " " + relTestPath + "\n";
							String remoteSizeMessage = sizeLabel + " " + plainEntry.getFileSize() + "\n";
							String remoteMdMessage = lastModifiedLabel + " " + dateFormat.format(new Date(plainEntry.getDateModified()));
							
							promptUser(context, message, localFileMessage + localSizeMessage + localMdMessage, remoteFileMessage + remoteSizeMessage + remoteMdMessage);
						} else
							userChoice = presetChoice;
								
						if(userChoice == 3) {
							cancelled = true;
							break;
						} else if(userChoice == 4) {
							this.cancelled = true;
							return false;
						} else {
							plainSent[i] = userChoice == 2;
						}
					}
				} else {
					plainSent[i] = true;
				}
			}
		}

		return !cancelled;
	}

	/**
	 * Stops the run and closes the databases; setting cancelled makes loops that check it exit at
	 * their next check.
	 */
	public void close() {
		this.running = false;
		this.cancelled = true;

		closeDatabases();
	}
	
	@Override
	protected String getLeftName() {
		return folderLabel;
	}

	// with Google Drive or OneDrive, resolve the parent folder of the path through the
	// remote folder structure
	protected String normalizePath(String path) {
		// Example: '/Scores/a.pdf' splits into parent '/Scores' and file 'a.pdf'; the parent gets
		// the provider root path prefixed, is resolved through the provider, and its absolute path
		// plus '/a.pdf' is returned. A path whose parent has no '/', such as '/a.pdf', is returned
		// unchanged, as is any path in other provider modes.
		if(this.fileSystem.isDriveMode() || this.fileSystem.isOneDriveMode()) {
			int sep = path.lastIndexOf('/');
			String file = path.substring(sep + 1);
			String parentPath = path.substring(0, sep);
			int sep2 = parentPath.lastIndexOf('/');
			if(sep2 < 0)
				return path;

			if(this.fileSystem.isDriveMode() && parentPath.startsWith("/"))
				parentPath = this.fileSystem.getDriveHelper().getRootPath()+parentPath;
			else if(this.fileSystem.isOneDriveMode() && parentPath.startsWith("/"))
				parentPath = this.fileSystem.getOneDriveClient().getRootPath()+parentPath;

			ChooserFile parent = fileSystem.resolvePath(parentPath);
			return parent.getAbsolutePath()+"/"+file;
		}

		return path;
	}
	
	/**
	 * Converts a provider path into one relative to the provider root by walking parent folders by
	 * name. Example: 'a.pdf' in folder 'Scores' whose parent is the root gives '/Scores/a.pdf'; if
	 * the chain ends without meeting the root the result has no leading '/'. Outside drive or
	 * OneDrive mode, when the parent can't be found, or on any exception, the input comes back
	 * unchanged.
	 */
	protected String buildRelativePath(String currentPath) {
		if(this.fileSystem.isDriveMode() || this.fileSystem.isOneDriveMode()) {
			try {
				int sep = currentPath.lastIndexOf('/');
				String parentPath = currentPath.substring(0, sep);
				String filename = currentPath.substring(sep+1);
				ChooserFile parent = this.fileSystem.getFileByPath(parentPath);
				if(parent == null)
					return currentPath;

				String rootPath;
				if(this.fileSystem.isDriveMode())
					rootPath = this.fileSystem.getDriveHelper().getRootPath();
				else
					rootPath = this.fileSystem.getOneDriveClient().getRootPath();

				String newPath = parent.getName()+"/"+filename;
				for(parent = parent.getParentFile(); parent != null; parent = parent.getParentFile()) {
					if(parent.getAbsolutePath().equals(rootPath)) {
						newPath = "/"+newPath;
						break;
					}

					newPath = parent.getName()+"/"+newPath;
				}

				return newPath;
			} catch(Exception error) {
				error.printStackTrace();
			}
		}

		return currentPath;
	}
	
	/**
	 * Imports folder files the library doesn't know: a FileImporter with a SyncFolderCallback does
	 * the import, scanResult collects its pending output, and the provider is set to list
	 * directories plus matching files before scanFolderForUpload walks from remotePath.
	 */
	void searchForNewFiles(String remotePath) throws Exception {
		SyncToFolderActivity act = activityRef.get();
		if(act == null) {
			this.cancelled = true;
			return;
		}

		this.folderScanner = new FileImporter(new SyncFolderCallback(this, act), act, act.appContext, 0, false);
		this.scanResult = new FileImporter.PendingFiles();
		this.folderScanner.resetLog();

		// Only names ending in one of these extensions are listed as files, compared
		// case-insensitively because of the (?si) flags.
		final String regex = "(?si).*\\.(pdf|PDF|jpg|JPG|jpeg|JPEG|png|PNG|bmp|BMP|gif|GIF|fh|FH|txt|TXT|webp|cho|CHO|crd|CRD|pro|PRO|chordpro|CHORDPRO|chopro|CHOPRO)$";
		// we need to do a full scan, so we're going to use a massive file buffer
		this.fileSystem.configureProvider(FileChooserModes.SelectionMode.FilesAndDirectories, regex);
		this.fileSystem.setProviderFlags(999999);
		ChooserFile remoteFile = fileSystem.getFileByPath(remotePath);
		scanFolderForUpload(act, remoteFile);
	}
	
	/**
	 * First-time upload used when the folder holds no library: the device database is copied to
	 * the cache and opened, every existing song and annotation file is uploaded with its path in
	 * the copy rewritten to the folder location, then the database and a fresh hash file are
	 * uploaded. Any upload or folder-creation failure reports the error and returns at once.
	 */
	void pushAllFiles(String remotePath) throws IOException {
		SyncToFolderActivity act = activityRef.get();
		if(act == null) {
			this.cancelled = true;
			return;
		}

		ChooserFile tmpfolderHandle = fileSystem.resolvePath(remotePath);

		// The device database file is copied rather than opened, so path rewrites only touch the
		// copy that gets uploaded.
		this.localTempDb = this.dbPath = FileUtils.getCacheDirPath(act)+"/temp_mobilesheets.db";
		File libFile = AppUtils.getDataFile(act, AppSettings.databaseFile);
		FileUtils.copyFileChannel(libFile.getAbsolutePath(), this.localTempDb);
		// open the temp db
		if(!this.openDatabase(true, false))
			return;
		
		// make all of the changes in a transaction
		remoteDb.beginTransaction();
		
		// Progress counts one unit per song file and annotation; skipped, reused and uploaded
		// files each add one, so the bar reaches its maximum.
		int totalCount = 0;
		for(Song song : localDb.songs) {
			totalCount += song.songs.size() + song.annotations.size();
		}
		
		progress.setProgressMax(totalCount);

		for(Song song : localDb.songs) {
			String folder = null;
			if(StorageSettings.createSubdirs)
				folder = FileUtils.sanitizeFileName(song.title);

			// The copy carries the same song indexes, so the remote song's entries line up with
			// the local ones by position.
			Song remoteSong = remoteDb.getSongById(song.index);

			progress.onMessage(act.getString(StringResourceIds.transfer_song_data, song.title));

			int fileCount = song.songs.size();
			for(int j = 0; j < fileCount; ++j) {
				PdfHandle pdf = song.songs.get(j);
				PdfHandle remotePdf = remoteSong.songs.get(j);

				// update the sent paths in case we've already sent this file
				String sentPath = sentPaths.get(pdf.getFilePath());
				if(sentPath != null) {
					remotePdf.setFilePath(sentPath);
					remoteDb.updateFilePath(remotePdf);

					// account for it in the progress
					progress.addProgress(1);
					continue;
				}

				File pdfLocation = pdf.getFile();
				if(pdfLocation.exists() == false) {
					// account for it in the progress
					progress.addProgress(1);
					continue;
				}

				long pdfSize = pdfLocation.length();

				String pdfPath = pdf.getFilePath();
				ChooserFile directory = null;
				// Files under the storage base folder keep their subfolder layout under the remote
				// folder. Example: base '/sdcard/Sheets' and path '/sdcard/Sheets/Jazz/a.pdf'
				// leave '/Jazz/a.pdf', split into '', 'Jazz', 'a.pdf'; the empty part is skipped,
				// 'Jazz' is found or created, and 'a.pdf' is uploaded into it.
				if(pdfPath.startsWith(StorageSettings.storageBaseDir)) {
					pdfPath = pdfPath.replace(StorageSettings.storageBaseDir, "");
					String[] folders = pdfPath.split("/");
					directory = tmpfolderHandle;
					for(int f = 0; f < folders.length - 1; ++f) {
						if (folders[f].length() == 0)
							continue;
						directory = fileSystem.getOrCreateChild(directory.getAbsolutePath(), folders[f]);
						if (directory == null) {
							showError(act.getString(StringResourceIds.unable_create_file, pdfPath));
							return;
						}
					}
					pdfPath = folders[folders.length-1];
				} else if(StorageSettings.createSubdirs) {
					directory = fileSystem.getOrCreateChild(tmpfolderHandle.getAbsolutePath(), folder);
					if(directory == null) {
						showError(act.getString(StringResourceIds.unable_create_file, pdfPath));
						return;
					}
					pdfPath = pdfLocation.getName();
				} else {
					directory = tmpfolderHandle;
					pdfPath = pdfLocation.getName();
				}

				if(fileSystem.uploadFile(act, pdfLocation, pdfPath, directory) == false) {
                    reportError(fileSystem.getLastError(), act.getString(StringResourceIds.err_transfer_files, pdfLocation.getAbsolutePath()));
					return;
				}
				
				// The copy's entry now points at the uploaded location, and sentPaths records it
				// so a later song sharing this file is only relinked.
				remotePdf.setFilePath(directory.getAbsolutePath()+"/"+pdfPath);

				// set this song's file path
				remoteDb.updateFilePath(remotePdf);
				sentPaths.put(pdf.getFilePath(), remotePdf.getFilePath());

				// A record is created once per remote path; the hash comes from the local bytes
				// just uploaded, while size and modified time come from the provider's view of the
				// new remote file.
				FileRecord rec = fileRecords.get(remotePdf.getFilePath());
				if(rec == null) {
					rec = new FileRecord();

					// The same seeded murmur3 function is used everywhere a hash is computed, so
					// stored and fresh hashes agree for equal content.
					rec.hash = Files.asByteSource(pdfLocation).hash(Hashing.murmur3_32_fixed(-980477317)).asInt();
					ChooserFile remoteFile = fileSystem.getChildFile(directory.getAbsolutePath(), pdfPath);
					rec.modified = remoteFile.lastModified();
					rec.size = remoteFile.length();
					fileRecords.put(remotePdf.getFilePath(), rec);

					this.hashesChanged = true;
				}

                progress.onMessage(act.getString(StringResourceIds.sent_files_db_good, pdfSize, pdf.getFilePath()));
				progress.addProgress(1);
			}
			
			// audio files
			int audioCount = song.annotations.size();
			// Annotation files follow the same placement, upload and record steps as the song
			// files, but test the file's own path against the base folder.
			for(int j = 0; j < audioCount; ++j) {
				SetlistItem audio = song.annotations.get(j);
				SetlistItem remoteAudio = remoteSong.annotations.get(j);

				// update the sent paths in case we've already sent this file
				String sentPath = sentPaths.get(audio.getFilePath());
				if(sentPath != null) {
					remoteAudio.setFilePath(sentPath);
					remoteDb.updateAudioFilePath(remoteAudio);

					// account for it in the progress
					progress.addProgress(1);
					continue;
				}

				File audioLocation = audio.getFile();
				if(audioLocation.exists() == false) {
					progress.addProgress(1);
					continue;
				}

				long pdfSize = audioLocation.length();

				String audioPath = audioLocation.getPath();
				ChooserFile directory = null;
				if(audioPath.startsWith(StorageSettings.storageBaseDir)) {
					audioPath = audioPath.replace(StorageSettings.storageBaseDir, "");
					String[] folders = audioPath.split("/");
					directory = tmpfolderHandle;
					for(int f = 0; f < folders.length - 1; ++f) {
						if (folders[f].length() == 0)
							continue;
						directory = fileSystem.getOrCreateChild(directory.getAbsolutePath(), folders[f]);
						if (directory == null) {
							showError(act.getString(StringResourceIds.unable_create_file, audioPath));
							return;
						}
					}
					audioPath = folders[folders.length - 1];
				} else if(StorageSettings.createSubdirs) {
					directory = fileSystem.getOrCreateChild(tmpfolderHandle.getAbsolutePath(), folder);
					if(directory == null) {
						showError(act.getString(StringResourceIds.unable_create_file, audioPath));
						return;
					}
					audioPath = audioLocation.getName();
				} else {
					directory = tmpfolderHandle;
					audioPath = audioLocation.getName();
				}

				if(fileSystem.uploadFile(act, audioLocation, audioPath, directory) == false) {
                    reportError(fileSystem.getLastError(), act.getString(StringResourceIds.err_transfer_files, audioPath));
					return;
				}

				remoteAudio.setFilePath(directory.getAbsolutePath()+"/"+audioPath);

				// set this song's file path
				remoteDb.updateAudioFilePath(remoteAudio);
				sentPaths.put(audio.getFilePath(), remoteAudio.getFilePath());

				FileRecord rec = fileRecords.get(remoteAudio.getFilePath());
				if(rec == null) {
					rec = new FileRecord();

					rec.hash = Files.asByteSource(audioLocation).hash(Hashing.murmur3_32_fixed(-980477317)).asInt();
					ChooserFile remoteFile = fileSystem.getChildFile(directory.getAbsolutePath(), audioPath);
					rec.modified = remoteFile.lastModified();
					rec.size = remoteFile.length();
					fileRecords.put(remoteAudio.getFilePath(), rec);

					this.hashesChanged = true;
				}

				progress.onMessage(act.getString(StringResourceIds.sent_files_db_good, pdfSize, audio.getFilePath()));
				progress.addProgress(1);
			}
		}
		
		// The transaction is committed and the copy closed before upload so the uploaded file
		// holds every rewritten path.
		remoteDb.endTransaction(true);
		remoteDb.closeDatabase();
		
		// upload the database
		if(!fileSystem.uploadFile(act, new File(this.localTempDb), "mobilesheets.db", tmpfolderHandle)) {
			reportError(fileSystem.getLastError(), act.getString(StringResourceIds.err_transfer_files, libFile.getAbsolutePath()));
			return;
		}

		// now the file records
		String hashFile =  FileUtils.getCacheDirPath(act)+"/mobilesheets_hashcodes.txt";
		(new File(hashFile)).delete();
		// Each record is written as four lines, path, hash, modified time and size, the layout
		// loadHashFile reads back.
		FileWriter fw = new FileWriter(hashFile);
		for(Map.Entry<String, FileRecord> entry : fileRecords.entrySet()) {
			FileRecord rcd = entry.getValue();
			fw.write(entry.getKey()+"\n"+rcd.hash+"\n"+rcd.modified+"\n"+rcd.size+"\n");
		}

		fw.close();

		if(!fileSystem.uploadFile(act, new File(hashFile), "mobilesheets_hashcodes.txt", tmpfolderHandle)) {
			reportError(fileSystem.getLastError(), act.getString(StringResourceIds.err_transfer_files, hashFile));
			return;
		}

		act.showSyncSuccess();
	}
	
	/**
	 * Deletes files no longer referenced after the merge. In merge mode device files dropped from
	 * songs are deleted if no device song still uses them; in interactive runs folder files
	 * dropped from songs are deleted if the folder database no longer references them. Songs in
	 * songsToDelete then lose their files, and folders those files lived in are deleted when left
	 * empty.
	 */
	void removeStaleFiles() {
		if(isMergeMode()) {
			for(String rm : removedLocalFiles) {
				ArrayList<Song> songs = localDb.getSongsByFilePath(rm);
				if(songs.size() == 0)
					new File(rm).delete();
			}

			for(String rm : removedLocalAudio) {
				ArrayList<Song> songs = localDb.getSongsByAudioFile(rm);
				if(songs.size() == 0)
					new File(rm).delete();
			}
		}

		// The lists are cleared even when no deletion ran, so nothing carries into a later run.
		removedLocalFiles.clear();
		removedLocalAudio.clear();

		// Folder deletions happen only in interactive runs; a missing remote file or a failed
		// delete is ignored.
		if(interactive) {
			if(removedRemoteFiles.size() > 0) {
				for(String rm : removedRemoteFiles) {
					ArrayList<Song> songs = remoteDb.getSongsByFilePath(rm);
					if(songs.size() != 0)
						continue;

					try {
						ChooserFile rfh = fileSystem.getFileByPath(rm);
						if(rfh != null)
							fileSystem.deleteFile(rfh);
					} catch(Exception ignored) {

					}
				}
			}

			if(removedRemoteAudio.size() > 0) {
				for(String rm : removedRemoteAudio) {
					ArrayList<Song> songs = remoteDb.getSongsByAudioFile(rm);
					if(songs.size() != 0)
						continue;

					try {
						ChooserFile rfh = fileSystem.getFileByPath(rm);
						if(rfh != null)
							fileSystem.deleteFile(rfh);
					} catch(Exception ignored) {

					}
				}
			}
		}

		removedRemoteFiles.clear();
		removedRemoteAudio.clear();
		Context context = contextRef.get();
		ArrayList<String> parentFolders = new ArrayList<>();
		// Only files with a reference count of at most 1, meaning this song alone uses them, are
		// collected, along with their parent folders for the empty-folder check.
		for(Song song : songsToDelete) {
			ArrayList<String> relativeFiles = new ArrayList<String>();
			for(PdfHandle ent : song.songs) {
				if(!ent.isMissing() && ent.isLoaded()) {
					String relPath = ent.getFilePath();
					int count = remoteDb.countFileRefs(context, relPath);
					if(count <= 1) {
						relativeFiles.add(relPath);

						// check dir
						if(relPath.contains("/")) {
							String parentPath = FileUtils.getParentPath(relPath);
							parentFolders.add(parentPath);
						}
					}
				}
			}

			for(SetlistItem ai : song.annotations) {
				String relPath = ai.getFilePath();
				int count = remoteDb.countAudioRefs(context, relPath);
				if(count <= 1) {
					relativeFiles.add(relPath);

					// check dir
					if(relPath.contains("/")) {
						String parentPath = FileUtils.getParentPath(relPath);
						parentFolders.add(parentPath);
					}
				}
			}

			// Folder files and their records are removed only when deleteSongFiles succeeds and
			// the run is interactive; removing a record marks the hash file as changed.
			if(remoteDb.deleteSongFiles(contextRef.get(), uiHandler, null, song, false, false) && interactive) {
				// remove all the references to the files
				for(String filePath : relativeFiles) {
					FileRecord removedRecord = fileRecords.remove(filePath);
					this.hashesChanged = this.hashesChanged || removedRecord != null;

					try {
						ChooserFile tmpRemote = fileSystem.getFileByPath(filePath);
						if(tmpRemote != null)
							fileSystem.deleteFile(tmpRemote);
					} catch(Exception ignored) {

					}
				}
			}
		}

		// remove any folders left empty
		if(!interactive)
			return;

		// A folder is deleted when listing returns no children or a null list; any exception skips
		// the folder.
		for(String folder : parentFolders) {
			try {
				ChooserFile remFolder = fileSystem.getFileByPath(folder);
				boolean[] foldersOnly = new boolean[1];
				List<ChooserFile> files = fileSystem.listChildren(remFolder, foldersOnly);
				if(files != null && files.size() != 0)
					continue;

				fileSystem.deleteFile(remFolder);
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Blocks the sync thread until the user answers the missing-library dialog: OK only wakes it,
	 * Cancel sets cancelled first. On the UI thread the wait would block the very thread that must
	 * show and answer the dialog.
	 */
	void promptCloudLibraryMissing() {
		SyncToFolderActivity act = activityRef.get();
		if(act == null) {
			this.cancelled = true;
			return;
		}

		synchronized(lock) { // the dialog is posted under the lock, so that its answer can't notify before the wait
		act.runOnUiThread(() -> AppUtils.buildOkCancelDialog(act, act.getString(StringResourceIds.no_cloud_library_found),
				(d, which) -> {
					synchronized(FolderSync.this.lock) {
						FolderSync.this.lock.notifyAll();
					}
				},
				(d, which) -> {
					cancelled = true;
					synchronized(FolderSync.this.lock) {
						FolderSync.this.lock.notifyAll();
					}
				}).show());

		// now wait for the code to execute
			try {
				lock.wait();
			} catch(InterruptedException ie) {
			}
		}
	}

	/**
	 * Called at the start of startSync so a previous cancel or close does not stop a new run.
	 */
	public void reset() {
		this.cancelled = false;
		this.running = true;
	}
	
	/**
	 * Replaces each working copy in localCopies and remoteCopies with the database's own song
	 * object after writing the copy's fields through updateSongFields, so later steps hold
	 * database instances; each side is updated in one transaction.
	 */
	void refreshSongIndexes() {
		int c = localCopies.size();
		localDb.beginTransaction();
		
		for(int i = 0; i < c; ++i) {
			Song nativeSong = localCopies.valueAt(i);
			Song song = localDb.getSongById(nativeSong.index);
			localDb.updateSongFields(nativeSong, song, toList(nativeSong.books), toList(nativeSong.artists), toList(nativeSong.genres),
					toList(nativeSong.composers), toList(nativeSong.customGroups), toList(nativeSong.keys), toList(nativeSong.signatures),
					toList(nativeSong.sourceTypes), toList(nativeSong.years), toList(nativeSong.collections), true);

			// copyFrom moves the working copy's data onto the database object before that object
			// takes the copy's place in the map.
			song.copyFrom(nativeSong);
			localCopies.put(nativeSong.index, song);
		}
		
		localDb.endTransaction(true);
		
		c = remoteCopies.size();
		remoteDb.beginTransaction();
		
		for(int i = 0; i < c; ++i) {
			Song nativeSong = remoteCopies.valueAt(i);
			Song song = remoteDb.getSongById(nativeSong.index);
			
			remoteDb.updateSongFields(nativeSong, song, toList(nativeSong.books), toList(nativeSong.artists), toList(nativeSong.genres),
					toList(nativeSong.composers), toList(nativeSong.customGroups), toList(nativeSong.keys), toList(nativeSong.signatures),
					toList(nativeSong.sourceTypes), toList(nativeSong.years), toList(nativeSong.collections), true);
			song.copyFrom(nativeSong);
			remoteCopies.put(song.index, song);
		}
		
		remoteDb.endTransaction(true);
	}

	@Override
	protected String getRightName() {
		return deviceLabel;
	}

	/**
	 * Lets the base class add the song to copyDb, then transfers every non-missing file marked in
	 * pdfSent or plainSent. When copyDb is the device database the files are downloaded from the
	 * folder; otherwise they are uploaded. A FileNotFoundException during a download makes the
	 * method return null.
	 */
	@Override
	Song createCopy(Song newSong, SongDatabase copyDb, SparseBooleanArray overwriteArray, boolean[] pdfSent,
			boolean[] plainSent) {
		// Copying into the device database means the folder is the source.
		boolean isServerCopy = copyDb == localDb;

		Song added = super.createCopy(newSong, copyDb, overwriteArray, pdfSent, plainSent);
		if(added == null)
			return null;

		// see if we need to pull any files
		int fileCount = added.songs.size();
		for(int j = 0; j < fileCount; ++j) {
			PdfHandle entry = added.songs.get(j);
			if(entry.isMissing()) continue;

			if(pdfSent[j]) {
				if(isServerCopy) {
					PdfHandle serverEntry = newSong.songs.get(j);
					ChooserFile rfh = fileSystem.getFileByPath(serverEntry.getFilePath());

					try {
						pullSongFile(contextRef.get(), added, entry.getCurrentPage(), newSong, serverEntry.getCurrentPage(), serverEntry.getFilePath(), rfh);
					} catch(FileNotFoundException e) {
                        return null;
					}
				} else {
					pushSongFile(contextRef.get(), newSong, newSong.songs.get(j).getCurrentPage(), added, entry.getCurrentPage());
				}
			}
		}

		int plainCount = added.annotations.size();
		for(int j = 0; j < plainCount; ++j) {
			SetlistItem entry = added.annotations.get(j);
			if(plainSent[j]) {
				if(isServerCopy) {
					SetlistItem serverEntry = newSong.annotations.get(j);
					ChooserFile rfh = fileSystem.getFileByPath(serverEntry.getFilePath());
					try {
						pullPlainFile(contextRef.get(), added, entry.getEntryId(), newSong, serverEntry.getEntryId(), serverEntry.getFilePath(), rfh);
					} catch(FileNotFoundException e) {
                        return null;
					}
				} else {
					pushPlainFile(contextRef.get(), newSong, newSong.annotations.get(j).getEntryId(), added, entry.getEntryId());
				}
			}
		}

		return added;
	}

	/**
	 * Uploads one device file to the folder and points the folder database entry at it. Songs and
	 * entries are found by id through resolveCopy and findFileById, the destination comes from
	 * buildTargetPath, and after a successful upload the record gets the local hash and the remote
	 * size and time. Returns false only when the upload fails.
	 */
	protected boolean pushSongFile(Context context, Song oldClientSong, int pdfSourceId, Song oldServerSong, int pdfDestId) {
		Song clientSong = resolveCopy(oldServerSong, remoteCopies);
		PdfHandle oldServerEntry = findFileById(oldServerSong, pdfDestId);
		Song serverSong = resolveCopy(oldClientSong, localCopies);

		PdfHandle clientEntry = findFileById(serverSong, pdfSourceId);

		// check to see if we've already sent this one
		String savedPath = renamedPaths.get(clientEntry.getFilePath());
		// A path already uploaded in this run is reused: only the folder entry's path is updated,
		// and only when it differs.
		if(savedPath != null && savedPath.length() > 0) {
			// connect it to the renamed, uploaded file
			PdfHandle serverEntry = findFileById(getOrCreateCopy(clientSong, remoteCopies), pdfDestId);
			if(!savedPath.equals(serverEntry.getFilePath())) {
				serverEntry.setFilePath(savedPath);
				remoteDb.updateFilePath(serverEntry);
			}

			return true;
		}

		String clientPath = clientEntry.getFilePath();
		String relPathSrc;

		relPathSrc = buildTargetPath(serverSong, clientPath, getFileName(clientPath), null);

		// getOrCreateCopy makes the change land on the working copy kept in remoteCopies, and the
		// database write happens only when the path actually changes.
		oldServerEntry = findFileById(getOrCreateCopy(clientSong, remoteCopies), pdfDestId);
		if(!relPathSrc.equals(oldServerEntry.getFilePath())) {
			oldServerEntry.setFilePath(relPathSrc);
			remoteDb.updateFilePath(oldServerEntry);
		}

		renamedPaths.put(oldServerEntry.getFilePath(), relPathSrc);

		// The destination folder is resolved from the parent of the target path; the file keeps
		// the entry's file name.
		String targetFolderName = FileUtils.getParentPath(relPathSrc);
    	ChooserFile targetFolder = fileSystem.resolvePath(targetFolderName);
		if(fileSystem.uploadFile(context, clientEntry.getFile(), oldServerEntry.getFileName(), targetFolder) == false) {
			String errorMessage = fileSystem.getLastError();
			if(errorMessage.length() > 0)
				progress.onMessage(errorMessage);

			progress.onMessage(context.getString(StringResourceIds.err_transfer_files, oldServerEntry.getFilePath()));
			return false;
		}

		FileRecord rec = fileRecords.get(oldServerEntry.getFilePath());
		if(rec == null) {
			rec = new FileRecord();
			fileRecords.put(oldServerEntry.getFilePath(), rec);
		}

		// Record errors after a successful upload are ignored, so the record may keep older values
		// while the method still returns true.
		try {
			rec.hash = Files.asByteSource(clientEntry.getFile()).hash(Hashing.murmur3_32_fixed(-980477317)).asInt();
			ChooserFile remoteFile = fileSystem.getFileByPath(oldServerEntry.getFilePath());
			rec.modified = remoteFile.lastModified();
			rec.size = remoteFile.length();
			this.hashesChanged = true;
		} catch(Exception e) {
		}

		return true;
	}

	/**
	 * Decides what happens to a song file present on both sides: 0 when nothing changes, 1 when a
	 * side was chosen and transferred where needed, -1 when a transfer failed, the song is skipped
	 * or the sync is cancelled. A stored choice is replayed first; otherwise equal size and hash
	 * mean no change, and a difference is settled by prompt in interactive runs or by
	 * mergeBehavior otherwise.
	 */
	@Override
	protected int compareFile(Context context, Song oldClientSong, Song oldServerSong, PdfHandle clientEntry, PdfHandle serverEntry) {
		int mergeChoice = options.mergeBehavior;
		// mergeBehavior 5 always prefers the folder file, values below 4 prefer it only when the
		// device file is older, and 4 never does. Example: behavior 1 with device time 1000 and
		// folder time 2000 gives true.
		boolean mergeMostRecent = mergeChoice == 5 ||
				(mergeChoice < 4 && clientEntry.getLastModified() < serverEntry.getLastModified());

		if(clientEntry.isMissing() || serverEntry.isMissing())
			return 0;

		// Choices are keyed by the device path, so a file shared by several songs is decided once
		// per run.
		Integer conflictChoice = conflictChoices.get(clientEntry.getFilePath());
		if(conflictChoice != null) {
			if(conflictChoice == 1) {
				if(interactive) {
					// before we change the server copy, we need to create a copy of it
					if(pushSongFile(contextRef.get(), oldClientSong, clientEntry.getCurrentPage(), oldServerSong, serverEntry.getCurrentPage()) == false)
						return -1;
				}

				return 1;
			} else if(conflictChoice == 2) {
				if(isMergeMode()) {
					// first we need to update the merged song with the remote file's info
					clientEntry.setLastModified(serverEntry.getLastModified());
					ChooserFile serverPathHandle = fileSystem.getFileByPath(serverEntry.getFilePath());
					try {
						if(pullSongFile(contextRef.get(), oldClientSong, clientEntry.getCurrentPage(), oldServerSong, serverEntry.getCurrentPage(), serverEntry.getFilePath(), serverPathHandle) == false)
							return -1;
					} catch(FileNotFoundException e) {
                        return -1;
					}
					return 1;
				} else
					return 1;
			} else if(conflictChoice == 3) {
				// Choice 3 removes the song from both working-copy maps, so refreshSongIndexes no
				// longer writes it, and returns -1.
				localCopies.remove(oldClientSong.index);
				remoteCopies.remove(oldServerSong.index);
				return -1;
			} else if(conflictChoice == 4) {
				cancelled = true;
				return -1;
			} else if(conflictChoice == 5) {
				return 0;
			}
		}

		FileRecord fileRecord;
		Long serverSize = null;
		// A missing record is created by hashing the remote file; if that fails the remote size
		// counts as 0.
		if(!clientEntry.isMissing()) {
			fileRecord = fileRecords.get(serverEntry.getFilePath());
			if(fileRecord == null) {
				//create the missing file record
				try {
					computeHash(serverEntry.getFilePath(), fileSystem.getFileByPath(serverEntry.getFilePath()), null);
				} catch(IOException | DbxException e) {
				}

				fileRecord = fileRecords.get(serverEntry.getFilePath());
			}

			serverSize = fileRecord != null ? fileRecord.size : 0;
		}

		long localSize = 0;
		try {
			localSize = clientEntry.getFile().length();
		} catch(Exception e) {
		}

		long remoteSize = serverSize != null ? serverSize : 0;

		// test for the case where no files have been loaded
		if(localSize == 0 && remoteSize == 0) {
			// Both sides empty or unreadable counts as identical and is stored as choice 5.
			conflictChoices.put(clientEntry.getFilePath(), 5);
			return 0;
		}

		// test to see if the versions on the local and server are up to date
		if(localSize == remoteSize && hashMatches(clientEntry.getFilePath(), serverEntry.getFilePath())) {
			conflictChoices.put(clientEntry.getFilePath(), 5);
			return 0;

		} else if(localSize == remoteSize) {
			// Same size but different content: when the record's time differs from the time stored
			// for the folder entry, the stored stats are refreshed and, for behaviors below 4, the
			// newer-side test is redone.
			fileRecord = fileRecords.get(serverEntry.getFilePath());
			if(fileRecord != null && (remoteSize != fileRecord.size || fileRecord.modified != serverEntry.getLastModified())) {
				// save off the recorded file info
				remoteSize = fileRecord.size;
				remoteDb.saveFileStats(serverEntry, remoteSize, fileRecord.modified);
				if(options.mergeBehavior < 4)
					mergeMostRecent = clientEntry.getLastModified() < serverEntry.getLastModified();
			}
		}

		progress.onMessage(String.format(mergingTitleFormat, clientEntry.getFileName()));
		// Interactive runs prompt, and the answer is stored so later songs sharing the file reuse
		// it: 1 uploads, 2 downloads in merge mode, 3 skips the song and anything else cancels.
		if(interactive) {
			promptFileConflict(context, songLabel + oldClientSong.title, clientEntry, localSize, serverEntry, remoteSize);

			conflictChoices.put(clientEntry.getFilePath(), userChoice);

			if(userChoice == 1) {
				if(interactive) {
					// before we change the server copy, we need to create a copy of it
					if(pushSongFile(contextRef.get(), oldClientSong, clientEntry.getCurrentPage(), oldServerSong, serverEntry.getCurrentPage()) == false)
						return -1;
				}

				return 1;
			} else if(userChoice == 2) {
				if(isMergeMode()) {
					// first we need to update the merged song with the remote file's info
					clientEntry.setLastModified(serverEntry.getLastModified());
					ChooserFile serverPathHandle = fileSystem.getFileByPath(serverEntry.getFilePath());
					try {
						if(pullSongFile(contextRef.get(), oldClientSong, clientEntry.getCurrentPage(), oldServerSong, serverEntry.getCurrentPage(), serverEntry.getFilePath(), serverPathHandle) == false)
							return -1;
					} catch(FileNotFoundException e) {
                        return -1;
					}
					return 1;
				} else
					return 1;
			} else if(userChoice == 3) {
				localCopies.remove(oldClientSong.index);
				remoteCopies.remove(oldServerSong.index);
				return -1;
			} else {
				this.cancelled = true;
				return -1;
			}
		} else {
			// automatically overwrite
			if(mergeMostRecent) {
				// first we need to update the merged song with the remote file's info
				conflictChoices.put(clientEntry.getFilePath(), 2);
				// In merge mode the device entry takes the folder file's time and the file is
				// downloaded; outside merge mode choice 2 is recorded with no transfer.
				if(isMergeMode()) {
					clientEntry.setLastModified(serverEntry.getLastModified());
					ChooserFile serverPathHandle = fileSystem.getFileByPath(serverEntry.getFilePath());
					try {
						if(pullSongFile(contextRef.get(), oldClientSong, clientEntry.getCurrentPage(), oldServerSong, serverEntry.getCurrentPage(), serverEntry.getFilePath(), serverPathHandle) == false)
							return -1;
					} catch(FileNotFoundException e) {
                        return -1;
					}
				}
			} else {
				// Otherwise the device copy wins and choice 1 is stored for later songs sharing
				// the file.
				conflictChoices.put(clientEntry.getFilePath(), 1);
				if(interactive) {
					serverEntry.setLastModified(clientEntry.getLastModified());
					if(pushSongFile(contextRef.get(), oldClientSong, clientEntry.getCurrentPage(), oldServerSong, serverEntry.getCurrentPage()) == false)
						return -1;
				}
			}

			return 1;
		}
	}

	/**
	 * Downloads one folder file to the device and points the device entry at the local path. The
	 * local path is the device entry's own path unless it is empty or equals the folder path, in
	 * which case it is derived from the folder path. Document-URI paths are written through the
	 * storage framework, writable plain paths directly, and others fall back to the storage base
	 * folder; returns false when a download fails.
	 */
	protected boolean pullSongFile(Context context, Song oldClientSong, int pdfSourceId, Song oldServerSong, int pdfDestId, String serverPath, ChooserFile serverPathHandle) throws FileNotFoundException {
		Song serverSong = resolveCopy(oldServerSong, remoteCopies);
		PdfHandle oldServerEntry = findFileById(oldServerSong, pdfDestId);
		Song clientSong = resolveCopy(oldClientSong, localCopies);
		PdfHandle clientEntry = findFileById(clientSong, pdfSourceId);

		// check to see if we've already received this one
		String savedPath = sentPaths.get(oldServerEntry.getFilePath());
		// A file already downloaded in this run is only relinked, keyed by the folder path.
		if(savedPath != null && savedPath.length() > 0) {
			PdfHandle serverEntry = findFileById(getOrCreateCopy(clientSong, localCopies), pdfSourceId);
			if(!savedPath.equals(serverEntry.getFilePath())) {
				serverEntry.setFilePath(savedPath);
				localDb.updateFilePath(serverEntry);
			}

			return true;
		}

		String clientPath = clientEntry.getFilePath();
		if(clientPath.equals(oldServerEntry.getFilePath()) || clientEntry.getFilePath().length() == 0)
			clientPath = resolvePathFor(serverSong, oldServerEntry.getFilePath(), false);

		boolean usesDocumentAccess;
		// For a document URI, writability is tested by opening and closing an output stream; when
		// that works the download goes to the URI directly, otherwise the fallback branch below
		// handles it.
		if(SafFileUtils.isSafPath(clientPath)) {
			clientSong = getOrCreateCopy(clientSong, localCopies);
			clientEntry = findFileById(clientSong, pdfSourceId);
			if(!clientPath.equals(clientEntry.getFilePath())) {
				clientEntry.setFilePath(clientPath);
				localDb.updateFilePath(clientEntry);
			}

			sentPaths.put(oldServerEntry.getFilePath(), clientPath);

			if(closeIfOpened(SafFileUtils.openOutputStreamWrapped(context, clientPath, storageHelper))) {
				if(!fileSystem.downloadFile(context, serverPathHandle, clientPath)) {
					progress.onMessage(context.getString(StringResourceIds.err_transfer_files, serverPath));
					return false;
				}

				return true;
			}

			usesDocumentAccess = true;
		} else
			usesDocumentAccess = false;

		// Parent folders are created first so the writability test and the download can succeed
		// for new paths.
		File clientPathHandle = new File(clientPath);
		File parent = clientPathHandle.getParentFile();
		if(parent != null)
			parent.mkdirs();

		// Writable plain paths download straight to clientPath; document URIs that failed the
		// probe and unwritable plain paths take the fallback.
		if(!usesDocumentAccess && FileUtils.isWritable(clientPathHandle)) {
			PdfHandle serverEntry = findFileById(getOrCreateCopy(clientSong, localCopies), pdfSourceId);
			if(!clientPath.equals(serverEntry.getFilePath())) {
				serverEntry.setFilePath(clientPath);
				localDb.updateFilePath(serverEntry);
			}

			sentPaths.put(oldServerEntry.getFilePath(), clientPath);

			if(!fileSystem.downloadFile(context, serverPathHandle, clientPath)) {
				progress.onMessage(context.getString(StringResourceIds.err_transfer_files, serverPath));
				return false;
			}

			// After the download the file's time is set to the device entry's recorded modified
			// time, unless the run was cancelled meanwhile.
			if(!cancelled)
				clientPathHandle.setLastModified(serverEntry.getLastModified());
		} else {
			// Fallback: the target is the entry's existing path, unless that file can't be
			// written, in which case it moves under the storage base folder. Example: base
			// '/sdcard/Sheets', subfolders on, title 'Blue' and file 'a.pdf' give
			// '/sdcard/Sheets/' plus the sanitized title plus '/a.pdf'.
			String targetPath = clientEntry.getFilePath();
			File clientFile = clientEntry.getFile();
			if(!FileUtils.isWritable(clientFile)) {
				// fall back to the storage directory
				if(StorageSettings.createSubdirs)
					targetPath = StorageSettings.storageBaseDir + "/" + FileUtils.sanitizeFileName(clientSong.title) + "/" + getFileName(clientFile.getPath());
				else
					targetPath = StorageSettings.storageBaseDir + "/" + getFileName(clientFile.getPath());

				File targetParent = new File(targetPath).getParentFile();
				if(targetParent != null)
					targetParent.mkdirs();

				clientEntry = findFileById(getOrCreateCopy(clientSong, localCopies), pdfSourceId);
				clientEntry.setFilePath(targetPath);
				localDb.updateFilePath(clientEntry);
			}

			sentPaths.put(oldServerEntry.getFilePath(), targetPath);

			if(!fileSystem.downloadFile(context, serverPathHandle, targetPath)) {
				progress.onMessage(context.getString(StringResourceIds.err_transfer_files, serverPath));
				return false;
			}

			if(!cancelled)
				new File(targetPath).setLastModified(clientEntry.getLastModified());
		}

		return true;
	}

	/**
	 * Annotation counterpart of compareFile using date-modified values and pushPlainFile or
	 * pullPlainFile. Missing entries aren't short-circuited, choice 3 returns -1 without dropping
	 * the song's working copies, and every path that doesn't return early ends in 1.
	 */
	@Override
	protected int compareAudioFile(Context context, Song oldClientSong, Song oldServerSong, SetlistItem clientEntry, SetlistItem serverEntry) {
		int mergeChoice = options.mergeBehavior;
		boolean mergeMostRecent = mergeChoice == 5 ||
				(mergeChoice < 4 && clientEntry.getDateModified() < serverEntry.getDateModified());

		Integer conflictChoice = conflictChoices.get(clientEntry.getFilePath());
		if(conflictChoice != null) {
			if(conflictChoice == 1) {
				if(interactive) {
					// before we change the server copy, we need to create a copy of it
					if(pushPlainFile(contextRef.get(), oldClientSong, clientEntry.getEntryId(), oldServerSong, serverEntry.getEntryId()) == false)
						return -1;
				}

				return 1;
			} else if(conflictChoice == 2) {
				if(isMergeMode()) {
					// first we need to update the merged song with the remote file's info
					clientEntry.setDateModified(serverEntry.getDateModified());
					ChooserFile serverPathHandle = fileSystem.getFileByPath(serverEntry.getFilePath());
					try {
						if(pullPlainFile(contextRef.get(), oldClientSong, clientEntry.getEntryId(), oldServerSong, serverEntry.getEntryId(), serverEntry.getFilePath(), serverPathHandle) == false)
							return -1;
					} catch(FileNotFoundException e) {
                        return -1;
					}
					return 1;
				} else
					return 1;
			} else if(conflictChoice == 3) {
				return -1;
			} else if(conflictChoice == 4) {
				cancelled = true;
				return -1;
			} else if(conflictChoice == 5) {
				return 0;
			}
		}

		FileRecord fileRecord;
		long remoteSize;
		// The remote size is looked up, or computed by hashing, only when the device entry isn't
		// missing; otherwise it is 0.
		if(!clientEntry.isMissing()) {
			fileRecord = fileRecords.get(serverEntry.getFilePath());
			if(fileRecord == null) {
				//create the missing file record
				try {
					computeHash(serverEntry.getFilePath(), fileSystem.getFileByPath(serverEntry.getFilePath()), null);
				} catch(IOException | DbxException e) {
				}

				fileRecord = fileRecords.get(serverEntry.getFilePath());
			}

			remoteSize = fileRecord != null ? fileRecord.size : 0;
		} else
			remoteSize = 0;

		long localSize = 0;
		try {
			localSize = clientEntry.getFile().length();
		} catch(Exception e) {
		}

		// test for the case where no files have been loaded
		if(localSize == 0 && remoteSize == 0) {
			conflictChoices.put(clientEntry.getFilePath(), 5);
			return 0;
		}

		// test to see if the versions on the local and server are up to date
		if(localSize == remoteSize && hashMatches(clientEntry.getFilePath(), serverEntry.getFilePath())) {
			conflictChoices.put(clientEntry.getFilePath(), 5);
			return 0;
		} else if(localSize == remoteSize) {
			fileRecord = fileRecords.get(serverEntry.getFilePath());
			if(fileRecord != null && (remoteSize != fileRecord.size || fileRecord.modified != serverEntry.getDateModified())) {
				// save off the recorded file info
				remoteSize = fileRecord.size;
				remoteDb.saveAudioStats(serverEntry, remoteSize, fileRecord.modified);
				if(options.mergeBehavior < 4)
					mergeMostRecent = clientEntry.getDateModified() < serverEntry.getDateModified();
			}
		}

		progress.onMessage(String.format(mergingTitleFormat, clientEntry.getFileName()));
		// Same prompt handling as compareFile; the stored choice lets later songs sharing this
		// annotation file reuse the answer.
		if(interactive) {
			promptAudioConflict(context, songLabel + oldClientSong.title, clientEntry, localSize, serverEntry, remoteSize);

			conflictChoices.put(clientEntry.getFilePath(), userChoice);

			if(userChoice == 1) {
				if(interactive) {
					// before we change the server copy, we need to create a copy of it
					if(pushPlainFile(contextRef.get(), oldClientSong, clientEntry.getEntryId(), oldServerSong, serverEntry.getEntryId()) == false)
						return -1;
				}

				return 1;
			} else if(userChoice == 2) {
				if(isMergeMode()) {
					// first we need to update the merged song with the remote file's info
					clientEntry.setDateModified(serverEntry.getDateModified());
					ChooserFile serverPathHandle = fileSystem.getFileByPath(serverEntry.getFilePath());
					try {
						if(pullPlainFile(contextRef.get(), oldClientSong, clientEntry.getEntryId(), oldServerSong, serverEntry.getEntryId(), serverEntry.getFilePath(), serverPathHandle) == false)
							return -1;
					} catch(FileNotFoundException e) {
                        return -1;
					}
					return 1;
				} else
					return 1;
			} else if(userChoice == 3) {
				return -1;
			} else {
				this.cancelled = true;
				return -1;
			}
		} else {
			// automatically overwrite
			if(mergeMostRecent) {
				// first we need to update the merged song with the remote file's info
				conflictChoices.put(clientEntry.getFilePath(), 2);
				if(isMergeMode()) {
					clientEntry.setDateModified(serverEntry.getDateModified());
					ChooserFile serverPathHandle = fileSystem.getFileByPath(serverEntry.getFilePath());
					try {
						if(pullPlainFile(contextRef.get(), oldClientSong, clientEntry.getEntryId(), oldServerSong, serverEntry.getEntryId(), serverEntry.getFilePath(), serverPathHandle) == false)
							return -1;
					} catch(FileNotFoundException e) {
                        return -1;
					}
				}
			} else {
				conflictChoices.put(clientEntry.getFilePath(), 1);
				if(interactive) {
					serverEntry.setDateModified(clientEntry.getDateModified());
					if(pushPlainFile(contextRef.get(), oldClientSong, clientEntry.getEntryId(), oldServerSong, serverEntry.getEntryId()) == false)
						return -1;
				}
			}
		}

		return 1;
	}

	/**
	 * Handles folder-side song files with no device counterpart. Entries pair by display name, or
	 * as two missing entries, and donePdf lets each device entry pair once. For an unmatched
	 * folder file the user, presetChoice or mergeBehavior decides: keeping it in merge mode adds a
	 * copy to the device song and downloads it if needed, dropping it in interactive runs queues
	 * index j in removeMissingPdfs.
	 */
	@Override
	protected void handleRemovedFiles(Context context, Song oldClientSong, Song oldServerSong,
			int oldClientPdfCount, int oldServerPdfCount, IntList removeMissingPdfs) {
		SparseBooleanArray donePdf = new SparseBooleanArray();
		
		for(int j = 0; j < oldServerPdfCount; ++j) {
			if(cancelled)
				return;
			
			PdfHandle oldServerEntry = oldServerSong.songs.get(j);
			String serverName = displayFileName(oldServerEntry);
			
			boolean found = false;
			for(int k = 0; k < oldClientPdfCount; ++k) {
				if(cancelled)
					return;
				
				PdfHandle clientEntry = oldClientSong.songs.get(k);
				// Example: two folder entries named 'a.pdf' and one device entry 'a.pdf' pair only
				// the first; the second stays unmatched.
				if((oldServerEntry.isMissing() && clientEntry.isMissing() || serverName.equals(clientEntry.getFileName())) && !donePdf.get(k)) {
					// found this one
					donePdf.put(k, true);
					found = true;
					break;
				}
			}
			
			if(!found) {
				// Behavior 5 keeps folder files by default; without a prompt, behaviors below 4
				// keep them only when the device song is older than the folder song.
				boolean keepServerFile = options.mergeBehavior == 5;
				
				progress.onMessage(String.format(mergingTitleFormat, serverName));
				if(interactive) {
               		if(presetChoice < 0) {
						promptUser(context, songLabel + oldClientSong.title, context.getString(StringResourceIds.delete_data, oldServerEntry.getFilePath()), 
							context.getString(StringResourceIds.add_data, oldServerEntry.getFilePath()));
					} else
						userChoice = presetChoice;
                    
               		// Choice 1 drops the file, 2 keeps it, 3 drops the song's working copies and
               		// stops, anything else cancels the sync.
               		if(userChoice == 1) {
               			keepServerFile = false;
               		} else if(userChoice == 2) {
               			keepServerFile = true;
               		} else if(userChoice == 3) {
               			localCopies.remove(oldClientSong.index);
						remoteCopies.remove(oldServerSong.index);
               			return;
               		} else {
               			this.cancelled = true;
               			return;
               		}
				} else {
					if(options.mergeBehavior < 4)
						keepServerFile = oldClientSong.modifiedTime < oldServerSong.modifiedTime;
				}

				if(keepServerFile && isMergeMode()) {
					Song clientSong = getOrCreateCopy(oldClientSong, localCopies);
					PdfHandle copyEntry = new PdfHandle(oldServerEntry);
					clientSong.addSong(copyEntry, true);
					assignFileId(clientSong, copyEntry);

					// The download is skipped when the local file already exists with the recorded
					// size and modified time; a missing remote file is ignored here.
					if(!copyEntry.isMissing()) {
						File copyFile = copyEntry.getFile();
						if(!copyFile.exists() || copyFile.length() != copyEntry.getFileSize() || copyFile.lastModified() != copyEntry.getLastModified()) {
							ChooserFile serverPathHandle = fileSystem.getFileByPath(oldServerEntry.getFilePath());
							try {
								if(pullSongFile(contextRef.get(), oldClientSong, copyEntry.getCurrentPage(), oldServerSong, oldServerEntry.getCurrentPage(), oldServerEntry.getFilePath(), serverPathHandle) == false)
									return;
							} catch(FileNotFoundException e) {
							}
						}
					}
				} else if(!keepServerFile && interactive)
					removeMissingPdfs.add(j);
			}
		}		
	}

    /**
     * Compares the murmur3 hash of the local file with the folder file's hash; false when the
     * local file doesn't exist or any step throws.
     */
    protected boolean hashMatches(String localPath, String remotePath) {
        File f = new File(localPath);
        if(!f.exists())
            return false;

        try {
            int clientHash = Files.asByteSource(f).hash(Hashing.murmur3_32_fixed(-980477317)).asInt();

            FileRecord oldRecord = fileRecords.get(remotePath);
            // With cached hashes the stored hash is trusted only while its time equals the remote
            // file's; otherwise the remote file is read and hashed, which also creates or
            // refreshes the record. Without cached hashes only the stored hash is consulted and
            // the remote file is never read.
            if(useCachedHashes) {
                ChooserFile rfh = fileSystem.getFileByPath(remotePath);
                if (oldRecord != null && oldRecord.modified == rfh.lastModified())
                    return clientHash == oldRecord.hash;

                int remoteHash = computeHash(remotePath, rfh, oldRecord);
                return clientHash == remoteHash;
            } else {
                if(clientHash == oldRecord.hash)
                    return true;
            }
        } catch(Exception e) {
        }

        return false;
    }

	/**
	 * Annotation counterpart of pushSongFile: the same reuse check through renamedPaths, target
	 * from buildTargetPath, upload into the parent folder and record refresh, using the audio
	 * lookup and update methods.
	 */
	protected boolean pushPlainFile(Context context, Song oldClientSong, int plainSourceId, Song oldServerSong, int plainDestId) {
		Song clientSong = resolveCopy(oldServerSong, remoteCopies);
		SetlistItem oldServerEntry = findAudioById(oldServerSong, plainDestId);
		Song serverSong = resolveCopy(oldClientSong, localCopies);
		SetlistItem clientEntry = findAudioById(serverSong, plainSourceId);

		// check to see if we've already sent this one
		String savedPath = renamedPaths.get(clientEntry.getFilePath());

		if(savedPath != null && savedPath.length() > 0) {
			// connect it to the renamed, uploaded file
			SetlistItem serverEntry = findAudioById(getOrCreateCopy(clientSong, remoteCopies), plainDestId);
			if(!savedPath.equals(serverEntry.getFilePath())) {
				serverEntry.setFilePath(savedPath);
				remoteDb.updateAudioFilePath(serverEntry);
			}

			return true;
		}
		
		String clientPath = clientEntry.getFilePath();
		String relPathSrc;

		relPathSrc = buildTargetPath(serverSong, clientPath, getFileName(clientPath), null);

		oldServerEntry = findAudioById(getOrCreateCopy(clientSong, remoteCopies), plainDestId);
		if(!relPathSrc.equals(oldServerEntry.getFilePath())) {
			oldServerEntry.setFilePath(relPathSrc);
			remoteDb.updateAudioFilePath(oldServerEntry);
		}

		renamedPaths.put(oldServerEntry.getFilePath(), relPathSrc);

		String targetFolderName = FileUtils.getParentPath(relPathSrc);
		ChooserFile targetFolder = fileSystem.resolvePath(targetFolderName);
		if(fileSystem.uploadFile(context, clientEntry.getFile(), oldServerEntry.getFileName(), targetFolder) == false) {
			// it could be a local or remote error, let's try to display something
			String errorMessage = fileSystem.getLastError();
			if(errorMessage.length() > 0)
				progress.onMessage(errorMessage);

			progress.onMessage(context.getString(StringResourceIds.err_transfer_files, oldServerEntry.getFilePath()));
			return false;
		}

		FileRecord rec = fileRecords.get(oldServerEntry.getFilePath());
		if(rec == null) {
			rec = new FileRecord();
			fileRecords.put(oldServerEntry.getFilePath(), rec);
		}

		try {
			rec.hash = Files.asByteSource(clientEntry.getFile()).hash(Hashing.murmur3_32_fixed(-980477317)).asInt();
			ChooserFile remoteFile = fileSystem.getFileByPath(oldServerEntry.getFilePath());
			rec.modified = remoteFile.lastModified();
			rec.size = remoteFile.length();
			this.hashesChanged = true;
		} catch(Exception e) {
		}

		return true;
	}

	/**
	 * Any error ends the run: cancelled stops further stages, a non-empty message goes to the
	 * progress log, and the activity is told to finish if it still exists.
	 */
	@Override
	protected void showError(String message) {
		this.cancelled = true;
		if(message != null && message.length() > 0)
			progress.onMessage(message);

		SyncToFolderActivity act = activityRef.get();
		if(act != null)
			act.finishSync();
	}

	@Override
	protected String resolveLocalPath(Song song, String filePath) {
		// a remote path outside the synced folder lands in the local storage folder
		String localPath = super.resolveLocalPath(song, filePath);
		// Example: storageDir '/sdcard/S', subfolders off, and a base-class result '/other/a.pdf'
		// give '/sdcard/S/a.pdf'; results already under storageDir pass through.
		if(localPath.startsWith(StorageSettings.storageDir))
			return localPath;
		return StorageSettings.storageDir + (StorageSettings.createSubdirs ? "/" + FileUtils.sanitizeFileName(song.title) : "") + "/" + getFileName(filePath);
	}

	/**
	 * Annotation counterpart of pullSongFile with two differences: the local path is always
	 * derived from the folder path, and for a writable document URI the download result is
	 * returned directly.
	 */
	protected boolean pullPlainFile(Context context, Song oldClientSong, int plainSourceId, Song oldServerSong, int plainDestId,
			String serverPath, ChooserFile serverPathHandle) throws FileNotFoundException {
		Song serverSong = resolveCopy(oldServerSong, remoteCopies);
		SetlistItem oldServerEntry = findAudioById(oldServerSong, plainDestId);
		Song clientSong = resolveCopy(oldClientSong, localCopies);
		SetlistItem clientEntry = findAudioById(clientSong, plainSourceId);

		// check to see if we've already received this one
		String savedPath = sentPaths.get(oldServerEntry.getFilePath());
		if(savedPath != null && savedPath.length() > 0) {
			SetlistItem serverEntry = findAudioById(getOrCreateCopy(clientSong, localCopies), plainSourceId);
			if(!savedPath.equals(serverEntry.getFilePath())) {
				serverEntry.setFilePath(savedPath);
				localDb.updateAudioFilePath(serverEntry);
			}

			return true;
		}

		String clientPath = resolvePathFor(serverSong, oldServerEntry.getFilePath(), false);

		boolean usesDocumentAccess;
		if(SafFileUtils.isSafPath(clientPath)) {
			clientSong = getOrCreateCopy(clientSong, localCopies);
			clientEntry = findAudioById(clientSong, plainSourceId);
			if(!clientPath.equals(clientEntry.getFilePath())) {
				clientEntry.setFilePath(clientPath);
				localDb.updateAudioFilePath(clientEntry);
			}

			sentPaths.put(oldServerEntry.getFilePath(), clientPath);

			if(closeIfOpened(SafFileUtils.openOutputStreamWrapped(context, clientPath, storageHelper)))
				return fileSystem.downloadFile(context, serverPathHandle, clientPath);

			usesDocumentAccess = true;
		} else
			usesDocumentAccess = false;

		File clientPathHandle = new File(clientPath);
		File parent = clientPathHandle.getParentFile();
		if(parent != null)
			parent.mkdirs();

		if(!usesDocumentAccess && FileUtils.isWritable(clientPathHandle)) {
			SetlistItem serverEntry = findAudioById(getOrCreateCopy(clientSong, localCopies), plainSourceId);
			if(!clientPath.equals(serverEntry.getFilePath())) {
				serverEntry.setFilePath(clientPath);
				localDb.updateAudioFilePath(serverEntry);
			}

			sentPaths.put(oldServerEntry.getFilePath(), clientPath);

			if(!fileSystem.downloadFile(context, serverPathHandle, clientPath)) {
				progress.onMessage(context.getString(StringResourceIds.err_transfer_files, serverPath));
				return false;
			}

			if(!cancelled)
				clientPathHandle.setLastModified(serverEntry.getDateModified());
		} else {
			// Same fallback into the storage base folder as pullSongFile when the entry's file
			// can't be written.
			String targetPath = clientEntry.getFilePath();
			File clientFile = clientEntry.getFile();
			if(!FileUtils.isWritable(clientFile)) {
				// fall back to the storage directory
				if(StorageSettings.createSubdirs)
					targetPath = StorageSettings.storageBaseDir + "/" + FileUtils.sanitizeFileName(clientSong.title) + "/" + getFileName(clientFile.getPath());
				else
					targetPath = StorageSettings.storageBaseDir + "/" + getFileName(clientFile.getPath());

				File targetParent = new File(targetPath).getParentFile();
				if(targetParent != null)
					targetParent.mkdirs();

				clientEntry = findAudioById(getOrCreateCopy(clientSong, localCopies), plainSourceId);
				clientEntry.setFilePath(targetPath);
				localDb.updateAudioFilePath(clientEntry);
			}

			sentPaths.put(oldServerEntry.getFilePath(), targetPath);

			if(!fileSystem.downloadFile(context, serverPathHandle, targetPath)) {
				progress.onMessage(context.getString(StringResourceIds.err_transfer_files, serverPath));
				return false;
			}

			if(!cancelled)
				new File(targetPath).setLastModified(clientEntry.getDateModified());
		}

		return true;
	}

	/**
	 * A matched pair is settled by uploading the device file, which only relinks if the file was
	 * already uploaded.
	 */
	@Override
	protected void onFileMatched(Song oldClientSong, Song oldServerSong, PdfHandle clientEntry, PdfHandle serverEntry) {
		pushSongFile(contextRef.get(), oldClientSong, clientEntry.getCurrentPage(), oldServerSong, serverEntry.getCurrentPage());
	}

	/**
	 * Annotation counterpart of onFileMatched.
	 */
	@Override
	protected void onAudioMatched(Song oldClientSong, Song oldServerSong, SetlistItem clientEntry, SetlistItem serverEntry) {
		pushPlainFile(contextRef.get(), oldClientSong, clientEntry.getEntryId(), oldServerSong, serverEntry.getEntryId());
	}
	
	/**
	 * For each old song file: with mergePlain in merge mode the entry is copied into newSong's
	 * working copy and downloaded when the local file is absent or differs in size or time; with
	 * mergePlain false in interactive runs its index is queued for removal. A failed download ends
	 * the loop.
	 */
	@Override
	protected void copyMissingFiles(Song newSong, Song oldSong, int oldPdfCount, IntList removeMissingPdfs, boolean mergePlain) {
		for(int j = 0; j < oldPdfCount; ++j) {
			if(cancelled)
				break;
			
			PdfHandle oldEntry = oldSong.songs.get(j);
			progress.onMessage(String.format(mergingTitleFormat, getFileName(oldEntry.getFilePath())));
			
			if(mergePlain && isMergeMode()) {
				Song clientSong = getOrCreateCopy(newSong, localCopies);
				PdfHandle copyEntry = new PdfHandle(oldEntry);
				clientSong.addSong(copyEntry, true);
				assignFileId(clientSong, copyEntry);

				if(!copyEntry.isMissing()) {
					File copyFile = copyEntry.getFile();
					if(!copyFile.exists() || copyFile.length() != copyEntry.getFileSize() || copyFile.lastModified() != copyEntry.getLastModified()) {
						ChooserFile serverPathHandle = fileSystem.getFileByPath(oldEntry.getFilePath());
							try {
								if(pullSongFile(contextRef.get(), newSong, copyEntry.getCurrentPage(), oldSong, oldEntry.getCurrentPage(), oldEntry.getFilePath(), serverPathHandle) == false)
									return;
							} catch(FileNotFoundException e) {
							}
					}
				}
			} else if(!mergePlain && interactive)
				removeMissingPdfs.add(j);
		}
	}

	/**
	 * Annotation counterpart of handleRemovedFiles: pairing is by name only, choice 3 stops
	 * without dropping working copies, and kept entries are downloaded without a missing-entry
	 * check.
	 */
	@Override
	protected void handleRemovedAudio(Context context, Song oldClientSong, Song oldServerSong,
			int oldClientPlainCount, int oldServerPlainCount, IntList removeMissingPlainEntries) {
		SparseBooleanArray donePlain = new SparseBooleanArray();
		for(int j = 0; j < oldServerPlainCount; ++j) {
			if(cancelled)
				return;
			
			SetlistItem oldServerEntry = oldServerSong.annotations.get(j);
			String serverName = displayAudioName(oldServerEntry);
			
			boolean found = false;
			for(int k = 0; k < oldClientPlainCount; ++k) {
				if(cancelled)
					return;
				
				SetlistItem clientEntry = oldClientSong.annotations.get(k);
				if(serverName.equals(clientEntry.getFileName()) && !donePlain.get(k)) {
					// found this one
					donePlain.put(k, true);
					found = true;
					break;
				}
			}
			
			if(!found) {
				progress.onMessage(String.format(mergingTitleFormat, serverName));

				boolean keepServerFile = options.mergeBehavior == 5;
				
				// prompt user 
				if(interactive) {
              		if(presetChoice < 0) {
						promptUser(context, songLabel + oldClientSong.title, context.getString(StringResourceIds.delete_data, oldServerEntry.getFilePath()), 
								context.getString(StringResourceIds.add_data, oldServerEntry.getFilePath()));
					} else
						userChoice = presetChoice;
                    
               		if(userChoice == 1) {
               			keepServerFile = false;
               		} else if(userChoice == 2) {
               			keepServerFile = true;
               		} else if(userChoice == 3) {
						return;
               		} else {
               			this.cancelled = true;
               			return;
               		}
				} else {
					if(options.mergeBehavior < 4)
						keepServerFile = oldClientSong.modifiedTime < oldServerSong.modifiedTime;
				}
				
				if(keepServerFile && isMergeMode()) {
					// copy file
					Song clientSong = getOrCreateCopy(oldClientSong, localCopies);
					SetlistItem copyEntry = new SetlistItem(oldServerEntry);
					clientSong.annotations.add(copyEntry);
					assignAudioId(clientSong, copyEntry);

					File copyFile = copyEntry.getFile();
					if(!copyFile.exists() || copyFile.length() != copyEntry.getFileSize() || copyFile.lastModified() != copyEntry.getDateModified()) {
						ChooserFile serverPathHandle = fileSystem.getFileByPath(oldServerEntry.getFilePath());
						try {
							if(pullPlainFile(contextRef.get(), oldClientSong, copyEntry.getEntryId(), oldServerSong, oldServerEntry.getEntryId(), oldServerEntry.getFilePath(), serverPathHandle) == false)
								return;
						} catch(FileNotFoundException e) {
						}
					}
				} else if(!keepServerFile && interactive)
					removeMissingPlainEntries.add(j);
			}
		}		
	}

	// hashes the remote file and stores the result in its file record
	int computeHash(String path, ChooserFile remoteFile, FileRecord record) throws IOException, DbxException {
		// Returns 0 with no record change when remoteFile is null. A record passed in is updated
		// in place but not put into the map; a null record becomes a new one stored under path.
		// Reading stops after the reported length; an IOException propagates, while other errors
		// are swallowed and the returned hash may be 0.
		boolean isNewRecord = false;
		if(remoteFile == null)
			return 0;

		int hash;
		try(InputStream stream = fileSystem.openInputStream(remoteFile)) {
			Hasher digest = Hashing.murmur3_32_fixed(-980477317).newHasher();
			hash = 0;
			try {
				ByteStreams.copy(ByteStreams.limit(stream, (int) remoteFile.length()), Funnels.asOutputStream(digest));
				hash = digest.hash().asInt();
				if(record == null) {
					record = new FileRecord();
					isNewRecord = true;
				}

				record.hash = hash;
				record.modified = remoteFile.lastModified();
				record.size = remoteFile.length();
				if(isNewRecord)
					fileRecords.put(path, record);

				this.hashesChanged = true;
			} catch(IOException e) {
				throw e;
			} catch(Throwable ignored) {
			}
		}

		return hash;
	}

	/**
	 * Same as showError but logs up to two messages, skipping null or empty ones; callers pass the
	 * provider's last error and a description.
	 */
	@Override
	protected void reportError(String firstMessage, String secondMessage) {
		this.cancelled = true;
		if(firstMessage != null && firstMessage.length() > 0)
			progress.onMessage(firstMessage);

		if(secondMessage != null && secondMessage.length() > 0)
			progress.onMessage(secondMessage);

		SyncToFolderActivity act = activityRef.get();
		if(act != null)
			act.finishSync();
	}

	/**
	 * Downloads the folder's hash file into the cache folder and reads it as repeated four-line
	 * records. Entries already in fileRecords are kept, unparsable numbers become 0, and a
	 * trailing record of fewer than four lines is dropped. A failed download reports the error and
	 * sets cancelled through showError.
	 */
	void loadHashFile(ChooserFile hashFile) throws IOException {
		Activity act = activityRef.get();
		if(act == null) {
			this.cancelled = true;
			return;
		}

		if(!fileSystem.downloadToTempFile(act, hashFile)) {
			showError(act.getString(StringResourceIds.err_transfer_files, hashFile.getAbsolutePath()));
			return;
		}

		// The local copy is read from the cache folder under the remote file's name.
		String localPath = FileUtils.getCacheDirPath(act) + "/" + hashFile.getName();
		File localFile = new File(localPath);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(localFile)));
		// each record is stored as four lines: path, hash, modified date and size
		while(true) {
			String path = reader.readLine();
			if(path == null)
				break;

			String hash = reader.readLine();
			String modified = reader.readLine();
			String size = reader.readLine();
			if(hash == null || modified == null || size == null)
				break;

			// Records computed earlier in this run take precedence over the file's values.
			if(fileRecords.get(path) == null) {
				FileRecord rec = new FileRecord();
				rec.hash = AppUtils.parseIntOrDefault(hash, 0);
				rec.modified = AppUtils.parseLongOrDefault(modified, 0L);
				rec.size = AppUtils.parseLongOrDefault(size, 0L);
				fileRecords.put(path, rec);
			}
		}

		reader.close();
	}

	/**
	 * Runs one sync against remotePath. When the folder has both a hash file and a non-empty
	 * database, the two-way merge runs; otherwise, after the user confirms, pushAllFiles uploads
	 * the device library. The merge reports through the activity: finishSync on cancel and
	 * showSyncSuccess when done.
	 */
	public void startSync(String remotePath, SyncSettings settings, CloudFileManager fileManager, boolean searchNew, boolean useCached) throws IOException {
		SyncToFolderActivity act = activityRef.get();
		if(act == null) {
			this.cancelled = true;
			return;
		}

		this.fileSystem = fileManager;
		options.copyFrom(settings);
		this.remoteFolder = remotePath;
		this.searchNewFiles = searchNew;
		this.useCachedHashes = useCached;
		reset();

		ChooserFile folderHandle = fileSystem.getFileByPath(remotePath);
		// A missing folder is an error unless the provider allows the root to be absent.
		if(folderHandle == null && !fileSystem.isRootOptional()) {
			showError(act.getString(StringResourceIds.cloud_folder_not_exist));
			return;
		}

		ChooserFile hashHandle = fileSystem.getChildFile(remotePath, "mobilesheets_hashcodes.txt");
		ChooserFile dbHandle = fileSystem.getChildFile(remotePath, "mobilesheets.db");
		if(hashHandle != null && dbHandle != null && dbHandle.length() != 0) {
			loadHashFile(hashHandle);
			if(cancelled) {
				act.finishSync();
				return;
			}

			this.localTempDb = this.dbPath = FileUtils.getCacheDirPath(act) + "/temp_mobilesheets.db";
			if(!fileSystem.downloadFile(act, dbHandle, this.localTempDb)) {
				showError(act.getString(StringResourceIds.err_transfer_files, dbHandle.getAbsolutePath()));
				return;
			}

			// In drive and OneDrive modes rootPath is made relative to the provider root. Example:
			// folder 'Sheets' directly under the root gives '/Sheets'; when the chosen folder is
			// the root itself rootPath is '/'.
			rootPath = remoteFolder;
			if(fileSystem.isDriveMode() || fileSystem.isOneDriveMode()) {
				ChooserFile rootHandle = fileSystem.getFileByPath(rootPath);
				String driveRoot;
				if(fileSystem.isDriveMode())
					driveRoot = fileSystem.getDriveHelper().getRootPath();
				else
					driveRoot = fileSystem.getOneDriveClient().getRootPath();

				if(!rootHandle.getAbsolutePath().equals(driveRoot)) {
					ChooserFile parent = rootHandle.getParentFile();
					String name = rootHandle.getName();
					for(; parent != null; parent = parent.getParentFile()) {
						if(parent.getAbsolutePath().equals(driveRoot)) {
							name = "/" + name;
							break;
						}

						name = parent.getName().concat("/").concat(name);
					}

					rootPath = name;
				} else
					rootPath = "/";
			}

			relativePaths = true;
			if(openDatabase(true, false) && !cancelled) {
				PrefsUtils.loadSettings(contextRef.get(), false);
				// Each stage below is followed by a cancel check, so a failure or user cancel ends
				// the run with finishSync.
				syncSongs();
				if(cancelled) {
					activityRef.get().finishSync();
					return;
				}

				progress.addProgress(progressStep);
				refreshSongIndexes();
				progress.addProgress(progressStep * 2);
				if(cancelled) {
					activityRef.get().finishSync();
					return;
				}

				if(options.syncGroups)
					syncLibraryMetadata();

				progress.addProgress(progressStep * 2);
				if(cancelled) {
					activityRef.get().finishSync();
					return;
				}

				removeStaleFiles();
				// Folder scanning runs only when requested and the device side is writable; any
				// exception there aborts with a merge-failed message.
				if(searchNewFiles && canWriteRight()) {
					progress.onMessage(contextRef.get().getString(StringResourceIds.searching_new_files));
					try {
						searchForNewFiles(remoteFolder);
					} catch(Exception e) {
						showError(act.getString(StringResourceIds.library_merge_failed));
						return;
					}
				}

				// The hash file is rewritten and uploaded only for interactive runs with record
				// changes; the database copy is likewise uploaded only in interactive runs.
				if(hashesChanged && interactive) {
					String hashFile = FileUtils.getCacheDirPath(act) + "/mobilesheets_hashcodes.txt";
					(new File(hashFile)).delete();
					FileWriter fw = new FileWriter(hashFile);
					for(Map.Entry<String, FileRecord> entry : fileRecords.entrySet()) {
						FileRecord rcd = entry.getValue();
						fw.write(entry.getKey()+"\n"+rcd.hash+"\n"+rcd.modified+"\n"+rcd.size+"\n");
					}

					fw.close();

					if(!fileSystem.uploadFile(act, new File(hashFile), "mobilesheets_hashcodes.txt", folderHandle)) {
						reportError(fileSystem.getLastError(), act.getString(StringResourceIds.err_transfer_files, hashFile));
						return;
					}
				}

				progress.addProgress(progressStep * 2);
				if(interactive && !fileSystem.uploadFile(act, new File(this.localTempDb), "mobilesheets.db", folderHandle)) {
					reportError(fileSystem.getLastError(), act.getString(StringResourceIds.err_transfer_files, this.localTempDb));
					return;
				}

				progress.addProgress(1);
				activityRef.get().showSyncSuccess();
				return;
			}

			act.finishSync();
			return;
		}

		// Reached when the folder has no library: the hash file or database is absent, or the
		// database is empty.
		promptCloudLibraryMissing();
		if(cancelled) {
			act.finishSync();
			return;
		}

		pushAllFiles(remotePath);
	}

	/**
	 * Walks the folder tree depth-first; each file that is neither of the two sync files nor
	 * already known through sentPaths or fileRecords is downloaded into the cache folder,
	 * imported, hashed, and added as a song copy to the folder database pointing at the remote
	 * path. Files that fail to download or import are only reported.
	 */
	void scanFolderForUpload(SyncToFolderActivity act, ChooserFile folder) throws Exception {
		boolean[] foldersOnly = {false};
		String cacheDir = FileUtils.getCacheDirPath(act);
		List<ChooserFile> files = fileSystem.listChildren(folder, foldersOnly);
		if(files == null)
			return;

		for(ChooserFile file : files) {
			if(file.isDirectory()) {
				scanFolderForUpload(act, file);
			} else {
				String name = file.getName();
				if(!name.equals("mobilesheets_hashcodes.txt") && !name.equals("mobilesheets.db")) {
					// The remote path is built from the folder's absolute path, the same form used
					// as fileRecords keys after uploads.
					String remotePath = folder.getAbsolutePath() + "/" + name;
					String sentPath = sentPaths.get(remotePath);
					FileRecord rec = fileRecords.get(remotePath);
					if(sentPath == null && rec == null) {
						String localPath = cacheDir + "/" + name;
						// The remote name becomes a local file name, so it must resolve inside the
						// cache folder; a name such as '../x' would not and is skipped.
						if(!isInsideFolder(new File(cacheDir), new File(localPath))) {
							progress.onMessage(act.getString(StringResourceIds.unable_open_file_transfer, remotePath));
							continue;
						}

						progress.onMessage(act.getString(StringResourceIds.read_bytes_file, file.length(), remotePath));
						if(!fileSystem.downloadFile(act, file, localPath)) {
							progress.onMessage(act.getString(StringResourceIds.unable_open_file_transfer, remotePath));
						} else if(folderScanner.importFile(new File(localPath), scanResult, null)) {
							FileRecord newRec = new FileRecord();
							newRec.modified = file.lastModified();
							newRec.size = file.length();
							newRec.hash = Files.asByteSource(new File(localPath)).hash(Hashing.murmur3_32_fixed(-980477317)).asInt();
							fileRecords.put(remotePath, newRec);
							this.hashesChanged = true;

							// the imported song is the last one added to the library
							ArrayList<Song> songs = localDb.songs;
							Song importedSong = songs.get(songs.size() - 1);
							Song newSong = new Song();
							newSong.copyFrom(importedSong);
							// Only the first file entry of the copy is repointed to the remote
							// path before the copy is saved.
							newSong.songs.get(0).setFilePath(remotePath);
							remoteDb.saveSong(toList(newSong.books), toList(newSong.artists), toList(newSong.genres),
									toList(newSong.sourceTypes), toList(newSong.composers), toList(newSong.customGroups),
									newSong.songs, newSong.annotations, newSong.pages, toList(newSong.keys),
									toList(newSong.signatures), toList(newSong.years), toList(newSong.collections), newSong);
							progress.onMessage(act.getString(StringResourceIds.msf_import_success, importedSong.title));
						}

						if(cancelled)
							return;
					}
				}
			}
		}
	}

	/**
	 * Turns an output stream into a yes/no writability probe: null means the target couldn't be
	 * opened; a close failure is ignored and still counts as opened.
	 */
	private static boolean closeIfOpened(Closeable stream) {
		if(stream == null)
			return false;
		try {
			stream.close();
		} catch(IOException ignored) {
		}
		return true;
	}

	/**
	 * Compares canonical paths, which resolves '..' and links; the separator is appended so a
	 * sibling like '/cache2/a' doesn't pass as inside '/cache'.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Routes the base class's path resolution through buildRelativePath.
	 */
	@Override
	protected String resolvePath(Song song, String clientPath) {
		return resolvePathFor(song, clientPath, false);
	}

	/**
	 * forTesting true passes clientPath through unchanged; false first converts it to a
	 * root-relative path with buildRelativePath before the base class resolves it.
	 */
	protected String resolvePathFor(Song song, String clientPath, boolean forTesting) {
		String properPath = forTesting ? clientPath : buildRelativePath(clientPath);
		return super.resolvePath(song, properPath);
	}

	/**
	 * Builds the folder path for a file: the base local resolution is kept when it lies under
	 * rootPath, otherwise the file goes under rootPath, inside a sanitized song-title subfolder
	 * when enabled. Example: rootPath '/Sheets', subfolders off, name 'a.pdf' gives
	 * '/Sheets/a.pdf'. relativePath[0], when given, receives this path before normalizePath turns
	 * it into the provider path that is returned.
	 */
	protected String buildTargetPath(Song song, String filePath, String fileName, String[] relativePath) {
        String targetPath = super.resolveLocalPath(song, filePath);
        if(targetPath.startsWith(rootPath) == false) {
            if (StorageSettings.createSubdirs)
                targetPath = rootPath + "/" + FileUtils.sanitizeFileName(song.title) + "/" + fileName;
            else
                targetPath = rootPath + "/" + fileName;
        }

        if(relativePath != null && relativePath.length > 0)
        	relativePath[0] = targetPath;

		return normalizePath(targetPath);
	}
}
