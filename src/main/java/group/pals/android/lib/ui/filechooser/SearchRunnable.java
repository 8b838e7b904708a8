/*
 * Runs the delayed search for SearchListener. When a provider exists and nothing is loading, it
 * turns the last typed query into a case-insensitive pattern, hands it to the provider and
 * reapplies the filter.
 */
package group.pals.android.lib.ui.filechooser;

import java.util.regex.Pattern;

class SearchRunnable implements Runnable {
    final SearchListener owner;

    SearchRunnable(SearchListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.activity.fileProvider != null && !owner.activity.isLoading) {
            owner.activity.searchPattern = owner.query
                    .length() > 0 ? Pattern.compile(
                            Pattern.quote(owner.query),
                            Pattern.CASE_INSENSITIVE)
                            : null;
            owner.activity.fileProvider.setSearchPattern(owner.activity.searchPattern);
            owner.applyFilter();
        }
    }
}
