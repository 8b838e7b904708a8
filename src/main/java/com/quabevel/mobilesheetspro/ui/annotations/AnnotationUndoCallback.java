/*
 * Turns named undo and redo actions into calls on the annotations screen. Each apply method first
 * maps the action name to an index, then dispatches: "Create", "Edit" and "Delete" cast the value
 * to an Annotation, and "Group" casts it to an Integer. Any other name does nothing. Both canUndo
 * and canRedo always return true, so the UndoManager is never blocked by this callback, and after
 * each step the screen is asked to refresh.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

public class AnnotationUndoCallback implements UndoManager.UndoCallback<Object> {
    AnnotationsActivity activity = null;

    public AnnotationUndoCallback(AnnotationsActivity activity) {
        super();
        this.activity = activity;
    }


    /**
     * The UndoManager passes each entry's redoName and redoValue here, so the recorded name alone
     * decides which screen call runs.
     */
    @Override
    public void applyRedo(String action, Object value) {
        int ai;
        // Unknown names map to -1 and fall to the default branch, so a misspelled action is
        // ignored instead of throwing.
        switch (action) {
            case "Create":
                ai = 0;
                break;
            case "Edit":
                ai = 1;
                break;
            case "Delete":
                ai = 2;
                break;
            case "Group":
                ai = 3;
                break;
            default:
                ai = -1;
                break;
        }

        switch (ai) {
            case 0:
                // A value of the wrong type for its action fails at this cast with
                // ClassCastException.
                activity.createAnnotation((Annotation) value);
                break;
            case 1:
                activity.editAnnotation((Annotation) value);
                break;
            case 2:
                activity.deleteAnnotation((Annotation) value);
                break;
            case 3:
                activity.setGroup((Integer) value);
                break;
            default:
                break;
        }
    }

    /**
     * The name and value come from the entry's undo fields, so the entry must record the operation
     * that reverses the original change.
     */
    @Override
    public void applyUndo(String action, Object value) {
        int ai;
        switch (action) {
            case "Create":
                ai = 0;
                break;
            case "Edit":
                ai = 1;
                break;
            case "Delete":
                ai = 2;
                break;
            case "Group":
                ai = 3;
                break;
            default:
                ai = -1;
                break;
        }
        // No default branch is needed: -1 matches no case and nothing runs.
        switch (ai) {
            case 0:
                activity.createAnnotation((Annotation) value);
                break;
            case 1:
                activity.editAnnotation((Annotation) value);
                break;
            case 2:
                activity.deleteAnnotation((Annotation) value);
                break;
            case 3:
                activity.setGroup((Integer) value);
                break;
        }
    }

    @Override
    public boolean canUndo() {
        return true;
    }

    @Override
    public boolean canRedo() {
        return true;
    }

    @Override
    public void afterUndo() {
        activity.refreshAfterUndo();
    }

    @Override
    public void afterRedo() {
        activity.refreshAfterRedo();
    }
}
