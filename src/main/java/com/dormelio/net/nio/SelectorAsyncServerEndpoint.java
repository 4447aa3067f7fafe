package com.dormelio.net.nio;

import com.dormelio.net.AsyncConnectionHandler;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncServerEndpoint;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.StringTokenizer;

/**
 * Concrete implementation of <code>AsyncServerEndpoint</code> that works with
 * the selector AsyncIO manager implementation.
 * 
 */
public class SelectorAsyncServerEndpoint
extends AsyncServerEndpoint
{
    /**
     * This task creates an asynchronous inbound connection based on an
     * accepted <code>SocketChannel</code>, applies other protocol handlers,
     * and finally notifies the User class of the new connection.  One of these
     * is run for each new connection.
     */
    private class AsyncConnector
        implements Runnable
    {
        SocketChannel chnl;
        
        public AsyncConnector(SocketChannel c)
        {
            chnl = c;
        }
        
        public void run()
        {
            try {
                AsyncEndpoint aep = new SelectorAsyncEndpoint(chnl);
                // The new endpoint runs through the handler chain, which finally reaches the
                // listener. An I/O failure is logged and the channel closed, and the listener is
                // not notified.
                handlerHead.process(aep, listener);
            } catch (IOException iox) {
                LogSupport.error(this, "run",
                    "I/O Exception setting up endpoint " + iox);
                try {
                    chnl.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Provides a thread that asynchronously sets up the call to
     * <code>AsyncServerEndpointListener.asyncClose</code>, so that listeners
     * aren't blocked while the <code>close</code> is occurring.
     */
    private class AsyncCloser
        extends Thread
    {
        SelectorAsyncServerEndpoint sep;
        
        public AsyncCloser(SelectorAsyncServerEndpoint sep)
        {
            // The port in the thread name identifies which endpoint is closing.
            super("AsyncCloser-" + sep.getLocalPort());
            this.sep = sep;
            
            // Daemon, so a pending close never keeps the VM alive.
            setDaemon(true);
        }
        
        public void run()
        {
            try {
                // The channel is unregistered and closed before the listener is notified, whether
                // or not a listener exists.
                sep.ioState.unregister();
                sep.chnl.close();
                if (sep.listener == null)
                    return;
                
                // Notify the listener.
                
                try {
                    sep.listener.asyncClose(sep);
                } catch (Throwable t) {
                    // Listener exceptions are logged so they do not escape the closer thread.
                    LogSupport.exception(this, "run", t, true);
                }
            } catch (IOException iox) {
                if (sep.listener == null)
                    return;
                
                // Notify the listener.
                
                try {
                    sep.listener.asyncException(sep, iox);
                } catch (Throwable t) {
                    LogSupport.exception(this, "run", t, true);
                }
            }
        }
    }
    
    private ServerSocketChannel chnl;
    private Runnable acceptProc;
    private AsyncConnectionHandler handlerHead = null;
    private AsyncConnectionHandler handlerTail = null;
    private AsyncIOState ioState = null;
    
    /**
     * Initializes this class, checking that an AsyncIO manager is available.
     * 
     * @throws IOException when no AsyncIO manager is available
     */
    public SelectorAsyncServerEndpoint()
        throws IOException
    {
        if (!AsyncIOManager.isAvailable())
            throw new IOException("no AsyncIO manager available.");

        // Created once; ServerIOState hands out this same proc for every accept event.
        acceptProc = new Runnable()
        {
            public void run()
            {
                doAccept();
            }
        };
    }
    
    /**
     * Parse and apply descriptions of the protocol sequences required to create
     * an asynchronous endpoint.  This method is intended to be called by the
     * endpoint creator to configure this server to support both basic and
     * wrapped protocols.
     * 
     * @param protocols a comma separated list of protocol names in the order
     *  they must be applied to an accepted connection
     *   
     * @throws IOException when an I/O error occurs
     */
    public void parseProtocols(String protocols)
        throws IOException
    {
        StringTokenizer		parser = new StringTokenizer(protocols, ",");
        AsyncConnectionHandler	universal = null;
        InetSocketAddress	isa;
        
        // Reset the chain so each call builds it from fresh handler instances.
        handlerTail = null;
        handlerHead = null;
        while (parser.hasMoreTokens()) {
            String token = parser.nextToken();
            AsyncConnectionHandler handler = getConnectionHandler(token);
            if (handler == null)
                throw new IOException("Unsupported protocol '" + token + "'");
            // At most one universal handler is allowed, and it is always linked last wherever it
            // appears in the list. For example, with "a,u,b" where u is universal, the chain is a
            // -> b -> u.
            if (handler.isUniversal()) {
                if (universal != null)
                    throw new IOException("Multiple universal protocols " +
                        "specified - " + token);
                universal = handler;
                continue;
            }
            if (handlerTail != null)
                handlerTail.setNext(handler);
            else
                handlerHead = handler;
            handlerTail = handler;
        }
        if (universal != null) {
            if (handlerTail != null)
                handlerTail.setNext(universal);
            else
                handlerHead = universal;
            handlerTail = universal;
        }
        // An empty list means Direct, as it does for EndpointListener.
        if (handlerHead == null)
            handlerHead = handlerTail = getConnectionHandler("Direct");
        // Without a bind address the socket binds to the wildcard address on the port.
        if (bindAddr != null)
            isa = new InetSocketAddress(bindAddr, port);
        else
            isa = new InetSocketAddress(port);
        // The listening socket is opened and bound here, so port, backlog and bindAddr must be set
        // before this call.
        this.chnl = ServerSocketChannel.open();
        try {
            this.chnl.socket().bind(isa, backlog);
        } catch (IOException iox) {
            // A port that can't be bound leaves nothing open.
            this.chnl.close();
            throw iox;
        }
        port = chnl.socket().getLocalPort();
        // Non-blocking mode is required for selector registration and makes accept() return null
        // when nothing is pending.
        this.chnl.configureBlocking(false);
        this.ioState = new ServerIOState(chnl);
        this.ioState.addOp(SelectionKey.OP_ACCEPT);
    }
    
    /**
     * Closes the endpoint, releasing any underlying operating system and I/O
     * resources associated with the endpoint.
     */
    public void beginClose()
    {
        (new AsyncCloser(this)).start();
    }

    /**
     * Accepts an incoming connection request, and generates the
     * <code>AsyncEndpoint</code> for the connection.
     */
    private void doAccept()
    {
        SocketChannel	 c;

        try {
            // The channel is non-blocking, so accept() returns null once no connection is pending;
            // this drains every queued connection per accept event. Each one goes to ioState.run,
            // and OP_ACCEPT interest is re-added only after the drain.
            while ((c = this.chnl.accept()) != null) {
                ioState.run(new AsyncConnector(c));
            }

            // If we've fallen through to here without getting a new channel,
            // set interest in it again.
            
            ioState.addOp(SelectionKey.OP_ACCEPT);
        } catch (ClosedChannelException ccx) {
            // A closed channel (for example after AsyncCloser) ends accepting quietly: the
            // listener is not told, and OP_ACCEPT is not re-added.
            return;
        } catch (IOException iox) {
            // Notify the listener.
            
            try {
                // Any other accept failure is passed to the listener, and OP_ACCEPT interest is
                // not restored on this path.
                this.listener.asyncException(this, iox);
            } catch (Throwable t) {
                LogSupport.exception(this, "doAccept", t, true);
            }
        }
    }
    
    /**
     * Gets a new connection handler for the named protocol.
     * 
     * @param method the protocol name
     * 
     * @return the handler, or <code>null</code> if the protocol is unsupported
     */
    private AsyncConnectionHandler getConnectionHandler(String method)
    {
        AsyncConnectionHandler	handler = null;

        try {
            // Determine the base class name.

            String cls = method.substring(0, 1).toUpperCase() +
                method.substring(1).toLowerCase();

            // Create the instance of an implementation class.

            Class c = Class.forName("com.dormelio.net." +
                cls.toLowerCase() + "." + cls + "AsyncConnectionHandler");

            // A new instance per call keeps chains from sharing handlers. The class needs an
            // accessible no-arg constructor.
            handler = (AsyncConnectionHandler) c.newInstance();
        } catch (Throwable t) {
        }
        // Any failure (no such class, wrong type, instantiation error) yields null, which
        // parseProtocols reports as an unsupported protocol.
        return (handler);
    }
    
    /**
     * Implementation class of <code>AsyncIOState</code> for accepting
     * connections.
     */
    private class ServerIOState
        extends AsyncIOState
    {
        /**
         * Initialize this state instance with the channel it will handle.
         */
        public ServerIOState(ServerSocketChannel chnl)
            throws IOException
        {
            super(chnl);
        }
        
        /**
         * Get the event proc for accepting connections.
         * 
         * @return the event proc
         */
        public Runnable getAcceptProc()
        {
            return (SelectorAsyncServerEndpoint.this.acceptProc);
        }
    }
}
