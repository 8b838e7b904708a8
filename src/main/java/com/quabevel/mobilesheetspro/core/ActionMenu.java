/*
 * Builds a tree of ActionBarItem objects from an XML menu resource, turning each nested menu
 * element into the sub-item list of the item before it and linking each item to its parent once
 * parsing ends. A stack of enclosing lists tracks where new items go while nested menus are open.
 * Menus can be merged by adding or removing another menu's top-level items, and each change asks
 * the owning ActionBarManager to refresh.
 */
package com.quabevel.mobilesheetspro.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * The items of one bar menu, read from a menu resource or gathered from other menus. Sub-menus
 * become the sub-items of their item. showAsAction gives the item flags (1 if room, 2 always,
 * 4 with text), orderInCategory its order.
 */
public class ActionMenu {
    /**
     * Attributes are read only in this namespace, so ones written without the android prefix are
     * not seen.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    final ActionBarManager owner;
    final Context context;
    final ArrayList<ActionBarItem> items = new ArrayList<>();
    ActionBarItem overflowItem;
    FancyActionMenuView menuView;

    public ActionMenu(ActionBarManager owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    public ActionBarManager getRoot() {
        return owner;
    }

    public FancyActionMenuView getMenuView() {
        return menuView;
    }

    public void inflate(int menuRes) {
        ArrayList<ActionBarItem> target = items;
        // Stack of enclosing lists; a nested menu pushes the current list and its end tag pops it
        // back.
        ArrayList<ArrayList<ActionBarItem>> levels = new ArrayList<>();
        ActionBarItem last = null;
        try (XmlResourceParser parser = context.getResources().getXml(menuRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    int titleRes = parser.getAttributeResourceValue(ANDROID, "title", 0);
                    // A literal title is used when it is not a resource reference; a missing title
                    // becomes empty.
                    String title = titleRes != 0 ? context.getString(titleRes) : parser.getAttributeValue(ANDROID, "title");
                    int id = parser.getAttributeResourceValue(ANDROID, "id", 0);
                    int icon = parser.getAttributeResourceValue(ANDROID, "icon", 0);
                    int show = parser.getAttributeIntValue(ANDROID, "showAsAction", 0);
                    // Without orderInCategory the item takes its place in the current list, e.g.
                    // the third item gets 2.
                    int order = parser.getAttributeIntValue(ANDROID, "orderInCategory", target.size());
                    boolean enabled = parser.getAttributeBooleanValue(ANDROID, "enabled", true);
                    // An item with an action provider lists the apps that take its share intent.
                    last = parser.getAttributeValue(ANDROID, "actionProviderClass") != null
                            ? new ShareActionBarItem(owner, id, title == null ? "" : title, icon, show, order, enabled)
                            : new ActionBarItem(owner, id, title == null ? "" : title, icon, show, order, enabled);
                    if (!parser.getAttributeBooleanValue(ANDROID, "visible", true))
                        last.container.setVisibility(android.view.View.GONE);
                    target.add(last);
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("menu") && last != null) {
                    levels.add(target);
                    last.subItems = new ArrayList<>();
                    target = last.subItems;
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("menu") && !levels.isEmpty()) {
                    target = levels.remove(levels.size() - 1);
                }
            }
        } catch (Exception e) {
            // Any failure, including an unknown resource ID, becomes an IllegalArgumentException
            // naming the resource.
            throw new IllegalArgumentException("Bad menu resource " + menuRes, e);
        }
        // Run after the whole tree is built: top-level items get a null parent, sub-items their
        // item.
        linkParents(items, null);
        owner.scheduleRefresh();
    }

    private static void linkParents(ArrayList<ActionBarItem> list, ActionBarItem parent) {
        for (ActionBarItem item : list) {
            item.parentItem = parent;
            if (item.subItems != null)
                linkParents(item.subItems, item);
        }
    }

    public ActionBarItem findItem(int id) {
        for (ActionBarItem item : items) {
            if (item.itemId == id)
                return item;
            // Searches the item's own sub-items before moving on to the next top-level item.
            ActionBarItem found = item.findItemById(id);
            if (found != null)
                return found;
        }
        return null;
    }

    public void addMenu(ActionMenu menu) {
        // Shares the other menu's item objects; removeMenu takes them out again by equality.
        items.addAll(menu.items);
        owner.refreshMenu();
    }

    public void removeMenu(ActionMenu menu) {
        items.removeAll(menu.items);
        owner.refreshMenu();
    }
}
