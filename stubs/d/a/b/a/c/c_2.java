/* Stand-in for the USB MIDI driver library's listener for MIDI input events, each on a cable (a
   device library that can't be had), with the events that its callers take. */
package d.a.b.a.c;

import d.a.b.a.b.e_2;

public interface c_2 {
    void a(e_2 input, int cable);

    void b(e_2 input, int cable);

    void c(e_2 input, int cable);

    void a(e_2 input, int cable, int value);

    void b(e_2 input, int cable, int song);

    void a(e_2 input, int cable, byte[] data);

    void b(e_2 input, int cable, byte[] data);

    void a(e_2 input, int cable, int channel, int value);

    void b(e_2 input, int cable, int channel, int value);

    void c(e_2 input, int cable, int channel, int program);

    void a(e_2 input, int cable, int channel, int data1, int data2);

    void b(e_2 input, int cable, int channel, int data1, int data2);

    void c(e_2 input, int cable, int channel, int data1, int data2);

    void d(e_2 input, int cable, int channel, int data1, int data2);

    void e(e_2 input, int cable, int channel, int data1, int data2);

    void f(e_2 input, int cable, int channel, int data1, int data2);
}
