/*
 * Backs a list or grid of files with rows built from FileItem objects, each showing an icon, name
 * and date, the size for files, and an optional checkbox that writes straight into the item's
 * selected flag. The adapter keeps the caller's full list in items and serves rows from
 * visibleItems, which is the same list object outside selection mode and a separate filtered list
 * of items whose visible flag is set while selection mode is on. Bulk selection commands act only
 * on visible rows, called directly or through SelectionTask, which redraws once at the end.
 * notifyDataSetChanged rereads the date display preferences and rebuilds the visible list before
 * views are redrawn.
 */
package group.pals.android.lib.ui.filechooser;

import android.content.Context;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.prefs.DisplayPrefs;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.ChooserFileFilter;
import group.pals.android.lib.ui.filechooser.util.DateFormatter;
import group.pals.android.lib.ui.filechooser.util.FileIcons;
import group.pals.android.lib.ui.filechooser.util.FileSizeFormatter;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes.SelectionMode;
import group.pals.android.lib.ui.filechooser.utils.ui.ProgressTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends BaseAdapter {
	/**
	 * Runs one selection command, picked by actionId from the same ids as actionIds, against the
	 * adapter; the selection methods are called with refresh off and the list is redrawn once in
	 * onPostExecute.
	 */
	static class SelectionTask extends ProgressTask {
		/**
		 * Weak reference to the adapter, so a pending task does not keep it alive; once it is
		 * cleared, both doInBackground and onPostExecute do nothing.
		 */
		final WeakReference<FileAdapter> activityRef;
		final int actionId;

		public SelectionTask(Context activity, FileAdapter adapter, int operationId,
				boolean fsCallEnabled, int actionId) {
			super(activity, operationId, fsCallEnabled);
			activityRef = new WeakReference<>(adapter);
			this.actionId = actionId;
		}

		@Override
		protected Object doInBackground(Void... params) {
			FileAdapter chooser = activityRef.get();
			if (chooser == null)
				return null;

			// An actionId matching none of the five ids changes no selection, though onPostExecute
			// still refreshes. Select-all-files tests isFile and select-all-folders tests
			// isDirectory, and each also deselects items of the other kind.
			if (actionId == ResourceIds.afc_cmd_advanced_selection_all)
				chooser.selectByFilter(false, null);
			else if (actionId == ResourceIds.afc_cmd_advanced_selection_none)
				chooser.clearSelection(false);
			else if (actionId == ResourceIds.afc_cmd_advanced_selection_invert)
				chooser.invertSelection();
			else if (actionId == ResourceIds.afc_cmd_select_all_files)
				chooser.selectByFilter(false, ChooserFile::isFile);
			else if (actionId == ResourceIds.afc_cmd_select_all_folders)
				chooser.selectByFilter(false, ChooserFile::isDirectory);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			FileAdapter chooser = activityRef.get();
			if (chooser == null)
				return;
			chooser.notifyDataSetChanged();
		}
	}

	/**
	 * True while selection mode is on; applyFilter and the add, remove and clear methods check it
	 * before touching visibleItems.
	 */
	private boolean selectionMode = false;
	/**
	 * One listener instance shared by every visible checkbox.
	 */
	private final View.OnLongClickListener itemLongClickListener = new AdvancedSelectionLongClickListener(this);

	private final WeakReference<Context> contextRef;
	/**
	 * The caller's own list, not a copy, so addItem, removeItem and clearItems change the caller's
	 * list too.
	 */
	List<FileItem> items;
	/**
	 * Either the very same object as items or a separate list built by applyFilter; methods tell
	 * the two cases apart by identity with ==, not by content.
	 */
	private List<FileItem> visibleItems;
	private LayoutInflater inflater;
	private final SelectionMode mode;
	private boolean showCheckboxes;
	/**
	 * Command ids offered for this mode: three for the single-purpose modes below, five for any
	 * other mode.
	 */
	final Integer[] actionIds;
	private final DisplayPrefs.DateFormatOptions dateFormatter;

	public FileAdapter(Context context, List<FileItem> items,
			SelectionMode mode, boolean showCheckboxes) {
		contextRef = new WeakReference<>(context);
		this.items = items;
		this.visibleItems = this.items;
		this.inflater = LayoutInflater.from(context);
		this.mode = mode;
		this.showCheckboxes = showCheckboxes;
		// mode must not be null, since a switch on a null enum throws NullPointerException. For
		// example FilesOnly gets only all, none and invert, while any other mode also gets
		// select-all-files and select-all-folders.
		switch (this.mode) {
		case DirectoriesAndViewFiles:
		case DirectoriesOnly:
		case FilesOnly:
			actionIds = new Integer[] {
					ResourceIds.afc_cmd_advanced_selection_all,
					ResourceIds.afc_cmd_advanced_selection_none,
					ResourceIds.afc_cmd_advanced_selection_invert,
			};
			break;
		default:
			actionIds = new Integer[] {
					ResourceIds.afc_cmd_advanced_selection_all,
					ResourceIds.afc_cmd_advanced_selection_none,
					ResourceIds.afc_cmd_advanced_selection_invert,
					ResourceIds.afc_cmd_select_all_files,
					ResourceIds.afc_cmd_select_all_folders
			};
			break;
		}
		// Built once here and updated in place by updateFormatters, so bindView always passes the
		// same options object.
		dateFormatter = new DisplayPrefs.DateFormatOptions(DisplayPrefs
				.isShowTimeForOldDaysThisYear(context),
				DisplayPrefs.isShowTimeForOldDays(context));

		// selectionMode is still false during construction, so this call leaves visibleItems
		// pointing at items.
		applyFilter();
	}

	/**
	 * Turning selection mode on does not rebuild visibleItems; that waits for the next
	 * applyFilter, which notifyDataSetChanged runs. Turning it off points visibleItems back at
	 * items at once, dropping the filtered list.
	 */
	public void setSelectionMode(boolean enabled) {
		selectionMode = enabled;
		if (!enabled)
			visibleItems = items;
	}

	/**
	 * Scans the full items list rather than the visible rows, so a selected item hidden by the
	 * filter is still returned; each call builds a new list.
	 */
	public ArrayList<FileItem> getSelectedItems() {
		ArrayList<FileItem> result = new ArrayList<>();
		for (int i = 0, count = items.size(); i < count; i++) {
			FileItem item = items.get(i);
			if (item.isSelected())
				result.add(item);
		}
		return result;
	}

	/**
	 * Flips only the visible rows; hidden items keep their selected flag.
	 */
	public void invertSelection() {
		for (int i = 0, count = getCount(); i < count; i++) {
			FileItem item = getItem(i);
			item.setSelected(!item.isSelected());
		}
	}

	/** Update date format options from preferences */
	public void updateFormatters() {
		// Rereads both preferences on each call, so a change made since construction shows on the
		// next redraw.
		dateFormatter.setShowTimeForOldDaysThisYear(DisplayPrefs
				.isShowTimeForOldDaysThisYear(contextRef.get()));
		dateFormatter.setShowTimeForOldDays(DisplayPrefs
				.isShowTimeForOldDays(contextRef.get()));
	}

	@Override
	public int getCount() {
		// Zero when visibleItems is null.
		return visibleItems != null ? visibleItems.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever the visible list is rebuilt or an item is
		// added or removed.
		return position;
	}

	@Override
	public FileItem getItem(int position) {
		// A position outside 0 to size minus one yields null instead of throwing.
		return visibleItems != null
				&& position < visibleItems.size() && position >= 0 ? visibleItems
				.get(position) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Expects a position below getCount(), since the item is dereferenced without a null
		// check.
		FileItem item = getItem(position);

		ViewHolder holder;
		// A fresh row is inflated and its child views looked up once, then cached in a ViewHolder
		// stored as the row's tag; a recycled row reuses that holder, so bindView must reset every
		// view it changes.
		if (convertView == null) {
			convertView = inflater.inflate(LayoutIds.afc_file_item, parent, false);

			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(ViewIds.afc_file_item_imageview_icon);
			holder.fileName = (TextView) convertView
					.findViewById(ViewIds.afc_file_item_textview_filename);
			holder.fileInfo = (TextView) convertView
					.findViewById(ViewIds.afc_file_item_textview_file_info);
			holder.checkbox = (CheckBox) convertView
					.findViewById(ViewIds.afc_file_item_checkbox_selection);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		bindView(parent, holder, item, item.getFile());
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// Preferences and the filter are refreshed before super notifies observers, so redrawn
		// rows see the new date options and the rebuilt visible list.
		updateFormatters();
		applyFilter();
		super.notifyDataSetChanged();
	}

	protected void applyFilter() {
		if (selectionMode) {
			// While visibleItems is still the shared items list, a new list is made instead of
			// clearing it, since clear() there would empty the caller's items. Example: items a
			// (visible), b (hidden), c (visible) gives visibleItems a, c. Outside selection mode
			// nothing changes.
			if (visibleItems == items)
				visibleItems = new ArrayList<>();
			else
				visibleItems.clear();
			for (FileItem item : items)
				if (item.isVisible())
					visibleItems.add(item);
		}
	}

	public void removeItem(FileItem item) {
		if (items == null)
			return;

		// remove uses equals, which FileItem does not override, so only this exact object is
		// removed; when visibleItems is the same list, this one call covers both.
		items.remove(item);
		if (selectionMode && visibleItems != items)
			visibleItems.remove(item);
	}

	public void clearItems() {
		if (items == null)
			return;

		items.clear();
		// A separate filtered list is cleared as well; the shared list needs no second clear.
		if (selectionMode && visibleItems != items)
			visibleItems.clear();
	}

	public void addItem(FileItem item) {
		if (items == null)
			return;

		items.add(item);
		// A new item joins the filtered list only if its visible flag is set now; later changes to
		// the flag show only after applyFilter runs.
		if (selectionMode && visibleItems != items) {
			if (item.isVisible())
				visibleItems.add(item);
		}
	}

	/**
	 * Child views of one row, looked up once at inflation.
	 */
	private static final class ViewHolder {
		ImageView icon;
		TextView fileName;
		TextView fileInfo;
		CheckBox checkbox;
	}

	private void bindView(ViewGroup parent, ViewHolder holder, FileItem item,
			ChooserFile file) {
		// Names stay on one line in a grid and may wrap in other parents.
		holder.fileName.setSingleLine(parent instanceof GridView);
		holder.icon.setImageResource(FileIcons.getIconResId(file));
		holder.fileName.setText(file.getName());
		// Marked items are struck through; the bit operations add or remove only the
		// strike-through flag and keep the others, which matters because a recycled row carries
		// its previous item's flags.
		if (item.isMarked()) {
			holder.fileName.setPaintFlags(holder.fileName.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			holder.fileName.setPaintFlags(holder.fileName.getPaintFlags()
					& ~Paint.STRIKE_THRU_TEXT_FLAG);
		}

		String dateInfo = DateFormatter.formatDateMillis(
				contextRef.get(), file.lastModified(), dateFormatter);
		// Folders show only the date; files show the size, a comma and then the date.
		if (file.isDirectory()) {
			holder.fileInfo.setText(dateInfo);
		} else {
			String sizeInfo = FileSizeFormatter.formatFileSize(file.length());
			holder.fileInfo.setText(String.format("%s, %s", sizeInfo, dateInfo));
		}

		if (showCheckboxes) {
			// In FilesOnly mode folders get no checkbox, in DirectoriesAndViewFiles mode files get
			// none, and every other case shows one.
			if (SelectionMode.FilesOnly.equals(mode)
						&& file.isDirectory()) {
				holder.checkbox.setVisibility(View.GONE);
			} else if (SelectionMode.DirectoriesAndViewFiles.equals(mode)
						&& !file.isDirectory()) {
				holder.checkbox.setVisibility(View.GONE);
			} else {
				holder.checkbox.setVisibility(View.VISIBLE);
				// Non-focusable so the checkbox does not take focus from the row, which would stop
				// row clicks in a list.
				holder.checkbox.setFocusable(false);
				// The listener is replaced before setChecked because a recycled checkbox still
				// holds the listener of its previous item, and setChecked would otherwise write
				// this state into that item; with the new listener, setChecked just writes the
				// item's own value back.
				holder.checkbox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> item.setSelected(isChecked));
				holder.checkbox.setOnLongClickListener(itemLongClickListener);
				holder.checkbox.setChecked(item.isSelected());
			}
			// Colors are set on every bind so a recycled row does not keep another item's
			// highlight; without checkboxes they are left as they are.
			if (item.isSelected()) {
				holder.fileInfo.setTextColor(Color.rgb(0x81, 0xd4, 0xfa));
				holder.fileName.setTextColor(Color.rgb(0x81, 0xd4, 0xfa));
			} else {
				holder.fileInfo.setTextColor(Color.WHITE);
				holder.fileName.setTextColor(Color.WHITE);
			}
		} else {
			holder.checkbox.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets each visible item's flag to whether the filter accepts its file, so matches are
	 * selected and all others deselected rather than added to the selection; hidden items are
	 * untouched. SelectionTask passes false here and refreshes later.
	 */
	public void selectByFilter(boolean refreshListIfNeeded, ChooserFileFilter fileFilter) {
		for (int i = 0, count = getCount(); i < count; i++) {
			FileItem item = getItem(i);
			item.setSelected(fileFilter == null || fileFilter.accept(item.getFile())); // always true when filter is null
		}
		if (refreshListIfNeeded)
			notifyDataSetChanged();
	}

	/**
	 * Remove previous selections
	 */
	public void clearSelection(boolean refreshListIfNeeded) {
		// Only visible rows are cleared; an item hidden by the filter keeps its selection and
		// still appears in getSelectedItems.
		for (int i = 0, count = getCount(); i < count; i++)
			getItem(i).setSelected(false);
		if (refreshListIfNeeded)
			notifyDataSetChanged();
	}
}
