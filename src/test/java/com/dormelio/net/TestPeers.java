/*
 * Starts the loopback peers the endpoint tests talk to: an echo server, tinyproxy and microsocks
 * processes, and a scripted proxy. The echo server and scripted proxy run on daemon threads, so
 * the JVM can exit with them still running. Both outside programs are launched on a port chosen by
 * freePort. The Peer constructor then blocks until that port accepts a connection, so a test can
 * use the returned peer at once. A ScriptedProxy hands out its replies in order, one per accepted
 * connection, and records each request head it reads.
 */
package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Peers for the tests: a loopback echo server, tinyproxy with Basic login, microsocks, and a
 * scripted proxy that answers each connection with the next canned reply.
 */
final class TestPeers
{
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final String USER = "user";
    static final String PASS = "secret";

    private TestPeers() { }

    static int freePort() throws IOException
    {
        // The socket closes before the port is returned, so the port is only likely free; another
        // process may take it before the caller binds.
        try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) { return s.getLocalPort(); }
    }

    /** Echoes every byte back on each accepted connection until closed. */
    static ServerSocket echoServer() throws IOException
    {
        ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
        daemon(() -> {
            // Once the server is closed, accept throws, the error is ignored and this check ends
            // the loop.
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> {
                        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                            // Copies until the client shuts its output. Each connection gets its
                            // own thread, so clients can overlap.
                            in.transferTo(out);
                        } catch (IOException ignored) { }
                    });
                } catch (IOException ignored) { }
            }
        });
        return server;
    }

    static void daemon(Runnable r)
    {
        Thread t = new Thread(r);
        // Daemon threads do not keep the JVM alive after the tests finish.
        t.setDaemon(true);
        t.start();
    }

    /** A running outside program and the loopback port it listens on. */
    static final class Peer implements AutoCloseable
    {
        final Process process;
        final int port;

        Peer(Process process, int port) throws IOException
        {
            this.process = process;
            this.port = port;
            // Polls every 50 ms for up to 10 s. If the process dies first, it stops early and
            // rethrows the last connection error.
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                // The probe connection is closed at once; the first success returns from the
                // constructor.
                try (Socket s = new Socket(LOOPBACK, port)) { return; }
                catch (IOException iox) {
                    if (System.currentTimeMillis() > end || !process.isAlive()) throw iox;
                    // Turned into IOException because the constructor declares only that.
                    try { Thread.sleep(50); } catch (InterruptedException ix) { throw new IOException(ix); }
                }
            }
        }

        @Override
        public void close() { process.destroyForcibly(); }
    }

    static Peer tinyproxy() throws IOException
    {
        int port = freePort();
        Path conf = Files.createTempFile("tinyproxy", ".conf");
        Files.writeString(conf, "Port " + port + "\nListen 127.0.0.1\nTimeout 60\nMaxClients 50\n"
                                + "Allow 127.0.0.1\nBasicAuth " + USER + " " + PASS + "\nLogLevel Critical\n");
        // The temp config is removed when the JVM exits.
        conf.toFile().deleteOnExit();
        return new Peer(new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString())
                            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start(), port);
    }

    static Peer microsocks() throws IOException
    {
        int port = freePort();
        return new Peer(new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port))
                            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start(), port);
    }

    /**
     * Answers the n-th connection with replies[n] after reading its request head, then closes
     * it; a reply starting "HTTP/1.x 200" is followed by an echo of the tunnel.  Keeps the
     * request heads it read.
     */
    static final class ScriptedProxy implements AutoCloseable
    {
        /**
         * The field initializer runs before the constructor body, so the socket is bound, and
         * port() is valid, before the accept thread starts.
         */
        final ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
        final List<String> requests = new ArrayList<>();

        ScriptedProxy(String... replies) throws IOException
        {
            daemon(() -> {
                // After the last reply the thread ends, and later connections are never accepted.
                for (String reply : replies) {
                    try (Socket s = server.accept()) {
                        InputStream in = s.getInputStream();
                        StringBuilder head = new StringBuilder();
                        // Reads byte by byte up to the blank line. If the client closes early, the
                        // partial head is still recorded.
                        while (!head.toString().endsWith("\r\n\r\n")) {
                            int c = in.read();
                            if (c < 0) break;
                            // The char cast maps each byte as ISO-8859-1, matching how replies are
                            // encoded.
                            head.append((char) c);
                        }
                        // Locked because the test thread may call requests() while this thread
                        // adds to the list.
                        synchronized (requests) { requests.add(head.toString()); }
                        s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                        // "HTTP/1.1 200 Connection established\r\n\r\n" matches because (?s) lets
                        // the trailing .* cross line breaks. The tunnel is then echoed until the
                        // client closes.
                        if (reply.matches("HTTP/1\\.\\d 200.*(?s).*")) in.transferTo(s.getOutputStream());
                    } catch (IOException ignored) { }
                }
            });
        }

        int port() { return server.getLocalPort(); }

        /**
         * Returns a copy so the caller can iterate while the accept thread keeps adding.
         */
        List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

        /**
         * Any pending accept then throws, and each remaining loop pass fails fast, so the thread
         * ends.
         */
        @Override
        public void close() throws IOException { server.close(); }
    }
}
