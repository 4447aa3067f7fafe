package com.dormelio.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * A listener that mimics the ServerSocket class in operation, but is
 * not just limited to handling TCP connections.  Rather, the ability to
 * pre-listen and forward incoming connections (which is the only way
 * a tunnel connection can be handled) on the main listening thread
 * is built in, and resulting connections aren't limited to JDK Sockets.
 * <P>
 * Known limitations are lack of the ability to use SO_LINGER (and conversely,
 * the need to use close() only as a cooperative shutdown) and modifying the
 * socket receive buffer size.
 */
public class EndpointListener implements Runnable
{
    /**
     * Starts as the requested port; once bound it is replaced by the actual local port, so a
     * request for 0 reports the port the system picked.
     */
    private int port = 0;
    private InetAddress bindAddr = null;
    private int backlog = 50;
    private int soTimeout = 0;
    /**
     * Guards socket, queue and thread together, so isClosed() and close() see one consistent
     * state.
     */
    private Object lock = new Object();
    private ServerSocket socket = null;
    /**
     * Set only when some protocol other than Direct is listed. It holds accepted Endpoints and
     * IOExceptions for accept(), in arrival order.
     */
    private LinkedList queue = null;
    private Thread thread = null;

    /**
     * Handlers are tried in list order. The one universal handler is always last, so specific
     * handlers get first look at a connection.
     */
    private LinkedList handlers = new LinkedList();

//------------------------------------------------------------------------------------------------
//
//  Public interface
//
//------------------------------------------------------------------------------------------------

    /**
     * Create an <CODE>EndpointListener</CODE> listening on the specified port with the
     * default backlog.  This listener will default to listening on the
     * wildcard interface of this machine.  
     *
     * @param protocols A comma-separated list of protocols in order of
     *                  priority.
     * @param port The port on which to listen.
     * @exception EndpointException on an invalid protocol specification.
     * @exception IOException if the listener can not bind the listening
     *                   socket, etc.
     */
    public EndpointListener(String protocols, int port) throws IOException
    {
        this(protocols, port, 50, null);
    }

    /**
     * Create an <CODE>EndpointListener</CODE> listening on the specified
     * port with the desired backlog.  This listener will default to listening
     * on the wildcard interface of this machine.
     *
     * @param protocols A comma-separated list of protocols in order of
     *                  priority.
     * @param port The port on which to listen.
     * @param backlog The desired length of the connection backlog.
     * @exception EndpointException on an invalid protocol specification.
     * @exception IOException if the listener can not bind the listening
     *                   socket, etc.
     */
    public EndpointListener(String protocols, int port, int backlog)
        throws IOException
    {
        this(protocols, port, backlog, null);
    }

    /**
     * Create an <CODE>EndpointListener</CODE> listening on the specified network
     * interface.  The endpoints must all be accepted using 
     * the returned <CODE>EndpointListener</CODE>.  But, once the endpoints are
     * accepted, they may be used like any other endpoint.
     *
     * @param protocols A comma-separated list of protocols.
     * @param port  The desired port.
     * @param backlog The desired length of the connection backlog.
     * @param bindAddr The network interface to use.
     * @exception EndpointException on an invalid protocol specification.
     * @exception SocketException if the listener can not bind the
     *                   specified socket, etc.
     */
    public EndpointListener(String protocols, int port, int backlog, InetAddress bindAddr)
        throws IOException
    {
        this.port = port;
        this.bindAddr = bindAddr;
        this.backlog = backlog;

        parseProtocols(protocols);
    }

    /**
     * Answer socket listener IO timeout in milliseconds.
     *
     * @return Current listener IO timeout in milliseconds.
     */
    public int getSoTimeout()
    {
        return soTimeout;
    }

    /**
     * Indicate number of milliseconds that <CODE>accept()</CODE> calls should block
     * until returning.  If <CODE>accept()</CODE> blocks for longer than this
     * timeout, it will abort and <CODE>accept()</CODE> will throw an
     * <CODE>InterruptedIOException</CODE>.
     *
     * @param msTimeout New number of milliseconds that <CODE>accept()</CODE>
     *                  should block for each new socket.
     * @exception SocketException if there is an error changing the socket
     *            timeout.
     */
    public void setSoTimeout(int msTimeout) throws SocketException
    {
      synchronized (lock)
      {
        soTimeout = msTimeout;
        if (socket != null)  socket.setSoTimeout(msTimeout);
      }
    }

    /**
     * Answer the port being used to listen to incoming connections.
     *
     * @return The port being used to listen to incoming connections.
     */
    public int getLocalPort()
    {
        return port;
    }

