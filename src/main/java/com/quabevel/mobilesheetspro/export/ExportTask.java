/*
 * Runs an export of songs' files as a background task behind a cancellable progress dialog. It
 * writes either one merged PDF or one file per page source, to a plain folder or through one of
 * three exporters picked by localMode, externalMode or cloudMode. onPreExecute resets the shared
 * result text and picks the starting path. doInBackground renders or copies each handle and any
 * audio files. onPostExecute hands a merged file to the active exporter or shows the collected
 * result lines in a dialog. The cancelled flag is set by the dialog's cancel callback and read by
 * the loop and by PdfExporter.
 */
package com.quabevel.mobilesheetspro.export;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.dialogs.ExportOptionsDialog;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;

import java.io.File;
import java.util.ArrayList;

class ExportTask extends BackgroundTask<Void, Double, Boolean> {
	final ExportManager exporter;
	final PdfExporter.ExportOptions options;
	final ExportOptionsDialog.ExportSettings request;
	/**
	 * Raw list that doInBackground casts to ArrayList<Song>, so every element must be a Song.
	 */
	final ArrayList items;
	/**
	 * Set on the UI thread by the progress dialog's cancel callback, and read by the worker loop
	 * and through the supplier given to PdfExporter.
	 */
	boolean cancelled = false;
	ProgressDialog progressDialog;
	/**
	 * Name of the active destination, filled into progress messages; it stays null in plain mode,
	 * where onProgressUpdate sets no message.
	 */
	String targetLabel;
	String progressFormat;
	/**
	 * Output path of the file being written; null means each handle goes to request.path plus its
	 * own file name.
	 */
	String currentPath;

	ExportTask(ExportManager exporter, PdfExporter.ExportOptions options, ExportOptionsDialog.ExportSettings request, ArrayList items) {
		this.exporter = exporter;
		this.options = options;
		this.request = request;
		this.items = items;
	}

	/**
	 * Lets progress relays outside this class publish through the protected publishProgress;
	 * onProgressUpdate treats the value as a fraction from 0 to 1.
	 */
	static void reportProgress(ExportTask task, double progress) {
		task.publishProgress(progress);
	}

