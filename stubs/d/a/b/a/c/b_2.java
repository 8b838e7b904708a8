/* Stand-in for the USB MIDI driver library's listener for detached devices (a device library that can't be had): b(input) and a(output), as the hub takes them. */
package d.a.b.a.c;

import android.hardware.usb.UsbDevice;

public interface b_2 {
    void b(UsbDevice device);

    void b(d.a.b.a.b.e_2 input);

    void a(d.a.b.a.b.f_2 output);
}
