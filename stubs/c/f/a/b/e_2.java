/* Stand-in for the OneDrive SDK's progress callback (a cloud service that can't be had). */
package c.f.a.b;

public interface e_2<T> extends c_2<T> {
    void a(long current, long max);
}
