package com.dormelio.net;

import com.dormelio.util.I18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The basic SSL configuration that <CODE>EndpointSecurity</CODE> builds on: the JDK default
 * socket factory, factories made from given key and trust stores, the handshake signatures
 * that tell an SSL caller from a plain one, and the check of a peer certificate against the
 * host that was called.
 */
public abstract class AbstractEndpointSecurity
{
    protected static I18n i18n = I18n.create(AbstractEndpointSecurity.class);

    /**
     * The JDK default <CODE>SSLSocketFactory</CODE>, set by <CODE>setup()</CODE>.
     */
    protected static SSLSocketFactory dftFactory = null;

    /**
     * The first bytes of an SSLv2-style ClientHello: a two-byte record header with the high bit
     * set, then message type 1.  A negative entry matches any byte.
     */
    protected static final int[] V2HANDSHAKE = { 0x80, -1, 0x01 };

    /**
     * The first bytes of an SSLv3/TLS ClientHello: handshake record (22), major version 3, any
     * minor version, a two-byte length, then message type 1.
     */
    protected static final int[] V3HANDSHAKE = { 0x16, 0x03, -1, -1, -1, 0x01 };

    private static final Pattern CN = Pattern.compile("(?:^|,)\\s*CN=([^,]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Default constructor.
     */
    protected AbstractEndpointSecurity()  { }

    /**
     * Prepare SSL once: fetch the JDK default socket factory.
     *
     * @exception EndpointSecurityException if SSL is not available.
     */
    protected static synchronized void setup() throws EndpointSecurityException
    {
        if (dftFactory != null)  return;

        try  { dftFactory = SSLContext.getDefault().getSocketFactory(); }
        catch (Exception ex)
        {
            throw new EndpointSecurityException(i18n.getString(StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
        }
    }

    /**
     * Answer an <CODE>SSLSocketFactory</CODE> that uses the given key and trust stores.  A null
     * store leaves the JDK default for that side: the key store named by the
     * <CODE>javax.net.ssl.keyStore*</CODE> properties, and the JDK's default trust.
     *
     * @param keystore The keystore holding this side's certificate, or null.
     * @param keypass The password of the keystore and its key.
     * @param truststore The truststore holding the certificates to trust, or null.
     * @param trustpass The password of the truststore.
     * @return The socket factory.
     * @exception FileNotFoundException if a store file does not exist.
     * @exception IOException if a store can't be loaded or SSL can't be set up.
     */
    public static SSLSocketFactory getFactory(File keystore, char[] keypass,
                                              File truststore, char[] trustpass)
            throws IOException, FileNotFoundException
    {
    KeyManager[]   keys = null;
    TrustManager[] trust = null;
    String         keytype = KeyStore.getDefaultType();

        if (keystore == null && System.getProperty("javax.net.ssl.keyStore") != null)
        {
        String pass = System.getProperty("javax.net.ssl.keyStorePassword");

            keystore = new File(System.getProperty("javax.net.ssl.keyStore"));
            keypass = (pass == null) ? null : pass.toCharArray();
            keytype = System.getProperty("javax.net.ssl.keyStoreType", keytype);
        }

        try
        {
            if (keystore != null)
            {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                kmf.init(load(keystore, keypass, keytype), keypass);
                keys = kmf.getKeyManagers();
            }
            if (truststore != null)
            {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

                tmf.init(load(truststore, trustpass, KeyStore.getDefaultType()));
                trust = tmf.getTrustManagers();
            }

        SSLContext context = SSLContext.getInstance("TLS");

            context.init(keys, trust, null);
            return context.getSocketFactory();
        }
        catch (IOException iox)  { throw iox; }
        catch (Exception ex)
        {
            throw new EndpointSecurityException(i18n.getString(StringsProperties.ENDPOINTSECURITY_UNAVAILABLE));
        }
    }

    /**
     * Load a key or trust store; a missing file is FileNotFoundException, and one that can't be
     * read (wrong password, bad format) ENDPOINTSECURITY_CANTLOADKEYSTORE.
     */
    private static KeyStore load(File file, char[] pass, String type) throws IOException
    {
    InputStream in = new FileInputStream(file);

        try
        {
        KeyStore store = KeyStore.getInstance(type);

            store.load(in, pass);
            return store;
        }
        catch (Exception ex)
        {
            throw new EndpointSecurityException(i18n.getString(StringsProperties.ENDPOINTSECURITY_CANTLOADKEYSTORE,
                                                               new Object[] { file }));
        }
        finally  { in.close(); }
    }

    /**
     * Answer whether a byte read matches one entry of a handshake signature.
     *
     * @param c The byte read.
     * @param h The signature entry; negative matches any byte.
     * @return Whether they match.
     */
    protected static boolean checkSignature(int c, int h)
    {
        return h < 0 || c == h;
    }

    /**
     * Verify that the peer certificate names the host that was called (or, with no host, the
     * peer's address).  A certificate that does not is put to the query.
     *
     * @param addr The address of the peer.
     * @param certChain The peer's certificate chain, its own certificate first.
     * @param host The host name or address that was called, or null.
     * @param query Decides about a target that can't be verified, or null.
     * @exception EndpointSecurityException if the target is not accepted.
     */
    protected static void verifyDestination(InetAddress addr, X509Certificate[] certChain,
                                            String host, SSLTargetQuery query)
            throws EndpointSecurityException
    {
    String target = (host != null || addr == null ? host : addr.getHostAddress());

        if (certChain != null && certChain.length > 0)
        {
        X509Certificate cert = certChain[0];

            try
            {
            // Subject alternative names: type 2 is a DNS name, type 7 an IP address.
            Collection alt = cert.getSubjectAlternativeNames();
            Iterator i = (alt == null ? null : alt.iterator());

                while (i != null && i.hasNext())
                {
                List entry = (List) i.next();
                Object name = entry.get(1);

                    if (name instanceof String && ((String) name).equalsIgnoreCase(target))  return;
                }
            }
            catch (Exception ignored) { }

        Matcher m = CN.matcher(cert.getSubjectX500Principal().getName());

            if (m.find() && m.group(1).trim().equalsIgnoreCase(target))  return;
        }

        if (query != null && query.acceptTarget(host, certChain))  return;

        throw new EndpointSecurityException("SSL target " + host + " could not be verified.");
    }
}
