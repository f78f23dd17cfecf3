/*
 * Tests MeetingWebSocket's connect, delivery, reconnect and close against a local TLS
 * WebSocketServer. Before all tests, keytool makes a PKCS12 key whose certificate names only
 * 127.0.0.1. That one file is both the server's key store and the JVM's trust store. Each test
 * starts a server on a free port and stops it afterwards. Reconnect timing is read off the main
 * looper's next scheduled task and moved forward with advance.
 */
package com.dalledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Eventually.advance;
import static testutil.Eventually.until;

import android.os.Looper;
import android.os.SystemClock;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * MeetingWebSocket against a meeting server of Java-WebSocket's own, over TLS with a key made for
 * the test (for 127.0.0.1 alone), which the JVM's default trust store is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingWebSocketTest {

    private static final String PASSWORD = "meeting";
    private static File keyStore;

    private MeetingServer server;

    @BeforeClass
    public static void makeKey() throws Exception {
        // A new temporary directory each run, so keytool never meets an earlier key file.
        keyStore = new File(Files.createTempDirectory("meeting").toFile(), "meeting.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "meeting", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD).inheritIO().start();
        // A non-zero exit means no key was made, and every later test would fail on the missing
        // file.
        assertEquals(0, keytool.waitFor());
        // Set before any TLS connection, since the JVM reads these properties when it first builds
        // its default trust managers.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void stopServer() throws InterruptedException {
        if (server != null) {
            // Waits up to one second for open connections to close, so each test starts with a
            // fresh server.
            server.stop(1000);
        }
    }

    @Test
    public void messagesArriveAndAClosedConnectionIsOpenedAgainOneSecondLater() throws Exception {
        server = startServer();
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        MeetingWebSocket socket = connected(received);

        // A close from the server side, after which the client is expected to schedule a
        // reconnect.
        server.getConnections().forEach(WebSocket::close);
        until("the reconnect to be scheduled", () -> nextTask() != null);
        // The reconnect is due exactly 1000 ms after the close, on the fake uptime clock.
        assertEquals(SystemClock.uptimeMillis() + 1000, (long) nextTask());
        // At 999 ms nothing has reopened; the last millisecond lets the task run.
        advance(999);
        assertEquals(1, server.opened.get());
        advance(1);
        until("the second connection", () -> received.contains("welcome 2"));

        // A close from the client side is the server's second close; it leaves nothing scheduled,
        // so no third connection appears even after 2 s.
        socket.close();
        until("the close", () -> server.closed.get() == 2);
        advance(2000);
        assertNull(nextTask());
        assertEquals(2, server.opened.get());
    }

    @Test
    public void closeWhileAReconnectWaitsCancelsIt() throws Exception {
        server = startServer();
        MeetingWebSocket socket = connected(Collections.synchronizedList(new ArrayList<>()));
        server.getConnections().forEach(WebSocket::close);
        until("the reconnect to be scheduled", () -> nextTask() != null);
        // Closing while the reconnect waits must cancel it, so after its due time the socket still
        // has no client.
        socket.close();
        advance(1000);
        assertNull(socket.client);
    }

    @Test
    public void aCertificateThatDoesNotNameTheHostIsRefused() throws Exception {
        server = startServer();
        // localhost is not among the certificate's names, so TLS refuses the connection; the
        // refusal still schedules a retry, and the server counts no open.
        MeetingWebSocket socket = new MeetingWebSocket("wss://localhost:" + server.getPort());
        socket.connect();
        until("the refused connection to be retried", () -> nextTask() != null);
        assertEquals(0, server.opened.get());
        socket.close();
    }

    @Test
    public void anEmptyUrlDoesNothing() {
        // With an empty URL, connect creates no client, and close must still be callable.
        MeetingWebSocket socket = new MeetingWebSocket("");
        socket.connect();
        assertNull(socket.client);
        socket.close();
    }

    /** A socket to the test's server, once the server's first message has arrived. */
    private MeetingWebSocket connected(List<String> received) {
        MeetingWebSocket socket = new MeetingWebSocket("wss://127.0.0.1:" + server.getPort());
        socket.setOnMessageReceiveListener(received::add);
        socket.connect();
        until("the first message", () -> received.contains("welcome 1"));
        return socket;
    }

    /** The uptime at which the main looper's next task is due, or null when none is. */
    private static Long nextTask() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return next.isZero() ? null : next.toMillis();
    }

    private static MeetingServer startServer() throws Exception {
        // The server's identity comes from the same key file; null trust managers and random
        // source let SSLContext use its defaults.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        MeetingServer server = new MeetingServer();
        // Each accepted connection is wrapped in TLS from this context.
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        server.start();
        // onStart counts the latch down once the server listens; waiting here makes getPort usable
        // by the test.
        assertEquals(true, server.started.await(5, TimeUnit.SECONDS));
        return server;
    }

    /** Greets each connection with its number and counts opens and closes. */
    static class MeetingServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        final AtomicInteger opened = new AtomicInteger();
        final AtomicInteger closed = new AtomicInteger();

        MeetingServer() {
            // Port 0 lets the system pick a free port for each server.
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // Numbering greetings with the open count lets a test tell the first connection from
            // the reconnect.
            conn.send("welcome " + opened.incrementAndGet());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed.incrementAndGet();
        }

        /**
         * Messages from the client are not checked.
         */
        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
