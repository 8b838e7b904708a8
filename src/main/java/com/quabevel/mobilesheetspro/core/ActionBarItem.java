/*
 * Represents one entry in the action bar run by ActionBarManager. It inflates its own container
 * with an icon and a label button, and decides which of the two to show from the flags, the icon
 * and the label. A click either goes to the owner's selectItem or, when the item holds sub-items,
 * opens a picker dialog that lists them. Showing or hiding an item makes its parent item recheck
 * its own visibility, and visibility and label changes ask the owner to schedule a layout refresh.
 * Items sort by the order field, which the manager uses to decide what stays in the bar and what
 * moves to the overflow.
 */
package com.quabevel.mobilesheetspro.core;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.common.ItemPickerDialog;
import com.quabevel.mobilesheetspro.ui.common.PickerItem;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

import java.util.ArrayList;

public class ActionBarItem implements View.OnClickListener, View.OnLongClickListener, Comparable<ActionBarItem> {

    final ActionBarManager owner;
    final int itemId;
    final Button labelButton;
    final ImageView iconView;
    int iconRes;
    Drawable icon;
    String label;
    // Flags: 1 = shown if there is room, 2 = always shown, 4 = label shown with the icon
    int flags = 0;
    boolean enabled = true;
    int order = 0;
    /**
     * Index of the item in its menu's item list, set by the manager at the start of each
     * layoutMenu pass. It is -1 until then and is used to restore menu order when items return
     * from the overflow.
     */
    int position = -1;
    final LinearLayout container;

    /**
     * A non-null list turns this item into a submenu, so a click opens a picker instead of
     * selecting the item. The manager points the overflow button's list here.
     */
    ArrayList<ActionBarItem> subItems;
    /**
     * When set, show and hide ask this item to recheck whether any of its sub-items are still
     * visible.
     */
    ActionBarItem parentItem;

