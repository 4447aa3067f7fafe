package com.dormelio.net.https;

import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxyEndpoint;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * An Endpoint that connects to the target via a proxy server that supports HTTP
 * (1.0 and higher), where a connection to the target host and port is made
 * using the "CONNECT" method, converting the connection into one that is merely
 * tunneled over HTTP.  Once the tunnel is set up, the flow of data over the
 * connection is identical to a direct connection.
 * <p>
 * Proxy authentication is handled by a ProxyAuthenticator.
 */
public class HttpsEndpoint
    extends ProxyEndpoint
{
    /** Global connection sequence number used for logging */
    private static int connectSeq = 1;
    /** Global sequence number lock */
    private static Object seqLock = new Object();


    private I18n i18n = I18n.create(this);
    /** The target host we want to reach */
    private String targetHost = null;
    /** The target port we want to reach */
    private int targetPort = 443;
    /** Host name of the proxy server */
    private String proxyHost = null;
    /** Address of the proxy server */
    private InetAddress proxyAddr = null;
    /** Port of the proxy server */
    private int proxyPort = 80;

    /** Proxy authentication handler */
    private ProxyAuthenticator authenticator = new ProxyAuthenticator();

    /** Connection sequence number (for logging) */
    private int seq = 0;


    /**
     * Creates an HTTPS client-side socket-endpoint to connect to targetHost at
     * targetPort via an HTTP/HTTPS proxy at proxyHost/proxyPort.
     *
     * @param targetHost IP address (dotted-quad) or host name to connect to.
     * @param targetPort port number to connect to.
     * @param proxyHost IP address (dotted-quad) or host name of proxy server.
     * @param proxyPort port number of proxy server.
     * @param props connection options; currently unused.
     *
     * @throws java.net.UnknownHostException if we can't resolve proxyHost.
     * @throws java.io.IOException if there is a network error, including
     *         the proxy server refusing our HTTP CONNECT.
     */
    public HttpsEndpoint(String targetHost, int targetPort,
                      String proxyHost, int proxyPort, HashMap props)
        throws UnknownHostException, IOException
    {
        // The socket to the proxy is opened by the superclass call before any field is set, so an
        // unreachable proxy fails construction here; props is never read.
        super(new Socket(proxyHost, proxyPort));
        // Each endpoint takes the next value of the shared counter under the lock, so concurrent
        // constructors never share a number in log lines.
        synchronized (seqLock) {
            seq = connectSeq++;
        }
        if (NetDebug.HTTP_AUTH.show()) {
            LogSupport.message(this,"<init>", seq + ": connecting to " +
                                                  proxyHost + ":" + proxyPort);
        }
        this.proxyHost = proxyHost;
        // Resolved once and kept because every reconnect in init() opens the new Socket to
        // proxyAddr, not to the host name.
        this.proxyAddr = InetAddress.getByName(proxyHost);
        this.proxyPort = proxyPort;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        // init() must run last: it reads targetHost, targetPort, proxyAddr and proxyPort, and a
        // proxy refusal thrown from it aborts construction.
        init();
    }


    /**
     * Creates an HTTPS client-side socket-endpoint to connect to targetAddr at
     * targetPort via an HTTP/HTTPS proxy at proxyAddr/proxyPort.
     *
     * @param targetAddr Address to connect to.
     * @param targetPort port number to connect to.
     * @param proxyAddr address of proxy server.
     * @param proxyPort port number of proxy server.
     * @param props connection options; currently unused.
     *
     * @throws java.io.IOException if there is a network error, including
     *         the proxy server refusing our HTTP CONNECT.
     */
    public HttpsEndpoint(InetAddress targetAddr, int targetPort,
                    InetAddress proxyAddr, int proxyPort, HashMap props)
        throws IOException
    {
        super(new Socket(proxyAddr, proxyPort));
        synchronized (seqLock) {
            seq = connectSeq++;
        }
        if (NetDebug.HTTP_AUTH.show()) {
            LogSupport.message(this,"<init>", seq + ": connecting to " +
                                                  proxyAddr + ":" + proxyPort);
        }
        // The textual IP address becomes the CONNECT target and Host header, so no name lookup of
        // the target is needed here; proxyHost stays null on this path.
        this.targetHost = targetAddr.getHostAddress();
        this.targetPort = targetPort;
        this.proxyAddr = proxyAddr;
        this.proxyPort = proxyPort;
        init();
    }


    /**
     * Initialize to establish a tunneled connection to the target host &amp;
     * port using an HTTP CONNECT on the underlying socket connected to the
     * proxy server.
     *
     * @exception IOException if there is a network error, or if the proxy
     *            rejects the HTTP CONNECT with anything other than 200 after
     *            authentication has been handled.
     */
    private void init()
        throws IOException
    {
        boolean reconnect = false;
        boolean established = false;
        Socket s = getSocket();
        DataInputStream istr = new DataInputStream(s.getInputStream());
        DataOutputStream ostr = new DataOutputStream(s.getOutputStream());
        // Scratch space used only to discard response bodies; its size just bounds each read.
        byte[] buffer = new byte[512];
        // Starts at HTTP/1.1 and only ever drops to HTTP/1.0; once lowered it stays lowered for
        // every retry on this endpoint.
        int httpVer = 11;

        if (NetDebug.CONNECTIONS.show()) {
            LogSupport.message(this,"init","Create HTTPS connection from " +
                            s.getInetAddress() + ":" + s.getPort() + " to port "
                            + s.getLocalPort());
        }
        // Authenticate as required by the proxy server. This section may
        // repeat itself multiple times so we loop in order to retry the
        // request when necessary.
        while (!established) {
            NetHttpRequest req = new NetHttpRequest(targetHost, targetPort,
                                 3, null, 0, false,
                                 httpVer);
            // The Host header carries host:port, e.g. "example.org:443", matching the CONNECT
            // target.
            req.setHeader("Host", targetHost + ":" + targetPort);
            // Called on every pass so each retry carries whatever the authenticator holds after
            // its last checkResponse.
            authenticator.authenticate(req);

            if (NetDebug.HTTP_AUTH.show()) {
                LogSupport.message(this,"init", seq + ": sending connect " +
                                    "with auth " +
                                    (req.getHeader("Proxy-Authorization") != null
                                     ? "<present>" : "<none>"));
            }
            // Send the CONNECT request to the proxy server and wait for the
            // response.
            req.send(ostr);
            NetHttpResponse resp = new NetHttpResponse(istr);
            if (httpVer == 11) {
                // A 505 means the proxy rejected the HTTP/1.1 request line, so the connection is
                // replaced and the CONNECT resent as HTTP/1.0.
                if (resp.getCode() == 505) {
                    // Proxy doesn't support HTTP/1.1 so fall back to HTTP/1.0
                    httpVer = 10;
                    if (NetDebug.HTTP.show()) {
                        LogSupport.message(this,"init", seq + ": HTTP/1.1 not " +
                                            "supported - falling back to " +
                                            "HTTP/1.0");
                    }
                    // reconnect to proxy server (but don't lose the previous
                    // connection ID)
                    try {
                        // Close errors are ignored because the old connection is dropped either
                        // way; its 505 body is never read, which is why the retry skips the drain
                        // below.
                        s.close();
                    } catch (Throwable t) {
                    }
                    if (NetDebug.HTTP.show()) {
                        LogSupport.message(this,"init", seq + ": connecting to " +
                                            proxyAddr + ":" + proxyPort);
                    }
                    s = new Socket(proxyAddr, proxyPort);
                    istr = new DataInputStream(s.getInputStream());
                    ostr = new DataOutputStream(s.getOutputStream());
                    // setSocket keeps the superclass pointing at the live connection, so later I/O
                    // and close() use the new socket, not the closed one.
                    setSocket(s);

                    // retry connection
                    continue;
                }
                else if (resp.getHTTPVersion() == 10) {
                    // Proxy claims not to support HTTP/1.1 so we'll fall back
                    // to HTTP/1.0
                    httpVer = 10;
                    if (NetDebug.HTTP.show()) {
                        LogSupport.message(this,"init", seq + ": HTTP/1.1 not " +
                                            "supported - falling back to " +
                                            "HTTP/1.0");
                    }
                }
            }

            // Authentication may span multiple TCP connections so we have to
            // read the message body to skip any "chatter" left in the
            // pipeline. Note that the body could contain data or no data.
            int len = resp.getLength();

            if (NetDebug.HTTP_AUTH.show()) {
                LogSupport.message(this,"init", seq + ": read " +
                                    resp.getCode() + " response with auth " +
                                    resp.getHeader("Proxy-Authenticate"));
            }
            // A true result means the authenticator took up this challenge and wants the CONNECT
            // repeated; the loop then runs again without looking at the status code.
            if (authenticator.checkResponse(resp)) {
                // Some schemes need the next attempt on a fresh TCP connection.
                if (authenticator.disconnectRequired()) {
                    if (NetDebug.HTTP_AUTH.show()) {
                        LogSupport.message(this,"init", seq + ": disconnecting.");
                    }
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    if (NetDebug.HTTP_AUTH.show()) {
                        LogSupport.message(this,"init", seq + ": connecting to " +
                                            proxyAddr + ":" + proxyPort);
                    }
                    s = new Socket(proxyAddr, proxyPort);
                    istr = new DataInputStream(s.getInputStream());
                    ostr = new DataOutputStream(s.getOutputStream());
                    setSocket(s);
                    len = 0;    // no message body to read on new connection
                }
            } else if (resp.getCode() != 200) {
                // Assume that the proxy responded with an error code; the caller gets no
                // endpoint, so the connection to the proxy is closed here.
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                throw new IOException(
                    i18n.getString(StringsProperties.HTTPSENDPOINT_REFUSED,
                                   new Object[] {resp.getMessage()}));
            } else {
                // successful response so we're open for business
                established = true;
            }

            // Absorb the message body now in order to clear up any data
            // present on the pipeline.
            while (len > 0) {
                // Reads at most one buffer's worth per pass; a 1300-byte body with full reads
                // takes 512, 512 and 276 bytes.
                int nToRead = Math.min(len, buffer.length);
                int nRead = istr.read(buffer, 0, nToRead);
                // The proxy closing before the declared body has arrived ends the handshake with
                // EOFException instead of looping forever.
                if (nRead < 0) throw new EOFException();

                // Short reads are normal; len counts down by what actually arrived.
                len -= nRead;
            }
        }
    }


    /**
     * Closes this Endpoint cleanly.
     *
     * @exception java.io.IOException if there is a network error.
     */
    @Override
    public void close()
        throws IOException
    {
        if (NetDebug.CONNECTIONS.show()) {
            LogSupport.message(this,"close","Closed HTTPS connection from " +
                            getInetAddress() + ":" + getPort() + " to port " +
                            getLocalPort());
        }
        // Logging comes first because the addresses and ports are read from the socket before the
        // superclass closes it.
        super.close();
    }
}
