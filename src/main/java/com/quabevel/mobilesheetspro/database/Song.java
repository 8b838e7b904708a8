/*
 * Keeps a song's page list in step with its ordered list of file handles. addSong, insertSong,
 * removeSong and moveSong each change songs and pages together. insertSong, removeSong and
 * moveSong then adjust the stored absolute page positions (page y and sortIndex, list-entry order,
 * highlight mode and index, bookmark colorValue) by the number of pages affected. rebuildPages
 * appends missing page settings from the handles' page counts, and removeSong falls back on it
 * when pages and totalPages disagree. A first handle of a locked kind blocks further additions
 * unless forced, and addPendingPage grows such a song one page at a time. The category arrays use
 * set, add and remove helpers, and copyFrom builds a deep copy.
 */
package com.quabevel.mobilesheetspro.database;

import android.graphics.Rect;

import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.TimeUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A song made of one or more PdfHandle objects laid end to end. pages holds one PageSettings per
 * page across all of them, in handle order. Page references elsewhere (y, entry.order, highlight
 * mode and index, bookmark colorValue) are absolute positions in that list.
 * As the library stores a song: index is its Id, year the Difficulty, genre the Keywords, subtitle
 * and filePath Custom and Custom2, sortKey the Duration, pageCount the Stars, currentPage the
 * LastPage, dirty AutoStartAudio, rotation the SongId, zoomLevel the VerticalZoom, viewMode the
 * OrientationLock, fitToWidth and columnCount Sharpen and SharpenLevel. songs are its files,
 * annotations its audio files, highlights its links, bookmarks its smart buttons, links its MIDI
 * commands, metronome its metronome settings, viewSettings its auto-scroll settings and
 * layoutSettings its display settings.
 */
public class Song extends SortTitle implements Comparable<Song> {
    public int index = -1;
    public String title = "";
    public String titleSort = "";
    public int year = 0;
    public String genre = "";
    public String subtitle = "";
    public String filePath = "";
    public int pageCount = 0;
    public long createdTime = 0;
    public long modifiedTime = 0;
    public int sortKey = 0;
    public IntList tempos = new IntList();
    /**
     * A running page total kept in step with pages by the add, insert, remove and pending-page
     * methods. removeSong compares the two values to detect when they have drifted apart.
     */
    public int totalPages = 0;
    public int currentPage = 0;
    public int viewMode = 0;
    public float zoomLevel = 1.0f;
    public float scaleFactor = 1.0f;
    public boolean fitToWidth = false;
    public int columnCount = 7;
    public ListFilter songNotes = null;
    public boolean dirty = false;
    public int rotation = 0;
    public boolean locked = false;
    public ArrayList<PageSettings> pages = new ArrayList<>();
    public ArrayList<PdfHandle> songs = new ArrayList<>();
    public ArrayList<SetlistItem> annotations = new ArrayList<>();
    public ArrayList<PageTransform> highlights = new ArrayList<>();
    public ArrayList<DrawElement> bookmarks = new ArrayList<>();
    public ArrayList<PageMarker> markers = new ArrayList<>();
    public ArrayList<MidiTrigger> links = new ArrayList<>();
    public SongState metronome = null;
    public AutoScrollSettings viewSettings = null;
    public PageLayout layoutSettings = null;

    /**
     * These arrays hold null rather than a zero-length array when empty. Each setter stores null
     * for an empty list, removeElement returns null once the last entry goes, and addElement
     * treats null as empty.
     */
    public Book[] books = null;
    public Artist[] artists = null;
    public Genre[] genres = null;
    public SourceList[] sourceTypes = null;
    public CustomGroup[] customGroups = null;
    public Composer[] composers = null;
    public Year[] years = null;
    public Collection[] collections = null;
    public Key[] keys = null;
    public Signature[] signatures = null;

    public void setView(int viewMode, float zoomLevel, boolean fitToWidth, int columnCount) {
        this.viewMode = viewMode;
        this.zoomLevel = zoomLevel;
        this.fitToWidth = fitToWidth;
        this.columnCount = columnCount;
    }

