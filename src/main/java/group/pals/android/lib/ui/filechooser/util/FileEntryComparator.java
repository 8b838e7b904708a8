package group.pals.android.lib.ui.filechooser.util;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes.SortType;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes.SortOrder;

import java.util.Comparator;

/** 
 * Common file/directory comparator
 *  */
public class FileEntryComparator implements Comparator<ChooserFile> {

	private final SortType sortBy;
	private final SortOrder sortOrder;

	/**
	 * Class constructor: instantiate a new
	 * {@link group.pals.android.lib.ui.filechooser.util.FileEntryComparator}
	 * object
	 * 
	 * @param sortBy
	 *            how to sort data
	 * @param sortOrder
	 *            sort order
	 */
	public FileEntryComparator(SortType sortBy, SortOrder sortOrder) {
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
	}

	@Override
	public int compare(ChooserFile entry1, ChooserFile entry2) {
		int result = -1;

		// Only two entries of the same kind are ordered by the sort key. In a mixed pair,
		// directories always come first.
		if (entry1.isFile() && entry2.isFile()
				|| entry1.isDirectory() && entry2.isDirectory()) {
			// The case-insensitive name breaks ties on equal size or date.
			int val0 = entry1.getName().compareToIgnoreCase(entry2.getName());

			switch (sortBy) {
			case SortBySize:
				if (entry1.length() > entry2.length())
					result = 1;
				else if (entry1.length() < entry2.length())
					result = -1;
				else
					result = val0;
				break;

			case SortByDate:
				if (entry1.lastModified() > entry2.lastModified())
					result = 1;
				else if (entry1.lastModified() < entry2.lastModified())
					result = -1;
				else
					result = val0;
				break;

			default:
				result = val0;
				break;
			}// switch

			// Descending order negates the whole result, name tie-break included.
			result = sortOrder == SortOrder.Ascending ? result : -result;
		} else {// not - (A is file, B is file) || (A is dir, B is dir)
			// This is not negated, so directories lead in both sort orders.
			result = entry1.isDirectory() ? -1 : 1;
		}

		return result;
	}

}
