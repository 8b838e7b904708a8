/* Stand-in for the USB MIDI driver library's driver (a device library that can't be had): the
   devices plugged into it are those that a run puts in connected; opening the driver attaches them
   and hands each to the attach listener; the channel messages a run feeds in from an input device
   reach the event listener. */
package d.a.b.a.a;

import android.content.Context;

import d.a.b.a.b.f_2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class e_2 {
    /** Whether input is echoed to the outputs. */
    public static boolean a;
    /** The output devices plugged in. */
    public static final List<f_2> connected = new ArrayList<>();

    final Set<f_2> attached = new LinkedHashSet<>();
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

    /** Opens the driver: the plugged-in devices are attached. */
    public void e() {
        for (f_2 device : connected) {
            if (attached.add(device) && attachedListener != null)
                attachedListener.b(device);
        }
    }

    /** Suspends the driver. */
    public void c() {
    }

    /** Resumes the driver. */
    public void d() {
    }

    /** Closes the driver. */
    public void a() {
        attached.clear();
        attachedListener = null;
        detachedListener = null;
        eventListener = null;
    }

    /** Delivers the bytes of program change, control change and note messages from an input device. */
    public void receive(d.a.b.a.b.e_2 input, int... bytes) {
        for (int i = 0; i < bytes.length; i += (bytes[i] & 0xF0) == 0xC0 ? 2 : 3) {
            int channel = bytes[i] & 0x0F;
            switch (bytes[i] & 0xF0) {
                case 0xC0: eventListener.c(input, 0, channel, bytes[i + 1]); break;
                case 0xB0: eventListener.d(input, 0, channel, bytes[i + 1], bytes[i + 2]); break;
                case 0x90: eventListener.a(input, 0, channel, bytes[i + 1], bytes[i + 2]); break;
                case 0x80: eventListener.f(input, 0, channel, bytes[i + 1], bytes[i + 2]); break;
            }
        }
    }

    /** The attached output devices. */
    public Set<f_2> b() {
        return attached;
    }
}
