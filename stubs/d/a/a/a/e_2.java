/* Stand-in for the BLE MIDI driver library's central provider (a device library that can't be had):
   scanning finds no devices, so there are no output ports. */
package d.a.a.a;

import android.content.Context;

import d.a.a.b.b_2;

import java.util.Collections;
import java.util.Set;

public class e_2 {
    d.a.a.c.a_2 attachedListener;
    d.a.a.c.b_2 detachedListener;

    public e_2(Context context) {
    }

    /** Sets whether input devices start on their own. */
    public void a(boolean autoStart) {
    }

    public void a(d.a.a.c.a_2 listener) {
        attachedListener = listener;
    }

    public void a(d.a.a.c.b_2 listener) {
        detachedListener = listener;
    }

    /** Starts scanning for the given time, 0 for no limit. */
    public void a(int timeout) {
    }

    /** Stops scanning. */
    public void c() {
    }

    /** Ends the provider. */
    public void d() {
        attachedListener = null;
        detachedListener = null;
    }

    /** The connected output devices. */
    public Set<b_2> a() {
        return Collections.emptySet();
    }
}