	@Override
	protected void onPreExecute() {
		// Result lines from any earlier run are dropped; each outcome line of this run is appended
		// here and shown by onPostExecute.
		exporter.pathBuilder = new StringBuilder();
		// Format taking a name, a whole percent and targetLabel, in the order onProgressUpdate
		// supplies them.
		progressFormat = exporter.activity.getString(StringResourceIds.cloud_transfer_pct);
		// Indeterminate and cancelable. Cancelling stops the active exporter and flags the loop,
		// but cancel(false) does not interrupt the worker thread, so the loop ends at its next
		// cancelled check.
		progressDialog = ProgressDialog.show(exporter.activity,
				exporter.activity.getString(StringResourceIds.exporting_title),
				exporter.activity.getString(StringResourceIds.exporting_msg),
				true,
				true,
				dialog -> {
					cancelled = true;

					if (exporter.localMode) {
						exporter.localExporter.cancel();
					}

					if (exporter.externalMode) {
						exporter.externalExporter.cancel();
					}

					if (exporter.cloudMode) {
						exporter.cloudExporter.cancel();
					}

					cancel(false);
				});

		// Only an explicit cancel, not a tap outside the dialog, reaches the cancel callback.
		progressDialog.setCanceledOnTouchOutside(false);

		// Determine the initial export path
		if (exporter.localMode || exporter.externalMode || exporter.cloudMode) {
			// For the exporters, a merged file starts at request.path, which is what initSession
			// opens; the loop then replaces currentPath with a cache path for each handle.
			if (options.singleFile) {
				currentPath = request.path;
			}
		} else if (options.singleFile || request.fileNameChanged) {
			// In plain mode a merged or renamed file fixes the path; otherwise currentPath stays
			// null and each handle keeps its own name.
			currentPath = request.path + "/" + request.fileName;
		}

		if (exporter.localMode) {
			targetLabel = exporter.activity.getString(StringResourceIds.ab_dropbox_file);
		} else if (exporter.externalMode) {
			targetLabel = exporter.activity.getString(StringResourceIds.ab_drive_file);
		} else if (exporter.cloudMode) {
			targetLabel = exporter.activity.getString(StringResourceIds.ab_one_drive_file);
		}
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		// The supplier lets the exporter read the cancel flag while it works.
		PdfExporter pdfExporter = new PdfExporter(exporter.activity, () -> cancelled, exporter.dataManager.annotationCache);
		pdfExporter.setOptions(options);

		// Writing through the document tree applies only to plain-folder exports.
		if (!exporter.externalMode && !exporter.localMode &&
				!exporter.cloudMode && exporter.useSdCardUri) {
			pdfExporter.setDocumentTree(exporter.sdCardRoot, exporter.sdCardRootPath);
		}

		if (options.singleFile) {
			pdfExporter.initSession(currentPath);

			// The merged session is opened once for the whole run. Setting addBookmarks changes the
			// options object passed in.
			options.addBookmarks = true;
		}

		// Each song's page sources are handled in order; any failure or cancel stops the whole run
		// and returns false.
		for (Song song : (ArrayList<Song>)items) {
			for (PdfHandle handle : song.songs) {
				// Checked before each handle, so a cancel takes effect between files, and an open
				// merged session is ended first.
				if (cancelled) {
					if (options.singleFile) {
						pdfExporter.endSession();
					}
					return false;
				}

				// Handles of file type 6 are skipped with no output and no result line.
				if (handle.getFileType() == 6) {
					continue;
				}

				// In single-file mode the exporter only resolves where the merged file goes;
				// otherwise it selects the entry for this page. Either way the file is first
				// written to the cache directory under the exporter's file name.
				if (exporter.localMode) {
					if (!options.singleFile) {
						exporter.localExporter.selectEntry(handle.getCurrentPage());
					} else {
						exporter.localExporter.resolveFilePath(handle.getCurrentPage());
					}

					// Update the currentPath
					currentPath = FileUtils.getCacheDirPath(exporter.activity) + "/" + exporter.localExporter.getFileName();
				} else if (exporter.externalMode) {
					if (!options.singleFile) {
						exporter.externalExporter.loadEntry(handle.getCurrentPage());
					} else {
						exporter.externalExporter.restoreParentId(handle.getCurrentPage());
					}

					// Update the currentPath
					currentPath = FileUtils.getCacheDirPath(exporter.activity) + "/" + exporter.externalExporter.getFileName();
				} else if (exporter.cloudMode) {
					if (!options.singleFile) {
						exporter.cloudExporter.restoreEntry(handle.getCurrentPage());
					} else {
						exporter.cloudExporter.restoreFolderId(handle.getCurrentPage());
					}

					// Update the currentPath
					currentPath = FileUtils.getCacheDirPath(exporter.activity) + "/" + exporter.cloudExporter.getFileName();
				}

				// A vanished source aborts the run with a message naming it, while handles already
				// flagged missing are let through.
				if (!handle.isMissing() && !handle.getFile().exists()) {
					exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.file_does_not_exist, handle.getFileName()));
					if (options.singleFile) {
						pdfExporter.endSession();
					}
					return false;
				}

				// Example: with currentPath null, request.path "dir" and file "a.pdf", the target
				// is "dir/a.pdf".
				final String finalPath = (currentPath != null) ? currentPath : ( request.path + "/" + handle.getFileName() );

				// Parsed as singleFile || plain mode || !canCopyWithoutRender: merged and
				// plain-folder exports always render, while exporter uploads render only when the
				// source cannot be sent as it is.
				boolean render = options.singleFile || !exporter.localMode && !exporter.externalMode &&
						!exporter.cloudMode || !options.canCopyWithoutRender(song, handle);

				// Rendered virtual pages need a .pdf name. If the name is empty and request.path
				// is "dir", finalPath is "dir/", giving "dir/" plus the song title plus ".pdf".
				// An image drawn into its own PDF is written and sent under a .pdf name, as
				// "bravo.png.pdf".
				String exportTo = FileUtils.getExportName(song, handle, finalPath, render && !options.singleFile);
				// When getExportName appended .pdf, the exporter's remote name gets the same
				// suffix so the upload matches the written file.
				if (!handle.isMissing() && !exportTo.equals(finalPath)) {
					if (exporter.localMode) {
						exporter.localExporter.setTarget(exporter.localExporter.getFileName() + ".pdf", exporter.localExporter.getFilePath() + ".pdf");
					} else if (exporter.externalMode) {
						exporter.externalExporter.setFileName(exporter.externalExporter.getFileName() + ".pdf");
					} else if (exporter.cloudMode) {
						exporter.cloudExporter.setFileName(exporter.cloudExporter.getFileName() + ".pdf");
					}
				}

				// Dialog updates must run on the UI thread; text and ChordPro files are shown by
				// their base name.
				exporter.activity.runOnUiThread(() -> {
					String descr = (handle.isChordProFile() || handle.isTextFile()) ?
							FileUtils.getBaseName(handle.getFileName(), false) : handle.getFileName();
					progressDialog.setMessage(exporter.activity.getString(StringResourceIds.exporting_file, descr));
				});

				if (render) {
					// Text-based sources and all other sources go through different PdfExporter
					// calls; the second starts at this handle's first page within the song.
					if (handle.isChordProFile() || handle.isTextFile()) {
						if (!pdfExporter.exportPageRange(song, handle, 2, exportTo,
								false)) {
							// A cancel also makes the export return false, but only a real failure
							// adds a message.
							if (!cancelled) {
								exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_failed));
							}

							if (options.singleFile) {
								pdfExporter.endSession();
							}
							return false;
						}
					} else {
						if (!pdfExporter.exportPages(song, handle, 2, song.getSongStartPage(handle), exportTo)) {
							if (!cancelled) {
								exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_failed));
							}