	/**
	 * Returns the position in songs of the handle that owns the page, as stored in its sortIndex.
	 * Returns -1 for a page at or past the end of pages.
	 */
	public int getPageIndex(int page) {
        if (page < pages.size())
		    return pages.get(page).sortIndex;
        else
            return -1;
	}
	
	/**
	 * The name of the page's file (the handle's own path field holds the file's password). Any
	 * failure, such as an out-of-range page or a page without a handle, yields "".
	 */
	public String getPageName(int page) {
		try {
			return pages.get(page).pdf.getFileName();
		}
		catch (Exception ex) {
			return "";
		}
	}
	
	public PageSettings getPage(int page) {
		if (page >= 0 && page < pages.size())
			return pages.get(page);
		else
			return null;
	}
	
	/**
	 * Returns false for an index outside songs. Otherwise it deletes the handle's block of pages,
	 * renumbers the pages that follow, and fixes highlights and bookmarks that hold page
	 * positions.
	 */
	public boolean removeSong(int songIndex) {
		if (songIndex >= 0 && songIndex < songs.size()) {			
			// get start song index
			PdfHandle handle = songs.get(songIndex);

            int localPageCount = handle.getPageCount();
			// totalPages drops first, so the sanity check below compares pages against the
			// expected new size.
			totalPages -= localPageCount;
			
			// The start page is read while the handle is still in songs, because getSongStartPage
			// sums the counts of earlier handles. Example: with handles of 3, 4 and 2 pages,
			// removing index 1 gives startSong 3 and endSong 7.
			int startSong = getSongStartPage(handle);
			int endSong = startSong + localPageCount;

			// remove the pages
			for (int i = startSong; i < endSong && startSong < pages.size(); i++) {
				pages.remove(startSong);
			}

			// shift the rest of the pages up
			for (int i = startSong; i < pages.size(); i++) {
				PageSettings settings = pages.get(i);
				if (settings.listEntry != null)
					settings.listEntry.order -= localPageCount;
				settings.sortIndex--;
				settings.y -= localPageCount;
			}

            // sanity check
            if (pages.size() != totalPages) {
                songs.remove(songIndex);
                rebuildPages();
                songs.add(songIndex, handle);
            }

			// fix the page highlights
			Iterator<PageTransform> iter = highlights.iterator();
			while (iter.hasNext()) {
				PageTransform ph = iter.next();
                if ((ph.mode >= startSong && ph.mode < endSong) || (ph.index >= startSong && ph.index < endSong))
                    iter.remove();
				else {
					if (ph.mode >= endSong)
						ph.mode -= localPageCount;
					if (ph.index >= endSong)
						ph.index -= localPageCount;
				}
			}

			// fix the bookmarks
			for (int i = bookmarks.size() - 1; i >= 0; i--) {
				DrawElement de = bookmarks.get(i);
				if (de.colorValue >= startSong && de.colorValue < endSong)
					bookmarks.remove(i);
				else if (de.colorValue >= endSong)
					de.colorValue -= localPageCount;
			}

			// finally remove the song
			songs.remove(songIndex);

			return true;
		}
		else
			return false;
	}

    public void setGenres(ArrayList<Genre> genreList) {
        // An empty list stores null rather than an empty array. The other setters follow the same
        // pattern.
        if (genreList.size() == 0) {
            genres = null;
        }
        else
            genres = genreList.toArray(new Genre[0]);
    }

    public void setKeys(ArrayList<Key> keyList) {
        if (keyList.size() == 0) {
            keys = null;
        }
        else
            keys = keyList.toArray(new Key[0]);
    }

    @Override
    public String toString() {
        return title;
    }
	
