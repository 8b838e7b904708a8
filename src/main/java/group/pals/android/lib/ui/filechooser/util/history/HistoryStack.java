package group.pals.android.lib.ui.filechooser.util.history;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The chooser's navigation history: the oldest entries drop off past the maximum size. */
public class HistoryStack<T> {

    final List<T> items = new ArrayList<>();
    final int maxSize;

    public HistoryStack(int maxSize) {
        this.maxSize = maxSize;
    }

    public void push(T item) {
        if (item == null)
            return;
        items.add(item);
        while (items.size() > maxSize)
            items.remove(0);
    }

    public void remove(T item) {
        items.remove(item);
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public T get(int index) {
        return items.get(index);
    }

    /** The entry before the given one, or null. */
    public T prevOf(T item) {
        int i = items.indexOf(item);
        return i > 0 ? items.get(i - 1) : null;
    }

    /** The entry after the given one, or null. */
    public T nextOf(T item) {
        int i = items.indexOf(item);
        return i >= 0 && i < items.size() - 1 ? items.get(i + 1) : null;
    }

    /** Drops every entry after the given one. */
    public void truncateAfter(T item) {
        int i = items.indexOf(item);
        if (i >= 0)
            items.subList(i + 1, items.size()).clear();
    }

    public void removeMatching(Predicate<T> filter) {
        items.removeIf(filter);
    }

    /** Lets listeners redraw; the stack keeps no listeners, so nothing is to be told. */
    public void notifyChanged() {
    }
}
