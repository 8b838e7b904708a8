package com.quabevel.mobilesheetspro.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quabevel.mobilesheetspro.actions.TabManager;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The library tabs' order and visibility on the settings screen. Its dialog lists the tabs in their
 * saved order, each with its visibility check; a row dragged sideways (TabOrderDragListener) and
 * dropped on another row moves that tab there. OK saves the order and checks through
 * TabManager.saveTabStates, and state flag 1 has the library load them again on its return from
 * the settings.
 */
public class TabOrderPreference extends DialogPreference {
    ListView listView;
    int draggedPosition = -1;
    boolean dragging = false;
    final int touchSlop;
    final int minDragDistance;
    final ArrayList<TabManager.Tab> tabs = new ArrayList<>();

    public TabOrderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minDragDistance = touchSlop * 2;
    }

    @Override
    protected View onCreateDialogView() {
        TabManager.Tab[] saved = new TabManager.Tab[TabManager.tabDefs.length];
        for (int i = 0; i < saved.length; i++)
            saved[i] = new TabManager.Tab(getContext(), -1, false, TabManager.tabDefs[i]);
        TabManager.loadTabStates(getContext(), saved);
        tabs.clear();
        Collections.addAll(tabs, saved);
        // Stable, so tabs with equal saved positions keep the definitions' order, as in the library.
        Collections.sort(tabs);

        listView = new ListView(getContext());
        listView.setId(ViewIds.tab_order_layout);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener((parent, view, position, id) ->
                tabs.get(position).visible = listView.isItemChecked(position));
        GestureDetector detector = new GestureDetector(getContext(), new TabOrderDragListener(this));
        // The list keeps every touch too, for its checks and scrolling.
        listView.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            return false;
        });
        listView.setOnDragListener((v, event) -> {
            if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                dragging = true;
            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                dragging = false;
            } else if (event.getAction() == DragEvent.ACTION_DROP) {
                int from = Integer.parseInt(event.getClipData().getItemAt(0).getText().toString());
                int to = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (to != ListView.INVALID_POSITION && to != from) {
                    tabs.add(to, tabs.remove(from));
                    showTabs();
                }
            }
            return true;
        });
        showTabs();
        return listView;
    }

    void showTabs() {
        ArrayList<String> titles = new ArrayList<>();
        for (TabManager.Tab tab : tabs)
            titles.add(tab.baseTitle);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, titles));
        for (int i = 0; i < tabs.size(); i++)
            listView.setItemChecked(i, tabs.get(i).visible);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Positions are the rows' order; hidden tabs keep their place among the others.
            for (int i = 0; i < tabs.size(); i++)
                tabs.get(i).position = i;
            TabManager.saveTabStates(getContext(), tabs.toArray(new TabManager.Tab[0]));
            AppSettings.setStateFlag1();
        }
    }
}