	/**
	 * Sums the page counts of the handles before the given one, matching by identity. If the
	 * handle is not in songs, the result is the page total of all handles. Example: counts 3, 4
	 * and 2 give start pages 0, 3 and 7.
	 */
	public int getSongStartPage(PdfHandle song) {
		int startPage = 0;
		int totalSongs = songs.size();
		
		for (int i = 0; i < totalSongs; i++) {
			PdfHandle handle = songs.get(i);

			if (handle == song)
				return startPage;

			startPage += handle.getPageCount();
		}

		return startPage;
	}
	
	public int indexOfSong(PdfHandle song) {
		return songs.indexOf(song);
	}	
	
	public boolean removeSongObject(PdfHandle song) {
		int index = songs.indexOf(song);
		if (index >= 0)
			return removeSong(index);
		else
			return false;
	}
	
	/**
	 * Only the first handle is tested; addSong and insertSong apply the same test when deciding
	 * whether to refuse.
	 */
	public boolean hasLockedSong() {
		int numSongs = songs.size();
		if (numSongs == 0)
			return false;

		PdfHandle song = songs.get(0);
		return song.isLockedFormat() || song.isLockedSource();
	}

    /**
     * Recomputes totalPages from the handles and appends default settings wherever pages is
     * shorter than the running total. Existing entries are never changed or removed. Example:
     * handles of 3 and 2 pages with 4 settings present add nothing for the first handle (0 + 3 <=
     * 4). The second handle adds PageSettings(1, 4) with sortIndex 1.
     */
    public void rebuildPages() {
        totalPages = 0;

        int totalSongs = songs.size();
        for(int i = 0; i < totalSongs; i++) {
            PdfHandle handle = songs.get(i);
            int pageCount = handle.getPageCount();

            int pageTotal = pages.size();
            if (totalPages + pageCount > pageTotal) {
                for (int j = pageTotal; j < totalPages + pageCount; j++) {
                    PageSettings page = new PageSettings(j - totalPages, j);

                    page.crop = new Rect(0,0,0,0);
                    page.annotations = new AnnotationLayers();
                    page.pdf = handle;
                    page.sortIndex = i;
                    pages.add(page);
                }
            }

            totalPages += pageCount;
        }
    }

