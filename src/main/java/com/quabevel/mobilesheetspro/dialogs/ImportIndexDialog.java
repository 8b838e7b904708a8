/*
 * Builds a pick list of songs from either a PDF's bookmarks or a text index file, lets the user
 * choose some, and hands the chosen songs to an ImportCallback. onShown sizes the window, disables
 * OK, shows a cancelable progress dialog and starts an ExportTask with this dialog. loadIndexFile
 * and loadPdfBookmarks append to the shared songs list and leave a reason in errorMessage when
 * they fail. Selection events from the list adapter keep selectedCount in step, so OK is enabled
 * only while it is above zero, and onOk forwards the chosen songs with indexMap and the auto-crop
 * choice.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.chordpro.encoding.EncodingDetector;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.LinkListener;
import com.quabevel.mobilesheetspro.core.LinkSubject;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.adapter.SongListAdapter;
import com.quabevel.mobilesheetspro.export.CsvImporter;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;
import com.quabevel.mobilesheetspro.ui.common.SelectableItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportIndexDialog extends DialogBase implements SongListAdapter.SelectionListener, LinkListener {
	/**
	 * Receives the chosen songs, the setlist map read from an index file (null when none was read)
	 * and whether the auto-crop box was ticked.
	 */
	public interface ImportCallback {
		void onImportRequested(ArrayList<Song> songs, HashMap<Song, ArrayList<Setlist>> itemMap, boolean autoCrop);
	}

	ProgressDialog progressDialog = null;
	View rootView;
	ListView songList;
	SongListAdapter adapter;
	/**
	 * Shared output of both loaders; each loaded entry is one Song that the user can select.
	 */
	ArrayList<Song> songs = new ArrayList<Song>();
	/**
	 * Set by the loaders on the failures they detect; an exception inside loadIndexFile returns
	 * false without setting it.
	 */
	String errorMessage;
	/**
	 * Running count of selected items; the OK button is enabled exactly when it is above zero.
	 */
	int selectedCount = 0;
	Button okButton, selectNoneButton, selectAllButton;
	CheckBox showPagesBox, showDetailsBox, autoCropBox;
	ClearableEditText searchBox;
	String pdfPath;

	Pattern pattern; Matcher matcher;
	/**
	 * Stays null unless loadIndexFile ran, so the bookmark path hands null to the callback.
	 */
	HashMap<Song, ArrayList<Setlist>> indexMap = null;
	ImportCallback callback;
	/**
	 * Kept by registerSubject so the dismiss listener can unregister this dialog.
	 */
	LinkSubject linkSubject;

	public ImportIndexDialog(Context context, String pdfPath, ImportCallback callback) {
		super(context, LayoutIds.import_index_layout);
		this.pdfPath = pdfPath;
		this.callback = callback;
	}

	/**
	 * Reads the file at pdfPath as an index: lines naming a PDF, then a header that CsvImporter
	 * must accept, then the song rows that readSongs consumes. indexPath starts as pdfPath with
	 * its extension replaced by .pdf, and found says whether that file exists; if it does, the
	 * very first line must already be the header. Example: for an index /x/list.txt with no
	 * /x/list.pdf and lines "book.pdf" then a header, the first pass finds /x/book.pdf and the
	 * second pass parses the header.
	 */
	protected boolean loadIndexFile() {
		String indexPath = FileUtils.removeFileExtension(pdfPath) + ".pdf";
		boolean found = (new File(indexPath)).exists();

		CsvImporter importer = new CsvImporter(context, indexPath);
		// The setlist map is taken from the importer before any line of the file is read.
		indexMap = importer.getSetlistItems();

		String encoding;
		InputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			// Falls back to UTF-8 when no encoding is detected.
			encoding = EncodingDetector.detectEncoding(pdfPath);
			if(encoding==null) {
				encoding = "UTF-8";
			}
			fis = SafFileUtils.openInputStreamByPath(context, pdfPath);
			isr = new InputStreamReader(fis, encoding);
			br = new BufferedReader(isr);
			String line;
			while((line = br.readLine())!=null) {
				if(found) {
					boolean matched = importer.parseHeader(line);
					if(matched) {
						importer.readSongs(br, songs);
						// Returns straight after the header; the remaining lines are left to
						// readSongs.
						return true;
					}
					else {
						errorMessage = importer.getErrorMessage();
						// A first parsed line that is not a valid header fails the whole load.
						return false;
					}
				}
				else {
					// a line before the header names the PDF file
					found = (new File(line)).exists();
					if(!found) {
						// resolve a relative path against the index file's folder
						File pdfDir = new File(pdfPath);
						pdfDir = pdfDir.getParentFile();
						if(pdfDir!=null) {
							File indexPdfFile = new File(pdfDir.getAbsolutePath(), line);
							found = indexPdfFile.exists();
							// indexPath changes only in this relative case; a line that exists as
							// given leaves it as it was.
							indexPath = indexPdfFile.getAbsolutePath();
						}
					}
					if(!found) {
						errorMessage = context.getString(StringResourceIds.csv_pdf_not_found, (new File(pdfPath)).getName());
						return false;
					}

					// Once a PDF is found, the next line read is treated as the header.
					importer.setBasePath(indexPath);
				}
			}
		}
		catch(Exception e) {
			// Any exception, including an unsupported encoding name, ends the load with false and
			// leaves errorMessage unchanged.
			return false;
		} finally {
			try {
				if (br != null) br.close();
				if (isr != null) isr.close();
				if (fis != null) fis.close();
			} catch (Exception ignore) {}
		}

		// Reached when the file ends before a header is seen: success with no songs added.
		return true;
	}

	/**
	 * Turns each outline entry into one song covering its own page up to the page before the next
	 * entry, with the last entry running to c() minus one. Pages go into the range string as
	 * page+1.
	 */
	protected boolean loadPdfBookmarks() {
		Document doc = PdfLibrary.getCachedDocument(pdfPath);
		// A cached document is reused; otherwise a new Document is opened from pdfPath.
		if(doc==null) {
			doc = new Document();
			PdfLibrary.openDocument(context, doc, pdfPath, "", true);
		}
		// Fails with unable_to_load_file when d() is false.
		if(!doc.d()) {
			errorMessage = context.getString(StringResourceIds.unable_to_load_file, pdfPath);
			return false;
		}

		// load up the pdf outline
		ArrayList<PdfLibrary.PageRef> refs = PdfLibrary.getBookmarks(doc, null, null);
		// No bookmarks means nothing to import, so this also fails.
		if(refs==null || refs.size()==0) {
			errorMessage = context.getString(StringResourceIds.pdf_bookmarks_not_found, pdfPath);
			return false;
		}

		// Each range ends just before the next entry, so the order set by this sort decides every
		// range.
		Collections.sort(refs);
		int cnt = refs.size();
		for(int i=0;i<cnt;i++) {
			PdfLibrary.PageRef cur = refs.get(i);
			int start = cur.page;
			int end;
			if(i < cnt-1) {
				end = refs.get(i+1).page - 1;
				// Guards bookmarks that share a page. Example: entries at pages 0, 4 and 4 give
				// "1-4", then 4-1=3 is below start 4, so the second becomes "5-5".
				if(end < start) {
					end = start;
				}
			}
			else { // last item
				end = doc.c()-1;
			}

			Song song = new Song();
			song.title = cur.title;
			song.addSong(new PdfHandle(pdfPath, 1, 1, (start+1) + "-" + (end+1)), false);
			songs.add(song);
		}

		return true;
	}

	@Override
	protected void setupContent(View contentView, AlertDialog.Builder builder) {
		// Kept so onShown and registerSubjectWithFlag can resize the content.
		rootView = contentView;
		songList = (ListView)contentView.findViewById(ViewIds.lvSongs);
		showPagesBox = (CheckBox)contentView.findViewById(ViewIds.checkShowPages);
		showDetailsBox = (CheckBox)contentView.findViewById(ViewIds.checkShowDetails);
		autoCropBox = (CheckBox)contentView.findViewById(ViewIds.checkAutoCrop);
		selectNoneButton = (Button)contentView.findViewById(ViewIds.btnSelectNone);
		selectAllButton = (Button)contentView.findViewById(ViewIds.btnSelectAll);
		searchBox = (ClearableEditText)contentView.findViewById(ViewIds.searchEdit);

		// Restored before the listeners are attached, so setting these initial states writes
		// nothing back.
		SharedPreferences settings = context.getSharedPreferences("import_settings", Context.MODE_PRIVATE);
		showPagesBox.setChecked(settings.getBoolean("show_pages", true));
		showDetailsBox.setChecked(settings.getBoolean("show_details", false));
		autoCropBox.setChecked(settings.getBoolean("auto_crop", true));

		// Each box saves only its own key; when an adapter exists it is refreshed with both
		// display flags.
		CompoundButton.OnCheckedChangeListener displayListener = (buttonView, isChecked) -> {
			if(adapter!=null) {
				adapter.setDisplayOptions(showPagesBox.isChecked(), showDetailsBox.isChecked());
				adapter.notifyDataSetChanged();
			}

			SharedPreferences prefs = context.getSharedPreferences("import_settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("show_pages", isChecked);
			AppUtils.applyPreferences(editor);
		};

		CompoundButton.OnCheckedChangeListener showListener = (buttonView, isChecked) -> {
			if(adapter!=null) {
				adapter.setDisplayOptions(showPagesBox.isChecked(), showDetailsBox.isChecked());
				adapter.notifyDataSetChanged();
			}

			SharedPreferences prefs = context.getSharedPreferences("import_settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("show_details", isChecked);
			AppUtils.applyPreferences(editor);
		};

		CompoundButton.OnCheckedChangeListener cropListener = (buttonView, isChecked) -> {
			SharedPreferences prefs = context.getSharedPreferences("import_settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("auto_crop", isChecked);
			AppUtils.applyPreferences(editor);
		};

		showPagesBox.setOnCheckedChangeListener(displayListener);
		showDetailsBox.setOnCheckedChangeListener(showListener);
		autoCropBox.setOnCheckedChangeListener(cropListener);

		selectNoneButton.setOnClickListener(v -> {
			if(adapter!=null) {
				adapter.deselectAll();
			}
		});
		selectAllButton.setOnClickListener(v -> {
			if(adapter!=null) {
				adapter.selectAll();
			}
		});

		searchBox.addTextChangedListener(new RegexFilterWatcher(this,250));
	}

	@Override
	public void onAllSelected() {
		// Recounted from the adapter instead of adjusted, so a bulk change resets selectedCount
		// exactly; okButton must already have been set by onShown.
		selectedCount = adapter.getSelectedItems().size();
		okButton.setEnabled(selectedCount>0);
	}

	@Override
	public void onAllDeselected() {
		selectedCount = adapter.getSelectedItems().size();
		okButton.setEnabled(selectedCount>0);
	}

	@Override
	protected String getTitle() {
		return context.getString(StringResourceIds.import_index_title);
	}

	@Override
	protected void onShown() {
		// Landscape screens get 55% of the width and portrait 80%, both 75% of the height, with
		// width capped at 800 dp. Example: a 1920-pixel-wide landscape screen at density 1 gives
		// 1056, capped to 800.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float maxWidthPct, maxHeightPct;
		if (dialog.getWindow() != null) {
			if(metrics.widthPixels > metrics.heightPixels) {
				maxWidthPct = 0.55f;
				maxHeightPct = 0.75f;
			}
			else {
				maxWidthPct = 0.80f;
				maxHeightPct = 0.75f;
			}
			float maxw = metrics.widthPixels * maxWidthPct;
			if(maxw > 800 * metrics.density) {
				maxw = 800 * metrics.density;
			}
			rootView.setMinimumWidth((int)maxw);
			float maxh = metrics.heightPixels * maxHeightPct;
			rootView.getLayoutParams().height = (int)maxh;
		}

		okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// OK stays disabled until something is selected.
		okButton.setEnabled(false);

		// Only the progress texts depend on whether the path ends in .pdf.
		final boolean isPdf = FileUtils.getFileExtension(pdfPath).equalsIgnoreCase("PDF");
		String progTitle = isPdf ? context.getString(StringResourceIds.pdf_bookmarks_progress_title) : context.getString(StringResourceIds.index_progress_title);
		String progMsg = isPdf ? context.getString(StringResourceIds.pdf_bookmarks_progress_msg) : context.getString(StringResourceIds.index_progress_msg);

		// Cancelling the progress dialog, for example with Back, also closes this dialog; touches
		// outside it are ignored.
		progressDialog = ProgressDialog.show(context, progTitle, progMsg, true, true, di -> {
			AppUtils.dismissSafely(progressDialog);
			dialog.dismiss();
		});
		progressDialog.setCanceledOnTouchOutside(false);

		ExportTask task = new ExportTask(this);
		task.execute(new Void[0]);
	}

	@Override
	protected void onOk() {
		ArrayList<SelectableItem<Song>> selected = adapter.getSelectedItems();

		// Unwraps the selected items into plain Song objects for the callback.
		ArrayList<Song> selSongs = new ArrayList<>();
		for(SelectableItem<Song> cur : selected) {
			selSongs.add(cur.getValue());
		}

		if(callback!=null) {
			callback.onImportRequested(selSongs, indexMap, autoCropBox.isChecked());
		}
	}

	@Override
	public void onDialogCreated(AlertDialog av) {
		super.onDialogCreated(av);
		// Before the dismiss is forwarded, this dialog removes itself as an observer of
		// the stored subject.
		av.setOnDismissListener(dialog -> {
			if(linkSubject!=null) {
				linkSubject.removeObserver(ImportIndexDialog.this);
			}

			if(dismissListener!=null) {
				dismissListener.onDismiss(dialog);
			}
		});
	}

	@Override
	public void registerSubjectWithFlag(LinkSubject text, boolean bool) {
		// Both parameters are ignored; the content height is reset to 75% of the current screen
		// height, as in onShown.
		Resources res = context.getResources();
		DisplayMetrics met = res.getDisplayMetrics();
		float maxh = met.heightPixels * 0.75f;
		rootView.getLayoutParams().height = (int)maxh;
	}

	@Override
	public void registerSubject(LinkSubject subject) {
		linkSubject = subject;
	}

	@Override
	public void onItemSelected(SelectableItem<Song> item, int position, boolean selected) {
		if(selected) {
			selectedCount++;
		}
		else {
			selectedCount--;
		}
		okButton.setEnabled(selectedCount>0);
	}

}
