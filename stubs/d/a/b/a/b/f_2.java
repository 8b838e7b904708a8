/* Stand-in for the USB MIDI driver library's output device (a device library that can't be had):
   the messages, each on a cable, go nowhere. */
package d.a.b.a.b;

import android.hardware.usb.UsbDevice;

public class f_2 {
    final UsbDevice device;

    public f_2(UsbDevice device) {
        this.device = device;
    }

    /** The USB device. */
    public UsbDevice a() {
        return device;
    }

    /** Real-time messages without data. */
    public void a(int cable) {
    }

    public void b(int cable) {
    }

    public void c(int cable) {
    }

    public void d(int cable) {
    }

    /** Song select. */
    public void b(int cable, int song) {
    }

    /** Program change. */
    public void c(int cable, int channel, int program) {
    }

    /** Channel messages with two data bytes. */
    public void b(int cable, int channel, int data1, int data2) {
    }

    public void d(int cable, int channel, int data1, int data2) {
    }

    public void e(int cable, int channel, int data1, int data2) {
    }

    /** A system exclusive message. */
    public void b(int cable, byte[] data) {
    }
}
