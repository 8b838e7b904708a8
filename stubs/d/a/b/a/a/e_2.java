/* Stand-in for the USB MIDI driver library's driver (a device library that can't be had): it finds
   no devices, so there are no output ports. */
package d.a.b.a.a;

import android.content.Context;

import d.a.b.a.b.f_2;

import java.util.Collections;
import java.util.Set;

public class e_2 {
    /** Whether input is echoed to the outputs. */
    public static boolean a;

    d.a.b.a.c.a_2 attachedListener;
    d.a.b.a.c.b_2 detachedListener;
    d.a.b.a.c.c_2 eventListener;

    public e_2(Context context) {
    }

    public void a(d.a.b.a.c.a_2 attached, d.a.b.a.c.b_2 detached, d.a.b.a.c.c_2 events) {
        attachedListener = attached;
        detachedListener = detached;
        eventListener = events;
    }

    /** Opens the driver. */
    public void e() {
    }

    /** Suspends the driver. */
    public void c() {
    }

    /** Resumes the driver. */
    public void d() {
    }

    /** Closes the driver. */
    public void a() {
        attachedListener = null;
        detachedListener = null;
        eventListener = null;
    }

    /** The attached output devices. */
    public Set<f_2> b() {
        return Collections.emptySet();
    }
}
