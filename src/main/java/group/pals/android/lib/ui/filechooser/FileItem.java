/*
 * Pairs a ChooserFile with three flags that FileAdapter reads: selected drives the checkbox and
 * highlight, marked strikes the name through, and visible decides whether the item enters the
 * filtered list in selection mode. Only visible starts true, and equals is not overridden, so
 * lists find an item by identity.
 */
package group.pals.android.lib.ui.filechooser;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

/**
 * This class is a wrapper for {@link ChooserFile}.
 */
public class FileItem {
	private ChooserFile file;
	private boolean selected;
	private boolean marked;
	private boolean visible = true;

	public FileItem(ChooserFile f) {
		file = f;
	}

	public ChooserFile getFile() {
		return file;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isMarked() {
		return marked;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
