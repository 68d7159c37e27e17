/*
 * Keeps at most one BoundConnection per key and creates, replaces or unbinds them. connect starts
 * a bind unless a live one exists, and getConnection hands out only connected entries. disconnect
 * removes an entry and unbinds it only if its bind call succeeded, and BoundConnection calls back
 * into disconnect when the service goes away.
 */
package app.service.binding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;

import java.util.HashMap;
import java.util.HashSet;

public class ConnectionManager {
    private final Context context;
    private final HashMap<String, BoundConnection> connections = new HashMap<>();
    /**
     * The connections whose bindService call succeeded; disconnect only unbinds these.
     */
    private final HashSet<BoundConnection> bound = new HashSet<>();

    private static final AmsLogger logger = AmsLogger.getLogger("ConnectionManager");

    public ConnectionManager(Context context) {
        this.context = context;
    }

    /**
     * Only the clone, with an empty extras Bundle, is bound. Extras such as RetrySender's try
     * counter are therefore not passed to bindService, and the caller's intent stays unchanged.
     */
    private static Intent copyWithoutExtras(Intent intent) {
        Intent shallowCopy = (Intent) intent.clone();
        shallowCopy.replaceExtras(new Bundle());
        return shallowCopy;
    }

    // Dispatch runs on the caller's thread, retries on RetrySender's scheduler and service callbacks
    // on the main thread, so every method that touches the map is synchronized.
    public synchronized BoundConnection getConnection(String key) {
        BoundConnection connection = connections.get(key);
        return (connection != null && connection.isConnected()) ? connection : null;
    }

    public synchronized void connect(String key, Intent intent) {
        BoundConnection connection = connections.get(key);

        if (connection != null) {
            if (!connection.isActive()) {
                connections.remove(key);
                connection = null;
            } else if (connection.isConnectTimedOut()) {
                // A bind still pending after 5 s is dropped, and unbound if it was bound, before a
                // fresh one starts below.
                disconnect(key, connection);
                connection = null;
            } else {
                return;
            }
        }

        if (connection == null) {
            connection = new BoundConnection(context, key, this);
            connections.put(key, connection);

            Intent shallowCopy = copyWithoutExtras(intent);
            // If bindService returns false, the entry stays in the map in state 1 but is not added
            // to bound. Later connect calls then return early until the 5 s timeout; after that
            // the entry is dropped without an unbind and a new bind is tried.
            if (context.bindService(shallowCopy, connection, Context.BIND_AUTO_CREATE)) bound.add(connection);
        }
    }

    public synchronized void disconnect(String key, BoundConnection connection) {
        removeConnection(key, connection);

        if (bound.remove(connection)) {
            try {
                context.unbindService(connection);
            } catch (Exception e) {
                logger.e("disconnect error: " + e.getMessage());
            }
        }
    }

    public synchronized void removeConnection(String key, BoundConnection connection) {
        connections.remove(key, connection);
    }
}
