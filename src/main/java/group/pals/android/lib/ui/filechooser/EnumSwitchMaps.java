/*
 * Holds three int tables, one each for selection mode, view type and sort type, filled once in the
 * static initializer. Each table is indexed by a constant's ordinal and gives the case number a
 * switch uses. Each entry is set in its own try block. If a constant is missing at run time, the
 * NoSuchFieldError is caught, that slot stays 0 and the remaining entries are still filled.
 */
package group.pals.android.lib.ui.filechooser;

import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

// Ordinal-to-case tables used by switch statements over these enums.
class EnumSwitchMaps {
    /**
     * Sized from values().length so every ordinal has a slot; a constant not listed below keeps 0,
     * which matches none of the numbered cases.
     */
    static final int[] $SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SelectionMode = new int[FileChooserModes.SelectionMode.values().length];
    /**
     * Assigned in the static block only after all selection-mode entries have been written.
     */
    static final int[] $SwitchMap$group$pals$android$lib$ui$filechooser$FileChooserActivity$ViewType;
    static final int[] $SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SortType;

    static {
        try {
            // Resulting mapping: FilesOnly is case 1, FilesAndDirectories 2,
            // DirectoriesAndViewFiles 3 and DirectoriesOnly 4.
            $SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SelectionMode[FileChooserModes.SelectionMode.FilesOnly.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SelectionMode[FileChooserModes.SelectionMode.FilesAndDirectories.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SelectionMode[FileChooserModes.SelectionMode.DirectoriesAndViewFiles.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SelectionMode[FileChooserModes.SelectionMode.DirectoriesOnly.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Grid maps to case 1 and List to case 2.
        $SwitchMap$group$pals$android$lib$ui$filechooser$FileChooserActivity$ViewType = new int[FileChooserActivity.ViewType.values().length];
        try {
            $SwitchMap$group$pals$android$lib$ui$filechooser$FileChooserActivity$ViewType[FileChooserActivity.ViewType.Grid.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$group$pals$android$lib$ui$filechooser$FileChooserActivity$ViewType[FileChooserActivity.ViewType.List.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // SortByName, SortBySize and SortByDate map to cases 1, 2 and 3 in that order.
        $SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SortType = new int[FileChooserModes.SortType.values().length];
        try {
            $SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SortType[FileChooserModes.SortType.SortByName.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SortType[FileChooserModes.SortType.SortBySize.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$group$pals$android$lib$ui$filechooser$services$FileChooserModes$SortType[FileChooserModes.SortType.SortByDate.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
