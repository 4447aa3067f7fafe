package com.dormelio.net.socks;

import com.dormelio.net.ProxyEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * Extends <code>ProxyEndpoint</code>, using a SOCKS v5 proxy to establish an
 * outgoing connection.
 * 
 * @see com.dormelio.net.socks.SocksTunnelImpl
 */
public class SocksEndpoint
extends ProxyEndpoint
{
    /**
     * Creates a stream socket and connects it to the specified target address
     * and port for a local SOCKS v5 proxy.
     * 
     * @param hostname the host name on the remote side to connect to
     * @param port the remote port on the remote side to connect to
     * @param proxyHost the host name for the local proxy
     * @param proxyPort the port number for the local proxy
     * 
     * @throws IOException when an I/O error occurs
     */
    public SocksEndpoint(String hostname, int port, String proxyHost, int proxyPort)
        throws IOException
    {
        // Each public constructor wraps the proxy host and port in a SOCKS Proxy and delegates. A
        // port outside 0-65535 makes InetSocketAddress throw IllegalArgumentException.
        this(hostname, port, new Proxy(Proxy.Type.SOCKS, 
            new InetSocketAddress(proxyHost, proxyPort)));
    }

    /**
     * Creates a stream socket and connects it to the specified target address
     * and port for a local SOCKS v5 proxy.
     * 
     * @param hostname the host name on the remote side to connect to
     * @param port the remote port on the remote side to connect to
     * @param proxyHost the host address for the local proxy
     * @param proxyPort the port number for the local proxy
     * 
     * @throws IOException when an I/O error occurs
     */
    public SocksEndpoint(String hostname, int port, InetAddress proxyHost,
    	int proxyPort)
    	throws IOException
    {
        this(hostname, port, new Proxy(Proxy.Type.SOCKS,
            new InetSocketAddress(proxyHost, proxyPort)));
    }

    /**
     * Creates a stream socket and connects it to the specified target address
     * and port for a local SOCKS v5 proxy.
     * 
     * @param hostAddress the host address on the remote side to connect to
     * @param port the remote port on the remote side to connect to
     * @param proxyHost the host name for the local proxy
     * @param proxyPort the port number for the local proxy
     * 
     * @throws IOException when an I/O error occurs
     */
    public SocksEndpoint(InetAddress hostAddress, int port, String proxyHost,
	    int proxyPort)
	throws IOException
    {
    	this(hostAddress, port, new Proxy(Proxy.Type.SOCKS,
    		new InetSocketAddress(proxyHost, proxyPort)));
    }

    /**
     * Creates a stream socket and connects it to the specified target address
     * and port for a local SOCKS v5 proxy.
     * 
     * @param hostAddress the host address on the remote side to connect to
     * @param port the remote port on the remote side to connect to
     * @param proxyHost the host address for the local proxy
     * @param proxyPort the port number for the local proxy
     * 
     * @throws IOException when an I/O error occurs
     */
    public SocksEndpoint(InetAddress hostAddress, int port, InetAddress proxyHost,
    	int proxyPort)
    	throws IOException
    {
        this(hostAddress, port, new Proxy(Proxy.Type.SOCKS,
            new InetSocketAddress(proxyHost, proxyPort)));
    }
    
    /**
     * Creates a stream socket and connects it to the specified target address
     * and port through a  SOCKS v5 proxy, using the specified proxy.
     * 
     * @param hostname the host name on the remote side to connect to
     * @param port the remote port on the remote side to connect to
     * @param proxy the SOCKS v5 proxy instance to connect through
     * 
     * @throws IOException when an I/O error occurs
     */
    SocksEndpoint(String hostname, int port, Proxy proxy)
    	throws IOException
    {
    	// The socket is created unconnected, with the SOCKS proxy set, before the superclass takes
    	// it. The connect below then goes through the proxy.
    	super(new Socket(proxy));
    	// Connects with no timeout, so this blocks until the proxy connection succeeds or fails.
    	// Failure surfaces as IOException from the constructor.
    	getRealSocket().connect(new InetSocketAddress(hostname, port));
    }
    
    /**
     * Creates a stream socket and connects it to the specified target address
     * and port through a  SOCKS v5 proxy, using the specified proxy.
     * 
     * @param hostAddress the host address on the remote side to connect to
     * @param port the remote port on the remote side to connect to
     * @param proxy the SOCKS v5 proxy instance to connect through
     * 
     * @throws IOException when an I/O error occurs
     */
    SocksEndpoint(InetAddress hostAddress, int port, Proxy proxy)
    	throws IOException
    {
    	// Same as the host-name form, but the target is already an address, so no name lookup
    	// happens here.
    	super(new Socket(proxy));
    	getRealSocket().connect(new InetSocketAddress(hostAddress, port));
    }
}
