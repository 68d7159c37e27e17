/* Stand-in for the push SDK's TaskExecutor (the SDK itself is not served): runs the agoo service's tasks in order on one thread. */
package yb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agoo-task");
        t.setDaemon(true);
        return t;
    });

    private TaskExecutor() {}

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
