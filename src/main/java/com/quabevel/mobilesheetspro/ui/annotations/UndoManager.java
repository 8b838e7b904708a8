/*
 * Keeps undo and redo history as two stacks of groups, where each group holds one or more entries
 * applied together. recordAction starts a new group and clears redo, and addToCurrent appends
 * further entries to the top group. undo applies each entry of the top group through the callback
 * in recorded order, then moves the group to the redo stack; redo does the reverse. currentUndo
 * and currentRedo always point at the last group of each stack, or are null when it is empty, and
 * canUndo and canRedo rely only on them.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import java.util.ArrayList;
import java.util.LinkedList;

public class UndoManager<T> {
    public interface UndoCallback<T> {
        void applyRedo(String name, T value);

        boolean canRedo();

        void afterRedo();

        void applyUndo(String name, T value);

        boolean canUndo();

        void afterUndo();
    }

    /**
     * Reached only through recordAction, which drops the oldest group before adding a new one.
     */
    final int maxSize = 50;
    LinkedList<ArrayList<UndoEntry<Object>>> undoStack = new LinkedList<ArrayList<UndoEntry<Object>>>();
    LinkedList<ArrayList<UndoEntry<Object>>> redoStack = new LinkedList<ArrayList<UndoEntry<Object>>>();
    ArrayList<UndoEntry<Object>> currentUndo = null, currentRedo = null;
    UndoCallback<Object> callback = null;

    public UndoManager(UndoCallback<Object> callback) {
        this.callback = callback;
    }

    public void recordAction(UndoEntry<Object> undoEntry) {
        if (undoStack.size() == maxSize) {
            undoStack.removeFirst();
        }
        // A new action makes all redo history invalid, so it is discarded.
        redoStack.clear();

        ArrayList<UndoEntry<Object>> entries = new ArrayList<UndoEntry<Object>>();
        entries.add(undoEntry);
        undoStack.add(entries);

        currentUndo = entries;
        currentRedo = null;
    }

    /**
     * Adds to the most recent group so that it undoes together with that group. Without a current
     * group the entry is dropped.
     */
    public void addToCurrent(UndoEntry<Object> undoEntry) {
        if (currentUndo != null)
            currentUndo.add(undoEntry);
    }

    public void clear() {
        currentUndo = null;
        currentRedo = null;

        undoStack.clear();
        redoStack.clear();
    }

    public boolean redo() {
        if (!canRedo()) return false;
        if (callback != null) {
            // When the callback refuses, neither stack changes and false is returned.
            if (!callback.canRedo()) return false;
            // With no callback nothing is applied, but the group still moves between the stacks.
            for (UndoEntry<Object> un : currentRedo) {
                callback.applyRedo(un.redoName, un.redoValue);
            }
        }
        // The moved group becomes the new top of the undo stack, and the next older redo group
        // becomes current.
        currentUndo = redoStack.removeLast();
        currentRedo = redoStack.size() == 0 ? null : redoStack.getLast();
        undoStack.add(currentUndo);
        if (callback != null) callback.afterRedo();
        return true;
    }

    public boolean undo() {
        if (!canUndo()) return false;
        if (callback != null) {
            if (!callback.canUndo()) return false;
            // Entries run in the order they were added, not reversed.
            for (UndoEntry<Object> un : currentUndo) {
                callback.applyUndo(un.undoName, un.undoValue);
            }
        }
        currentRedo = undoStack.removeLast();
        currentUndo = undoStack.size() == 0 ? null : undoStack.getLast();
        redoStack.add(currentRedo);
        if (callback != null) callback.afterUndo();
        return true;
    }

    public boolean canUndo() {
        return currentUndo != null;
    }

    public boolean canRedo() {
        return currentRedo != null;
    }

    /**
     * Both start false, so the first change check after the first recordable action reports true.
     */
    boolean reportedCanUndo, reportedCanRedo;

    /** Whether canUndo() changed since the last call. */
    public boolean undoStateChanged() {
        boolean changed = reportedCanUndo != canUndo();
        reportedCanUndo = canUndo();
        return changed;
    }

    /** Whether canRedo() changed since the last call. */
    public boolean redoStateChanged() {
        boolean changed = reportedCanRedo != canRedo();
        reportedCanRedo = canRedo();
        return changed;
    }
}
