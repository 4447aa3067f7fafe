package com.dormelio.net;

import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A helper class to secure a <CODE>Socket</CODE> or <CODE>Endpoint</CODE>
 * connection.
 * <P>
 * This class uses the basic configuration information supplied by
 * <CODE>AbstractEndpointSecurity</CODE>, and then augments that capability
 * with SSL security.
 * <P>
 * This class also provides methods to determine whether a <CODE>Socket</CODE>
 * or <CODE>Endpoint</CODE> uses SSL encryption, and if the client
 * so connected used SSL authentication via client certificate.
 * <P>
 * To use a specific keystore/truststore, use the
 * <CODE>getFactory</CODE> method to acquire an <CODE>SSLSocketFactory</CODE>
 * that can be used to create SSL connections, or wrap and existing
 * connection with SSL security.
 * <P>
 * With the secure socket/endpoint an <I>encrypted session</I> is
 * established.
 * <P>
 * However, to identify legitimate clients, SSL supports client-authentication
 * via <I>certificates</I>.  Even client-authentication will be encrypted for
 * the session.
 */
public class EndpointSecurity extends AbstractEndpointSecurity
{
//------------------------------------------------------------------------------------------------
//
//  Public interface
//
//------------------------------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    protected EndpointSecurity()  { super(); }

    /**
     * A crude way to determine if the <CODE>Endpoint</CODE> connection uses SSL encryption.
     *
     * @param ep The endpoint to test.
     * @return Whether the endpoint uses encryption.
     */
    public static boolean isSecure(Endpoint ep)
    {
        // Only a ProxyEndpoint exposes a real socket; every other endpoint kind is reported as not
        // secure.
        if (!(ep instanceof ProxyEndpoint))  return false;

    Socket s = ((ProxyEndpoint) ep).getRealSocket();

        try
        {
            // Any Throwable, including one from setup(), yields false instead of propagating.
            setup();

            return s instanceof SSLSocket;
        }

        catch (Throwable t) { return false; }
    }

    /**
     * Answer the name of the cipher in use, if the specified endpoint is encrypted.
     *
     * @param ep The endpoint to test.
     * @return The current cipher suite., or null if the endpoint is not secure.
     */
    public static String getCipher(Endpoint ep)
    {
        if (!(ep instanceof ProxyEndpoint))  return null;

        try
        {
        // A non-SSL or null socket fails here and the catch returns null. So null means either not
        // encrypted or no session available.
        SSLSocket sSocket = (SSLSocket) ((ProxyEndpoint) ep).getRealSocket();
        
            setup();
            return sSocket.getSession().getCipherSuite();
        }
        catch (Throwable t)  { return null; }
    }

    /**
     * Test whether an <CODE>Endpoint</CODE> caller started with an SSL handshake.
     *
     * @param ep An <CODE>Endpoint</CODE> that wraps a <CODE>Socket</CODE>.
     * @return Whether a client connected via an SSL connection.
     * @exception  IOException if there is some i/o exception.
     */
    public static boolean isSecureCaller(Endpoint ep) throws IOException
    {
        // Try the old style handshake, followed by the new.
        
        if (isSecureCaller(ep, V2HANDSHAKE))  return true;
        else  return isSecureCaller(ep, V3HANDSHAKE);
    }

    /**
     * The worker routine for <CODE>isSecureCaller()</CODE>, which tempts the endpoint for the
     * specified binary handshake.
     */
    private static boolean isSecureCaller(Endpoint ep, int[] handshake) 
                                                                    throws IOException
    {
    // hdr keeps every byte consumed so that all of them can be pushed back.
    byte[]  hdr = new byte[handshake.length];
    int     len = 0;
    // The caller's timeout is saved and restored in finally, so the probe's limit never lingers on
    // the endpoint.
    int     timeout = ep.getSoTimeout();

    // Precondition: the endpoint's input stream must be a PushbackInputStream. The cast is outside
    // the try, so a ClassCastException reaches the caller.
    PushbackInputStream in = (PushbackInputStream) ep.getInputStream();

        try
        {
            // A 2000 ms cap keeps a silent peer from blocking the probe. The resulting timeout is
            // caught and yields false.
            ep.setSoTimeout(2000);

            //  Read bytes while they match the handshake signature.  If the whole signature
            //  matches, return true.  Bytes read are pushed back afterwards.
            
            while (true)
            {
                // Checked before reading, so no byte past the signature is consumed.
                if (len >= hdr.length)  return true;

            int c = in.read();
            int h = handshake[len];

                if (c < 0)  return false;

                // Stored before comparing, so a mismatching byte is pushed back too.
                hdr[len++] = (byte) c;

                if (!checkSignature(c, h))  return false;
            }
        }

        catch (Throwable t)  { return false; }
        
        finally
        {
            // Every byte read is pushed back whatever the outcome. The next reader, or the
            // V3HANDSHAKE probe after V2HANDSHAKE, sees the stream untouched. The pushback buffer
            // must hold at least handshake.length bytes.
            if (len > 0)  in.unread(hdr, 0, len);
            
            ep.setSoTimeout(timeout);
        }
    }

