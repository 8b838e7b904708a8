/*
 * Keeps one lazily created thread pool and hands delayed runnables and callables, with that pool,
 * to DelayedTask.
 */
package group.pals.android.lib.ui.filechooser.util;

import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskRunner {

	static TaskRunner instance;
	public static TaskRunner getInstance() {
		if (instance == null)
			instance = new TaskRunner();
		return instance;
	}
	
	public static boolean isMainThread() {
		return (Looper.myLooper() == Looper.getMainLooper());
	}
	
	public TaskRunner() {
		workQueue = new ArrayBlockingQueue<Runnable>(10);
		// Threads beyond two start only when ten tasks already wait; at four threads and a full
		// queue, the oldest waiting task is discarded; idle extras exit after 20 seconds.
		executor = new ThreadPoolExecutor(2, 4,20, TimeUnit.SECONDS, workQueue, 	new ThreadPoolExecutor.DiscardOldestPolicy());
	}
	
	ArrayBlockingQueue<Runnable> workQueue;
	ThreadPoolExecutor executor;
	
	public static void runDelayed(Runnable r, long delayMS) {
		new DelayedTask().run(r, getInstance().executor, delayMS);
	}
	
	public static <T> T callDelayed(Callable<T> r, long delayMS) {
		return new DelayedTask().call(r, getInstance().executor, delayMS);
	}
}
