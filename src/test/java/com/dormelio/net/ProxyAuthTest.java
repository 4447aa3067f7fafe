/*
 * Tests proxy logins: ProxyAuthDataStore asks a pluggable ProxyAuthDataProvider for credentials by
 * scheme and realm, keeps what it gets, and drops a login once it is voided. Provider answers a
 * scripted list of logins and counts its calls, and an optional latch holds every call so that
 * concurrent askers overlap. Tests run against a real tinyproxy, the JDK's HttpURLConnection, and
 * ScriptedProxy peers that send fixed replies in turn. Kept logins outlive a test, so tests that
 * rely on the tinyproxy realm forget it first.
 */
package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.https.HttpsEndpoint;
import com.dormelio.util.I18n;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProxyAuthTest
{
    /**
     * A 407 status line and empty-body header without the blank line that ends the reply; tests
     * append a challenge header and that blank line.
     */
    static final String HEAD = "HTTP/1.0 407 Proxy Authentication Required\r\nContent-Length: 0\r\n";
    static ServerSocket echo;
    static I18n i18n = I18n.create(StringsProperties.class);

    /** Answers the scripted logins in turn (then repeats the last; null = cancel), counting asks. */
    static final class Provider implements ProxyAuthDataProvider
    {
        final AtomicInteger asked = new AtomicInteger();
        final String[] logins;
        /**
         * volatile because the test thread sets and clears it while provider calls run on pool
         * threads.
         */
        volatile CountDownLatch gate = null;

        Provider(String... logins) { this.logins = logins; }

        public boolean getProxyAuthData(ProxyAuthData data)
        {
            // Counts before waiting on the gate, so an overlapping second ask shows in asked even
            // while the first is held.
            int n = asked.getAndIncrement();
            try { if (gate != null) gate.await(5, TimeUnit.SECONDS); }
            catch (InterruptedException ix) { return false; }
            // The index clamps to the last login: with {null, "user:secret"}, call 0 cancels and
            // every later call answers user:secret.
            String login = logins[Math.min(n, logins.length - 1)];
            if (login == null) return false;
            // Splits the scripted login at its colon into user and password, so every non-null
            // script entry needs one.
            data.setAuthData(login.split(":")[0], login.split(":")[1]);
            return true;
        }
    }

    @BeforeAll
    static void start() throws IOException { echo = TestPeers.echoServer(); }

    @AfterAll
    static void stop() throws IOException { echo.close(); }

    /** Drops a kept login for the realm, if there is one. */
    static void forget(String scheme, String realm)
    {
        // A cancelling provider makes getAuthData throw when nothing is kept, which the catch
        // ignores; when a login is kept it is returned without asking and then voided.
        ProxyAuthDataStore.setProvider(new Provider((String) null));
        try { ProxyAuthDataStore.voidAuthData(ProxyAuthDataStore.getAuthData(scheme, new ProxyAuthRealm(realm))); }
        catch (IOException nothingKept) { }
    }

    static Provider use(String... logins)
    {
        Provider p = new Provider(logins);
        ProxyAuthDataStore.setProvider(p);
        return p;
    }

    @Test
    void asksOnceAndKeepsTheLogin() throws Exception
    {
        Provider p = use("user:secret");
        // The second ask for realm keep comes from the store without calling the provider; a
        // different realm asks again.
        ProxyAuthData first = ProxyAuthDataStore.getAuthData("Basic", new ProxyAuthRealm("keep"));
        assertEquals("secret", ProxyAuthDataStore.getAuthData("Basic", new ProxyAuthRealm("keep")).getPass());
        assertEquals(1, p.asked.get());
        ProxyAuthDataStore.getAuthData("Basic", new ProxyAuthRealm("keep-other"));
        assertEquals(2, p.asked.get());

        // Voiding a login whose password differs from the kept one leaves the kept one in place,
        // so the next ask still does not reach the provider.
        ProxyAuthData stale = new ProxyAuthData("Basic", new ProxyAuthRealm("keep"));
        stale.setAuthData("user", "old");
        ProxyAuthDataStore.voidAuthData(stale);
        ProxyAuthData noPass = new ProxyAuthData("Basic", new ProxyAuthRealm("keep"));
        noPass.setAuthData("user", null);
        assertFalse(noPass.equals(first));
        ProxyAuthDataStore.getAuthData("Basic", new ProxyAuthRealm("keep"));
        assertEquals(2, p.asked.get());
        // Voiding the kept login itself drops it, so the next ask reaches the provider a third
        // time.
        ProxyAuthDataStore.voidAuthData(first);
        ProxyAuthDataStore.getAuthData("Basic", new ProxyAuthRealm("keep"));
        assertEquals(3, p.asked.get());

        // With no provider, asking for an unkept realm throws; once the provider is back the same
        // ask must finish within five seconds.
        ProxyAuthDataStore.setProvider(null);
        assertThrows(IOException.class, () -> ProxyAuthDataStore.getAuthData("Basic", new ProxyAuthRealm("none")));
        ProxyAuthDataStore.setProvider(p);
        assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> ProxyAuthDataStore.getAuthData("Basic", new ProxyAuthRealm("none")));
    }

    /** Two callers at once for one realm: answers both results (data or exception). */
    static List<Object> askTogether(Provider p, String realm) throws Exception
    {
        // The latch holds the provider while both calls start; the 300 ms sleep gives the second
        // call time to arrive before any answer exists.
        p.gate = new CountDownLatch(1);
        List<CompletableFuture<Object>> calls = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            calls.add(CompletableFuture.supplyAsync(() -> {
                // Returns the IOException as a value, so each call's outcome can be checked
                // separately.
                try { return ProxyAuthDataStore.getAuthData("Basic", new ProxyAuthRealm(realm)); }
                catch (IOException iox) { return iox; }
            }));
        }
        Thread.sleep(300);
        p.gate.countDown();
        List<Object> results = new ArrayList<>();
        for (CompletableFuture<Object> c : calls) results.add(c.get(5, TimeUnit.SECONDS));
        // Clears the gate so later asks through this provider are not held.
        p.gate = null;
        return results;
    }

    @Test
    void sharesOneQuestionAndOneCancel() throws Exception
    {
        Provider p = use("user:secret");
        List<Object> got = askTogether(p, "shared");
        // Overlapping asks for one realm call the provider once, and each caller gets its own
        // object equal in content.
        assertEquals(1, p.asked.get());
        assertNotSame(got.get(0), got.get(1));
        assertEquals(got.get(0), got.get(1));

        // Here the single shared ask cancels, so both callers get IOException; the cancel is not
        // kept, and a later ask reaches the provider again and gets the login.
        p = use(null, "user:secret");
        got = askTogether(p, "cancelled");
        assertEquals(1, p.asked.get());
        assertInstanceOf(IOException.class, got.get(0));
        assertInstanceOf(IOException.class, got.get(1));
        assertEquals("user", ProxyAuthDataStore.getAuthData("Basic", new ProxyAuthRealm("cancelled")).getUser());
        assertEquals(2, p.asked.get());
    }

    @Test
    void jdkConnectionsGetTheirLoginFromTheProvider() throws Exception
    {
        // A local web server answering "hello", reached through tinyproxy with the JDK's
        // HttpURLConnection; that login must come from the Provider, and the HttpsEndpoint that
        // follows reuses it, so the provider is asked once in all.
        HttpServer web = HttpServer.create(new InetSocketAddress(TestPeers.LOOPBACK, 0), 0);
        web.createContext("/", x -> {
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write("hello".getBytes());
            x.close();
        });
        web.start();
        try (TestPeers.Peer proxy = TestPeers.tinyproxy()) {
            // Drops any login kept for the tinyproxy realm by an earlier test, so the count starts
            // from a real ask.
            forget("basic", "Tinyproxy");
            Provider p = use("user:secret");
            URL url = new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/");
            HttpURLConnection c = (HttpURLConnection) url.openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(TestPeers.LOOPBACK, proxy.port)));
            try (InputStream in = c.getInputStream()) { assertEquals("hello", new String(in.readAllBytes())); }
            SyncEndpointTest.roundTrip(new HttpsEndpoint("127.0.0.1", echo.getLocalPort(), "127.0.0.1", proxy.port, null),
                                       "the JDK's login");
            assertEquals(1, p.asked.get());
        } finally {
            web.stop(0);
        }
    }

    @Test
    void tunnelsThroughTinyproxy() throws Exception
    {
        try (TestPeers.Peer proxy = TestPeers.tinyproxy()) {
            forget("basic", "Tinyproxy");
            Provider p = use("user:secret");
            SyncEndpointTest.roundTrip(new HttpsEndpoint("127.0.0.1", echo.getLocalPort(), "127.0.0.1", proxy.port, null),
                                       "through the proxy");
            assertEquals(1, p.asked.get());
            // The tunnel built through EndpointCaller reuses the login kept by the HttpsEndpoint,
            // so the count stays at one.
            SyncEndpointTest.roundTrip(EndpointCaller.tunnel("127.0.0.1", echo.getLocalPort(), "127.0.0.1", proxy.port,
                                                             "https", null), "through HttpsTunnelImpl");
            assertEquals(1, p.asked.get());

            // With the login forgotten and the provider cancelling, creating the endpoint must
            // throw.
            forget("basic", "Tinyproxy");
            use((String) null);
            assertThrows(IOException.class,
                () -> new HttpsEndpoint("127.0.0.1", echo.getLocalPort(), "127.0.0.1", proxy.port, null));
        }
    }

    @Test
    void debugFlagShowsConnectionMessages() throws Exception
    {
        List<String> log = new ArrayList<>();
        Logger logger = Logger.getLogger("com.dormelio");
        Handler h = new Handler() {
            public void publish(LogRecord r) { synchronized (log) { log.add(r.getMessage()); } }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(h);
        try (TestPeers.Peer proxy = TestPeers.tinyproxy()) {
            use("user:secret");
            // The connection message appears only while the net.connections debug flag is set;
            // once it is cleared no message mentioning an HTTPS connection may appear.
            System.setProperty("com.dormelio.debug", "net.connections");
            new HttpsEndpoint("127.0.0.1", echo.getLocalPort(), "127.0.0.1", proxy.port, null).close();
            synchronized (log) {
                assertTrue(log.stream().anyMatch(m -> m.contains("Create HTTPS connection")), log.toString());
                log.clear();
            }
            System.clearProperty("com.dormelio.debug");
            new HttpsEndpoint("127.0.0.1", echo.getLocalPort(), "127.0.0.1", proxy.port, null).close();
            synchronized (log) { assertFalse(log.stream().anyMatch(m -> m.contains("HTTPS connection")), log.toString()); }
        } finally {
            // Runs even when an assertion fails, so the flag and handler cannot affect later
            // tests.
            System.clearProperty("com.dormelio.debug");
            logger.removeHandler(h);
        }
    }

    @Test
    void rejectedLoginIsVoidedAndAskedAgain() throws Exception
    {
        // The proxy sends this challenge to the first two CONNECTs and accepts the third.
        String challenge = HEAD + "Proxy-Authenticate: Basic realm=\"scripted\"\r\n\r\n";
        try (TestPeers.ScriptedProxy proxy = new TestPeers.ScriptedProxy(challenge, challenge,
                                                 "HTTP/1.0 200 Connection established\r\n\r\n")) {
            Provider p = use("user:wrong", "user:secret");
            SyncEndpointTest.roundTrip(new HttpsEndpoint("127.0.0.1", 443, "127.0.0.1", proxy.port(), null), "scripted");
            // The second challenge rejects the first login, which is voided, and the provider is
            // asked again: two asks in all.
            assertEquals(2, p.asked.get());
            List<String> req = proxy.requests();
            // The requests after each challenge must carry a Proxy-Authorization header, and the
            // two values differ, showing the rejected login was replaced.
            assertTrue(req.get(1).contains("Proxy-Authorization: Basic dXNlcjp3cm9uZw=="), req.get(1));
            assertTrue(req.get(2).contains("Proxy-Authorization: Basic dXNlcjpzZWNyZXQ="), req.get(2));
        }
    }

    @Test
    void olderProxiesGetHttp10() throws Exception
    {
        // A 505 reply to the HTTP/1.1 CONNECT must make the endpoint send the CONNECT again with
        // HTTP/1.0.
        try (TestPeers.ScriptedProxy proxy = new TestPeers.ScriptedProxy(
                "HTTP/1.1 505 HTTP Version Not Supported\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.0 200 Connection established\r\n\r\n")) {
            SyncEndpointTest.roundTrip(new HttpsEndpoint("127.0.0.1", 443, "127.0.0.1", proxy.port(), null), "old");
            assertTrue(proxy.requests().get(0).startsWith("CONNECT 127.0.0.1:443 HTTP/1.1\r\n"));
            assertTrue(proxy.requests().get(1).startsWith("CONNECT 127.0.0.1:443 HTTP/1.0\r\n"));
        }
    }

    /** Opens an HttpsEndpoint through a proxy answering one reply; answers the exception's text. */
    static String refusal(String reply) throws IOException
    {
        // The proxy is closed by the try once the exception's message is taken.
        try (TestPeers.ScriptedProxy proxy = new TestPeers.ScriptedProxy(reply)) {
            return assertThrows(IOException.class,
                () -> new HttpsEndpoint("127.0.0.1", 443, "127.0.0.1", proxy.port(), null)).getMessage();
        }
    }

    @Test
    void refusalsEndInIOException() throws Exception
    {
        // A plain refusal keeps the proxy's reason phrase in the message; a 407 with no challenge
        // header and one offering only Negotiate give localized messages from the Strings bundle.
        assertTrue(refusal("HTTP/1.1 403 Forbidden by policy\r\nContent-Length: 0\r\n\r\n").contains("Forbidden by policy"));
        assertEquals(i18n.getString(StringsProperties.PROXYAUTHENTICATOR_NOAUTHHEADER), refusal(HEAD + "\r\n"));
        assertEquals(i18n.getString(StringsProperties.PROXYAUTHENTICATOR_NOSUPPORTEDSCHEME),
                     refusal(HEAD + "Proxy-Authenticate: Negotiate\r\n\r\n"));
    }
}