    /**
     * Answer the network address being used to listen for incoming
     * connections.  This may not be the address passed to the constructor if
     * the wildcard address was used.
     *
     * @return The network address being used to listen to incoming connections.
     */
    public InetAddress getInetAddress()
    {
        return bindAddr;
    }

    /**
     * Accept a connection.  With an <CODE>EndpointListener</CODE>, this connection
     * may only be accepted from the <CODE>EndpointListener</CODE> instance that it was
     * established on.  This method blocks for as long as specified (or
     * indefinitely) until either a connection is received or the listener is
     * closed.
     *
     * @return The endpoint connection accepted
     * @exception InterruptedIOException if the accept times out.
     * @exception SocketException if the listener has been closed.
     * @exception IOException on general system I/O errors.
     */
    public Endpoint accept() throws IOException
    {
    // Fields are read once so a concurrent close() nulling them can't break this call. The queue
    // wins over the socket because in tunnel mode run() owns the socket's accept().
    ServerSocket direct = socket;
    LinkedList indirect = queue;

        if (indirect != null)
        {
        Object obj = null;

            synchronized (indirect)
            {
            // A non-positive timeout gives -1, which means wait with no deadline.
            long timeoutAt = (soTimeout <= 0 ? -1 : System.currentTimeMillis() + soTimeout);

                // Looping covers spurious wakeups and recomputes the remaining delay on each pass.
                while (indirect.isEmpty()) 
                {
                    if (timeoutAt > 0)
                    {
                    long now = System.currentTimeMillis();
                    long delay = timeoutAt - now;

                        // A passed deadline is reported as InterruptedIOException, the same signal
                        // a timed-out ServerSocket.accept() gives.
                        if (delay <= 0)  throw new InterruptedIOException();

                        try { indirect.wait(delay); }
                        catch (InterruptedException ex) { throw new InterruptedIOException(); }
                    }
                    else
                    {
                        try { indirect.wait(); }
                        catch (InterruptedException ex) { throw new InterruptedIOException(); }
                    }
                }

                // Each entry goes to exactly one caller. An exception entry is rethrown to
                // whichever waiter removes it.
                obj = indirect.removeFirst();
            }

            if      (obj instanceof IOException)  throw (IOException) obj;
            else if (obj instanceof Endpoint)     return (Endpoint) obj;
            else  throw new IllegalStateException("Invalid object in EndpointListener queue.");
        }
        else if (direct != null)
        {
        // Direct mode is a plain TCP accept, which honours the SO_TIMEOUT set on the server
        // socket.
        Socket s = direct.accept();

            return new ProxyEndpoint(s);
        }
        else
        {
            throw new SocketException("Socket is closed");
        }
    }

    /**
     * Answer whether the <CODE>EndpointListener</CODE> is closed.
     *
     * @return Whether the <CODE>EndpointListener</CODE> is closed.
     */
    public boolean isClosed()
    {
    	// Closed means both are cleared; either one still set counts as open.
    	synchronized (lock)  { return socket == null && queue == null; }
    }

    /**
     * Close the <CODE>EndpointListener</CODE>.  This operation is cooperative, and
     * a thread blocked in the <CODE>accept()</CODE> call will receive an
     * exception.  Once an <CODE>EndpointListener</CODE> has been closed, it may not
     * be re-opened.
     */
    public void close()
    {
        synchronized (lock)
        {
            if (socket != null)
            {
                // Closing the server socket makes a blocked accept() in run() throw, which ends
                // that thread.
                try { socket.close(); }
                catch (IOException ignored) { }
                socket = null;
            }
            if (queue != null)
            {
                synchronized (queue)
                {
                    // The close notice goes to the head, so a blocked accept() sees it before any
                    // endpoints still queued.
                    queue.addFirst(new SocketException("Socket is closed"));
                    queue.notifyAll();
                    queue = null;
                }
            }
            if (thread != null)
            {
                // Nulling the fields makes a second close() do nothing.
                thread.interrupt();
                thread = null;
            }
        }
    }

    /**
     * Close the <CODE>EndpointListener</CODE>, ignoring any exceptions.
     */
    public void closeForce()
    {
        // Swallows runtime errors as well, since close() declares no checked exceptions.
        try  { close(); }
        catch (Throwable gag) { }
    }

    /**
     * Answer whether a connection handler exists for the named tunnel method.
     *
     * @param name The tunnel method name.
     * @return Whether a handler for the method could be loaded.
     */
    public static boolean isTunnelMethodAvailable(String name)
    {
        return getConnectionHandler(name) != null;
    }

//------------------------------------------------------------------------------------------------
//
//  Internal support.
//
//------------------------------------------------------------------------------------------------

