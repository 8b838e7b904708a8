/*
 * Filters the visible file list from the search box. Typing either filters at once or, with
 * delayed search on and nothing loading, schedules SearchRunnable 250 ms later, replacing any
 * earlier pending run. Typing and submitting build a literal, case-insensitive pattern, null for
 * empty text, and hand it to the provider. applyFilter() then marks each item visible by the
 * provider's accept(); closing clears the pattern and filters again.
 */
package group.pals.android.lib.ui.filechooser;

import androidx.appcompat.widget.SearchView;

import java.util.regex.Pattern;

class SearchListener implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	final FileChooserActivity activity;
	final Runnable delayedSearch;
	/**
	 * Latest text typed while delayed search is on; SearchRunnable reads it when it fires.
	 */
	String query;

	SearchListener(FileChooserActivity activity) {
		this.activity = activity;
		this.delayedSearch = new SearchRunnable(this);
	}

	/**
	 * Every caller checks first that fileProvider is non-null, since accept() is called on it for
	 * each item. The adapter is told whether a search pattern is set, and notifyDataSetChanged()
	 * redraws once all flags are updated.
	 */
	void applyFilter() {
		activity.fileAdapter.setSelectionMode(
				activity.searchPattern != null);
		int cnt = activity.fileAdapter.items.size();
		for (int i = 0; i < cnt; i++) {
			FileItem item
					= activity.fileAdapter.items.get(i);
			item.setVisible(activity.fileProvider.accept(item.getFile()));
		}
		activity.fileAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onClose() {
		if (activity.fileProvider != null && !activity.isLoading) {
			// Removes any pending delayed search so it cannot reapply the old query after the
			// clear.
			activity.handler.removeCallbacks(delayedSearch);
			activity.searchPattern = null;
			activity.fileProvider.setSearchPattern((Pattern) null);
			applyFilter();
		}
		return false;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		if (activity.fileProvider == null)
			return false;

		// While loading, the delayed path is skipped and the pattern is applied immediately.
		if (activity.useDelayedSearch && !activity.isLoading) {
			this.query = newText;
			activity.handler.removeCallbacks(delayedSearch);
			// Each keystroke restarts the 250 ms wait, so typing "abc" quickly leads to a single
			// search for "abc".
			activity.handler.postDelayed(delayedSearch, 250);
		} else {
			// Pattern.LITERAL makes regex characters match as plain text; for example "a.b"
			// matches "a.b" but not "axb".
			activity.searchPattern = newText
					.length() > 0 ? Pattern.compile(newText,
							Pattern.LITERAL | Pattern.CASE_INSENSITIVE)
							: null;
			activity.fileProvider.setSearchPattern(activity.searchPattern);
			applyFilter();
		}
		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (activity.fileProvider != null && !activity.isLoading) {
			activity.searchPattern = query
					.length() > 0 ? Pattern.compile(query,
							Pattern.LITERAL | Pattern.CASE_INSENSITIVE)
							: null;
			activity.fileProvider.setSearchPattern(activity.searchPattern);
			applyFilter();
			// True marks the submit as handled; with no provider or while loading, false leaves
			// the default submit behavior.
			return true;
		}
		return false;
	}
}
