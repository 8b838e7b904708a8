/* Stand-in for the USB MIDI driver library's listener for attached devices (a device library that can't be had): a(input) and b(output), as the hub takes them. */
package d.a.b.a.c;

import android.hardware.usb.UsbDevice;

public interface a_2 {
    void a(UsbDevice device);

    void a(d.a.b.a.b.e_2 input);

    void b(d.a.b.a.b.f_2 output);
}
