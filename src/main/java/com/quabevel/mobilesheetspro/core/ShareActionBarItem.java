/*
 * Shows a picker of the activities that can take the share intent and launches the one the user
 * picks. The setters fill the history file name, listener and intent before any click. onClick
 * asks the package manager for matching activities and orders them by their stored counts. It then
 * fills an ItemPickerDialog, and on a pick raises that activity's count and sends a copy of the
 * intent aimed at it.
 */
package com.quabevel.mobilesheetspro.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.quabevel.mobilesheetspro.ui.common.ItemPickerDialog;
import com.quabevel.mobilesheetspro.ui.common.PickerItem;

import java.util.Collections;
import java.util.List;

/**
 * A bar entry that lists the apps taking its share intent, the most chosen first (counted in the
 * history preferences file). The chosen app's intent goes to the listener, which starts it itself
 * and returns false; true lets this item start it.
 */
public class ShareActionBarItem extends ActionBarItem {

    public interface ShareTargetListener {
        boolean onShareTargetSelected(ShareActionBarItem item, Intent intent);
    }

    /**
     * SharedPreferences file whose int entries, keyed by activity class name, count picks; null
     * turns off both sorting and counting.
     */
    String historyFileName;
    ShareTargetListener listener;
    /**
     * Template intent: a click does nothing while it is null, and each pick sends a copy of it.
     */
    Intent shareIntent;

    public ShareActionBarItem(ActionBarManager owner, int itemId, String label, int iconRes, int flags, int order, boolean enabled) {
        super(owner, itemId, label, iconRes, flags, order, enabled);
    }

    public void setShareHistoryFileName(String historyFileName) {
        this.historyFileName = historyFileName;
    }

    public void setShareTargetListener(ShareTargetListener listener) {
        this.listener = listener;
    }

    public void setShareIntent(Intent shareIntent) {
        this.shareIntent = shareIntent;
    }

    @Override
    public void onClick(View v) {
        if (shareIntent == null) return;
        final Context context = owner.getContext();
        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> targets = pm.queryIntentActivities(shareIntent, 0);
        final SharedPreferences history = historyFileName == null ? null : context.getSharedPreferences(historyFileName, Context.MODE_PRIVATE);
        if (history != null) {
            // Descending by count, so an activity picked 3 times comes before one picked once;
            // Collections.sort is stable, so ties keep the package manager's order.
            Collections.sort(targets, (a, b) -> history.getInt(b.activityInfo.name, 0) - history.getInt(a.activityInfo.name, 0));
        }
        ItemPickerDialog dlg = new ItemPickerDialog(context);
        for (int i = 0; i < targets.size(); i++) {
            // The item id is the list index i, which the click handler uses to find the
            // ResolveInfo again after sorting.
            dlg.addItem(new PickerItem(i, targets.get(i).loadLabel(pm).toString(), targets.get(i).loadIcon(pm)));
        }
        // No activity takes the intent, so no dialog is shown.
        if (dlg.getItemCount() == 0) return;
        dlg.setOnItemClickListener((source, pos, id) -> {
            ActivityInfo info = targets.get(id).activityInfo;
            // apply updates the in-memory value at once and writes to disk in the background, so
            // the next click already sorts by the new count.
            if (history != null) history.edit().putInt(info.name, history.getInt(info.name, 0) + 1).apply();
            // new Intent(shareIntent) builds a separate intent, so setting the component here
            // leaves the stored template without one.
            Intent intent = new Intent(shareIntent).setComponent(new ComponentName(info.packageName, info.name));
            if (listener == null || listener.onShareTargetSelected(this, intent)) context.startActivity(intent);
        });
        dlg.showAt(v);
    }
}
