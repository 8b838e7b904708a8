/*
 * Writes songs or setlists into one binary export file through a DataOutputStream. exportSongs and
 * exportSetlists call openOutput, then start a background task with this exporter. openOutput
 * resets the per-export state, opens the target directly or through the document root from
 * setDocumentRoot, and writes the header. onExportFinished closes the streams and reports the
 * result. The four include flags fixed in the constructor are written into the header and decide
 * which sections each song record contains. writtenFiles is shared by every song of one export, so
 * a file path has its bytes embedded at most once, with paths compared case-insensitively.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.app.ProgressDialog;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.AnnotationLayers;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.ListFilter;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.ui.annotations.Annotation;
import com.quabevel.mobilesheetspro.ui.annotations.StampAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.StrokedShape;
import com.quabevel.mobilesheetspro.ui.annotations.TextAnnotation;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SongExporter {

	public interface ExportListener {
		void onExported(File file);
	}

	/**
	 * Set here only by the progress dialog's cancel listener; openOutput and onExportFinished
	 * reset it.
	 */
	boolean cancelled = false;
	final Activity activity;
	ProgressDialog progressDialog;
	BufferedOutputStream bufferedStream;
	DataOutputStream dataStream;
	OutputStream outputStream;
	ExportListener listener;
	/**
	 * One 1,000,000-byte buffer reused by every copyStream call on this instance, so two copies
	 * must not run on it at once.
	 */
	byte[] copyBuffer = new byte[1000000];
	String progressMessage;
	/**
	 * Paths whose bytes are already in the output; openOutput replaces it with a new
	 * case-insensitive map for each export, so "Song.pdf" and "song.pdf" count as one path.
	 */
	Map<String, Boolean> writtenFiles;
	int pendingCount = 0;
	int exportedCount = 0;
	SongDatabase database;
	boolean includeFullData = true;
	boolean includeAnnotations = true;
	boolean includeExtras = true;
	boolean includeMedia = true;
	
	androidx.documentfile.provider.DocumentFile documentRoot;
	String documentRootPath;
	boolean useDocumentRoot = false;
	
	/**
	 * The include flags stay fixed for this instance, so every export it makes uses the same
	 * record layout.
	 */
	public SongExporter(Activity activity, ExportListener listener, boolean includeFullData, boolean includeAnnotations,
						boolean includeExtras, boolean includeMedia, SongDatabase database) {
		this.activity = activity;
		this.listener = listener;
		this.progressMessage = activity.getString(StringResourceIds.gen_share_progress_msg);
		this.includeFullData  = includeFullData;
		this.includeAnnotations = includeAnnotations;
		this.includeExtras = includeExtras;
		this.includeMedia = includeMedia;
		this.database = database;
	}

	/**
	 * After this call, every later openOutput on this instance writes through SafFileUtils with
	 * this document root and its path. The shown code never clears the flag.
	 */
	public void setDocumentRoot(androidx.documentfile.provider.DocumentFile root, String rootPath){
		this.documentRoot = root;
		this.documentRootPath = rootPath;
		this.useDocumentRoot = true;
	}
	
	/**
	 * A back press only sets cancelled; touches outside are ignored, and the streams stay open
	 * until onExportFinished.
	 */
	protected void showProgress() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(StringResourceIds.gen_share_file_title));
		progressDialog.setMessage(activity.getString(StringResourceIds.gen_share_file_msg));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(dialog -> cancelled = true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	/**
	 * Walks every layer in order and writes each annotation as an opening marker, common fields,
	 * type-specific fields, the point array and a closing marker. Values passed to write() keep
	 * only their low byte.
	 */
	private void writeAnnotations(AnnotationLayers annotationLayers) throws IOException {
		int layerCount = annotationLayers.size();
		for (int idx = 0; idx < layerCount; idx++) {
			ArrayList<Annotation> annList = annotationLayers.getLayer(idx);
            int count = annList.size();
			for (int idx2 = 0; idx2 < count; ++idx2) {
				Annotation ann = annList.get(idx2);
				
				dataStream.writeInt(-65242);
				dataStream.writeInt(ann.getId());
				dataStream.write(ann.getType());
				dataStream.write(ann.getAlpha());
				dataStream.writeFloat(ann.getZoom());
				dataStream.writeFloat(ann.getZoomY());
				// Types 1 and 2 are cast to StrokedShape, 0 to TextAnnotation and 3 to
				// StampAnnotation; any other type writes no type-specific fields, only the points.
				switch (ann.getType()) {
					case 1:
					case 2:
						dataStream.write(ann.getDrawMode());
						dataStream.writeInt(ann.getColor());
						dataStream.writeInt(ann.getFillColor());
						dataStream.writeInt(ann.getAlpha());
						StrokedShape strokedAnnotation = (StrokedShape)ann;
						dataStream.writeInt(strokedAnnotation.getStrokeWidth());
						dataStream.writeInt(strokedAnnotation.getCapStyle());
					break;
					case 0:
						TextAnnotation txtAnn = (TextAnnotation)ann;
						dataStream.writeInt(txtAnn.getFontStyle());
						// writeUTF accepts at most 65535 encoded bytes; a longer text throws
						// UTFDataFormatException, which propagates out of writeSong.
						dataStream.writeUTF(txtAnn.getText());
						// The cast drops the fraction, e.g. a text size of 12.7 is written as 12.
						dataStream.writeInt((int) txtAnn.getTextSize());
						dataStream.write(txtAnn.getAlignmentCode());
						dataStream.writeFloat(txtAnn.getTextScale());
						dataStream.writeInt(txtAnn.getColor());
						dataStream.writeInt(txtAnn.getFillColor());
						dataStream.writeInt(txtAnn.getBorderColor());
						dataStream.write(txtAnn.hasBorder() ? 1 : 0);
						dataStream.writeInt(txtAnn.getStrokeWidth());
						dataStream.write(txtAnn.isBold() ? 1 : 0);
						dataStream.writeFloat(txtAnn.getRotation());
					break;
					case 3:
						StampAnnotation stampAnn = (StampAnnotation)ann;
						dataStream.writeInt(stampAnn.getAnchorX());
						String txt = stampAnn.getStampName();
						dataStream.writeUTF( txt != null ? txt : "" );
						dataStream.writeInt(stampAnn.getSizePercent());
					break;
				}
				
				float[] points = ann.getPointArray();
				// The length comes first, so 6 floats take 4 + 6 × 4 = 28 bytes.
				dataStream.writeInt(points.length);
				for(float f : points){
					dataStream.writeFloat(f);
				}
				
				dataStream.writeInt(-65227);
			}
		}
	}

	/**
	 * true means only that the output was opened and the task started. On false, openOutput has
	 * already shown the error dialog and no task runs.
	 */
	public boolean exportSongs(List<Song> songs, File f) {
		if (openOutput(f)) {
			SongExportTask task = new SongExportTask(this, songs, f);
			task.execute();
			return true;
		}
		return false;
	}

	/**
	 * Fields keep a fixed order with mixed widths: write() stores one byte (topMargin, zoomLevel,
	 * rotation, fitMode, scrollOffset, leftMargin and the booleans), writeShort two, and writeInt
	 * and writeFloat four each.
	 */
	protected void writeSettings(DisplaySettings ds) throws IOException {
		dataStream.writeInt(-64254);
		dataStream.write(ds.topMargin);
		dataStream.writeShort(ds.bottomMargin);
		dataStream.writeShort(ds.rightMargin);
		dataStream.writeShort(ds.pageSpacing);
		dataStream.writeShort(ds.zoomMode);
		dataStream.writeFloat(ds.scale);
		dataStream.writeInt(ds.viewMode);
		dataStream.writeInt(ds.backgroundColor);
		dataStream.writeInt(ds.pageIndex);
		dataStream.write(ds.zoomLevel);
		dataStream.write(ds.rotation);
		dataStream.write(ds.fitMode);
		dataStream.write(ds.scrollOffset);
		// caption may be null, and writeUTF rejects null, so it falls back to "".
		if(ds.caption == null)
			dataStream.writeUTF("");
		else
			dataStream.writeUTF(ds.caption);
		dataStream.write(ds.bounds.getIndex());
		dataStream.write(ds.showAnnotations ? 1 : 0);
		dataStream.write(ds.smoothScroll ? 1 : 0);
		dataStream.write(ds.keepAwake ? 1 : 0);
		dataStream.write(ds.nightMode ? 1 : 0);
		dataStream.write(ds.twoPage ? 1 : 0);
		dataStream.write(ds.locked ? 1 : 0);
		dataStream.write(ds.leftMargin);
		dataStream.write(ds.autoScroll ? 1 : 0);
		// End tag
		dataStream.writeInt(-64231);
	}

    /**
     * Writes a header with the name, song count and three zero ints, then one style entry per
     * song, then each song's full record through writeSong, all in the order of setlist.songs.
     */
    protected void writeSetlist(Setlist setlist, Runnable doEvents) throws IOException {
	    dataStream.writeInt(-65279);
	    dataStream.writeUTF(setlist.name);
	    dataStream.writeInt(setlist.songs.size());
	    dataStream.writeInt(0);
	    dataStream.writeInt(0);
	    dataStream.writeInt(0);
	    dataStream.writeInt(-65278);
	    for(Song song : setlist.songs){
	        ListFilter filter = null;
	        // Styles are looked up by song.index. A present filter is preceded by flag byte 1 and
	        // followed by its fields; a missing one, or a null songStyles, writes just 0.
	        if(setlist.songStyles != null && (filter = setlist.songStyles.get(song.index)) != null){
                dataStream.write(1);
                dataStream.writeInt(song.index);
                dataStream.writeUTF(filter.name);
                dataStream.write(filter.enabled ? 1 : 0);
                dataStream.writeInt(filter.sortMode);
                dataStream.writeInt(filter.minValue);
                dataStream.writeInt(filter.maxValue);
            } else {
                dataStream.write(0);
            }
        }
		dataStream.writeInt(-65277);

		// doEvents runs after the style block and again between the sections of every song; what
		// it does is up to the caller.
		doEvents.run();
		
		// Write out all the songs
		for (Song song : setlist.songs) {
			writeSong(song, doEvents);
		}
		// And tag for the end of the setlist
		dataStream.writeInt(-65255);
	}
	
	/**
	 * A null array is written as count 0, the same as an empty one; each element goes out as its
	 * toString text.
	 */
	protected <T> void writeArray(T[] arr) throws IOException {
		if(arr != null){
			dataStream.writeInt(arr.length);
			for(T elem : arr){
				dataStream.writeUTF(elem.toString());
			}
		} else
			dataStream.writeInt(0);
	}
	
	/**
	 * Title, rotation and totalPages are always written. Metadata, view fields, the notes filter
	 * and padding are written only with includeFullData. Then come pages, media items, highlights
	 * and bookmarks, links, the optional state blocks and the song's file entries, each gated by
	 * its flag, and a closing marker ends the record. writeUTF throws on null, so strings such as
	 * genre and subtitle must be non-null when full data is on.
	 */
	protected void writeSong(Song song, Runnable doEvents ) throws IOException {
		dataStream.writeInt(-65248);
		dataStream.writeUTF(song.title);
		dataStream.writeInt(song.rotation);
		if(includeFullData){
			dataStream.writeUTF(song.genre);
			writeArray(song.books);
			writeArray(song.artists);
			writeArray(song.genres);
			writeArray(song.sourceTypes);
			dataStream.writeUTF(song.subtitle);
			dataStream.writeUTF(song.filePath);
			dataStream.writeUTF(song.titleSort);

			writeArray(song.customGroups);
			writeArray(song.composers);
			dataStream.writeInt(song.year);
            writeArray(song.keys);
            writeArray(song.signatures);
            writeArray(song.years);

			dataStream.writeInt(song.sortKey);
			dataStream.writeInt(song.pageCount);
			// Exactly count values are taken from tempos.values, e.g. count 2 writes values[0] and
			// values[1] and ignores any later slots.
			dataStream.writeInt(song.tempos.count);
			for(int i=0; i<song.tempos.count; ++i)
				dataStream.writeInt(song.tempos.values[i]);
            writeArray(song.collections);
		}
		dataStream.writeInt(song.totalPages);
		if(includeFullData){
			dataStream.writeInt(song.viewMode);
			dataStream.writeFloat(song.zoomLevel);
			dataStream.writeByte(song.fitToWidth ? 1 : 0);
			dataStream.writeInt(song.columnCount);
			dataStream.writeByte(song.dirty ? 1 : 0);

			// Filters
			if (song.songNotes != null) {
				dataStream.write(1);
				dataStream.writeUTF(song.songNotes.name);
				dataStream.write(song.songNotes.enabled ? 1 : 0);
				dataStream.writeInt(song.songNotes.sortMode);
				dataStream.writeInt(song.songNotes.minValue);
				dataStream.writeInt(song.songNotes.maxValue);
			} else {
				dataStream.write(0);
			}
			
			// Padding
			dataStream.writeInt(0);
			// Two plus six zero ints give 32 bytes of filler in all.
			dataStream.writeInt(0);
			
			dataStream.writeInt(0);
			dataStream.writeInt(0);
			dataStream.writeInt(0);
			dataStream.writeInt(0);
			dataStream.writeInt(0);
			dataStream.writeInt(0);
		}
		
		// Pages
		doEvents.run();
		
		// The page count is written regardless of flags. Each page always has x, sortIndex and a
		// closing marker. listEntry and crop blocks appear only with full data and only when
		// non-null, each inside its own markers.
		int pageCnt = song.pages.size();
		dataStream.writeInt(pageCnt);
		for (int page = 0; page < pageCnt; ++page) {
			dataStream.writeInt(-65247);
			PageSettings ps = song.pages.get(page);
			dataStream.writeInt(ps.x);
			dataStream.writeInt(ps.sortIndex);
			if(includeFullData){
				dataStream.writeFloat(ps.zoomX);
				dataStream.writeFloat(ps.offsetX);
				dataStream.writeFloat(ps.offsetY);
				dataStream.writeFloat(ps.zoomY);
				dataStream.writeFloat(ps.fineOffsetX);
				dataStream.writeFloat(ps.fineOffsetY);
				dataStream.writeInt(ps.rotation);
				dataStream.writeInt(ps.lineIndex);
				dataStream.writeInt(ps.lineCount);
				dataStream.writeInt(ps.pageOffset);
				if(ps.listEntry != null){
					dataStream.writeInt(-65246);
					dataStream.writeUTF(ps.listEntry.displayText);
					dataStream.write(ps.listEntry.visible ? 1 : 0);
					dataStream.writeInt(-65245);
				}
				if(ps.crop != null){
					dataStream.writeInt(-65244);
					dataStream.writeInt(ps.crop.left);
					dataStream.writeInt(ps.crop.top);
					dataStream.writeInt(ps.crop.right);
					dataStream.writeInt(ps.crop.bottom);
					// End tag
					dataStream.writeInt(-65243);
				}
			}

			// With includeAnnotations off or no layers, the page carries no annotation records at
			// all.
			if (includeAnnotations && ps.annotations != null && ps.annotations.size() > 0){
				writeAnnotations(ps.annotations);
			}

			// End tag
			dataStream.writeInt(-65223);
		}
		
		// Write all SetlistItems (attachments, etc)
		doEvents.run();

		// Each item writes its metadata, its size (0 when the file is missing) and its path. The
		// bytes follow only for a non-zero size whose path isn't yet in writtenFiles, so a file
		// shared by several items or songs is embedded once. No item count is written; each item
		// sits between its own markers.
		if(includeMedia){
			int itemSize = song.annotations.size();
			if (itemSize > 0) {
				for (int i = 0; i < itemSize; ++i) {
					SetlistItem item = song.annotations.get(i);
					InputStream input = null;
					try {
						File file = item.getFile();
						dataStream.writeInt(-65216);
						dataStream.writeInt(item.rotation);
						dataStream.writeUTF(item.getTitle());
						dataStream.writeInt(item.getStartOffset());
						dataStream.writeInt(item.getEndOffset());
						dataStream.writeInt(item.getGroupId());
						dataStream.writeInt(item.getSectionId());
						dataStream.write(item.isHidden() ? 1 : 0);
						dataStream.writeInt(item.getSortOrder());
						dataStream.writeFloat(item.getSpeed());
						dataStream.writeUTF(item.getNotes());
						dataStream.writeUTF(item.getFileName());
						dataStream.writeInt(item.getTranspose());
						dataStream.writeFloat(item.getTempo());

						// Write file size, zero if the file is missing
						long fileSize = 0;
						if(file.exists()){
							fileSize = item.getFileSize();
						}
						dataStream.writeLong(fileSize);

						// Write the file path. Used as key in map.
						final String path = item.getFilePath();
						dataStream.writeUTF(path);

						if(fileSize > 0){
							// Copy file over if needed
							Boolean exists = writtenFiles.get(path);
							if (exists == null || !exists) {
								input = SafFileUtils.openFileInputStream(activity, file);
								copyStream(input, item.getFileSize(), dataStream);
								input.close();
								input = null;
								writtenFiles.put(path, true);
							}
						}
					}catch(IOException e){ if(input != null) input.close(); throw e; }
					dataStream.writeInt(-65212);
				}
			}
		}
		
		// Write any highlights defined
		doEvents.run();

		if(includeFullData){
			// No count precedes the highlight or bookmark records; each one is bracketed by its
			// own start and end markers.
			int count = song.highlights.size();
			for(int i=0; i<count; ++i){
				// Start tag
				dataStream.writeInt(-65211);
				PageTransform curTr = song.highlights.get(i);
				dataStream.writeInt(curTr.mode);
				dataStream.writeInt(curTr.index);
				dataStream.writeFloat(curTr.translateX);
				dataStream.writeFloat(curTr.translateY);
				dataStream.writeFloat(curTr.skewX);
				dataStream.writeFloat(curTr.skewY);
				dataStream.writeFloat(curTr.scaleX);
				dataStream.writeFloat(curTr.scaleY);
				dataStream.writeFloat(curTr.zoomX);
				dataStream.writeFloat(curTr.zoomY);
				dataStream.writeInt(curTr.flags);
				// End tag
				dataStream.writeInt(-65209);
			}

			count = song.bookmarks.size();
			for(int i=0; i<count; ++i) {
				// Start tag
				dataStream.writeInt(-65192);
				DrawElement curBookmark = song.bookmarks.get(i);
				if (curBookmark.fontName == null) {
					dataStream.writeUTF("");
				} else {
					dataStream.writeUTF(curBookmark.fontName);
				}
				dataStream.writeInt(curBookmark.colorValue);
				dataStream.writeInt(curBookmark.kind);
				dataStream.writeInt(curBookmark.paramA);
				dataStream.writeInt(curBookmark.paramB);
				dataStream.writeFloat(curBookmark.originX);
				dataStream.writeFloat(curBookmark.originY);
				dataStream.writeFloat(curBookmark.scaleX);
				dataStream.writeFloat(curBookmark.scaleY);
				dataStream.writeInt(curBookmark.weight);
				// Kind 0 with a child list adds the child count and each child via writeNode.
				// Kinds 9, 13 and 14 add a label string. Any other kind, or kind 0 with null
				// children, ends after weight.
				if (curBookmark.kind == 0 && curBookmark.children != null) {
					dataStream.writeInt(curBookmark.children.size());
					for (MidiTrigger node : curBookmark.children) {
						writeNode(node);
					}
				} else if(curBookmark.kind == 9
						|| curBookmark.kind == 13
						|| curBookmark.kind == 14) {
					String txt = curBookmark.label;
					// Labels of kinds 9 and 13 go through database.makeRelativePath. Kind 14 is stored as is.
					if(curBookmark.kind == 9 || curBookmark.kind == 13){
						txt = database.makeRelativePath(txt);
					}

					dataStream.writeUTF(txt);
				}

				// End tag
				dataStream.writeInt(-65183);
			}
			doEvents.run();
		}
		
		// Links
		if(includeExtras){
			// A null links list counts as no links. Like highlights, links carry no count, only
			// their markers.
			int links = song.links != null ? song.links.size() : 0;
			if(links > 0){
				for(int i=0; i<links; ++i){
					MidiTrigger node = song.links.get(i);
					// Start tag
					dataStream.writeInt(-65208);
					writeNode(node);
					// End tag
					dataStream.writeInt(-65197);
				}
			}
			doEvents.run();
		}

		// The metronome, view and layout blocks are each optional and written only when present,
		// each between its own markers.
		if(includeFullData){
			// State
			if(song.metronome != null){
				dataStream.writeInt(-65196);
				dataStream.writeInt(song.metronome.sig1);
				dataStream.writeInt(song.metronome.sig2);
				dataStream.writeInt(song.metronome.subdivision);
				dataStream.writeInt(song.metronome.soundFx);
				dataStream.write(song.metronome.accentFirst ? 1: 0);
				dataStream.write(song.metronome.autoStart ? 1: 0);
				dataStream.write(song.metronome.countIn ? 1 : 0);
				dataStream.writeInt(song.metronome.numberCount);
				dataStream.write(song.metronome.autoTurn ? 1: 0);
				dataStream.writeInt(-65193);
			}
			doEvents.run();

			// View settings
			if(song.viewSettings != null){
				dataStream.writeInt(-65168);
				dataStream.writeInt(song.viewSettings.scrollMode);
				dataStream.writeInt(song.viewSettings.maxSpeed);
				dataStream.writeInt(song.viewSettings.stepSize);
				dataStream.writeInt(song.viewSettings.minInterval);
				dataStream.writeInt(song.viewSettings.startDelay);
				dataStream.write(song.viewSettings.loop ? 1: 0);
				dataStream.writeInt(song.viewSettings.maxInterval);
				dataStream.writeInt(-65159);
			}
			doEvents.run();

			// Layout settings
			if(song.layoutSettings != null){
				dataStream.writeInt(-65136);
				dataStream.write(song.layoutSettings.showHeader ? 1: 0);
				dataStream.writeInt(song.layoutSettings.headerMargin);
				dataStream.writeInt(song.layoutSettings.footerMargin);
				dataStream.write(song.layoutSettings.showFooter ? 1: 0);
				dataStream.writeInt(song.layoutSettings.columns);
				dataStream.writeInt(song.layoutSettings.rows);
				dataStream.writeInt(-65127);
			}
			doEvents.run();
		}

		PdfHandle curEntry;
		// Get all the songs
		int songSize = song.songs.size();
		// Each entry's metadata is always written. Its file bytes follow only when the entry is a
		// file on this device, has a non-zero size, and its path hasn't been written yet.
		for(int i=0; i<songSize; ++i){
			curEntry = song.songs.get(i);
			InputStream input = null;
			try{
				dataStream.writeInt( -64255 );
				dataStream.writeInt( curEntry.rotation );
				dataStream.writeInt( curEntry.getFileType() );
				dataStream.writeUTF( curEntry.getPageCache().toString() );
				dataStream.writeUTF( curEntry.getFileName() );
				if(curEntry.getPath() != null)
					dataStream.writeUTF( curEntry.getPath() );
				else
					dataStream.writeUTF( "" );

				// Copy file
				long fileSize = 0;
				// The size is measured only when a file exists at getFilePath; otherwise 0 is
				// written and no bytes follow.
				if(new File(curEntry.getFilePath()).exists()){
					fileSize = curEntry.getFileSize();
				}
				dataStream.writeLong(fileSize);
				// Write the file path. Used as key in map.
				final String path = curEntry.getFilePath();
				dataStream.writeUTF(path);

				if (curEntry.isLoaded()) {
					if(fileSize > 0){
						// Copy file over if needed
						Boolean exists = writtenFiles.get(path);
						if (exists == null || !exists) {
							input = SafFileUtils.openInputStreamByPath(activity, curEntry.getFilePath());
							copyStream(input, curEntry.getFileSize(), dataStream);
							input.close();
							input = null;
							writtenFiles.put(path, true);
						}
					}
				}

				// Save bookmarks
				if (includeFullData && (curEntry.getFileType() == 2 || curEntry.getFileType() == 3)) {
					if (curEntry.getBookmarks() != null) {
						dataStream.write(1);
						writeSettings(curEntry.getBookmarks());
					} else {
						dataStream.write(0);
					}
				}
			}catch(IOException ex){ if(input != null) input.close(); throw ex; }

			dataStream.writeInt( -64215 );
		}

		// Closing marker for the whole song record, after all file entries.
		dataStream.writeInt(-63079);
		
		doEvents.run();
	}

	/**
	 * Writes six single bytes, the value int, five flag bytes and the name; data3 precedes data2
	 * in the stream. Type 3 appends the sysex length and bytes. Type 7 appends a child count and
	 * each child, written recursively, so the nesting depth follows the child tree.
	 */
	protected void writeNode(MidiTrigger node) throws IOException {
		dataStream.write(node.getType());
		dataStream.write(node.getPort());
		dataStream.write(node.getGroup());
		dataStream.write(node.getData1());
		dataStream.write(node.getData3());
		dataStream.write(node.getData2());
		dataStream.writeInt(node.getValue());
		dataStream.write(node.isActive() ? 1 : 0);
		dataStream.write(node.isToggle() ? 1 : 0);
		dataStream.write(node.isNoteOn() ? 1 : 0);
		dataStream.write(node.isNoteOff() ? 1 : 0);
		dataStream.write(node.isLastOne() ? 1 : 0);
		dataStream.writeUTF(node.getName());
		if (node.getType() == 3) {
			dataStream.writeInt(node.getSysex().length);
			dataStream.write(node.getSysex());
		} else if (node.getType() == 7) {
			ArrayList<MidiTrigger> curChildren = node.getChildren();
			dataStream.writeInt(curChildren.size());
			for (MidiTrigger curNode : curChildren) {
				writeNode(curNode);
			}
		}
	}

	/**
	 * Fills the shared buffer with repeated reads until it is full or the input ends, then writes
	 * that block. It repeats until at least bytesToCopy bytes were read or the input ended, and
	 * closes input before returning. Example: copying 2,500,000 bytes from a stream of that size
	 * gives blocks of 1,000,000, 1,000,000 and 500,000, the last ending when read returns -1, and
	 * the method returns 2,500,000.
	 */
	public int copyStream(InputStream input, long bytesToCopy, DataOutputStream output) throws IOException{

		int numBytesRead;
		int totalBytesRead = 0;
		boolean endOfStream = false;

		while(totalBytesRead < bytesToCopy && !endOfStream){
			//read from source file until the buffer is full or the stream ends
			numBytesRead = 0;
			int read = 0;

			while (numBytesRead < copyBuffer.length && (read = input.read(copyBuffer, numBytesRead,
                    copyBuffer.length - numBytesRead)) >= 0) {
				numBytesRead += read;
				totalBytesRead += read;
			}

			//copy to output stream
			output.write(copyBuffer, 0, numBytesRead);

			// Stop if the input ended before the expected size was reached
			endOfStream = read < 0;
		}

		input.close();

		return totalBytesRead;
	}

	/**
	 * Same contract as exportSongs, but the started task receives the setlists.
	 */
	public boolean exportSetlists(List<Setlist> setlist, File f) {
		if (openOutput(f)) {
			SheetExportTask task = new SheetExportTask(this, setlist, f);
			task.execute();
			return true;
		}
		return false;
	}

	/**
	 * Streams are closed and cancelled is reset first, even when the activity is finishing; in
	 * that case the dialog is not dismissed and neither error nor listener follows. On failure an
	 * error dialog naming f is shown instead of calling the listener.
	 */
	protected void onExportFinished(File f, boolean success) {
		closeOutput();
		cancelled = false;
		if (activity.isFinishing())
			return;
		AppUtils.dismissSafely(progressDialog);
		if (!success) {
			AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.share_file_failure, f));
		} else if (listener != null) {
			listener.onExported(f);

		}
	}
	
	/**
	 * Resets cancelled and writtenFiles, opens the target and writes the 20-byte header: three
	 * ints, four include-flag bytes and a marker int. Any exception from opening or from writing
	 * the header shows failed_create_file with the path and returns false.
	 */
	protected boolean openOutput(File f) {
		cancelled = false;
		outputStream = null;
		try{
			writtenFiles = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			
			if(useDocumentRoot){
				outputStream = SafFileUtils.openOutputStreamForFile(activity, f, documentRoot, documentRootPath);
			} else {
				outputStream = new FileOutputStream(f);
			}
			bufferedStream = new BufferedOutputStream(outputStream);
			dataStream = new DataOutputStream(bufferedStream);
			// Header
			// Tag
			dataStream.writeInt(0xFF0F9834);
			// Version
			dataStream.writeInt(0xFFFF0001);
			// Flags
			dataStream.writeInt(15);
			// Extra byte flags
			dataStream.writeByte(includeFullData ? 1 : 0);
			dataStream.writeByte(includeAnnotations ? 1 : 0);
			dataStream.writeByte(includeExtras ? 1 : 0);
			dataStream.writeByte(includeMedia ? 1 : 0);

			dataStream.writeInt( -65383 );
		} catch (Exception e) {
			AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.failed_create_file, f.getPath()));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Closing dataStream flushes the buffered tail into the file, so an export that is never
	 * closed loses its last bytes. Exceptions are swallowed and all three fields are cleared
	 * anyway, so a second call does nothing.
	 */
	protected void closeOutput() {
		try {
			if(dataStream != null){
				dataStream.close();
				bufferedStream.close();
				outputStream.close();
			}
		}catch (Exception e) { }
		dataStream = null;
		bufferedStream = null;
		outputStream = null;
	}
}
