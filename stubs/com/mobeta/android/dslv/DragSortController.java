// Stand-in for com.mobeta.android.dslv.DragSortController (its served AAR's classes can't be put on this build's class
// path): the list's float view manager; the stand-in DragSortListView handles its own touches.
package com.mobeta.android.dslv;

public class DragSortController implements DragSortListView.FloatViewManager {
    public DragSortController(DragSortListView listView) {
    }
}
