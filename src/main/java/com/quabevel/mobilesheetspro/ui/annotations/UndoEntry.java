package com.quabevel.mobilesheetspro.ui.annotations;

/** One step of UndoManager: the action names and values that undo and redo hand back. */
public class UndoEntry<T> {
    public final String undoName, redoName;
    public final T undoValue, redoValue;

    public UndoEntry(String undoName, String redoName, T undoValue, T redoValue) {
        this.undoName = undoName;
        this.redoName = redoName;
        this.undoValue = undoValue;
        this.redoValue = redoValue;
    }
}
