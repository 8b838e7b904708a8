/* Stand-in for the OneDrive SDK's client configuration (a cloud service that can't be had). */
package c.f.a.c;

public interface d_2 {
}
