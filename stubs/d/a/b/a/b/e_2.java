/* Stand-in for the USB MIDI driver library's input device (a device library that can't be had). */
package d.a.b.a.b;

import android.hardware.usb.UsbDevice;

public class e_2 {
    final UsbDevice device;

    public e_2(UsbDevice device) {
        this.device = device;
    }

    /** The USB device. */
    public UsbDevice a() {
        return device;
    }
}