    /**
     * Works only when the first handle is of a locked kind, and never removes the only remaining
     * page. It is the counterpart of addPendingPage, which appends one page at a time.
     */
    public boolean removeLastPage() {
        if (hasLockedSong() && pages.size() > 1) {
            pages.remove(pages.size() - 1);
            --totalPages;
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(Song other) {
        // Orders by cachedTitle, which refresh derives from titleSort when a sort title is set.
        return LibrarySettings.compare(cachedTitle, other.cachedTitle);
    }

    public String getDisplayPath() {
        return TimeUtils.formatTime(sortKey);
    }

    /**
     * Returns true as soon as one page reports annotations; pages whose annotations field is null
     * are skipped.
     */
    public boolean hasAnnotations() {
        for(PageSettings page : pages) {
            if (page.annotations != null && page.annotations.hasAnnotations()) {
                return true;
            }
        }

        return false;
    }

    public void setSignatures(ArrayList<Signature> signatureList) {
        if (signatureList.size() == 0) {
            signatures = null;
        }
        else
            signatures = signatureList.toArray(new Signature[0]);
    }

    public void setYears(ArrayList<Year> yearList) {
        if (yearList.size() == 0) {
            years = null;
        }
        else
            years = yearList.toArray(new Year[0]);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void refresh() {
        // With a sort title, the comparison key comes from titleSort and cachedKey comes from
        // title. Both have punctuation and marks stripped according to the library's
        // character-normalizing setting. Without a sort title, the parent's refresh derives both.
        if (titleSort.length() > 0) {
            cachedTitle = AppUtils.stripPunctuationAndMarks(titleSort, LibrarySettings.normalizeCharacters);
            cachedKey = AppUtils.stripPunctuationAndMarks(title, LibrarySettings.normalizeCharacters);
        }
        else {
            super.refresh();
        }
    }

    public void setCollections(ArrayList<Collection> collectionList) {
        if (collectionList.size() == 0) {
            collections = null;
        }
        else
            collections = collectionList.toArray(new Collection[0]);
    }

    public PdfHandle getSongAt(int pageIndex) {
        // Returns the handle that owns the page, or null at or past the end of pages.
        if (pageIndex >= pages.size())
            return null;
        else
            return pages.get(pageIndex).pdf;
    }

    /**
     * Removes every entry identical to toRemove and returns a new array of clazz, or null when
     * nothing is left. Matches are first set to null in the passed array itself, so the caller's
     * array is changed too. Example: [a, b, a] without a gives [b], and [a] without a gives null.
     */
    private static <T> T[] removeElement(Class<T> clazz, T toRemove, T[] array) {
        int newLen = array.length;
        for(int i = array.length - 1; i >= 0; --i) {
            if (array[i] == toRemove) {
                array[i] = null;
                --newLen;
            }
        }

        T[] ret = null;
        if (newLen > 0) {
            ret = (T[]) Array.newInstance(clazz, newLen);
            int idx = 0;
            for(T elem : array) {
                if (elem != null) {
                    ret[idx++] = elem;
                }
            }
        }

        return ret;
    }

    public void removeBook(Book book) {
        if (books == null || book == null)
            return;
        books = removeElement(Book.class, book, books);
    }

    public float getZoom(int page, boolean isFit) {
        if (page >= pages.size())
            return 1.0f;

        PageSettings pageSettings = pages.get(page);
        // Reads zoomY when isFit is true and zoomX otherwise, treats the stored value as a
        // percentage, and clamps the result to 0.5..3. Example: 250 gives 2.5, 400 gives 3 and 20
        // gives 0.5. Past the end of pages it returns 1.
        float zoom = isFit ? pageSettings.zoomY : pageSettings.zoomX;
        zoom /= 100;

        return Math.max(Math.min(zoom, 3f), 0.5f);
    }

    public void removeArtist(Artist artist) {
        if (artists == null || artist == null)
            return;
        artists = removeElement(Artist.class, artist, artists);
    }

    public void removeGenre(Genre genre) {
        if (genres == null || genre == null)
            return;
        genres = removeElement(Genre.class, genre, genres);
    }

    public void setComposers(ArrayList<Composer> composerList) {
        if (composerList.size() == 0) {
            composers = null;
        }
        else
            composers = composerList.toArray(new Composer[0]);
    }

    /**
     * Writes the same field that getZoom reads for the given isFit, storing zoom as given. Callers
     * therefore pass the percentage scale that getZoom divides by 100. Returns whether the value
     * changed, and returns false past the end of pages.
     */
    public boolean setZoomValue(int page, boolean isFit, float zoom) {
        if (page >= pages.size())
            return false;

        PageSettings pageSettings = pages.get(page);
        boolean changed = false;
        if (isFit) {
            if (zoom != pageSettings.zoomY) {
                pageSettings.zoomY = zoom;
                changed = true;
            }
        }
        else {
            if (zoom != pageSettings.zoomX) {
                pageSettings.zoomX = zoom;
                changed = true;
            }
        }
        return changed;
    }

    public void removeSourceType(SourceList sourceList) {
        if (sourceTypes == null || sourceList == null)
            return;
        sourceTypes = removeElement(SourceList.class, sourceList, sourceTypes);
    }

    public void removeComposer(Composer composer) {
        if (composers == null || composer == null)
            return;
        composers = removeElement(Composer.class, composer, composers);
    }

    public void removeCustomGroup(CustomGroup group) {
        if (customGroups == null || group == null)
            return;
        customGroups = removeElement(CustomGroup.class, group, customGroups);
    }

    public void setSourceTypes(ArrayList<SourceList> sourceList) {
        if (sourceList.size() == 0) {
            sourceTypes = null;
        }
        else
            sourceTypes = sourceList.toArray(new SourceList[0]);
    }

	/**
	 * Unless forceAdd is set, nothing is added after a first handle of a locked kind. The handle
	 * goes to the end, with one page per handle page: local index i, absolute position totalPages
	 * + i, and sortIndex equal to its new place in songs. No other positions shift because the new
	 * pages come last.
	 */
	public void addSong(PdfHandle song, boolean forceAdd) {
        if (!forceAdd && songs.size() > 0 &&
                (songs.get(0).isLockedFormat() || songs.get(0).isLockedSource()))
        {
			return;
		}
		else {
			int index = songs.size();
			songs.add(song);
			
			// add pages
			int pageCount = song.getPageCount();
			for (int i = 0; i < pageCount; i++) {
				PageSettings page = new PageSettings(i, totalPages + i);
				page.crop = new Rect(0,0,0,0);
				page.annotations = new AnnotationLayers();
				page.pdf = song;
				page.sortIndex = index;
				pages.add(page);
			}
			
			totalPages += pageCount;			
		}
	}

    public void removeKey(Key key) {
        if (keys == null || key == null)
            return;
        keys = removeElement(Key.class, key, keys);
    }

    public void removeYear(Year year) {
        if (years == null || year == null)
            return;
        years = removeElement(Year.class, year, years);
    }

    public void removeCollection(Collection collection) {
        if (collections == null || collection == null)
            return;
        collections = removeElement(Collection.class, collection, collections);
    }

    public void removeSignature(Signature signature) {
        if (signatures == null || signature == null)
            return;
        signatures = removeElement(Signature.class, signature, signatures);
    }

    public void setArtists(ArrayList<Artist> artistList) {
        if (artistList.size() == 0) {
            artists = null;
        }
        else
            artists = artistList.toArray(new Artist[0]);
    }

    public void setBooks(ArrayList<Book> bookList) {
        if (bookList.size() == 0) {
            books = null;
        }
        else
            books = bookList.toArray(new Book[0]);
    }

    public void setCustomGroups(ArrayList<CustomGroup> customGroupList) {
        if (customGroupList.size() == 0) {
            customGroups = null;
        }
        else
            customGroups = customGroupList.toArray(new CustomGroup[0]);
    }

	/**
	 * Builds a handle and inserts it at position sortKey in songs; a non-positive lastModified is
	 * stored as 0. An index at or past the end appends the handle instead.
	 */
	public void addSongFromFile(String filePath, int pageCount, int year, String genre, long lastModified, long created, int sortKey, boolean forceAdd) {
        if (lastModified <= 0) {
            insertSong(new PdfHandle(filePath, pageCount, year, genre, 0, created), sortKey, forceAdd);
        }
        else
		    insertSong(new PdfHandle(filePath, pageCount, year, genre, lastModified, created), sortKey, forceAdd);
	}
	
	/**
	 * At an existing index, the new handle takes that slot in songs. Its pages take the place of
	 * the displaced handle's first page, and everything from there on moves down by pageCount.
	 */
	public void insertSong(PdfHandle song, int index, boolean forceAdd) {
		if (!forceAdd && songs.size() > 0 &&
				(songs.get(0).isLockedFormat() || songs.get(0).isLockedSource())) {
			return;
		}
		else if (index >= songs.size()) {
			addSong(song, forceAdd);
			return;
		}
		else {
			// Read before the insert, so this is the start page of the handle being pushed back.
			int startPages = getSongStartPage(songs.get(index));
			songs.add(index, song);
			
			// add pages
			int pageCount = song.getPageCount();
			for (int i = 0; i < pageCount; i++) {
				int newIndex = startPages + i;
				PageSettings page = new PageSettings(i, startPages + i);
				page.crop = new Rect(0,0,0,0);
				page.annotations = new AnnotationLayers();
				page.pdf = song;
				page.sortIndex = index;
				pages.add(newIndex, page);
			}
			
			totalPages += pageCount;
			
			// shift the rest of the pages down
			int startIndex = startPages + pageCount;			
			// Example: with handles of 3 and 4 pages, inserting 2 pages at index 1 gives
			// startPages 3 and new pages at 3 and 4. The old pages 3..6 become 5..8, and their
			// sortIndex goes from 1 to 2.
			for (int i = startIndex; i < totalPages; i++) {
				PageSettings settings = pages.get(i);
				if (settings.listEntry != null) 
					settings.listEntry.order += pageCount;
				settings.y += pageCount;
				settings.sortIndex++;
			}
			
			// fix the page highlights
			for (PageTransform ph : highlights) { 
				if (ph.mode >= startPages) {
					ph.mode += pageCount;
                }
                if (ph.index >= startPages)
                    ph.index += pageCount;
			}

			// fix the bookmarks
			for (DrawElement de : bookmarks) {
				if (de.colorValue >= startPages)
					de.colorValue += pageCount;
			}
		}
	}
		
	public PageSettings addPendingPage(PdfHandle pdfHandle) {
		// Accepts only handles of a locked kind. The new page gets pages.size() as its first
		// constructor argument, totalPages as its position and sortIndex 0. Afterwards the
		// handle's pdf path is set to "1-" plus the new total, for example "1-5" after the fifth
		// page.
		if (pdfHandle == null || !(pdfHandle.isLockedFormat() || pdfHandle.isLockedSource()))
			return null;
		
		PageSettings ps = new PageSettings(pages.size(), totalPages);
		ps.crop = new Rect(0,0,0,0);
		ps.annotations = new AnnotationLayers();
		ps.pdf = pdfHandle;
		ps.sortIndex = 0;
		pages.add(ps);
		
		totalPages++;
		pdfHandle.setPdfPath("1-" + totalPages);
		
		return ps;
	}
	
	/**
	 * Moves a handle and its pages to another slot in songs. Equal indices succeed without doing
	 * any work. Only the upper bounds are checked, and a handle with no pages is refused.
	 */
	public boolean moveSong(int oldIndex, int newIndex) {
		if (oldIndex == newIndex)
			return true;
		
		int totalSongs = songs.size();			
		if (newIndex >= totalSongs || oldIndex >= songs.size())
			return false;
		
		PdfHandle handle = songs.get(oldIndex);
		
		// get start song index
		int numPages = handle.getPageCount();
		int firstPage = getSongStartPage(handle);
        int lastPage = firstPage + numPages;

        if (numPages == 0) {
            // this handle is completely empty. Cannot move it
            return false;
        }

		// Removes and reinserts the handle in one step; newFirstPage is then read from the new
		// order.
		songs.add(newIndex, songs.remove(oldIndex));
		int newFirstPage = getSongStartPage(handle);
			
		// move the pages
		for (int i = 0; i < numPages; i++) {
			int curIndex;
			if (oldIndex > newIndex)
				curIndex = firstPage + i;
			else
				curIndex = firstPage;
			
			// remove it from the list
			PageSettings ps = pages.remove(curIndex);
			
			if (oldIndex > newIndex)
				pages.add(newFirstPage + i, ps);
			else 
				pages.add(newFirstPage + numPages - 1, ps);
		}

		// fix everything up
		int startPages, endpages;
		// Only the span between the old and new blocks changes position. When moving earlier that
		// span is newFirstPage up to lastPage; when moving later it is firstPage up to the end of
		// the new block, which is 0..5 in the example.
		if (oldIndex > newIndex) {
			startPages = newFirstPage;
			endpages = lastPage;
		}
		else {
			startPages = firstPage;
			endpages = newFirstPage + numPages;
		}
		
		int curSongIndex;
		// sortIndex starts one below the handle that owns the first page of the span and rises
		// each time the owning handle changes.
		if (oldIndex > newIndex)
			curSongIndex = newIndex - 1;
		else
			curSongIndex = oldIndex - 1;

		PdfHandle curHandle = null;
		
		for (int i = startPages; i < endpages; i++) {
			PageSettings settings = pages.get(i);
			settings.y = i;
			if (curHandle == null || curHandle != settings.pdf) {
				curSongIndex++;
				curHandle = settings.pdf;
			}
			settings.sortIndex = curSongIndex;
			
			// set the annotation list indices
			if (settings.listEntry != null)
				settings.listEntry.order = i;
		}
		
		// fix the page highlights
		for (PageTransform ph : highlights) {
			if (ph.mode >= firstPage && ph.mode < lastPage)
				ph.mode = newFirstPage + ph.mode - firstPage;
			else if (ph.mode < firstPage && ph.mode >= newFirstPage)
				ph.mode += numPages;
			else if (ph.mode >= lastPage && ph.mode < newFirstPage + numPages)
				ph.mode -= numPages;

			if (ph.index >= firstPage && ph.index < lastPage)
				ph.index = newFirstPage + ph.index - firstPage;
			else if (ph.index < firstPage && ph.index >= newFirstPage)
				ph.index += numPages;
			else if (ph.index >= lastPage && ph.index < newFirstPage + numPages)
				ph.index -= numPages;
		}

		// fix the bookmarks
		for (DrawElement de : bookmarks) {
			if (de.colorValue >= firstPage && de.colorValue < lastPage)
				de.colorValue = newFirstPage + de.colorValue - firstPage;
			else if (de.colorValue < firstPage && de.colorValue >= newFirstPage)
				de.colorValue += numPages;
			else if (de.colorValue >= lastPage && de.colorValue < newFirstPage + numPages)
				de.colorValue -= numPages;
		}

		return true;
	}
	
	/**
	 * Builds a deep copy of another song. The category arrays are cloned as arrays, so their
	 * entries are shared. Handles, page settings, list items, highlights, bookmarks and MIDI
	 * triggers are copied per entry.
	 */
	public void copyFrom(Song song) {
        index = song.index;
        title = song.title;
        titleSort = song.titleSort;
        // Runs right after the titles are set, so the cached sort keys match the copied titles.
        refresh();
        rotation = song.rotation;
        books = song.books == null ? null : song.books.clone();
        artists = song.artists == null ? null : song.artists.clone();
        genres = song.genres == null ? null : song.genres.clone();
        sourceTypes = song.sourceTypes == null ? null : song.sourceTypes.clone();
        subtitle = song.subtitle;
        filePath = song.filePath;
        customGroups = song.customGroups == null ? null : song.customGroups.clone();
        composers = song.composers == null ? null : song.composers.clone();
        years = song.years == null ? null : song.years.clone();
        collections = song.collections == null ? null : song.collections.clone();
        genre = song.genre;
        year = song.year;
        keys = song.keys == null ? null : song.keys.clone();
        signatures = song.signatures == null ? null : song.signatures.clone();
        sortKey = song.sortKey;
        pageCount = song.pageCount;
        createdTime = song.createdTime;
        modifiedTime = song.modifiedTime;
        tempos = new IntList(song.tempos);
        totalPages = song.totalPages;
        currentPage = song.currentPage;
        viewMode = song.viewMode;
        zoomLevel = song.zoomLevel;
        scaleFactor = song.scaleFactor;
        fitToWidth = song.fitToWidth;
        columnCount = song.columnCount;
        dirty = song.dirty;
        songNotes = song.songNotes != null ? song.songNotes.clone() : null;

        songs.clear();
        for(PdfHandle handle : song.songs) {
            songs.add(new PdfHandle(handle));
        }

        int pdfIndex = 0;
        PdfHandle pdfHandle = null;
        pages.clear();
        for(PageSettings pageSettings : song.pages) {
            PageSettings clone = new PageSettings(pageSettings);
            pages.add(clone);

            // copy the pdfHandle list
            if (pageSettings.x == 0 && pdfIndex < songs.size()) {
                pdfHandle = songs.get(pdfIndex++);
            }
            clone.pdf = pdfHandle;

            // Points the copied list entry at this song, so it resolves to the copy rather than
            // the source.
            if (clone.listEntry != null)
                clone.listEntry.song = this;
        }

        annotations.clear();
        for(SetlistItem entry : song.annotations) {
            annotations.add(new SetlistItem(entry));
        }

        locked = song.locked;

        highlights.clear();
        for(PageTransform transform : song.highlights) {
            highlights.add(transform.withTarget(this));
        }

        bookmarks.clear();
        for(DrawElement de : song.bookmarks) {
            bookmarks.add(de.copyForOwner(this));
        }

        links.clear();
        for(MidiTrigger trigger : song.links) {
            links.add(trigger.clone());
        }

        // These three are overwritten only when the source has them; a null in the source leaves
        // this song's own value in place.
        if (song.metronome != null) {
            metronome = song.metronome.clone();
        }

        if (song.viewSettings != null) {
            viewSettings = song.viewSettings.clone();
        }

        if (song.layoutSettings != null) {
            layoutSettings = song.layoutSettings.clone();
        }
	}

    /**
     * Binds the entry to the page at its order and points the entry back at this song. Orders at
     * or past totalPages are ignored.
     */
    public void attachAnnotation(ListEntry entry) {
        int order = entry.order;
        if (order < totalPages) {
            pages.get(order).listEntry = entry;
            entry.song = this;
        }
    }

    public void addBook(Book book) {
        books = addElement(Book.class, book, books);
    }

    public void addArtist(Artist artist) {
        artists = addElement(Artist.class, artist, artists);
    }

    public void addGenre(Genre genre) {
        genres = addElement(Genre.class, genre, genres);
    }

    public void addComposer(Composer composer) {
        composers = addElement(Composer.class, composer, composers);
    }

    public void addCustomGroup(CustomGroup group) {
        customGroups = addElement(CustomGroup.class, group, customGroups);
    }

    public void addCollection(Collection collection) {
        collections = addElement(Collection.class, collection, collections);
    }

    public void addKey(Key key) {
        keys = addElement(Key.class, key, keys);
    }

    public void addSourceType(SourceList sourceList) {
        sourceTypes = addElement(SourceList.class, sourceList, sourceTypes);
    }

    public void addYear(Year year) {
        years = addElement(Year.class, year, years);
    }

    public void addSignature(Signature signature) {
        signatures = addElement(Signature.class, signature, signatures);
    }

    /**
     * Returns the same array when newElem is already present by identity. Otherwise it returns a
     * new array of clazz, one entry longer, with newElem last. A null array counts as empty, so
     * the first add creates a one-entry array.
     */
    private static <T> T[] addElement(Class<T> clazz, T newElem, T[] array) {
        if (array != null) {
            for(T elem : array) {
                if (elem == newElem)
                    return array;
            }
        }

        int origLen = array == null ? 0 : array.length;
        T[] newArray = (T[]) Array.newInstance(clazz, origLen + 1);
        if (array != null) {
            System.arraycopy(array, 0, newArray, 0, origLen);
        }
        newArray[origLen] = newElem;
        return newArray;
    }

    /**
     * Counts the pages that have a list entry attached, as attachAnnotation sets it.
     */
    public int countAnnotatedPages() {
        int ret = 0;
        int total = pages.size();
        for(int i = 0; i < total; ++i) {
            if (pages.get(i).listEntry != null) {
                ++ret;
            }
        }
        return ret;
    }

    public Song() {

    }

    /**
     * Sets only the stored library fields. Handles, pages and category arrays stay empty or null,
     * and refresh is not called here.
     */
    public Song(int index, String title, String titleSort, int year, String genre, String subtitle, String filePath,
                    int pageCount, long createdTime, long modifiedTime, int sortKey, int currentPage, int rotation) {
        this.index = index;
        this.title = title;
        this.titleSort = titleSort;
        this.year = year;
        this.genre = genre;
        this.subtitle = subtitle;
        this.filePath = filePath;
        this.pageCount = pageCount;
        this.createdTime = createdTime;
        this.modifiedTime = modifiedTime;
        this.sortKey = sortKey;
        this.currentPage = currentPage;
        this.rotation = rotation;
    }
}
