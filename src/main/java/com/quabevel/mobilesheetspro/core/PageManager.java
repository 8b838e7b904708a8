/*
 * Maps a setlist's flat sequence of pages to its songs, keeps a view transform for each page, and
 * tracks the current page, the current song and the offset within that song. setLayout copies and
 * sorts the incoming setlist, loads each unlocked song's data and calls rebuildPageMap, which
 * fills pageSheetMap (page to song index) and pages (transforms) across layout.totalLength slots.
 * selectPage uses that map to move the current position, and unloadDistantPages uses it to find
 * and release the loaded PDF document farthest from that position. Most methods synchronize on the
 * instance, so layout changes and lookups do not interleave.
 */
package com.quabevel.mobilesheetspro.core;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderHandle;

import java.util.ArrayList;
import java.util.Collections;

public class PageManager {
    int[] pageSheetMap = null;
    int currentPosition = 0, currentSubIndex = 0;
    Song currentSheet = null;
    int currentSheetIndex = -1;
    TransformMatrix[] pages = null;
    Setlist layout = null, pendingLayout = null;
    CoreApplication application;

    public PageManager(CoreApplication application) {
        this.application = application;
    }

    public synchronized void setLayout(Setlist songList) {
        if (songList == null) {
            layout = null;
            return;
        }
        songList.recalculateLength();
        // sortOrder 2 shuffles the incoming setlist itself, before it is copied.
        if (songList.sortOrder == 2)
            songList.shuffle();
        this.pendingLayout = songList;
        currentPosition = currentSubIndex = currentSheetIndex = 0;
        // Sorting and reversing below act on this copy, so the order of pendingLayout stays as it
        // was. A null copy returns with the position already reset and the old maps left in place.
        layout = pendingLayout.copyWithSongs(true);
        if (layout == null) return;
        if (layout.sortedSongs == null) {
            // Sorting for sortOrder 1, 3 or 4 runs only when the copy has no sortedSongs yet.
            if (songList.sortOrder == 1)
                layout.getSortedSongs(application.primaryList);
            else if (songList.sortOrder == 3)
                layout.sortByDateAdded(application.primaryList);
            else if (songList.sortOrder == 4)
                layout.sortByDateModified(application.primaryList);
        }

        layout.songs = layout.getSongs();

        // Descending order is applied by reversing only for sortOrder 0.
        if (!layout.ascending && layout.sortOrder == 0)
            Collections.reverse(layout.songs);

        // Exceptions are swallowed; on failure the page map and pages are cleared.
        try {
            ArrayList<Song> sheets = layout.songs;
            int songCount, i;
            songCount = sheets.size();

            currentSheet = songCount > 0 ? layout.songs.get(0) : null;

            for (i = 0; i < songCount; ++i) {
                Song sheet = sheets.get(i);
                // Songs that are locked or have a negative index are not loaded from the database.
                if (!sheet.locked && sheet.index >= 0)
                    application.database.loadSongData(sheet);
            }

            rebuildPageMap();
        } catch (Exception ex) {
            pageSheetMap = null;
            pages = null;
        }
    }

    public synchronized TransformMatrix getPage(int pageIndex) {
        if (pages == null || pageIndex >= pages.length || pageIndex < 0) return null;
        return pages[pageIndex];
    }

    public synchronized int getPageCount() {
        return layout == null ? 0 : layout.totalLength;
    }

    public synchronized void refreshLayout() {
        if (layout != null) {
            layout.recalculateLength();
            rebuildPageMap();
        }
    }

    /**
     * Songs of 3 and 2 pages give pageSheetMap [0,0,0,1,1] and five transforms, each song taking
     * the slots right after the previous one. With resetPanAndZoomOnLoad each page gets a default
     * transform and the song scale becomes 1; otherwise each transform copies the song's own page
     * and the scale comes from zoomLevel.
     */
    public synchronized void rebuildPageMap() {
        pageSheetMap = null;
        // A negative totalLength leaves pageSheetMap null while the previous pages array stays.
        if (layout == null || layout.totalLength < 0) return;
        pageSheetMap = new int[layout.totalLength];
        pages = new TransformMatrix[layout.totalLength];
        int count = 0, pageCount = 0;

        for (Song thisPiece: layout.songs) {
            if (ScoreSettings.resetPanAndZoomOnLoad)
                thisPiece.scaleFactor = 1;
            else
                thisPiece.scaleFactor = thisPiece.zoomLevel;

            for (int j = 0; j < thisPiece.totalPages; ++j) {
                pageSheetMap[j+pageCount] = count;
                TransformMatrix matrix = ScoreSettings.resetPanAndZoomOnLoad ? new TransformMatrix() : new TransformMatrix(thisPiece.getPage(j));
                pages[j + pageCount] = matrix;
            }

            ++count;
            pageCount += thisPiece.totalPages;
        }
    }

    public synchronized boolean hasPendingContent() {
        if (layout == null) return false;

        for (Song sheet: layout.songs) {
            if (sheet.hasLockedSong())
                return true;
        }

        return false;
    }

    /**
     * Closes both kinds of document for every PDF of every song; an exception ends the loop
     * silently.
     */
    public synchronized void resetDocumentFlags() {
        if (layout != null) {
            try {
                for (Song sheet: layout.songs) {
                    for (PdfHandle song: sheet.songs) {
                        if (song.isDocumentOpen())
                            song.closeDocument(true);
                        if (song.isRenderOpen())
                            song.closeRenderDocument(true);
                    }
                }
            } catch (Exception ex) { }
        }
    }