    /**
     * Construct an SSL server-id and an <CODE>Endpoint</CODE> that
     * uses SSL encryption for the connection.
     *
     * @param orig The endpoint to secure.
     * @param keystore The path name of a keystore containing the X.509 SSL
     *                 server certificate (or null if you wish to rely on JDK defaults).
     * @param keypass The password for protecting the X.509 SSL server certificate in
     *                <CODE>keystore</CODE> (or null to use the JDK defaults).
     * @param truststore The path name of a truststore containing any X.509 SSL
     *                   client identification certificates that should be used to authenticate
     *                   client callers (or null if you wish to rely on the JDK defaults).
     * @param trustpass The password for protecting the client certificate contained in
     *                <CODE>truststore</CODE> (or null if you wish to rely on the JDK defaults).
     * @param authClient Whether the client must be authenticated by a certificate listed in,
     *                   or signed by a certificate listed in the <CODE>truststore</CODE>.
     * @exception IOException if the endpoint could not be secured.
     * @exception EndpointSecurityException if the parameter configuration is self-evidently
     *            bad.
     */
    public static Endpoint secureServer(Endpoint orig, 
                                        File keystore, char[] keypass,
                                        File truststore, char[] trustpass,
                                        boolean authClient)
            throws IOException, FileNotFoundException, EndpointSecurityException
    {
        // Server role: no called host, port 0, and the handshake is left to the client.
        return secure(orig, keystore, keypass, truststore, trustpass, null, 0, false, authClient);
    }

    /**
     * Convert an <CODE>Endpoint</CODE> into a client-role SSL socket, and establish the authenticated
     * relationship.  In a trusted relationship, presumably the server will ask for a client certificate.
     *
     * @param orig The endpoint to secure.
     * @param calledName The host name of the peer endpoint.
     * @param calledPort The port number of the peer endpoint.
     * @exception IOException if the endpoint conversion fails.
     * @exception EndpointSecurityException if the parameters are incorrent.
     * @see #secureClient(Endpoint, File, char[], File, char[], String, int)
     * @see #secure
     */
    public static Endpoint secureClient(Endpoint orig, String calledName, int calledPort)
                                                throws EndpointSecurityException, IOException
    {
        // Client role using the default factory, with no client authentication requested.
        return secure(orig, calledName, calledPort, true, false);
    }

    /**
     * Convert an <CODE>Endpoint</CODE> into a client-role SSL socket, and establish an
     * authenticated relationship.  In a trusted relationship, the server validate the
     * client <CODE>keystore</CODE> instead of using defaults.
     *
     * @param orig The endpoint to secure.
     * @param keystore The path name of a keystore containing the X.509 SSL server certificate
     *                 (or <CODE>null</CODE> if you wish to rely on the JDK defaults).
     * @param keypass The password for protecting the X.509 SSL server certificate in
     *                <CODE>keystore</CODE> (or <CODE>null</CODE> to use the JDK password).
     * @param truststore The path name of a truststore containing any X.509 SSL 
     *                   client certificates that should be used to authenticate a server
     *                   (or <CODE>null</CODE> if you wish to rely on the JDK defaults).
     * @param trustpass The password for protecting the client certificate contained in
     *                <CODE>truststore</CODE> (or <CODE>null</CODE>  if you wish to rely on the
     *                JDK password).
     * @param calledName The host name of the peer endpoint.
     * @param calledPort The port number of the peer endpoint.
     * @exception IOException if the endpoint could not be secured.
     * @exception EndpointSecurityException if the parameters are incorrent.
     * @see #secure
     */
    public static Endpoint secureClient(Endpoint orig,
                                        File keystore, char[] keypass,
                                        File truststore, char[] trustpass,
                                        String calledName, int calledPort)
            throws IOException, FileNotFoundException, EndpointSecurityException
    {
        return secure(orig, keystore, keypass, truststore, trustpass, calledName, calledPort, true, false);
    }

