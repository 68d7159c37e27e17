/*
 * Tracks one binding to a service for ConnectionManager: state 1 while binding, 2 once a binder
 * arrives, and 0 once the binding is released or lost. While connected, each Intent is sent
 * through a Messenger inside a Message bundle under "intent".
 */
package app.service.binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class BoundConnection implements ServiceConnection {

    private final Context context;
    private final String key;
    private final ConnectionManager manager;

    private int state = 1;
    private Messenger messenger;
    private final long createdAt = System.currentTimeMillis();

    public BoundConnection(Context context, String key, ConnectionManager manager) {
        this.context = context;
        this.key = key;
        this.manager = manager;
    }

    /**
     * Requires state 2: before onServiceConnected, or after a disconnect, messenger is null and
     * the send throws NullPointerException.
     */
    public void sendIntent(Intent intent) throws RemoteException {
        Message message = new Message();
        message.getData().putParcelable("intent", intent);
        messenger.send(message);
    }

    public boolean isConnected() {
        return state == 2;
    }

    public boolean isConnectTimedOut() {
        return state == 1 && System.currentTimeMillis() - createdAt > 5000L;
    }

    public boolean isActive() {
        return state == 1 || state == 2;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // With a null binder nothing can be sent, so the binding is released and state 0 lets
        // ConnectionManager.connect discard this entry.
        if (service == null) {
            context.unbindService(this);
            state = 0;
        } else {
            messenger = new Messenger(service);
            state = 2;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        manager.disconnect(key, this);
        state = 0;
        messenger = null;
    }
}