    public synchronized Song getSheet(int sheetIndex) {
        return layout == null ? null : layout.getSongAt(sheetIndex);
    }

    public synchronized int getSheetIndexForPage(int page){
        // Any position outside the map, or a map that was never built, gives -1.
        return pageSheetMap == null || page >= pageSheetMap.length || page < 0 ? -1 : pageSheetMap[page];
    }

    /**
     * Fails for a position outside the map. Otherwise the song index, the position and the offset
     * within that song from toSongOffset are updated together.
     */
    public synchronized boolean selectPage(int position) {
        if (layout == null) return false;
        int page = getSheetIndexForPage(position);
        if (page < 0) return false;
        currentSheet = layout.getSongAt(page);
        currentSheetIndex = page;
        currentPosition = position;
        currentSubIndex = layout.toSongOffset(position);
        return true;
    }

    public synchronized void clearState() {
        // Documents are closed first, while layout still points at the songs that own them.
        resetDocumentFlags();
        pageSheetMap = null;
        pages = null;
        layout = null;
        currentSheet = null;
        currentSheetIndex = currentPosition = currentSubIndex = 0;
        pageSheetMap = null;
    }

    /**
     * True when any PDF of the song reports that it is loaded; false for a null song.
     */
    public static boolean hasLoadedPages(Song sheet) {
        if (sheet == null) return false;

        for (PdfHandle p: sheet.songs) {
            if (p.isLoaded())
                return true;
        }

        return false;
    }

    // Closes the loaded document farthest from the current position, searching from both ends inward
    synchronized boolean unloadDistantPages(int index) {
        if (layout == null)
            return false;

        // Only pages farther away than minDistance are candidates. For currentPosition 10, index
        // 12 and 20 pages, minDistance is 2 and the scan starts at i=0 (distance 10) and j=19
        // (distance 9); i is farther, so page 0 is checked first.
        int minDistance = Math.abs(currentPosition - index);
        PdfHandle result = null;

        try {
            for (int i = 0, j = layout.totalLength - 1; i != j;) {
                int distI = Math.abs(currentPosition - i);
                int distJ = Math.abs(currentPosition - j);

                // Continue only while one end is farther away than the given page
                if (distI > minDistance || distJ > minDistance) {
                    // The farther end is tested, and a tie goes to j. A document that is not both
                    // loaded and open moves that end one step inward, and the loop ends when the
                    // ends meet.
                    if (distI > distJ) {
                        int bitmapSheetIndex = getSheetIndexForPage(i);
                        Song sheet = layout.getSongAt(bitmapSheetIndex);
                        // Subtracting the song's start offset turns the flat page index into a
                        // page index within that song.
                        int pageIndex = i - layout.getStartOffset(bitmapSheetIndex);
                        PdfHandle piece = sheet.pages.get(pageIndex).pdf;
                        if (piece.isLoaded() &&
                                piece.isOpen()) {
                            result = piece;
                            break;
                        } else {
                            ++i;
                        }
                    } else {
                        int bitmapSheetIndex = getSheetIndexForPage(j);
                        Song sheet = layout.getSongAt(bitmapSheetIndex);
                        int pageIndex = j - layout.getStartOffset(bitmapSheetIndex);
                        PdfHandle piece = sheet.pages.get(pageIndex).pdf;
                        if (piece.isLoaded() &&
                                piece.isOpen()) {
                            result = piece;
                            break;
                        } else {
                            --j;
                        }
                    }
                } else
                    return false; // distance got too smalls
            }

            // Let's unload
            if (result != null) {
                // When quality rendering is off the standard document is released, and when it is
                // on the render document is released. Every other PDF entry that shares the same
                // document object is then closed and marked -2 as well.
                if (!AppSettings.usesQualityRender()) {
                    Document doc = result.getDocument();
                    if (doc != null) {
                        PdfLibrary.releaseDocument(result);
                        result.setDocumentStatus(-2);

                        for (Song sheet : layout.songs) {
                            for (PdfHandle piece : sheet.songs) {
                                if (piece.getDocument() == doc) {
                                    piece.closeDocument(true);
                                    piece.setDocumentStatus(-2);
                                }
                            }
                        }
                    }
                } else {
                    PdfRenderHandle renderDocument = result.getRenderDocument();
                    if (renderDocument != null) {
                        PdfRenderLibrary.releaseDocument(result);
                        result.setRenderStatus(-2);

                        for (Song sheet : layout.songs) {
                            for (PdfHandle piece : sheet.songs) {
                                if (piece.getRenderDocument() == renderDocument) {
                                    piece.closeRenderDocument(true);
                                    piece.setRenderStatus(-2);
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
        } catch(ExceptionInInitializerError err) {
            // A native library load failure returns false; any other exception falls through and
            // the method returns whether a document was found.
            return false;
        } catch(UnsatisfiedLinkError err) {
            return false;
        }

        return result != null;
    }

    /**
     * Each of the other manager's transforms is copied, so later changes to one side's matrices do
     * not reach the other. pageSheetMap, layout and position are not copied.
     */
    public void copyPagesFrom(PageManager stateHelper) {
        TransformMatrix[] newPages = new TransformMatrix[stateHelper.pages.length];

        for (int i = 0; i < stateHelper.pages.length; ++i) {
            newPages[i] = new TransformMatrix(stateHelper.pages[i]);
        }

        this.pages = newPages;
    }
}
