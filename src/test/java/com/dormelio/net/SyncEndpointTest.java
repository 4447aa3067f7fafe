/*
 * Tests the synchronous endpoint layer against real loopback peers. The peers are one echo server
 * shared by all tests, a listener built in the test, and a microsocks process started through
 * TestPeers. Most checks write bytes through an endpoint or the ProxySocket wrapper, read the echo
 * back, then close and confirm the closed state. The listener test also checks how accept behaves
 * on a timeout, on close from another thread, and in queue mode.
 */
package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.direct.DirectEndpoint;
import com.dormelio.net.socks.SocksEndpoint;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SyncEndpointTest
{
    /**
     * Started once before all tests and closed after them, so each test opens its own connections
     * to it and must not close it.
     */
    static ServerSocket echo;

    @BeforeAll
    static void start() throws IOException { echo = TestPeers.echoServer(); }

    @AfterAll
    static void stop() throws IOException { echo.close(); }

    /** Sends a message through the endpoint and expects it echoed back. */
    static void roundTrip(Endpoint ep, String msg) throws IOException
    {
        ep.getOutputStream().write(msg.getBytes());
        ep.getOutputStream().flush();
        // The message length is its byte count only because every message here is ASCII;
        // readNBytes returns early only at end of stream, so a short echo shows up as a mismatch.
        assertEquals(msg, new String(ep.getInputStream().readNBytes(msg.length())));
        ep.close();
        assertTrue(ep.isClosed());
    }

    @Test
    void connectsDirectly() throws IOException
    {
        roundTrip(new DirectEndpoint("127.0.0.1", echo.getLocalPort()), "direct by name");
        roundTrip(EndpointCaller.direct(TestPeers.LOOPBACK, echo.getLocalPort()), "direct by caller");
    }

    @Test
    void listensAndAccepts() throws Exception
    {
        // Port 0 lets the system pick a free port, which is why the next line expects a positive
        // one.
        EndpointListener listener = new EndpointListener("Direct", 0);
        assertTrue(listener.getLocalPort() > 0);
        Endpoint caller = EndpointCaller.direct(TestPeers.LOOPBACK, listener.getLocalPort());
        Endpoint accepted = listener.accept();
        assertTrue(accepted.isConnected());
        // The accepted side's remote port equals the caller's local port only if both ends belong
        // to the same connection.
        assertEquals(caller.getLocalPort(), accepted.getPort());
        caller.getOutputStream().write(42);
        assertEquals(42, accepted.getInputStream().read());
        caller.close();
        accepted.close();

        // With no caller pending, accept gives up after 200 ms with InterruptedIOException
        // (SocketTimeoutException is one). Setting 0 afterwards restores an unlimited wait for the
        // next step.
        listener.setSoTimeout(200);
        assertThrows(InterruptedIOException.class, listener::accept);
        listener.setSoTimeout(0);

        CompletableFuture<Endpoint> blocked = CompletableFuture.supplyAsync(() -> {
            try { return listener.accept(); }
            catch (IOException iox) { throw new RuntimeException(iox); }
        });
        // Gives the async task time to enter accept, so the close below has to wake a blocked
        // call.
        Thread.sleep(200);
        listener.close();
        Exception ex = assertThrows(Exception.class, () -> blocked.get(5, TimeUnit.SECONDS));
        // get wraps the failure in an ExecutionException whose cause is the lambda's
        // RuntimeException, whose cause is the SocketException; hence the two getCause calls.
        assertInstanceOf(SocketException.class, ex.getCause().getCause());
        assertTrue(listener.isClosed());

        // In tunnel mode accept() waits on the queue, for the same milliseconds.
        EndpointListener queued = new EndpointListener("Idle", 0);
        Thread.sleep(200);
        queued.setSoTimeout(200);
        // The outer 5 second bound turns a queue wait that ignores the timeout into a failure
        // instead of a hung test.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> assertThrows(InterruptedIOException.class, queued::accept));
        queued.close();
    }

    @Test
    void refusesUnknownProtocols() throws IOException
    {
        int port = TestPeers.freePort();
        assertThrows(EndpointException.class, () -> new EndpointListener("Direct,Nope", port));
        // Binding the same port succeeds only if the failed constructor left nothing bound there.
        new ServerSocket(port).close();     // nothing was bound
        assertTrue(EndpointListener.isTunnelMethodAvailable("direct"));
        assertFalse(EndpointListener.isTunnelMethodAvailable("nope"));
    }

    @Test
    void proxySocketWorksThroughTheEndpoint() throws IOException
    {
        Endpoint ep = EndpointCaller.direct(TestPeers.LOOPBACK, echo.getLocalPort());
        // Settings made on the wrapping Socket are expected to show on the endpoint, as the next
        // lines check.
        Socket s = ProxySocket.getInstance(ep);
        assertEquals(echo.getLocalPort(), s.getPort());
        assertEquals(TestPeers.LOOPBACK, s.getInetAddress());
        assertEquals(ep.getLocalPort(), s.getLocalPort());
        s.setSoTimeout(1234);
        assertEquals(1234, ep.getSoTimeout());
        s.setTcpNoDelay(true);
        assertTrue(ep.getTcpNoDelay());
        s.getOutputStream().write("via socket".getBytes());
        // 10 is the byte length of "via socket".
        assertEquals("via socket", new String(s.getInputStream().readNBytes(10)));
        s.close();
        assertTrue(ep.isClosed());
    }

    @Test
    void connectsThroughSocks() throws IOException
    {
        // Closing the Peer kills the microsocks process when the block ends.
        try (TestPeers.Peer socks = TestPeers.microsocks()) {
            roundTrip(new SocksEndpoint("127.0.0.1", echo.getLocalPort(), "127.0.0.1", socks.port), "socks endpoint");
            roundTrip(EndpointCaller.tunnel("127.0.0.1", echo.getLocalPort(), "127.0.0.1", socks.port, "socks", null),
                      "socks tunnel");
            assertThrows(IOException.class,
                () -> EndpointCaller.tunnel("127.0.0.1", echo.getLocalPort(), "127.0.0.1", socks.port, "nope", null));
            // An empty method name fails just like an unknown one.
            assertThrows(IOException.class,
                () -> EndpointCaller.tunnel("127.0.0.1", echo.getLocalPort(), "127.0.0.1", socks.port, "", null));
        }
        int idle = TestPeers.freePort();
        // Nothing listens on this port, so the connection to the proxy itself is refused.
        assertThrows(IOException.class, () -> new SocksEndpoint("127.0.0.1", echo.getLocalPort(), "127.0.0.1", idle));
    }
}
