/* Stand-in for the BLE MIDI driver library's listener for detached devices (a device library that can't be had). */
package d.a.a.c;

public interface b_2 {
    void b(d.a.a.b.a_2 input);

    void b(d.a.a.b.b_2 output);
}
