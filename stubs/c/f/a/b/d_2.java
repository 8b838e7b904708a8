/* Stand-in for the OneDrive SDK's executors (a cloud service that can't be had): background work and
   the hand-over of results, progress and errors to callbacks. */
package c.f.a.b;

public interface d_2 {
    void a(Runnable work);

    <R> void a(R result, c_2<R> callback);

    <R> void a(int current, int max, e_2<R> callback);

    <R> void a(c.f.a.c.b_2 error, c_2<R> callback);
}
