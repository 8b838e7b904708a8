/*
 * Forwards the search filter panel's events to the editor: a filter change refreshes the library
 * song list, and a voice request starts speech search.
 */
package com.quabevel.mobilesheetspro.ui.group;

import com.quabevel.mobilesheetspro.actions.SearchFilterPanel;

class EditorEventListener implements SearchFilterPanel.FilterListener
{
    final GroupEditor editor;

    EditorEventListener(GroupEditor editor)
    {
        this.editor = editor;
    }
    @Override
    public void onFilterChanged(SearchFilterPanel filterPanel)
    {
        editor.refreshLibraryList();
    }

    @Override
    public void onVoiceRequested()
    {
        editor.startSpeechSearch();
    }
}
