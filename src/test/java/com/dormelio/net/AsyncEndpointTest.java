/*
 * Tests asynchronous client and server endpoints under two drivers, "nio" and "thread", chosen
 * through the com.dormelio.debug property before an endpoint is made. Events turns every listener
 * callback into a {kind, value} entry on a blocking queue, and each test waits on it with a
 * ten-second poll, so a missing callback fails the test instead of hanging it. The write and read
 * helpers handle both outcomes of a begin call: a positive count means the operation finished
 * inside the call, otherwise its result comes later as a callback. Echo serves accepted endpoints
 * the same way from the server side.
 */
package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.nio.AsyncIOManager;
import com.dormelio.net.nio.SelectorAsyncEndpoint;
import com.dormelio.net.nio.SelectorAsyncServerEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AsyncEndpointTest
{
    /** Records every callback as {kind, value}. */
    static class Events implements AsyncIOListener, AsyncServerEndpointListener
    {
        /**
         * Unbounded and thread-safe, so callbacks arriving on I/O or worker threads never block,
         * and the test thread takes them in arrival order.
         */
        final BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();

        public void asyncConnect(AsyncEndpoint ep) { q.add(new Object[] { "connect", ep }); }
        public void asyncRead(AsyncEndpoint ep, byte[] buf, int off, int len) { q.add(new Object[] { "read", new String(buf, off, len) }); }
        public void asyncWrite(AsyncEndpoint ep, int len) { q.add(new Object[] { "write", len }); }
        public void asyncClose(AsyncEndpoint ep) { q.add(new Object[] { "close", ep }); }
        public void asyncException(AsyncEndpoint ep, IOException iox) { q.add(new Object[] { "exception", iox }); }
        public void asyncAccept(AsyncEndpoint ep) { q.add(new Object[] { "accept", ep }); }
        /**
         * Server-endpoint callbacks reuse the kinds "exception" and "close", so a test tells
         * client and server events apart only by which Events instance it watches.
         */
        public void asyncException(AsyncServerEndpoint sep, IOException iox) { q.add(new Object[] { "exception", iox }); }
        public void asyncClose(AsyncServerEndpoint sep) { q.add(new Object[] { "close", sep }); }

        /**
         * Takes the next callback whatever its kind; used where two callbacks can arrive in either
         * order.
         */
        String kind() throws InterruptedException
        {
            Object[] e = q.poll(10, TimeUnit.SECONDS);
            assertNotNull(e, "no callback");
            return (String) e[0];
        }

        /**
         * Fails when the kind differs and uses the entry's value as the failure message, so an
         * unexpected exception shows its text.
         */
        Object next(String kind) throws InterruptedException
        {
            Object[] e = q.poll(10, TimeUnit.SECONDS);
            assertNotNull(e, "no " + kind + " callback");
            assertEquals(kind, e[0], String.valueOf(e[1]));
            return e[1];
        }
    }

    /** Echoes whatever the accepted endpoint reads, whichever way each operation completes. */
    static class Echo implements AsyncIOListener
    {
        /**
         * Reads and writes back for as long as reads finish inside the call; once a read returns
         * zero or less it stays pending and asyncRead picks up the loop. A new buffer after each
         * write keeps a queued write's bytes from being overwritten by the next read.
         */
        void pump(AsyncEndpoint ep)
        {
            try {
                byte[] b = new byte[4096];
                int n;
                while ((n = ep.beginRead(b, 0, b.length, this)) > 0) {
                    ep.beginWrite(b, 0, n, this);
                    b = new byte[4096];
                }
            } catch (IOException closed) { }
        }

        public void asyncRead(AsyncEndpoint ep, byte[] buf, int off, int len)
        {
            // Writes back the late data first, then goes on with the in-call loop; an IOException
            // here means the endpoint is closed and the echo stops.
            try { ep.beginWrite(buf, off, len, this); } catch (IOException closed) { return; }
            pump(ep);
        }

        public void asyncConnect(AsyncEndpoint ep) { }
        public void asyncWrite(AsyncEndpoint ep, int len) { }
        public void asyncClose(AsyncEndpoint ep) { }
        /**
         * Any reported error ends the echo by closing the accepted endpoint.
         */
        public void asyncException(AsyncEndpoint ep, IOException iox) { ep.beginClose(this); }
    }

    /**
     * Clears the driver choice after every test, so a "thread" run cannot leak into the next
     * parameter or test.
     */
    @AfterEach
    void drivers() { System.clearProperty("com.dormelio.debug"); }

    static void driver(String name)
    {
        // Only "thread" sets the property; "nio" relies on the default driver, which client() then
        // checks by type.
        if (name.equals("thread")) System.setProperty("com.dormelio.debug", "net.async.nio.disable");
    }

    static AsyncEndpoint client(String name) throws IOException
    {
        AsyncEndpoint ep = EndpointCaller.async();
        // Confirms the property took effect: the nio run must get a SelectorAsyncEndpoint and the
        // thread run must not.
        assertEquals(name.equals("nio"), ep instanceof SelectorAsyncEndpoint);
        return ep;
    }

    static void write(AsyncEndpoint ep, Events ev, String s) throws Exception
    {
        // A zero return means the write was queued, so the helper waits for the write callback and
        // checks that it reports the whole length.
        if (ep.beginWrite(s.getBytes(), 0, s.length(), ev) == 0) assertEquals(s.length(), ev.next("write"));
    }

    static String read(AsyncEndpoint ep, Events ev, int total) throws Exception
    {
        StringBuilder got = new StringBuilder();
        while (got.length() < total) {
            // Each pass asks only for the bytes still missing; with total 9 and 4 received it asks
            // for 5. A pending read's data arrives as a String from the read callback.
            byte[] b = new byte[total];
            int n = ep.beginRead(b, 0, total - got.length(), ev);
            got.append(n > 0 ? new String(b, 0, n) : (String) ev.next("read"));
        }
        return got.toString();
    }

    @ParameterizedTest
    @ValueSource(strings = { "nio", "thread" })
    void clientTalksAndCloses(String name) throws Exception
    {
        driver(name);
        try (ServerSocket server = new ServerSocket(0, 5, TestPeers.LOOPBACK)) {
            Events ev = new Events();
            AsyncEndpoint ep = client(name);
            ep.beginConnect(TestPeers.LOOPBACK, server.getLocalPort(), ev);
            assertSame(ep, ev.next("connect"));
            Socket peer = server.accept();
            // The peer's remote port must equal the endpoint's local port, showing the endpoint
            // reports its own side of the connection.
            assertEquals(peer.getPort(), ep.getLocalPort());

            StringBuilder sent = new StringBuilder();
            int pending = 0;
            for (int i = 0; i < 40; i++) {
                // Each chunk is a four-digit index repeated 500 times, 2000 bytes, so forty chunks
                // make 80000 bytes written before the peer reads anything; some writes may
                // therefore be queued rather than finished in the call.
                String chunk = String.format("%04d", i).repeat(500);
                sent.append(chunk);
                if (ep.beginWrite(chunk.getBytes(), 0, chunk.length(), ev) == 0) pending++;
            }
            // Waits once for each write that returned zero, then the peer reads the full count and
            // must see every chunk in order.
            for (int i = 0; i < pending; i++) ev.next("write");
            assertEquals(sent.toString(), new String(peer.getInputStream().readNBytes(sent.length())));

            peer.getOutputStream().write("from peer".getBytes());
            assertEquals("from peer", read(ep, ev, 9));

            // After the close callback the peer must read end of stream, showing the close reached
            // the socket.
            ep.beginClose(ev);
            assertSame(ep, ev.next("close"));
            assertEquals(-1, peer.getInputStream().read());
            peer.close();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "nio", "thread" })
    void callerSeesErrors(String name) throws Exception
    {
        driver(name);
        Events ev = new Events();
        AsyncEndpoint ep = client(name);
        byte[] buf = new byte[8];
        // Before any connect, begin calls fail at once with IOException rather than through a
        // callback.
        assertThrows(IOException.class, () -> ep.beginWrite(buf, 0, 8, ev));
        assertThrows(IOException.class, () -> ep.beginRead(buf, 0, 8, ev));
        // A connect to a port with no listener is reported through the exception callback, not
        // thrown.
        ep.beginConnect(TestPeers.LOOPBACK, TestPeers.freePort(), ev);
        assertInstanceOf(IOException.class, ev.next("exception"));

        try (ServerSocket server = new ServerSocket(0, 5, TestPeers.LOOPBACK)) {
            // A second connect is refused and a pending first one goes on; a close while the
            // connect is pending still drops the connection.
            Events side = new Events();
            AsyncEndpoint twice = client(name);
            twice.beginConnect(TestPeers.LOOPBACK, server.getLocalPort(), side);
            twice.beginConnect(TestPeers.LOOPBACK, server.getLocalPort(), side);
            // The two outcomes may arrive in either order, so the kinds are sorted before checking
            // for exactly one success and one refusal.
            String[] got = { side.kind(), side.kind() };
            Arrays.sort(got);
            assertArrayEquals(new String[] { "connect", "exception" }, got);
            server.accept().close();
            AsyncEndpoint closing = client(name);
            closing.beginConnect(TestPeers.LOOPBACK, server.getLocalPort(), side);
            // The close is issued before the connect callback, yet the accepted socket must read
            // end of stream within five seconds.
            closing.beginClose(side);
            try (Socket dropped = server.accept()) {
                dropped.setSoTimeout(5000);
                assertEquals(-1, dropped.getInputStream().read());
            }

            AsyncEndpoint conn = client(name);
            conn.beginConnect(TestPeers.LOOPBACK, server.getLocalPort(), ev);
            ev.next("connect");
            Socket peer = server.accept();
            // Connecting an endpoint that is already connected is likewise reported through the
            // exception callback.
            conn.beginConnect(TestPeers.LOOPBACK, server.getLocalPort(), ev);
            assertInstanceOf(IOException.class, ev.next("exception"));
            // Offset 4 plus length 8 runs past the 8-byte buffer, which must throw at once.
            assertThrows(IndexOutOfBoundsException.class, () -> conn.beginRead(buf, 4, 8, ev));

            // With a 100 ms timeout the pending read must fail with SocketTimeoutException; the
            // 900 ms bound checks the deadline is not overshot by much.
            conn.setTimeout(100);
            long start = System.currentTimeMillis();
            assertEquals(0, conn.beginRead(buf, 0, 8, ev));
            assertInstanceOf(SocketTimeoutException.class, ev.next("exception"));
            assertTrue(System.currentTimeMillis() - start < 900);

            // A queued write drained meanwhile leaves the waiting read's deadline alone.
            byte[] big = new byte[8192];
            int sent = big.length;
            // Writes 8192-byte blocks until one is queued instead of finished; sent starts at one
            // block for that queued write and adds every finished count, giving what the peer must
            // read to drain all of them.
            for (int n; (n = conn.beginWrite(big, 0, big.length, ev)) > 0; ) sent += n;
            conn.setTimeout(1000);
            assertEquals(0, conn.beginRead(buf, 0, 8, ev));
            // Draining lets the queued write finish; its callback must arrive before the read's
            // timeout, and the timeout must still fire afterwards.
            peer.getInputStream().readNBytes(sent);
            assertEquals(big.length, ev.next("write"));
            assertInstanceOf(SocketTimeoutException.class, ev.next("exception"));
            // With no timeout the read simply waits, and the peer's close is then reported as
            // EOFException.
            conn.setTimeout(0);
            assertEquals(0, conn.beginRead(buf, 0, 8, ev));
            peer.close();
            assertInstanceOf(EOFException.class, ev.next("exception"));
            conn.beginClose(ev);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "nio", "thread" })
    void serverAcceptsEchoesAndCloses(String name) throws Exception
    {
        driver(name);
        Events sev = new Events();
        // Port 0 asks for a free port, which getLocalPort must then report.
        AsyncServerEndpoint server = AsyncServerEndpoint.create("Direct", 0, 50, TestPeers.LOOPBACK, sev);
        assertEquals(name.equals("nio"), server instanceof SelectorAsyncServerEndpoint);
        int port = server.getLocalPort();
        assertTrue(port > 0);
        for (int i = 0; i < 2; i++) {
            Events ev = new Events();
            AsyncEndpoint ep = client(name);
            ep.beginConnect(TestPeers.LOOPBACK, port, ev);
            ev.next("connect");
            // Each accepted endpoint gets its own Echo, and pump starts its read loop.
            new Echo().pump((AsyncEndpoint) sev.next("accept"));
            write(ep, ev, "echo " + i);
            // Six characters, the length of both "echo 0" and "echo 1".
            assertEquals("echo " + i, read(ep, ev, 6));
            ep.beginClose(ev);
            ev.next("close");
        }
        server.beginClose();
        sev.next("close");
        // Binding a new ServerSocket to the same port shows the server released it once the close
        // callback came.
        new ServerSocket(port, 5, TestPeers.LOOPBACK).close();
        // No further callback may follow the close within 200 ms.
        assertNull(sev.q.poll(200, TimeUnit.MILLISECONDS));

        // An unknown kind name makes create throw rather than report through the listener.
        assertThrows(IOException.class, () -> AsyncServerEndpoint.create("Nope", 0, 50, TestPeers.LOOPBACK, sev));
    }

    @Test
    void tunnelsThroughSocks() throws Exception
    {
        try (ServerSocket echo = TestPeers.echoServer(); TestPeers.Peer socks = TestPeers.microsocks()) {
            Events ev = new Events();
            // Connects through a SOCKS peer to an echo server; the connect callback must come
            // before data can round-trip.
            AsyncEndpoint ep = EndpointCaller.asyncTunnel("127.0.0.1", echo.getLocalPort(), "127.0.0.1", socks.port,
                                                         "socks", null, ev);
            ev.next("connect");
            write(ep, ev, "tunnelled");
            assertEquals("tunnelled", read(ep, ev, 9));
            ep.beginClose(ev);
            ev.next("close");

            // An unknown tunnel kind is reported through the exception callback, and the same
            // endpoint can still be connected directly afterwards.
            AsyncEndpoint failed = EndpointCaller.asyncTunnel("127.0.0.1", echo.getLocalPort(), "127.0.0.1",
                                                             socks.port, "nope", null, ev);
            assertInstanceOf(IOException.class, ev.next("exception"));
            failed.beginConnect(TestPeers.LOOPBACK, echo.getLocalPort(), ev);
            ev.next("connect");
            failed.beginClose(ev);
            ev.next("close");
        }
    }

    /**
     * Captures records under the com.dormelio logger and calls dump until both a line about the
     * server channel with interest=16 and a "Stats: a=" line appear, failing after five seconds.
     */
    @Test
    void dumpLogsKeysAndCounts() throws Exception
    {
        List<String> log = new ArrayList<>();
        Logger logger = Logger.getLogger("com.dormelio");
        Handler h = new Handler() {
            // Notifies under the list's lock, so the waiting loop wakes as soon as a record
            // arrives instead of sleeping the full 100 ms.
            public void publish(LogRecord r) { synchronized (log) { log.add(r.getMessage()); log.notifyAll(); } }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(h);
        AsyncServerEndpoint server = AsyncServerEndpoint.create("Direct", 0, 50, TestPeers.LOOPBACK, new Events());
        try {
            synchronized (log) {
                long end = System.currentTimeMillis() + 5000;
                while (!(log.stream().anyMatch(m -> m.contains("ServerSocketChannel") && m.contains("interest=16"))
                         && log.stream().anyMatch(m -> m.startsWith("Stats: a=")))) {
                    assertTrue(System.currentTimeMillis() < end, log.toString());
                    AsyncIOManager.getInstance().dump();
                    // wait releases the lock, letting the handler add records from whatever thread
                    // logs.
                    log.wait(100);
                }
            }
        } finally {
            // Runs even when the wait times out, so the server is closed and the handler detached
            // for later tests.
            server.beginClose();
            logger.removeHandler(h);
        }
    }
}