    /**
     * Parse the protocol specification and set up the necessary ConnectionHandler
     * objects to detect and service the intended protocols.
     */
    private void parseProtocols(String protocols) throws IOException
    {
    // Tokens are trimmed and matched without regard to case. A list of only Direct keeps plain TCP
    // accepts. Any other token switches to tunnel mode with a background thread.
    StringTokenizer parser = new StringTokenizer(protocols, ",");
    boolean direct = true;
    String universalName = null;
    ConnectionHandler universalHandler = null;

        while (parser.hasMoreTokens())
        {
        String token = parser.nextToken().trim();

            if (!token.equalsIgnoreCase("Direct"))  direct = false;

        ConnectionHandler handler = getConnectionHandler(token);

            if (handler == null)  
            {
                throw new EndpointException("Handler for protocol '" + token + "' not found.");
            }
            else if (handler.isUniversal())
            {
                // Only one universal handler is allowed, because it claims every connection and a
                // second could never be reached.
                if (universalHandler != null)
                {
                    throw new EndpointException("Only one of '" + token + "' and '" + universalName + 
                                            "' may be specified as tunneling methods, as both " +
                                            "will accept ANY connection.");
                }

                universalHandler = handler;
                universalName = token;
            }
            else
            {
                handlers.addLast(handler);
            }
        }

        // Appended after all specific handlers, so it only sees connections none of them claimed.
        if (universalHandler != null)  handlers.addLast(universalHandler);

    	synchronized (lock)
    	{
            // Binding happens only after every protocol has been validated, so a bad specification
            // fails before the port is taken.
            socket = new ServerSocket(port, backlog, bindAddr);

            // Replace the requested values with the bound ones, so the getters report the real
            // address and port.
            bindAddr = socket.getInetAddress();
            port = socket.getLocalPort();

            if (!direct)
            {
                queue = new LinkedList();

                // A daemon thread, so a listener left open does not keep the JVM alive.
                thread = new Thread(this);
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
            }
        }
    }
    
    /**
     * Answer the class that implements the ConnectionHandler for the method name.  Return
     * null if the handler if not found.
     */
    private static ConnectionHandler getConnectionHandler(String method)
    {
    	// A blank entry in the protocol list names no handler.
    	if (method.length() == 0)  return null;

    // The name is normalised so that "http" or "HTTP" both resolve to
    // com.dormelio.net.http.HttpConnectionHandler.
    String name = method.substring(0, 1).toUpperCase() + method.substring(1).toLowerCase();
    String hPath = "com.dormelio.net." + name.toLowerCase() +
                                                  "." + name + "ConnectionHandler";
    Class  hClass;
    
        try
        {
            // A missing class yields null, which callers treat as an unsupported method.
            hClass = Class.forName(hPath);
        }
        catch (ClassNotFoundException ex)
        {
            return null;
        }
        
        try
        {
            // Each call makes a fresh instance. Any failure to instantiate also yields null.
            return (ConnectionHandler) hClass.newInstance();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * The thread that's used to poll for connections, and dispatch them to the 
     * connection handlers.
     */
    public void run()
    {
    // Reads the fields once; the thread does nothing unless tunnel mode created a queue.
    ServerSocket   mySocket = socket;
    LinkedList     myQueue = queue;
    
    	if (myQueue == null)  return;
    
        while (!isClosed())
        {
        Socket s = null;
        
            try
            {
                // A timeout set with setSoTimeout() surfaces here as InterruptedIOException.
                s = mySocket.accept();
            }
            
            catch (InterruptedIOException stx)
            {
                // A timeout is passed on to accept() callers as a queued exception, and listening
                // continues.
                synchronized (myQueue)  
                {
                    myQueue.addLast(stx);
                    myQueue.notifyAll();
                }
                
                continue;
            }
            catch (IOException ex)
            {
                // Any other failure, including the one caused by close(), is queued and ends the
                // thread. With queue cleared, later accept() calls go straight to the socket if it
                // is still open.
                synchronized (myQueue)  
                {
                    myQueue.addLast(ex);
                    myQueue.notifyAll();
                }
                
            	synchronized (lock)  { queue = null;  thread = null; }
                return;
            }
            
        ProxyEndpoint ep = new ProxyEndpoint(s);
        Iterator i = handlers.iterator();

            while (i.hasNext())
            {
            ConnectionHandler h = (ConnectionHandler) i.next();
            
                // The first handler whose check passes takes ownership and delivers its result to
                // myQueue. Nulling ep keeps it from being closed below.
                if (h.check(ep))
                {
                    h.accept(ep, myQueue);
                    ep = null;
                    break;
                }
            }
            
            // An unclaimed connection is closed and dropped. Errors are ignored so the loop keeps
            // running.
            if (ep != null)  
                try { ep.close(); }
                catch (Throwable ignored) { }
        }
    }
}
