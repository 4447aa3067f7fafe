package com.dormelio.net;

import com.dormelio.net.nio.SelectorAsyncServerEndpoint;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A listening endpoint that accepts connections asynchronously and hands each one, as an
 * {@link AsyncEndpoint}, to its {@link AsyncServerEndpointListener}.
 */
public abstract class AsyncServerEndpoint
{
    /** The port to listen on; once listening, the bound port. */
    protected int port;
    /** The length of the connection backlog. */
    protected int backlog = 50;
    /** The local address to bind to; null for the wildcard address. */
    protected InetAddress bindAddr;
    /** The listener told of accepted connections, failures and the close. */
    protected AsyncServerEndpointListener listener;

    /**
     * Create a listening endpoint on the NIO driver, or on the threaded driver when NIO is
     * disabled (<CODE>net.async.nio.disable</CODE>) or not available.
     *
     * @param protocols A comma-separated list of protocols, for example "Direct".
     * @param port The port to listen on; 0 for any free port.
     * @param backlog The length of the connection backlog.
     * @param bindAddr The local address to bind to; null for the wildcard address.
     * @param lst The listener.
     * @return The listening endpoint.
     * @exception IOException if no driver is available, a protocol is unknown or the port can
     *            not be bound.
     */
    public static AsyncServerEndpoint create(String protocols, int port, int backlog,
                                             InetAddress bindAddr, AsyncServerEndpointListener lst)
        throws IOException
    {
    AsyncServerEndpoint sep = EndpointCaller.useNio() ? new SelectorAsyncServerEndpoint()
                                                      : new ThreadedAsyncServerEndpoint();

        sep.port = port;
        sep.backlog = backlog;
        sep.bindAddr = bindAddr;
        sep.listener = lst;
        // Binds and starts accepting, so the fields above must be set first.
        sep.parseProtocols(protocols);
        return sep;
    }

    /**
     * Answer the port listened on.
     *
     * @return The local port.
     */
    public int getLocalPort()
    {
        return port;
    }

    /**
     * Set up the protocol handlers named in the list, bind the port and start accepting.
     *
     * @param protocols A comma-separated list of protocols.
     * @exception IOException if a protocol is unknown or the port can not be bound.
     */
    public abstract void parseProtocols(String protocols) throws IOException;

    /**
     * Begin closing: stop accepting and release the port; the listener's
     * <CODE>asyncClose</CODE> follows.
     */
    public abstract void beginClose();
}
