/* Stand-in for the USB MIDI driver library's output device (a device library that can't be had):
   each message, on any cable, is kept in sent as the MIDI bytes a device would receive. */
package d.a.b.a.b;

import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;

public class f_2 {
    final UsbDevice device;
    public final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    public f_2(UsbDevice device) {
        this.device = device;
    }

    void send(int... bytes) {
        for (int b : bytes)
            sent.write(b);
    }

    /** The USB device. */
    public UsbDevice a() {
        return device;
    }

    /** Continue. */
    public void a(int cable) {
        send(0xFB);
    }

    /** Start. */
    public void b(int cable) {
        send(0xFA);
    }

    /** Stop. */
    public void c(int cable) {
        send(0xFC);
    }

    /** Timing clock. */
    public void d(int cable) {
        send(0xF8);
    }

    /** Song select. */
    public void b(int cable, int song) {
        send(0xF3, song & 0x7F);
    }

    /** Program change. */
    public void c(int cable, int channel, int program) {
        send(0xC0 | (channel & 0x0F), program & 0x7F);
    }

    /** Control change. */
    public void b(int cable, int channel, int data1, int data2) {
        send(0xB0 | (channel & 0x0F), data1 & 0x7F, data2 & 0x7F);
    }

    /** Note off. */
    public void d(int cable, int channel, int data1, int data2) {
        send(0x80 | (channel & 0x0F), data1 & 0x7F, data2 & 0x7F);
    }

    /** Note on. */
    public void e(int cable, int channel, int data1, int data2) {
        send(0x90 | (channel & 0x0F), data1 & 0x7F, data2 & 0x7F);
    }

    /** A system exclusive message. */
    public void b(int cable, byte[] data) {
        sent.write(data, 0, data.length);
    }
}
