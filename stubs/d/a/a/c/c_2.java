/* Stand-in for the BLE MIDI driver library's listener for MIDI input events (a device library that
   can't be had), with the events that its callers take. */
package d.a.a.c;

import d.a.a.b.a_2;

public interface c_2 {
    void d(a_2 input);

    void e(a_2 input);

    void c(a_2 input);

    void a(a_2 input, byte[] data);

    void a(a_2 input, int channel, int data1, int data2);

    void b(a_2 input, int channel, int data1, int data2);

    void c(a_2 input, int channel, int data1, int data2);

    void a(a_2 input, int channel, int value);

    void b(a_2 input, int channel, int value);

    void a(a_2 input, int value);
}
