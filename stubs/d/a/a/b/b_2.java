/* Stand-in for the BLE MIDI driver library's output device (a device library that can't be had):
   the messages go nowhere. */
package d.a.a.b;

public class b_2 {
    final String name;

    public b_2(String name) {
        this.name = name;
    }

    /** The device's name. */
    public String a() {
        return name;
    }

    /** Real-time messages without data. */
    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }

    /** Messages of three bytes. */
    public void a(int status, int data1, int data2) {
    }

    public void b(int status, int data1, int data2) {
    }

    public void c(int status, int data1, int data2) {
    }

    /** A message of two bytes. */
    public void a(int status, int data1) {
    }

    /** A message of one byte. */
    public void a(int status) {
    }

    /** A system exclusive message. */
    public void a(byte[] data) {
    }
}
