/*
 * Tests ConnectionManager against the in-process PushServer. They cover requests answered by
 * server handlers, pushes routed to callbacks by message type, listener events, close reasons,
 * closing by tag, and the lifetime of the native handle. The manager and the server are singletons
 * shared by every test, so each test uses its own tags and appKeys and closes what it opened. The
 * server's sessions are found by appKey, which is why the keys differ across tests.
 */
package app.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norrero.app.host.AppHost;
import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;
import uniffi.els.UniElsCloseReason;
import uniffi.els.UniElsConnection;
import uniffi.els.UniffiLib;

@RunWith(RobolectricTestRunner.class)
public class ElsConnectionTest {
    /**
     * A single manager for all tests; a tag left open by one test stays registered for the next.
     */
    private static final ConnectionManager MANAGER = ConnectionManager.instance;

    /** Records the events a connection reports, and whether the manager still held it on close. */
    static final class Events implements ConnectionListener {
        final List<String> seen = new CopyOnWriteArrayList<>();
        final String tag;

        Events(String tag) {
            this.tag = tag;
        }

        @Override public void onConnecting() { seen.add("connecting"); }
        @Override public void onConnected() { seen.add("connected"); }
        @Override public void onDisconnected(String reason) { seen.add("disconnected " + reason); }
        /**
         * Adds " while held" when the manager still maps the tag at close time; every expected
         * closed line lacks it, so the manager must release a connection before reporting its
         * close.
         */
        @Override public void onClosed(CloseReason reason) {
            seen.add("closed " + reason + (MANAGER.get(tag) == null ? "" : " while held"));
        }
    }

    /**
     * Returns without waiting; the tests that expect a failed connection or an immediate exception
     * use this form.
     */
    private static ElsConnection connect(String id, String host, long appKey, Events events, Map<Integer, MessageCallback> callbacks) {
        ConnectionConfig config = new ConnectionConfig(host, appKey, "1.0", "secret", "com.norrero.app", "");
        return MANAGER.connect(RuntimeEnvironment.getApplication(), id, config, new LogConfig(LogLevel.INFO), events, callbacks);
    }

    /**
     * Waits up to five seconds for the listener to report connected before returning.
     */
    private static ElsConnection connect(String id, long appKey, Events events, Map<Integer, MessageCallback> callbacks) {
        ElsConnection connection = connect(id, PushServer.INSTANCE.getAddress(), appKey, events, callbacks);
        await(() -> events.seen.contains("connected"));
        return connection;
    }

    /**
     * Returns null once the server has no session for that appKey, which is how a closed
     * connection is checked.
     */
    private static PushServer.Session session(long appKey) {
        return PushServer.INSTANCE.getSessions().stream()
                .filter(s -> s.getInfo().get("appKey").equals(appKey)).findFirst().orElse(null);
    }

