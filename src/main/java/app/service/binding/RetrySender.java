/*
 * Delivers an Intent to the service bound under a key. When no connected binding exists, it binds
 * first and retries once a second on one scheduler thread.
 */
package app.service.binding;

import android.content.Intent;
import android.os.RemoteException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RetrySender {
    private final ConnectionManager manager;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private static final String tryCountKey = RetrySender.class.getName() + ".TRY_COUNT";

    public RetrySender(ConnectionManager manager) {
        this.manager = manager;
    }

    private void deliver(final String key, final Intent intent) {
        BoundConnection connection = manager.getConnection(key);

        if (connection == null) {
            manager.connect(key, intent);
            scheduleRetry(key, intent);
        } else {
            try {
                connection.sendIntent(intent);
            } catch (RemoteException e) {
                manager.removeConnection(key, connection);
                manager.connect(key, intent);
                scheduleRetry(key, intent);
            }
        }
    }

    private void scheduleRetry(final String key, final Intent intent) {
        int tryCount = intent.getIntExtra(tryCountKey, 0);

        // The count lives in the intent's own extras, starting at 0 and rising by one per retry. A
        // first failure schedules try 1, and try 11 is the last one scheduled; after that the
        // intent is dropped. This changes the caller's intent, and the delivered intent carries
        // the extra too.
        if (tryCount > 10) {
            return;
        }

        intent.putExtra(tryCountKey, tryCount + 1);
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                deliver(key, intent);
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    public void dispatch(String key, Intent intent) {
        deliver(key, intent);
    }
}
