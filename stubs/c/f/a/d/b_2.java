/* Stand-in for the OneDrive SDK's upload session descriptor (a cloud service that can't be had). */
package c.f.a.d;

public class b_2 {
}
