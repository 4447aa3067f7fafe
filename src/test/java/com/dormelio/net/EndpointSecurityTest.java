package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EndpointSecurityTest
{
    /**
     * The one password used for every store and key this class creates.
     */
    static final char[] PASS = "changeit".toCharArray();
    static File dir, server, client, trustServer, trustClient;

    EndpointListener listener;

    @BeforeAll
    static void stores() throws Exception
    {
        dir = Files.createTempDirectory("stores").toFile();
        server = keypair("server", "CN=localhost", "SAN=dns:localhost,ip:127.0.0.1");
        client = keypair("client", "CN=client", null);
        trustServer = trust("server");
        trustClient = trust("client");
        // The JDK default stores that secure(ep, host, port, ...) relies on.
        System.setProperty("javax.net.ssl.keyStore", server.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", trustServer.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Runs keytool from the running JDK's home, merging its error output into standard output so
     * one read drains it before waiting; a nonzero exit fails with the tool's output as message.
     */
    static void keytool(String... args) throws Exception
    {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    static File keypair(String name, String dname, String ext) throws Exception
    {
        File f = new File(dir, name + ".p12");
        // Creates an EC key pair valid for two days, using ext as its extension or, when ext is
        // null, a digital-signature key usage.
        keytool("-genkeypair", "-alias", name, "-keyalg", "EC", "-dname", dname, "-validity", "2",
                "-ext", ext == null ? "KU=digitalSignature" : ext, "-storetype", "PKCS12",
                "-keystore", f.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        // Exports the certificate as PEM next to the store, where trust() imports it.
        keytool("-exportcert", "-rfc", "-alias", name, "-keystore", f.getPath(), "-storepass", "changeit",
                "-file", new File(dir, name + ".pem").getPath());
        return f;
    }

    static File trust(String name) throws Exception
    {
        File f = new File(dir, "trust-" + name + ".p12");
        keytool("-importcert", "-noprompt", "-alias", name, "-file", new File(dir, name + ".pem").getPath(),
                "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", "changeit");
        return f;
    }

    /**
     * One side's securing step, so tests can pass server and client setups as lambdas.
     */
    interface Securer { Endpoint secure(Endpoint ep) throws IOException; }

    @BeforeEach
    void listen() throws IOException { listener = new EndpointListener("Direct", 0); }

    @AfterEach
    void close()
    {
        listener.close();
        // Removes the suite restriction cipherSuitesComeFromTheProperty sets, so it cannot affect
        // later tests.
        System.clearProperty("com.dormelio.net.SSLCipherSuites");
    }

    /** Connects, secures both ends at once; answers {server, client}. */
    Endpoint[] pair(Securer serverSide, Securer clientSide) throws Exception
    {
        Endpoint raw = EndpointCaller.direct(TestPeers.LOOPBACK, listener.getLocalPort());
        Endpoint accepted = listener.accept();
        // On failure the client closes its raw endpoint, so the server handshake waiting on it
        // sees the connection end; the IOException is wrapped because a Supplier cannot throw it.
        CompletableFuture<Endpoint> c = CompletableFuture.supplyAsync(() -> {
            try { return clientSide.secure(raw); }
            catch (IOException iox) { raw.closeForce(); throw new RuntimeException(iox); }
        });
        try {
            // The server handshake runs here while the client runs in the future, which is then
            // awaited for up to ten seconds.
            return new Endpoint[] { serverSide.secure(accepted), c.get(10, TimeUnit.SECONDS) };
        } catch (IOException iox) {
            // A server failure closes the accepted endpoint and rethrows the exception unchanged.
            accepted.closeForce();
            throw iox;
        } catch (ExecutionException ex) {
            accepted.closeForce();
            // The cause chain is ExecutionException, then the RuntimeException from the lambda,
            // then the original IOException, which is what gets rethrown.
            throw (Exception) ex.getCause().getCause();
        }
    }

    static void talk(Endpoint from, Endpoint to, String line) throws IOException
    {
        OutputStream out = from.getOutputStream();
        out.write((line + "\n").getBytes());
        out.flush();
        // A new reader each call may read ahead and drop bytes after the line, which does not
        // matter here because every call sends exactly one line.
        assertEquals(line, new BufferedReader(new InputStreamReader(to.getInputStream())).readLine());
    }

    @Test
    void securesBothEndsWithGivenStores() throws Exception
    {
        // The server presents its own store without a trust store; the client trusts the server
        // certificate and expects the name localhost.
        Endpoint[] eps = pair(ep -> EndpointSecurity.secureServer(ep, server, PASS, null, null, false),
                              ep -> EndpointSecurity.secureClient(ep, null, null, trustServer, PASS, "localhost", 0));
        talk(eps[1], eps[0], "to server");
        talk(eps[0], eps[1], "to client");
        for (Endpoint ep : eps) {
            assertTrue(EndpointSecurity.isSecure(ep));
            assertNotNull(EndpointSecurity.getCipher(ep));
        }
        // Both ends must report the same negotiated cipher.
        assertEquals(EndpointSecurity.getCipher(eps[0]), EndpointSecurity.getCipher(eps[1]));
        eps[1].close();

        Endpoint plain = EndpointCaller.direct(TestPeers.LOOPBACK, listener.getLocalPort());
        // A plain connection is not secure and reports no cipher.
        assertFalse(EndpointSecurity.isSecure(plain));
        assertNull(EndpointSecurity.getCipher(plain));
        plain.close();
    }

    @Test
    void securesWithDefaultStores() throws Exception
    {
        // Both sides rely on the javax.net.ssl properties set in stores(), which make the server
        // store the default key store and its certificate the default trust.
        Endpoint[] eps = pair(ep -> EndpointSecurity.secure(ep, null, 0, false, false),
                              ep -> EndpointSecurity.secure(ep, "localhost", 0, true, false));
        talk(eps[1], eps[0], "default stores");
        assertTrue(EndpointSecurity.isSecure(eps[1]));
        eps[1].close();

        // Only the server falls back to the default key store; the client keeps its explicit trust
        // store.
        eps = pair(ep -> EndpointSecurity.secureServer(ep, null, null, null, null, false),
                   ep -> EndpointSecurity.secureClient(ep, null, null, trustServer, PASS, "localhost", 0));
        talk(eps[1], eps[0], "default key store");
        eps[1].close();
    }

    @Test
    void clientAuthenticationNeedsATrustedCertificate() throws Exception
    {
        // The server requires a client certificate trusted through trustClient: a client with no
        // key store fails the handshake, and one with the client store succeeds.
        Securer needsClient = ep -> EndpointSecurity.secureServer(ep, server, PASS, trustClient, PASS, true);
        assertThrows(IOException.class, () -> pair(needsClient,
                ep -> EndpointSecurity.secureClient(ep, null, null, trustServer, PASS, "localhost", 0)));

        Endpoint[] eps = pair(needsClient,
                ep -> EndpointSecurity.secureClient(ep, client, PASS, trustServer, PASS, "localhost", 0));
        talk(eps[1], eps[0], "authenticated");
        eps[1].close();
    }

    @Test
    void badStoresAreRefused() throws Exception
    {
        Endpoint ep = EndpointCaller.direct(TestPeers.LOOPBACK, listener.getLocalPort());
        // A missing store file surfaces as FileNotFoundException, a wrong password as some other
        // IOException.
        assertThrows(FileNotFoundException.class,
            () -> EndpointSecurity.secureServer(ep, new File(dir, "none.p12"), PASS, null, null, false));
        assertThrows(IOException.class,
            () -> EndpointSecurity.secureServer(ep, server, "wrong".toCharArray(), null, null, false));
        ep.close();
    }

    @Test
    void cipherSuitesComeFromTheProperty() throws Exception
    {
        // Restricting the suites to this one TLS 1.3 suite makes it the negotiated cipher.
        System.setProperty("com.dormelio.net.SSLCipherSuites", "TLS_AES_256_GCM_SHA384");
        Endpoint[] eps = pair(ep -> EndpointSecurity.secureServer(ep, server, PASS, null, null, false),
                              ep -> EndpointSecurity.secureClient(ep, null, null, trustServer, PASS, "localhost", 0));
        assertEquals("TLS_AES_256_GCM_SHA384", EndpointSecurity.getCipher(eps[1]));
        eps[1].close();

        // An unknown suite name makes securing fail with a message naming it; closeForce then
        // drops the raw connection.
        System.setProperty("com.dormelio.net.SSLCipherSuites", "TLS_NO_SUCH_SUITE");
        Endpoint ep = EndpointCaller.direct(TestPeers.LOOPBACK, listener.getLocalPort());
        IOException iox = assertThrows(IOException.class,
            () -> EndpointSecurity.secureClient(ep, null, null, trustServer, PASS, "localhost", 0));
        assertTrue(iox.getMessage().contains("TLS_NO_SUCH_SUITE"), iox.getMessage());
        ep.closeForce();
    }

    @Test
    void tellsSslCallersFromPlainOnes() throws Exception
    {
        // The probe runs on the accepted endpoint before securing, and the handshake and talk must
        // still succeed, so probing must leave the client's first bytes readable.
        Endpoint[] eps = pair(ep -> {
                                  assertTrue(EndpointSecurity.isSecureCaller(ep));
                                  return EndpointSecurity.secureServer(ep, server, PASS, null, null, false);
                              },
                              ep -> EndpointSecurity.secureClient(ep, null, null, trustServer, PASS, "localhost", 0));
        talk(eps[1], eps[0], "after the probe");
        eps[1].close();

        Endpoint plain = EndpointCaller.direct(TestPeers.LOOPBACK, listener.getLocalPort());
        Endpoint accepted = listener.accept();
        // Plain text sent first must be judged not to be TLS and must still be readable in full
        // afterwards.
        plain.getOutputStream().write("plain text line\n".getBytes());
        assertFalse(EndpointSecurity.isSecureCaller(accepted));
        assertEquals("plain text line", new BufferedReader(new InputStreamReader(accepted.getInputStream())).readLine());
        plain.close();
        accepted.close();
    }

    @Test
    void verifiesTheDestination() throws Exception
    {
        Endpoint[] eps = pair(ep -> EndpointSecurity.secureServer(ep, server, PASS, null, null, false),
                              ep -> EndpointSecurity.secureClient(ep, null, null, trustServer, PASS, "localhost", 0));
        // The certificate covers localhost, so no verifier is needed; for another name the
        // verifier's answer decides, and with no verifier the mismatch throws.
        EndpointSecurity.verifyDestination(eps[1], "localhost", null);
        EndpointSecurity.verifyDestination(eps[1], "other.example", (host, chain) -> chain.length > 0);
        assertThrows(EndpointSecurityException.class,
            () -> EndpointSecurity.verifyDestination(eps[1], "other.example", (host, chain) -> false));
        assertThrows(EndpointSecurityException.class,
            () -> EndpointSecurity.verifyDestination(eps[1], "other.example", null));
        eps[1].close();

        Endpoint plain = EndpointCaller.direct(TestPeers.LOOPBACK, listener.getLocalPort());
        // A plain endpoint has no certificate to check, so verification of any name passes.
        EndpointSecurity.verifyDestination(plain, "other.example", null);
        plain.close();
    }
}
