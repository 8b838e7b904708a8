package group.pals.android.lib.ui.filechooser.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs or calls a task on an executor and waits for it at most the given time: the caller (often
 * the main thread) gets the work done on another thread. call gives null when the time runs out.
 */
class DelayedTask {

    void run(Runnable r, Executor executor, long delayMS) {
        call(() -> {
            r.run();
            return null;
        }, executor, delayMS);
    }

    <T> T call(Callable<T> c, Executor executor, long delayMS) {
        FutureTask<T> task = new FutureTask<>(c);
        executor.execute(task);
        try {
            return task.get(delayMS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        }
    }
}
