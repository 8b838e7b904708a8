/*
 * Fills one int table, indexed by SelectionMode ordinal, with the case number a switch uses:
 * DirectoriesAndViewFiles 1, DirectoriesOnly 2 and FilesOnly 3.
 */
package group.pals.android.lib.ui.filechooser;

import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

// Ordinal-to-case table used by a switch statement over the selection mode.
class SelectionModeSwitchMap {
	/**
	 * FilesAndDirectories is never set and stays 0, outside the 1 to 3 range. These numbers differ
	 * from the selection-mode table in EnumSwitchMaps, so the two cannot be swapped.
	 */
	static final int[] $SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SelectionMode = new int[FileChooserModes.SelectionMode.values().length];

	static {
		// Each assignment has its own try, so a constant missing at run time only leaves its own
		// slot at 0.
		try {
			$SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SelectionMode[FileChooserModes.SelectionMode.DirectoriesAndViewFiles.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SelectionMode[FileChooserModes.SelectionMode.DirectoriesOnly.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SelectionMode[FileChooserModes.SelectionMode.FilesOnly.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