    /**
     * Polls every 5 ms and fails with "timed out" after 5000 ms.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void requestIsAnsweredByTheServerFromItsContent() {
        // The handler for type 9 answers "hello " followed by the request body.
        PushServer.INSTANCE.getHandlers().put(9, (session, data) -> ("hello " + new String(data)).getBytes());
        ElsConnection connection = connect("request", 1, new Events("request"), Map.of());
        Message message = connection.createMessage(9, "device".getBytes());
        // Each createMessage call takes a new message id, even for the same type.
        assertNotEquals(message.getMsgId(), connection.createMessage(9, new byte[0]).getMsgId());
        assertArrayEquals("hello device".getBytes(), connection.request(message, 5, 5));

        // No handler for the type: the server gives no answer.
        ConnectionException e = assertThrows(ConnectionException.class,
                () -> connection.request(connection.createMessage(10, new byte[0]), 5, 5));
        // With no handler for type 10 the request fails with INTERNAL_ERROR rather than returning
        // empty bytes.
        assertEquals(ErrorCode.INTERNAL_ERROR, e.getReason());
        // A config the native side refuses.
        e = assertThrows(ConnectionException.class, () -> connect("bad", "", 0, null, Map.of()));
        // The native side refuses a config with no host and appKey 0; the refusal is thrown
        // synchronously from connect, before any listener event.
        assertEquals(ErrorCode.INVALID_CONFIG, e.getReason());
        // Releases the tag so that later tests start without it.
        MANAGER.close("request");
    }

    @Test
    public void pushedMessagesReachTheCallbackOfTheirTypeAndAreAnsweredOrAcked() throws Exception {
        AppHost host = AppHost.start();
        List<String> received = new CopyOnWriteArrayList<>();
        // The type 1 callback returns the bytes to send back; the type 2 callback returns null.
        connect("push", 2, new Events("push"), Map.of(
                1, m -> { received.add(m.getBizId() + " " + new String(m.getData())); return ("re " + new String(m.getData())).getBytes(); },
                2, m -> { received.add(m.getBizId() + " " + new String(m.getData())); return null; }));
        // Three pushes: type 1 in the default mode, type 2 with NEED_ACK, and type 3, which has no
        // callback.
        host.exec(1, "push {\"type\":1,\"data\":[{\"i\":\"m1\"}]}");
        host.exec(2, "push {\"type\":2,\"mode\":\"NEED_ACK\",\"data\":\"b\"}");
        host.exec(3, "push {\"type\":3,\"data\":\"c\"}");
        host.exec(4, "show server");

        // Only types 1 and 2 reach a callback, each recorded as its bizId followed by its payload.
        assertEquals(Arrays.asList("1 [{\"i\":\"m1\"}]", "2 b"), received);
        // The server log shows type 1 answered with the callback's bytes, type 2 acked although
        // its callback returned null, and type 3 neither answered nor acked.
        assertTrue(host.output.get(0), host.output.get(0).matches("message \\d+ type 1 NEED_ANSWER to \\d+ \\[\\{\"i\":\"m1\"}] answered re \\[\\{\"i\":\"m1\"}]"));
        assertTrue(host.output.get(1), host.output.get(1).matches("message \\d+ type 2 NEED_ACK to \\d+ b acked"));
        assertTrue(host.output.get(2), host.output.get(2).matches("message \\d+ type 3 NEED_ANSWER to \\d+ c"));
        assertTrue(host.output.get(3), host.output.get(3).startsWith("server " + PushServer.INSTANCE.getAddress()));
        MANAGER.close("push");
    }

    @Test
    public void eventsReachTheListenerAndServerClosesMapToTheirReasons() {
        Events refused = new Events("refused");
        // Nothing listens on port 1, so the listener sees connecting and then a disconnect naming
        // the address, and never connected or closed.
        connect("refused", "localhost:1", 3, refused, Map.of());
        await(() -> refused.seen.size() == 2);
        assertEquals(Arrays.asList("connecting", "disconnected connection refused: localhost:1"), refused.seen);

        // Indexed by ordinal: for ordinal 2 the test uses tag "close2" and appKey 12, and expects
        // "closed BLACK_DEVICE_ID".
        String[] expected = {"CLOSED_BY_USER", "INVALID_DEVICE_ID", "BLACK_DEVICE_ID", "KICKED_OUT"};
        for (UniElsCloseReason reason : UniElsCloseReason.values()) {
            String id = "close" + reason.ordinal();
            Events events = new Events(id);
            connect(id, 10 + reason.ordinal(), events, Map.of());
            // The server ends this appKey's session with the given reason; the listener must map
            // it to the matching CloseReason.
            PushServer.INSTANCE.close(session(10 + reason.ordinal()), reason);
            await(() -> events.seen.size() == 3);
            assertEquals(Arrays.asList("connecting", "connected", "closed " + expected[reason.ordinal()]), events.seen);
        }
    }

    @Test
    public void closeByTagClosesOnlyItsOwnConnectionWithoutCallingBack() throws Exception {
        Events a = new Events("a");
        Events b = new Events("b");
        ElsConnection first = connect("a", 20, a, Map.of());
        ElsConnection second = connect("b", 21, b, Map.of());
        PushServer.INSTANCE.getHandlers().put(9, (session, data) -> data);

        // A close by tag gives the listener no closed event, so a.seen still ends at connected.
        MANAGER.close("a");
        // A fixed pause that lets the server notice the disconnect before its sessions are
        // checked.
        Thread.sleep(100);
        assertEquals(null, session(20));
        assertEquals(Arrays.asList("connecting", "connected"), a.seen);
        ConnectionException e = assertThrows(ConnectionException.class,
                () -> first.request(first.createMessage(9, new byte[0]), 5, 5));
        // The closed connection object still exists, but requests on it fail with
        // CONNECTION_ALREADY_CLOSED.
        assertEquals(ErrorCode.CONNECTION_ALREADY_CLOSED, e.getReason());
        // The other connection still works; the type 9 handler now echoes the body unchanged.
        assertArrayEquals("b".getBytes(), second.request(second.createMessage(9, "b".getBytes()), 5, 5));
        assertTrue(MANAGER.get("a") == null && MANAGER.get("b") == second);
        MANAGER.close("b");
    }

    @Test
    public void destroyDuringACallFreesOnceWhenTheCallEndsAndLaterCallsFail() throws Exception {
        UniffiLib lib = UniffiLib.Companion.getINSTANCE$els_release();
        // Built directly on the native layer, outside ConnectionManager, to test handle lifetime
        // on its own.
        UniElsConnection connection = UniElsConnection.Companion.buildConnection__Nb5tCc(PushServer.INSTANCE.getAddress(),
                30, false, "", "1.0", "com.norrero.app", "15", "", "", "", "", 0, 0, "");
        // A one-element array lets the lambda pass the pointer out for the check after the call.
        Pointer[] held = new Pointer[1];
        connection.callWithPointer$els_release(pointer -> {
            held[0] = pointer;
            connection.destroy();
            // A destroy during a call keeps the native object alive until the call returns.
            assertTrue(lib.holds(pointer));
            return null;
        });
        // Once the call has returned, the deferred destroy has freed it.
        assertFalse(lib.holds(held[0]));
        connection.destroy();
        connection.close();
        // A second destroy and a close after the free do not throw, but any new pointer call
        // throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> connection.callWithPointer$els_release(pointer -> null));
    }
}
