/* Stand-in for the BLE MIDI driver library's input device (a device library that can't be had). */
package d.a.a.b;

import d.a.a.c.c_2;

public class a_2 {
    final String name;
    c_2 listener;

    public a_2(String name) {
        this.name = name;
    }

    /** The device's name. */
    public String a() {
        return name;
    }

    /** Sets the listener for the device's MIDI events. */
    public void a(c_2 listener) {
        this.listener = listener;
    }
}
