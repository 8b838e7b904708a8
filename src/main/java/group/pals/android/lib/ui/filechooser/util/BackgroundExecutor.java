/*
 * Moves work off the main thread; results, progress and errors reach their callbacks directly on
 * the calling thread.
 */
package group.pals.android.lib.ui.filechooser.util;

import android.os.Looper;

import c.f.a.b.c_2;
import c.f.a.b.d_2;
import c.f.a.b.e_2;
import c.f.a.c.b_2;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class BackgroundExecutor implements d_2 {

	private final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors
			.newCachedThreadPool();

	@Override
	public void a(Runnable r) {
		// Called from the main thread, work goes to the pool; from any other thread it runs
		// inline, blocking the caller.
		if (Looper.myLooper() == Looper.getMainLooper())
			pool.execute(r);
		else
			r.run();
	}

	@Override
	public <Result> void a(Result result, c_2<Result> callback) {
		callback.a(result);
	}

	@Override
	public <Result> void a(int current, int max, e_2<Result> callback) {
		callback.a(current, max);
	}

	@Override
	public <Result> void a(b_2 err, c_2<Result> callback) {
		callback.a(err);
	}

}
