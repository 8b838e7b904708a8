package group.pals.android.lib.ui.filechooser.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/** Runs or calls a task on an executor after a delay; call waits for the result. */
class DelayedTask {

    void run(Runnable r, Executor executor, long delayMS) {
        executor.execute(() -> {
            sleep(delayMS);
            r.run();
        });
    }

    <T> T call(Callable<T> c, Executor executor, long delayMS) {
        FutureTask<T> task = new FutureTask<>(() -> {
            sleep(delayMS);
            return c.call();
        });
        executor.execute(task);
        try {
            return task.get();
        } catch (Exception e) {
            return null;
        }
    }

    private static void sleep(long ms) {
        if (ms <= 0)
            return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