    /**
     * Convert an <CODE>Endpoint</CODE> into a secure SSL endpoint by starting SSL handshaking, and
     * optionally establish an authenticated relationship--if the client so chooses.  All identity parameters
     * are supplied from JDK tools using defaults.
     *
     * @param orig The endpoint to secure.
     * @param calledName The host name of the peer endpoint.
     * @param calledPort The port number of the peer endpoint.
     * @param isClient Whether we are to serve in client role (and we're initiating the handshake)
     *                 or the server role (and the client is initiating the handshake).
     * @param authClient Whether the client should be required to authenticate with a <CODE>truststore</CODE>
     *                   certificate (when in server role).
     * @exception IOException if the endpoint could not be secured.
     * @exception EndpointSecurityException if the parameters are incorrent.
     * @see #secure
     */
    public static Endpoint secure(Endpoint orig,
                                  String calledName, int calledPort,
                                  boolean isClient, boolean authClient) 
            throws IOException, EndpointSecurityException
    {
        // Order matters: setup() runs before dftFactory is read.
        setup();
        return doSecure(orig, dftFactory, calledName, calledPort, isClient, authClient);
    }

    /**
     * Convert an <CODE>Endpoint</CODE> into a secure SSL endpoint by starting SSL handshaking, and
     * optionally establish an authenticated relationship.
     *
     * @param orig The endpoint to secure.
     * @param keystore The path name of a keystore containing the X.509 SSL server certificate
     *                 used in server role (or <CODE>null</CODE> to use the default).
     * @param keypass The password for protecting the X.509 SSL server certificate in
     *                <CODE>keystore</CODE> (or <CODE>null</CODE> if not using a specific keystore).
     * @param truststore The path name of a truststore containing any X.509 SSL
     *                   client (or <CODE>null</CODE> to use the default).
     * @param trustpass The password for protecting the client certificate contained in
     *                <CODE>truststore</CODE> (or <CODE>null</CODE> if not using a specific truststore).
     * @param calledName The host name of the peer endpoint.
     * @param calledPort The port number of the peer endpoint.
     * @param isClient Whether we are to serve in client role (and we're initiating the handshake)
     *                 or the server role (and the client is initiating the handshake).
     * @param authClient Whether the client should be required to authenticate with a <CODE>truststore</CODE>
     *                   certificate (when in server role).
     * @exception IOException if the endpoint could not be secured.
     * @exception EndpointSecurityException if the parameters are incorrent.
     */
    public static Endpoint secure(Endpoint orig,
                                  File keystore, char[] keypass,
                                  File truststore, char[] trustpass,
                                  String calledName, int calledPort,
                                  boolean isClient, boolean authClient) 
            throws IOException, FileNotFoundException, EndpointSecurityException
    {
        setup();

    // The factory is built from the given stores on every call.
    SSLSocketFactory factory = getFactory(keystore, keypass, truststore, trustpass);

        return doSecure(orig, factory, calledName, calledPort, isClient, authClient);
    }

    /**
     * Verify that the peer of an SSL <CODE>Endpoint</CODE> is the expected host,
     * using an <CODE>SSLTargetQuery</CODE> to handle hosts that can't be verified.
     * Endpoints that are not SSL connections are not checked.
     *
     * @param ep The secure endpoint to verify.
     * @param host A DNS name, or complete socket address to use when
     *             certifying the distination.
     * @param query An <CODE>SSLTargetQuery</CODE> to handle unknown hosts.
     * @exception EndpointSecurityException if host cannot be verified, or the query cannot
     *            complete.
     */
    public static void verifyDestination(Endpoint ep, String host,
                                         SSLTargetQuery query)
            throws EndpointSecurityException
    {
        // Non-proxy and non-SSL endpoints return silently, since there is nothing to verify.
        if (!(ep instanceof ProxyEndpoint))  return;
        
    Socket s = ((ProxyEndpoint) ep).getRealSocket();

        if (!(s instanceof SSLSocket))  return;
        
    X509Certificate[] certChain = null;
    InetAddress       sockAddr = null;

        try
        {
        SSLSocket sSocket = (SSLSocket) s;
        SSLSession session = sSocket.getSession();

            // Throws if the peer was not authenticated. That exception is caught and reported as
            // EndpointSecurityException.
            certChain = (X509Certificate[]) session.getPeerCertificates();
            sockAddr = s.getInetAddress();

            if (NetDebug.SSL.show())
            {
            String cipher = session.getCipherSuite();

                LogSupport.message(EndpointSecurity.class, "verifyDestination",
                                   "Session encrypted using " + cipher);
            }
        }
        catch (Exception io)
        {
            throw new EndpointSecurityException("Unable to verify target of SSL connections.");
        }
        
        // Called outside the try, so an EndpointSecurityException from the check propagates
        // unchanged.
        verifyDestination(sockAddr, certChain, host, query);
    }

//------------------------------------------------------------------------------------------------
//
//  Support methods.
//
//------------------------------------------------------------------------------------------------

