package com.dormelio.net;

import com.dormelio.net.direct.DirectEndpoint;
import com.dormelio.net.nio.AsyncIOManager;
import com.dormelio.net.nio.SelectorAsyncEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The caller's way in: static methods that open an outgoing <CODE>Endpoint</CODE>, either
 * directly or through a tunnel method (such as "socks" or "https") named at run time.
 */
public class EndpointCaller
{
    /**
     * Don't allow an instance to be created.
     */
    private EndpointCaller()  { /* No instance. */ }

    /**
     * Connect directly to the address and port.
     *
     * @param addr The address to connect to.
     * @param port The port to connect to.
     * @return The connected endpoint.
     * @exception IOException if the connection fails.
     */
    public static Endpoint direct(InetAddress addr, int port) throws IOException
    {
        return new DirectEndpoint(addr, port);
    }

    /**
     * Connect to host and port through the proxy, using the named tunnel method.  The method
     * names the class <CODE>com.dormelio.net.&lt;method&gt;.&lt;Method&gt;TunnelImpl</CODE>.
     *
     * @param host The target host.
     * @param port The target port.
     * @param proxy The proxy host.
     * @param proxyPort The proxy port.
     * @param method The tunnel method name, for example "socks".
     * @param options Comma-separated <CODE>name=value</CODE> options, or null.
     * @return The connected endpoint.
     * @exception IOException if the method is unknown or the connection fails.
     */
    public static Endpoint tunnel(String host, int port, String proxy, int proxyPort,
                                  String method, String options) throws IOException
    {
    EndpointTunnelImpl impl;

        try
        {
        // The name is normalised as EndpointListener does for connection handlers; an empty
        // name is an unknown method like any other.
        String name = method.substring(0, 1).toUpperCase() + method.substring(1).toLowerCase();
        String iPath = "com.dormelio.net." + name.toLowerCase() + "." + name + "TunnelImpl";

            impl = (EndpointTunnelImpl) Class.forName(iPath).getDeclaredConstructor().newInstance();
        }
        catch (Exception ex)
        {
            throw new IOException("Tunnel method '" + method + "' not found.");
        }

    HashMap map = null;

        if (options != null)
        {
        StringTokenizer parser = new StringTokenizer(options, ",");

            map = new HashMap();
            while (parser.hasMoreTokens())
            {
            String token = parser.nextToken();
            int eq = token.indexOf('=');

                if (eq < 0)  map.put(token.trim(), "");
                else  map.put(token.substring(0, eq).trim(), token.substring(eq + 1).trim());
            }
        }

        return impl.getInstance(host, port, proxy, proxyPort, map);
    }

    /**
     * Create an unconnected asynchronous endpoint on the NIO driver, or on the threaded driver
     * when NIO is disabled (<CODE>net.async.nio.disable</CODE>) or not available.
     *
     * @return The endpoint; connect it with <CODE>beginConnect</CODE>.
     * @exception IOException if no driver is available.
     */
    public static AsyncEndpoint async() throws IOException
    {
        return useNio() ? new SelectorAsyncEndpoint() : new ThreadedAsyncEndpoint();
    }

    /**
     * Choose the asynchronous driver: NIO unless it is disabled (<CODE>net.async.nio.disable</CODE>)
     * or not available, else the threaded one unless it is disabled.
     *
     * @return true for NIO, false for the threaded driver.
     * @exception IOException if no driver is available.
     */
    static boolean useNio() throws IOException
    {
        if (!NetDebug.ASYNC_NO_NIO.show() && AsyncIOManager.isAvailable())  return true;
        if (!NetDebug.ASYNC_NO_THREAD.show())  return false;
        throw new IOException("No AsyncIO driver available.");
    }

    /**
     * Connect an asynchronous endpoint (threaded driver) to host and port through the proxy,
     * as <CODE>tunnel</CODE> does.  The connect runs on the calling thread: the listener has
     * been told of its completion or failure when this returns.
     *
     * @param host The target host.
     * @param port The target port.
     * @param proxy The proxy host.
     * @param proxyPort The proxy port.
     * @param method The tunnel method name, for example "socks".
     * @param options Comma-separated <CODE>name=value</CODE> options, or null.
     * @param lst The listener told of the connect.
     * @return The endpoint.
     * @exception IOException if the threaded driver is disabled.
     */
    public static AsyncEndpoint asyncTunnel(String host, int port, String proxy, int proxyPort,
                                            String method, String options, AsyncIOListener lst)
        throws IOException
    {
        if (NetDebug.ASYNC_NO_THREAD.show())
            throw new IOException("The threaded AsyncIO driver is disabled.");

    ThreadedAsyncEndpoint aep = new ThreadedAsyncEndpoint();

        aep.beginTunnel(host, port, proxy, proxyPort, method, options, lst);
        return aep;
    }
}
