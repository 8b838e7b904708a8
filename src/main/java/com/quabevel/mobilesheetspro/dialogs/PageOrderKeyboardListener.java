/*
 * Stores each choice from a keyboard-type spinner: it passes the selected position to
 * PageOrderDialog.setKeyboardType and saves it as page_order_keyboard in the default shared
 * preferences, written with apply(). onNothingSelected does nothing.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

class PageOrderKeyboardListener implements AdapterView.OnItemSelectedListener
{
    final PageOrderDialog owner;
    PageOrderKeyboardListener(PageOrderDialog owner) { this.owner = owner; }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        owner.setKeyboardType(position);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("page_order_keyboard", position);
        editor.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