    /**
     * The core worker method of <CODE>secure</CODE>.  Convert the endpoint to
     * an SSL endpoint using the specified factory, and starting the actual SSL handshake.
     */
    private static Endpoint doSecure(Endpoint orig, SSLSocketFactory factory, 
                                     String calledName, int calledPort,
                                     boolean isClient, boolean authClient)
            throws IOException, EndpointSecurityException
    {
    // The SSL socket is layered over the already connected socket. autoClose is true, so closing
    // the secure socket also closes sOrig.
    Socket         sOrig = orig.getSocket();
    SSLSocket      sSecure = null;
    ProxyEndpoint  secure = null;

        try
        {
            sSecure = (SSLSocket) factory.createSocket 
            (
                    sOrig, calledName, calledPort, true   // Close original at end
            );

            // Cipher limits must be set before startHandshake() to apply to this session.
            setCiphers(sSecure);

            // Being the client role for us means we connected to them and they must be a server.
            sSecure.setUseClientMode(isClient);
            // Only the server role sets this. With authClient true, the handshake fails unless the
            // client presents a certificate the truststore accepts.
            if (!isClient)  sSecure.setNeedClientAuth(authClient);

            // The handshake is explicit, so failures surface here rather than on the first read or
            // write.
            sSecure.startHandshake();
        }
        catch (Throwable t)
        {
            // IOExceptions, including handshake failures, pass through unchanged. Anything else is
            // logged and wrapped.
            if (t instanceof IOException)  throw (IOException) t;

            LogSupport.exception(EndpointSecurity.class, "doSecure", t, true);

            throw new EndpointSecurityException
            (
                i18n.getString(StringsProperties.ENDPOINTSECURITY_SECUREFAILED,
                               new Object[] { t.toString() })
            );
        }

        // The new wrapper carries over proxy and duplex settings. The cipher is recorded only
        // after the handshake succeeds.
        secure = new ProxyEndpoint(sSecure);
        secure.setProxy(orig.getProxyAddress(), orig.getProxyPort());
        secure.setFullDuplex(orig.isFullDuplex());

        secure.setCipher(EndpointSecurity.getCipher(sSecure));

        return secure;
    }

    /**
     * If a cipher list is specified by the <CODE>com.dormelio.net.SSLCipherSuites</CODE> system
     * property, split the list and set the permitted ciphers on the <I>unencrypted</I> socket.
     */
    private static void setCiphers(SSLSocket s) throws IOException
    {
    // If the property is unset, the JSSE default suites stay enabled.
    String suites = System.getProperty("com.dormelio.net.SSLCipherSuites");

        if (suites == null)  return;

    StringTokenizer parser = new StringTokenizer(suites, ",");
    LinkedList      list = new LinkedList();

        while (parser.hasMoreTokens())
        {
            // Tokens are not trimmed, so spaces after commas become part of the suite names.
            list.add(parser.nextToken());
        }

    String[] ciphers = new String[list.size()];

        ciphers = (String[]) list.toArray(ciphers);

        // Unsupported names make this throw. The failure is reported as an IOException quoting the
        // property value.
        try  { s.setEnabledCipherSuites(ciphers); }
        catch (Throwable t)
        {
            if (t instanceof IOException)  throw (IOException) t;

            throw new IOException(i18n.getString(StringsProperties.ENDPOINTSECURITY_CANTSETUSERCIPHERS,
                                                 new Object[] { suites }));
        }
    }

    /**
     * Answer the name of the cipher in use, if the specified socket is encrypted.
     *
     * @param socket The socket to test.
     * @return The current cipher suite., or null if the socket is not secure.
     */
    public static String getCipher(Socket socket)
    {
        try
        {
        // A non-SSL socket fails the cast and the method returns null.
        SSLSocket sSocket = (SSLSocket) socket;

            setup();
            return sSocket.getSession().getCipherSuite();
        }
        catch (Throwable t)  { return null; }
    }
}
