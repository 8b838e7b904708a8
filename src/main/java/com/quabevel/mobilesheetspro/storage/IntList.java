/*
 * Keeps a growable int array whose first count slots hold the items; slots past count are spare
 * and are ignored by search, sorting, joining, equality and hashing. Adds grow the array through
 * ensureCapacity, and each length change goes through setCount, which writes the same number to
 * count and size. removeDuplicates relies on sort having run first.
 */
package com.quabevel.mobilesheetspro.storage;

import java.util.Arrays;

/**
 * A growable list of ints. values holds the items; count (read by some callers as size) is how
 * many of them are in use.
 */
public class IntList {
    public int[] values;
    public int count;
    public int size;

    public IntList() {
        this(8);
    }

    public IntList(int capacity) {
        values = new int[Math.max(capacity, 1)];
    }

    public IntList(IntList other) {
        // Copies only the used items; an empty source still gets a one-slot array, matching the
        // capacity constructor's minimum.
        values = Arrays.copyOf(other.values, Math.max(other.count, 1));
        setCount(other.count);
    }

    private void setCount(int n) {
        count = n;
        size = n;
    }

    public void ensureCapacity(int capacity) {
        if (values.length < capacity) {
            // Grows to at least double the length, so a full array of 8 asked for 9 becomes 16,
            // while asking for 40 gives 40.
            values = Arrays.copyOf(values, Math.max(capacity, values.length * 2));
        }
    }

    public void add(int value) {
        ensureCapacity(count + 1);
        values[count] = value;
        setCount(count + 1);
    }

    public void addAll(IntList other) {
        ensureCapacity(count + other.count);
        System.arraycopy(other.values, 0, values, count, other.count);
        setCount(count + other.count);
    }

    public void copyFrom(IntList other) {
        clear();
        addAll(other);
    }

    public int get(int index) {
        return values[index];
    }

    public int getTempo(int index) {
        return get(index);
    }

    public void set(int index, int value) {
        values[index] = value;
    }

    public void removeAt(int index) {
        // Shifts the items after index one place left; index must be below count. The old last
        // slot keeps its value but falls outside count.
        System.arraycopy(values, index + 1, values, index, count - index - 1);
        setCount(count - 1);
    }

    /** Removes the first item equal to value. */
    public boolean remove(int value) {
        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                removeAt(i);
                return true;
            }
        }
        return false;
    }

    public boolean contains(int value) {
        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        setCount(0);
    }

    public void sort() {
        Arrays.sort(values, 0, count);
    }

    /** Drops repeated items of a sorted list. */
    public void removeDuplicates() {
        int n = 0;
        for (int i = 0; i < count; i++) {
            // Compares with the last kept item, so 1,1,2,2,3 compacts in place to 1,2,3 with count
            // 3; repeats that are not adjacent stay.
            if (n == 0 || values[n - 1] != values[i]) {
                values[n++] = values[i];
            }
        }
        setCount(n);
    }

    public String join(String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IntList)) {
            return false;
        }
        IntList other = (IntList) o;
        // The count check runs first, so the ranged comparison sees equal lengths and spare
        // capacity never affects the result.
        return count == other.count && Arrays.equals(values, 0, count, other.values, 0, count);
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < count; i++) {
            h = 31 * h + values[i];
        }
        return h;
    }
}