							if (options.singleFile) {
								pdfExporter.endSession();
							}
							return false;
						}
					}
				} else {
					// Without rendering, the source file itself is what gets uploaded.
					exportTo = handle.getFilePath();
				}

				// Per-file transfer; progress arrives as done and total counts, so 512 of 2048
				// gives 0.25. A result line is added either way, and continue skips the plain
				// success line.
				if (!options.singleFile && exporter.localMode) {
					String file = exportTo;

					if (exporter.localExporter.transfer(new File(exportTo),
							progress -> publishProgress((double) progress[0] / (double) progress[1])) == null) {
						exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.upload_failed, file, exporter.activity.getString(StringResourceIds.ab_dropbox_file))).append("\n");
					} else {
						exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_success, file)).append("\n");
					}

					continue;
				}

				if (!options.singleFile && exporter.externalMode) {
					String file = exportTo;
					ImportProgressRelay progressListener = new ImportProgressRelay(this);

					if (exporter.externalExporter.upload(new File(exportTo), progressListener) == null) {
						exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.upload_failed, file, exporter.activity.getString(StringResourceIds.ab_drive_file))).append("\n");
					} else {
						exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_success, file)).append("\n");
					}

					continue;
				}

				if (!options.singleFile && exporter.cloudMode) {
					String file = exportTo;
					ExportProgressRelay progressListener = new ExportProgressRelay(this);

					if (exporter.cloudExporter.upload(new File(exportTo), progressListener) == null) {
						exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.upload_failed, file, exporter.activity.getString(StringResourceIds.ab_one_drive_file))).append("\n");
					} else {
						exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_success, file)).append("\n");
					}

					continue;
				}

				// Success for local exports
				if (!options.singleFile) {
					exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_success, exportTo)).append("\n");
				}
			}

			// Audio files go after the song's pages. In plain mode they are placed beside
			// currentPath, or in request.path when it is null. Copy exceptions add a failure
			// result line.
			if (request.exportAudio) {
				// Each entry of song.annotations supplies one file to send along with the song's
				// output.
				for (SetlistItem item : song.annotations) {
					File file = item.getFile();

					if (exporter.localMode) {
						// Sent into the same folder as the exporter's current file, under the
						// audio file's own name.
						String localPath = new File(exporter.localExporter.getFilePath()).getParent() + "/" + file.getName();

						if (exporter.localExporter.transfer(file, file.getName(), localPath,
								p -> publishProgress((double) p[0] / (double) p[1])) == null) {
							exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.upload_failed, file.getName(), exporter.activity.getString(StringResourceIds.ab_dropbox_file))).append("\n");
						} else {
							exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_success, file.getName())).append("\n");
						}
					} else if (exporter.externalMode) {
						// Uploaded under the exporter's current parent id.
						String externalPath = exporter.externalExporter.getParentId();
						SyncProgressRelay listener = new SyncProgressRelay(this);

						if (exporter.externalExporter.upload(file, file.getName(), externalPath, listener) == null) {
							exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.upload_failed, file.getName(), exporter.activity.getString(StringResourceIds.ab_drive_file))).append("\n");
						} else {
							exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_success, file.getName())).append("\n");
						}
					} else if (exporter.cloudMode) {
						// Uploaded under the exporter's current folder id.
						String cloudPath = exporter.cloudExporter.getFolderId();
						ScaleListener listener = new ScaleListener(this);

						if (exporter.cloudExporter.uploadTo(file, file.getName(), cloudPath, listener) == null) {
							exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.upload_failed, file.getName(), exporter.activity.getString(StringResourceIds.ab_one_drive_file))).append("\n");
						} else {
							exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_success, file.getName())).append("\n");
						}
					} else {
						// Example: with currentPath "dir/song.pdf" and audio "take.mp3", destPath
						// is "dir/take.mp3".
						String destPath = (currentPath == null) ? (request.path + "/" + file.getName()) :
								(new File(currentPath).getParent() + "/" + file.getName());

						try {
							// A granted tree URI needs the document-file copy; ordinary paths use
							// a channel copy.
							if (exporter.useSdCardUri) {
								if (SafFileUtils.copyFileWrapped(exporter.activity, item.getFile(),
										new DocumentFileWrapper(StorageSettings.sdCardDocument), StorageSettings.sdCardRoot,
										new File(destPath), new DocumentFileWrapper(exporter.sdCardRoot), exporter.sdCardRootPath)) {
									exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_success, destPath)).append("\n");
								} else {
									exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_file_failed, destPath)).append("\n");
								}
							} else {
								if (FileUtils.copyFileChannel(item.getFilePath(), destPath)) {
									exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_success, destPath)).append("\n");
								} else {
									exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_file_failed, destPath)).append("\n");
								}
							}
						}
						catch (Exception ie) {
							exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_file_failed, destPath)).append("\n");
						}
					}
				}
			}
		}

		// Reached only when the loop finishes. Every early return ends the session first.
		pdfExporter.endSession();

		return true;
	}

	@Override
	@SuppressLint("InflateParams")
	protected void onPostExecute(Boolean fileWritten) { 
		// Nothing is shown once the activity is finishing.
		if (exporter.activity.isFinishing()) {
			return;
		}

		// A merged file built in the cache is handed to the active exporter for a background
		// upload; in plain mode one success line names it.
		if (fileWritten && exporter.localMode && options.singleFile) {
			exporter.localExporter.startTransfer(new File(currentPath));
		} else if (fileWritten && exporter.externalMode && options.singleFile) {
			exporter.externalExporter.startUploadTask(new File(currentPath));
		} else if (fileWritten && exporter.cloudMode && options.singleFile) {
			exporter.cloudExporter.uploadInBackground(new File(currentPath));
		} else if (fileWritten && options.singleFile) {
			exporter.pathBuilder.append(exporter.activity.getString(StringResourceIds.export_success, currentPath));
		}

		// The results dialog appears only if at least one line was collected.
		if (exporter.pathBuilder.length() > 0) {
			AlertDialog.Builder dialogBuilder =
					AppUtils.createAlertDialogBuilder(exporter.activity);
			// Inflated in the dialog's theme, so the results read on the dialog's background.
			LayoutInflater layoutInflater = LayoutInflater.from(dialogBuilder.getContext());
			View view = layoutInflater.inflate(LayoutIds.import_results_dialog, null);

			TextView resultsView = view.findViewById(ViewIds.resultsText);
			resultsView.setMovementMethod(new ScrollingMovementMethod());
			resultsView.setText(exporter.pathBuilder.toString());

			dialogBuilder.setView(view);

			dialogBuilder.setPositiveButton(exporter.activity.getString(StringResourceIds.okText), null);
			dialogBuilder.create().show();
		}

		if (progressDialog.isShowing()) {
			AppUtils.dismissSafely(progressDialog);
		}

		// Release the exporter instances 
		exporter.localExporter = null;
		exporter.externalExporter = null;
	}

	@Override
	protected void onProgressUpdate(Double... values) {
		// Rounds the fraction to a whole percent: 0.4567 gives 45.67 + 0.5 = 46.17, truncated to
		// 46. In plain mode no branch matches and the message set by the worker stays.
		int percent = (int) ((values[0].doubleValue() * 100d) + 0.5d);

		if (exporter.localMode) {
			progressDialog.setMessage(String.format(progressFormat, exporter.localExporter.getRemoteFolder(), percent, targetLabel));
		} else if (exporter.externalMode) {
			progressDialog.setMessage(String.format(progressFormat, exporter.externalExporter.getUploadedName(), percent, targetLabel));
		} else if (exporter.cloudMode) {
			progressDialog.setMessage(String.format(progressFormat, exporter.cloudExporter.getParentId(), percent, targetLabel));
		}
	}
}
