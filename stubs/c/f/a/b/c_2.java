/* Stand-in for the OneDrive SDK's callback (a cloud service that can't be had): a(result) on
   success, a(error) on failure. */
package c.f.a.b;

public interface c_2<T> {
    default void a(T result) {
    }

    default void a(c.f.a.c.b_2 error) {
    }
}