    public ActionBarItem(ActionBarManager owner, int itemId, String label, int iconRes, int flags, int order, boolean enabled) {
        this.owner = owner;
        this.itemId = itemId;
        // The bar's action view is passed only to supply layout params, because attachToRoot is
        // false. The manager adds the container to a menu view itself later.
        container = (LinearLayout) owner.getInflater().inflate(LayoutIds.action_bar_item, (ViewGroup) owner.getRootView().findViewById(ViewIds.ab_actions), false);
        this.iconRes = iconRes;

        // Initialize the views
        iconView = container.findViewById(ViewIds.ab_item_icon);
        labelButton = container.findViewById(ViewIds.ab_item_text);
        this.order = order;

        this.label = label;
        this.enabled = enabled;
        this.flags = flags;

        // An iconRes of zero or less means no icon, so icon stays null and the icon view is hidden
        // below.
        if (iconRes > 0) {
            icon = owner.getContext().getResources().getDrawable(iconRes);
            iconView.setImageDrawable(icon);
        }

        if (icon == null) {
            iconView.setVisibility(View.GONE);
        }

        // label must be non-null here. The button shows it uppercased in the app locale, while the
        // field keeps the original text for the picker and the hover toast.
        labelButton.setText(this.label.toUpperCase(AppSettings.appLocale));
        // Because && binds tighter than ||, the label is shown when there is no icon (even an
        // empty label), or when flag 4 is set and the label is non-empty. Otherwise the button
        // keeps the visibility it has in the layout.
        if (icon == null || (this.flags & 4) == 4 && this.label.length()>0) {
            labelButton.setVisibility(View.VISIBLE);
        }
        // All three views share the same handlers, so a tap or long press anywhere on the item
        // behaves the same.
        labelButton.setOnClickListener(this);
        iconView.setOnClickListener(this);
        container.setOnClickListener(this);
        labelButton.setOnLongClickListener(this);
        iconView.setOnLongClickListener(this);
        container.setOnLongClickListener(this);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ActionBarManager getOwner() {
        return owner;
    }

    public boolean isTextVisible() {
        return labelButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Only a real change notifies the parent, but a refresh is requested every time.
     * scheduleRefresh merges repeated requests into one.
     */
    public void hide() {
        if (container.getVisibility() != View.GONE) {
            container.setVisibility(View.GONE);
            if (parentItem != null) {
                parentItem.updateSubMenuState();
            }
        }
        owner.scheduleRefresh();
    }

    public boolean isVisible() {
        return container.getVisibility() == View.VISIBLE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Removes the container only from a FancyActionMenuView parent so it can be added to another
     * menu view. A parent of any other type is left in place, and exceptions are swallowed.
     */
    public void detachView() {
        try {
            if (container.getParent() != null && container.getParent() instanceof FancyActionMenuView) {
                ((FancyActionMenuView) container.getParent()).removeView(container);
            }
        } catch (Exception ignored) {
        }
    }

    public int getId() {
        return itemId;
    }

    public void show() {
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
            if (parentItem != null) {
                parentItem.updateSubMenuState();
            }
        }
        owner.scheduleRefresh();
    }

    public boolean isAlwaysShown() {
        return (flags & 2) == 2;
    }

    public boolean isShownIfRoom() {
        return (flags & 1) == 1;
    }

    @Override
    public void onClick(View v) {
        // A submenu opens its picker anchored at its own container. A leaf item goes to the owner,
        // which ignores a repeat click on the same item within one second.
        if (subItems != null) {
            showSubMenu(container);
        } else {
            owner.selectItem(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Hover text appears only for items that show just an icon: flag 4 clear, a non-empty
        // label and an icon present. Returning false in other cases lets normal long-click
        // handling go on.
        if ((flags & 4) != 4 && label.length() != 0 && icon != null) {
            // Show the hover text
            int[] loc = new int[2];
            Rect vis = new Rect();
            container.getLocationOnScreen(loc);
            container.getWindowVisibleDisplayFrame(vis);
            int itemWidth = container.getWidth();
            int itemHeight = container.getHeight();
            int screenWidth = owner.getContext().getResources().getDisplayMetrics().widthPixels;

            // Vertical center of the item on screen
            int centerY = loc[1] + itemHeight / 2;

            Toast toast = Toaster.makeText(owner.getContext(), label, Toast.LENGTH_SHORT);

            // If the item's vertical center lies inside the visible frame height, the toast is
            // pinned top-right with an x offset equal to the gap from the item's center to the
            // screen's right edge. For example, a 1080 px screen with a 100 px item at x 900 gives
            // 1080 - 900 - 50 = 130. Otherwise the toast is centered near the bottom.
            if (centerY < vis.height()) {
                toast.setGravity(android.view.Gravity.TOP | android.view.Gravity.RIGHT, screenWidth - loc[0] - (itemWidth / 2), itemHeight);
            } else {
                toast.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, 0, itemHeight);
            }
            toast.show();
            return true;
        }
        return false;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        iconView.setImageDrawable(icon);
        // This rule is simpler than the constructor's: the label hides only when an icon is
        // present and flag 4 is clear, so removing the icon brings the label back even if it is
        // empty.
        boolean hideText = (flags & 4) != 4 && this.icon != null;
        iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        labelButton.setVisibility(hideText ? View.GONE : View.VISIBLE);
        owner.scheduleRefresh();
    }

    public void setLabel(String literal)
    {
        label = literal;
        labelButton.setText(label.toUpperCase(AppSettings.appLocale));
        // Visibility depends only on the flag and the icon, not on whether the new label is empty.
        boolean hideText = (flags & 4) != 4 && this.icon != null;
        labelButton.setVisibility(hideText ? View.GONE : View.VISIBLE);
        owner.scheduleRefresh();
    }

    protected void showSubMenu(LinearLayout itemView) {
        // Show a picker with the visible and enabled sub-items
        int[] idToIndex = new int[subItems.size()];
        ItemPickerDialog dlg = new ItemPickerDialog(owner.getContext());

        int i = 0;
        int j = 0;
        for (ActionBarItem cur : subItems) {
            if (cur.isVisible() && cur.isEnabled()) {
                dlg.addItem(new PickerItem(cur.itemId, cur.label, cur.iconView.getDrawable()));
                idToIndex[i] = j;
                i++;
            }
            j++;
        }

        int numItems = dlg.getItemCount();
        // No dialog appears when no sub-item is both visible and enabled.
        if (numItems == 0) {
            return;
        }

        dlg.setOnItemClickListener((source, pos, id) -> {
            int itemIndex = idToIndex[pos];
            if (itemIndex < subItems.size()) {
                ActionBarItem matchingItem = subItems.get(itemIndex);
                // A nested submenu opens its own picker at the same anchor view. A leaf goes
                // through onClick so it reaches the owner's selectItem.
                if (matchingItem.subItems != null) {
                    matchingItem.showSubMenu(itemView);
                } else {
                    matchingItem.onClick(itemView);
                }
            }
        });
        dlg.showAt(itemView);
    }

    @Override
    public int compareTo(ActionBarItem another) {
        // Sorts ascending by order. Equal orders compare as 0, so the stable Collections.sort
        // keeps their existing list order.
        return order > another.order ? 1 : order < another.order ? -1 : 0;
    }

    /**
     * Depth-first search through the sub-item tree. This item's own id is not checked, and null
     * comes back when there are no sub-items or no match.
     */
    public ActionBarItem findItemById(int id) {
        if (subItems != null) {
            ActionBarItem item = null;
            for (ActionBarItem cur : subItems) {
                if (cur.itemId == id) {
                    item = cur;
                    break;
                } else if (cur.subItems != null) {
                    ActionBarItem found = cur.findItemById(id);
                    if (found != null) {
                        item = found;
                        break;
                    }
                }
            }
            return item;
        }
        return null;
    }

    /**
     * subItems must be non-null. Since show and hide call this method on their own parent in turn,
     * a change moves up through nested submenus.
     */
    protected void updateSubMenuState() {
        // If this is a submenu we need to check all items and see if any of them are visible.
        // If they are then ensure that we are visible
        boolean noSubItemsAreVisible = true;
        for (ActionBarItem item : subItems) {
            if (item.isVisible()) {
                noSubItemsAreVisible = false;
                break;
            }
        }
        if (!noSubItemsAreVisible && !isVisible()) {
            show();
        } else if (noSubItemsAreVisible && isVisible()) {
            hide();
        }
    }
}
