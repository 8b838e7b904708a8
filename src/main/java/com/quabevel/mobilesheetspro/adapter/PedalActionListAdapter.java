/*
 * Expandable list adapter for pedal and MIDI input actions, in which each group is an
 * InputSequence and its children are the sequence's steps shown as MIDI command descriptions.
 * Group labels come from one array that joins the pedal and MIDI action string arrays;
 * PedalActionActivity.getLabelIndex maps a sequence number into it. Every group and child row has
 * a remove icon that first asks for confirmation and, on OK, notifies the ActionListener. A
 * selection of group plus child is stored and shown as highlight text colour on the next bind.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.InputSequence;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.activities.PedalActionActivity;
import com.quabevel.mobilesheetspro.ui.editor.MidiCommandFormatter;

import java.util.ArrayList;

public class PedalActionListAdapter extends BaseExpandableListAdapter
{
    /**
     * Receives removals only after the user confirms the dialog; the adapter does not change the
     * groups list itself.
     */
    public interface ActionListener
    {
        void onGroupRemoved(InputSequence group);
        void onChildRemoved(InputSequence group, int child);
    }

    /**
     * -1 means nothing selected. A selected group with selectedChild -1 means the group row itself
     * is selected.
     */
    int selectedGroup = -1;
    int selectedChild = -1;
    int highlightColor = 0xFF368F25;
    int textColor = Color.WHITE;

    Context context;
    ArrayList<InputSequence> groups;
    ActionListener listener;
    MidiCommandFormatter formatter;
    String[] labels;

    public PedalActionListAdapter(Context context,
                                  ArrayList<InputSequence> groups,
                                  ActionListener listener)
    {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
        String[] pedalActions = context.getResources().getStringArray(ResourceIds.pedal_actions);
        String[] midiActions = context.getResources().getStringArray(ResourceIds.midi_actions);

        //combine these two together for easy lookup
        labels = new String[pedalActions.length+midiActions.length];
        System.arraycopy(pedalActions, 0, labels, 0, pedalActions.length);
        System.arraycopy(midiActions, 0, labels, pedalActions.length, midiActions.length);
        formatter = new MidiCommandFormatter(context, false);
    }

    public int getSelectedChild()
    {
        return selectedChild;
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        // Only the group index is checked; out-of-range groups give null.
        if ( groupPosition < groups.size() ) {
            return groups.get(groupPosition).steps.get(childPosition);
        }
        return null;
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        if ( convertView == null )
        {
            // Rows are recycled, so the text, colour and remove handler below are set again on
            // every bind.
            convertView = inflater.inflate(LayoutIds.list_item_click_remove_no_handle, parent, false);

        }

        //now populate this view
        TextView textView = (TextView)convertView.findViewById(ViewIds.text);
        MidiTrigger trigger = (MidiTrigger)getChild(groupPosition, childPosition);
        String name = formatter.getCommandDescription(trigger);
        // A child is highlighted only when both its group and child match the stored selection.
        if ( groupPosition == selectedGroup && childPosition == selectedChild ) {
            textView.setTextColor(highlightColor);
        } else {
            textView.setTextColor(textColor);
        }

        ImageView removeIcon = (ImageView)convertView.findViewById(ViewIds.click_remove);
        removeIcon.setTag(name);
        // The handler is replaced on every bind so it captures the row's current positions; the
        // group is looked up again only when OK is pressed.
        removeIcon.setOnClickListener(v -> AppUtils.showOkCancelDialog(
                context,
                context.getString(StringResourceIds.confirm_delete_midi_command),
                (dialog, which) ->
                {
                    if (listener != null) {
                        listener.onChildRemoved(groups.get(groupPosition), childPosition);
                    }
                },
                null
        ));

        textView.setText(name);

        return convertView;
    }

    public int getChildrenCount(int groupPosition)
    {
        return groups.get(groupPosition).steps.size();
    }

    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    public int getGroupCount()
    {
        return groups.size();
    }

    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        InputSequence sequence = groups.get(groupPosition);
        //get the label id out
        int label_id = PedalActionActivity.getLabelIndex(sequence.sequenceNumber);
        String label = labels[label_id];

        if ( convertView == null )
        {
            convertView = LayoutInflater.from(context).inflate(LayoutIds.group_item_remove, parent, false);
        }
        ImageView removeIcon = (ImageView) convertView.findViewById(ViewIds.click_remove);
        removeIcon.setTag(label);
        removeIcon.setOnClickListener(v -> AppUtils.showOkCancelDialog(
                context,
                context.getString(StringResourceIds.confirm_delete_action, label),
                (dialog, which) ->
                {
                    if (listener != null) {
                        listener.onGroupRemoved(groups.get(groupPosition));
                    }
                },
                null
        ));

        TextView textView = (TextView) convertView.findViewById(ViewIds.text);
        textView.setText(label);

        // A group row is highlighted only while no child of it is selected.
        if ( groupPosition == selectedGroup && selectedChild == -1 ) {
            textView.setTextColor(highlightColor);
        } else {
            textView.setTextColor(textColor);
        }

        return convertView;
    }

    public boolean hasStableIds()
    {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Only stores the pair; rows show the new highlight the next time they are bound.
     */
    public void setSelection(int groupPosition, int childPosition) {
        selectedGroup = groupPosition;
        selectedChild = childPosition;
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }
}
