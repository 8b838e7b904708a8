// Stand-in for androidx.collection.LongSparseArray under the obfuscated name its callers use (b.c.f_2): the framework's android.util.LongSparseArray.
package b.c;

import android.util.LongSparseArray;

public class f_2<E> extends LongSparseArray<E> {
    /** clear. */
    public void a() {
        clear();
    }

    /** get, with the value given when the key is missing. */
    public E b(long key, E valueIfKeyNotFound) {
        return get(key, valueIfKeyNotFound);
    }

    /** put. */
    public void c(long key, E value) {
        put(key, value);
    }
}
