package com.quabevel.mobilesheetspro.ui.editor;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.ui.common.BaseFragment;

/**
 * Base class for any fragment hosted by the song editor activity. Provides an editorManager reference
 * once the activity is available and then calls onEditorReady.
 */

public abstract class SongEditorFragmentBase extends BaseFragment {
    EditorState editorManager = null;
    CoreApplication appContext = null;

    @Override
    public void onFragmentResumed() {
        super.onFragmentResumed();

        // Select the tab the activity is waiting for once its fragment is back
        SongEditorActivity activity = getHostActivity() instanceof SongEditorActivity ? (SongEditorActivity) getHostActivity() : null;
        // A pendingTabIndex of -1 means nothing is pending. It is cleared only after this
        // fragment's class matches the pending tab and selection succeeds, so another fragment can
        // still claim it.
        if (activity != null && activity.pendingTabIndex >= 0 && activity.tabsController != null) {
            EditorTabsController.TabInfo tab = activity.tabsController.getTab(activity.pendingTabIndex);
            if (tab != null && getClass().getName().equals(tab.descriptor.fragmentClass.getName())) {
                boolean selected = activity.tabsController.selectTab(tab);
                if (selected) {
                    activity.tabsController.bindFragment(this, tab);
                    activity.onTabRestored(tab);
                    activity.pendingTabIndex = -1;
                }
            }
        }
    }

    protected abstract void onEditorReady();

    /**
     * editorManager stays null when the host is not a SongEditorActivity, and onEditorReady is
     * then never called.
     */
    @Override
    protected void onAttachEditor() {
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            appContext = (CoreApplication) activity.getApplicationContext();
            if (activity instanceof SongEditorActivity) {
                editorManager = ((SongEditorActivity) activity).editorManager;
            }

            if (editorManager != null) {
                onEditorReady();
            }
        }
    }


}
