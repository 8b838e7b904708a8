/* Stand-in for the BLE MIDI driver library's listener for attached devices (a device library that can't be had). */
package d.a.a.c;

public interface a_2 {
    void a(d.a.a.b.a_2 input);

    void a(d.a.a.b.b_2 output);
}
