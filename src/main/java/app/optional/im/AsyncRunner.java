package app.optional.im;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a background thread and hands each result to its callback on the
 * main looper. A task that throws delivers null.
 */
public class AsyncRunner {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "im-async");
        thread.setDaemon(true);
        return thread;
    });

    public static <T> void run(final BackgroundTask<T> task, final TaskCallback<T> callback) {
        executor.execute(() -> {
            T result = null;
            try {
                result = task.execute();
            } catch (Exception e) {
                IMLogger.w("AsyncRunner task failed: " + e);
            }
            final T delivered = result;
            runOnMain(() -> {
                if (callback != null) {
                    callback.onResult(delivered);
                }
            });
        });
    }

    public static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
