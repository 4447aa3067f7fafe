package com.dormelio.net.nio;

import com.dormelio.net.AbstractAsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequestImpl;
import com.dormelio.net.RequestQueue;
import com.dormelio.util.log.LogSupport;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AsyncEndpoint implementation that uses the NIO Selector service to manage all
 * I/O operations.  These AsyncEndpoints will be handled by callbacks running 
 * on a shared set of worker threads allocated and managed by the AsyncIOManager.
 */
public class SelectorAsyncEndpoint
    extends AbstractAsyncEndpoint
{
    /**
     * AsyncIOState instance for SelectorAsyncEndpoint
     */
    class SelectorIOState
        extends AsyncIOState
    {
        /**
         * Create an IOState instance bound to the provided channel 
         * (SocketChannel)
         * 
         * @param chnl created SocketChannel
         * @exception IOException i/o error (includes channel closed) on creation
         */
        public SelectorIOState(SocketChannel chnl)
            throws IOException
        {
            super(chnl);
        }


        /*
         * (non-Javadoc)
         * @see com.dormelio.net.nio.AsyncIOState#getConnectProc()
         */
        @Override
        public Runnable getConnectProc()
        {
            return connectProc;
        }
    
    
        /*
         * (non-Javadoc)
         * @see com.dormelio.net.nio.AsyncIOState#getReadProc()
         */
        @Override
        public Runnable getReadProc()
        {
            return readProc;
        }
    
    
        /*
         * (non-Javadoc)
         * @see com.dormelio.net.nio.AsyncIOState#getWriteProc()
         */
        @Override
        public Runnable getWriteProc()
        {
            return writeProc;
        }
    
    
        /*
         * (non-Javadoc)
         * @see com.dormelio.net.nio.AsyncIOState#getTimeoutProc()
         */
        @Override
        public Runnable getTimeoutProc()
        {
            return timeoutProc;
        }
    }

    /** SocketChannel associated with this AsyncEndpoint */
    private SocketChannel chnl;
    /** AsyncIOState associated with this AsyncEndpoint */
    private AsyncIOState ioState;
    /** Current connect request */
    private AsyncIORequestImpl connectReq = null;
    /** Current read requests */
    private RequestQueue readQueue = new RequestQueue();
    /** Current write requests */
    private RequestQueue writeQueue = new RequestQueue();
    /** Current connection ID - used for logging */
    private String connectionID = "[" + System.identityHashCode(this) + "]";
    /** Read activity flag */
    private AtomicInteger readGuard = new AtomicInteger(0);
    /** Write activity flag */
    private AtomicInteger writeGuard = new AtomicInteger(0);


    /**
     * Creates an Endpoint that is not associated with any network resources
     * yet.
     *
     * @exception IOException i/o error during creation (includes no AsyncIO
     *            infrastructure available)
     */
    public SelectorAsyncEndpoint()
        throws IOException
    {
        // Checking availability also creates the shared manager, so the first endpoint starts the
        // dispatcher thread.
        if (!AsyncIOManager.isAvailable()) 
            throw new IOException("No AsyncIO Manager available.");
        
        connectProc = new Runnable() {
            public void run() {
                AsyncIORequestImpl req;
                
                // The request is taken and the field cleared in one step, so it is handed out
                // once.
                synchronized (this) {
                    req = connectReq;
                    connectReq = null;
                }
                req.execute();
            }
        };
        // Reads and writes each have their own queue and guard, so a read and a write can run on
        // different workers at the same time.
        readProc = new Runnable() {
            public void run() {
                processQueue(readQueue, SelectionKey.OP_READ, readGuard);
            }
        };
        writeProc = new Runnable() {
            public void run() {
                processQueue(writeQueue, SelectionKey.OP_WRITE, writeGuard);
            }
        };
        // Runs after the manager's timeout scan has already dropped OP_READ; the read at the head
        // of the queue is failed with SocketTimeoutException.
        timeoutProc = new Runnable() {
            public void run() {
                AsyncIORequestImpl req = (AsyncIORequestImpl)readQueue.getHead();
                req.fail(new SocketTimeoutException("Read timed out"));
                // If more reads are queued, read interest is turned back on for them, under the
                // next read's own deadline; otherwise it stays off until the next beginRead.
                if (readQueue.remove()) {
                    ioState.setTimeout(((AsyncIORequestImpl)readQueue.getHead()).getTimeout());
                    ioState.addOp(SelectionKey.OP_READ);
                }
            }
        };
    }


    /**
     * Creates a new Endpoint associated with a socket channel that is already
     * connected.
     *
     * @param c a connected socket channel that will be used to create the new
     *        Endpoint.
     *
     * @exception IOException i/o error during creation (includes no AsyncIO
     *            infrastructure available)
     */
    protected SelectorAsyncEndpoint(SocketChannel c) 
        throws IOException
    {
        this();
        chnl = c;
        // The channel must be non-blocking for selector registration and so that read and write
        // return at once with 0 bytes instead of waiting.
        chnl.configureBlocking(false);
        // An accepted channel is already connected, so it starts in state 3, the only state
        // beginWrite and beginRead accept.
        state.set(3);
        ioState = new SelectorIOState(chnl);
    }

    private Runnable connectProc;
    private Runnable readProc;
    private Runnable writeProc;
    private Runnable timeoutProc;


    /**
     * Common I/O queue processing worker that runs queues trying to complete
     * queued requests of the specified type (identified by the op mask and
     * the specific RequestQueue).
     * 
     * @param queue read or write queue
     * @param mask interest op for queue being run
     * @param guard activity guard for this queue and op
     */
    private void processQueue(RequestQueue queue, int mask, AtomicInteger guard)
    {
        boolean running;
        boolean pending;
        long timeout;

        // Only one worker runs a given queue at a time; a second ready notification while one runs
        // just returns, and the running worker keeps draining.
        if (!guard.compareAndSet(0, 1)) {
            return;
        }
        running = true;
        pending = false;
        timeout = 0;
        while (running) {
            AsyncIORequestImpl req = (AsyncIORequestImpl)queue.getHead();
            if (req != null) {
                // false from execute means the request could not finish now; it stays at the head
                // and the loop stops.
                running = req.execute();
                if (!running) {
                    pending = true;
                    timeout = req.getTimeout();
                } else {
                    // The loop continues only while remove() reports more work behind the finished
                    // request.
                    running = queue.remove();
                    req.dispose();
                    timeout = 0;
                }
            } else {
                LogSupport.error(this, "processQueue", 
                                 getID() + ": Notify " + mask + 
                                 " ready with no request queued!");
                timeout = 0;
                running = false;
            }
        }
        // The guard is released before interest is re-armed: if addOp came first, a worker woken
        // by it could find the guard still held and return, and with the interest already cleared
        // by the dispatcher the event would be lost.
        if (!guard.compareAndSet(1, 0)) {
            LogSupport.error(this, "processQueue", 
                             "reset guard for " + mask + " when not set!");
        }
        // For reads, the timeout of the request left waiting, or 0 once the queue has drained,
        // replaces any earlier timeout; the deadline belongs to reads, so writes leave it alone.
        if (mask == SelectionKey.OP_READ) {
            ioState.setTimeout(timeout);
        }
        if (pending) {
            ioState.addOp(mask);
        }
    }


    /**
     * Returns the address of the remote host connected to by this Endpoint.
     *
     * @return the address of the remote host. null if this Endpoint was
     *         constructed by using the empty constructor and it has not
     *         connected yet.
     */
    @Override
    public InetAddress getInetAddress()
    {
        if (chnl == null) return null;
        return chnl.socket().getInetAddress();
    }


    /**
     * Returns the port of the remote host (if any) connected to this
     * socket-endpoint.
     *
     * @return the port of the remote host (if any) connected to this
     *         socket-endpoint. 0 if this Endpoint was constructed by using the
     *         empty constructor and it has not connected yet.
     */
    @Override
    public int getPort()
    {
        if (chnl == null) return 0;
        return chnl.socket().getPort();
    }


    /**
     * Returns the address of the local host connected by this Endpoint.
     *
     * @return the address of the local host to which this Endpoint is bound;
     *         null if this Endpoint was constructed by using the empty
     *         constructor and it is not bound yet.
     */
    @Override
    public InetAddress getLocalAddress()
    {
        if (chnl == null) return null;
        return chnl.socket().getLocalAddress();
    }


    /**
     * Returns the local port to which this Endpoint is bound.
     *
     * @return the port to which this Endpoint is bound. 0 if this Endpoint was
     *         constructed by using the empty constructor and it is not bound
     *         yet.
     */
    @Override
    public int getLocalPort()
    {
        if (chnl == null) return 0;
        return chnl.socket().getLocalPort();
    }


    /**
     * Returns how long this Endpoint will linger before it closes.
     *
     * @return the number of seconds that this Endpoint will linger before it
     *         closes. -1 if linger is disabled. If the linger interval is set
     *         to zero, close of this Endpoint will give the same performance
     *         results as having no linger. 0 if this Endpoint was constructed
     *         by using the empty constructor and it is not bound yet.
     *
     * @exception SocketException if there is an error in the underlying
     *            protocol.
     */
    @Override
    public int getLinger()
        throws SocketException
    {
        if (chnl == null) return 0;
        return chnl.socket().getSoLinger();
    }


    /**
     * Set how Long this Endpoint will linger before it closes. If the linger
     * interval is set to zero, close of this Endpoint will give the same
     * performance results as having no linger.
     *
     * @param linger linger period in seconds. If &gt; 0 enables linger with
     *        tunable period; otherwise disables linger.
     *
     * @exception SocketException if there is an error in the underlying
     *            protocol.
     */
    @Override
    public void setLinger(int linger)
        throws SocketException
    {
        if (chnl == null) return;
        chnl.socket().setSoLinger(linger > 0, linger);
    }


    /**
     * Returns the state of the Nagle's algorithm for this Endpoint.<p>
     *
     * @return the state of the Nagle's algorithm.
     *
     * @exception SocketException if there is an error in the underlying
     *            protocol, such as a TCP error.
     */
    public boolean getTcpNoDelay()
        throws SocketException
    {
        if (chnl == null) return false;
        return chnl.socket().getTcpNoDelay();
    }


    /**
     * Turns on or off the Nagle's algorithm for this Endpoint.
     *
     * @param on <code>true</code> to turn off Nagle's algorithm;
     *           <code>false</code> to turn it on.
     *
     * @exception SocketException if there is an error in the underlying
     *           protocol, such as a TCP error.
     */
    public void setTcpNoDelay(boolean on)
        throws SocketException
    {
        if (chnl == null) return;
        chnl.socket().setTcpNoDelay(on);
    }


    /**
     * Implementation of connect.
     * 
     * @param addr address to connect to
     * @param port port to connect to
     * @param lst listener for connect completion
     */
    @Override
    public void beginConnect(InetAddress addr, int port, AsyncIOListener lst)
    {
        setCalled(addr, port);

        InetSocketAddress sa = new InetSocketAddress(addr, port);
        AsyncIORequestImpl req = 
                AsyncIORequestImpl.getConnectReq(this, addr, port, handler, lst);

        // A connect may begin only from state 0; from any other state the new request is failed
        // and nothing is opened, and a connect still pending keeps its request.
        if (!state.compareAndSet(0, 1)) {
            req.fail(new IOException("beginConnect when AsyncEndpoint " + 
                                     "is not disconnected."));
            req.dispose();
            return;
        }
        connectReq = req;

        // A failure while opening the channel puts state back to 0 so a later beginConnect can try
        // again.
        try {
            chnl = SocketChannel.open();
            chnl.configureBlocking(false);
            ioState = new SelectorIOState(chnl);
        } catch (IOException iox) {
            state.set(0);
            chnl = null;
            connectReq.fail(iox);
            connectReq = null;
            req.dispose();
            return;
        }

        try {
            // In non-blocking mode connect returns true only if the connection was made at once;
            // otherwise completion arrives later as OP_CONNECT and is finished in actualConnect.
            if (chnl.connect(sa)) {
                // connect succeeded immediately!
                connectionID = "[" + getLocalPort() + "/" + getPort() + "]";
                state.set(3);
                ioState.removeOp(SelectionKey.OP_CONNECT);
                connectReq.dispatch();
                connectReq = null;
                req.dispose();
            } else {
                ioState.addOp(SelectionKey.OP_CONNECT);
            }
        } catch (IOException iox) {
            // Any connect error returns to state 0, drops the selector registration and closes the
            // channel before the request is failed.
            state.set(0);
            ioState.unregister();
            try {
                chnl.close();
            } catch (IOException dummy) {
            }
            connectReq.fail(iox);
            connectReq = null;
            req.dispose();
        }
    }


    /**
     * Implementation of asynchronous write.  Returns synchronously if there is
     * immediately data that can be written.
     * 
     * @param buf buffer containing data to write
     * @param off offset of the first byte of written data in buf
     * @param len number of bytes desired to write
     * @param lst listener to notify on completion
     * 
     * @return 0 if write completion will be notified asynchronously, or the
     *         number of bytes actually written immediately.
     * @exception IOException immediate write failure, write completion will not 
     *            be notified asynchronously.
     */
    @Override
    public int beginWrite(byte[] buf, int off, int len, AsyncIOListener lst)
        throws IOException
    {
        // off and len are validated against the array before anything is queued.
        rangeCheck(buf.length, off, len);
        if (state.get() != 3) 
            throw new IOException("beginWrite when AsyncEndpoint is " + 
                                  "not connected.");

        AsyncIORequestImpl req = 
            AsyncIORequestImpl.getWriteReq(this, buf, off, len, handler, lst);

        // The write is tried inline only when add reports true; otherwise the request waits in the
        // queue for writeProc.
        if (writeQueue.add(req)) {
            try {
                int n = actualWrite(req, buf, off, len);
                
                req.addHistory(AsyncIORequestImpl.WRITE, 0, off, len, n);
                // Any positive count completes the call synchronously even if fewer than len bytes
                // were taken; the caller must write the rest.
                if (n > 0) {
                    boolean process = writeQueue.remove();
                    req.dispose();
                    // If requests queued up behind this one, a worker is started to drain them.
                    if (process) {
                        ioState.run(writeProc);
                    }
                    return n;
                }
            } catch (IOException iox) {
                // On failure the request is removed and disposed too, so it is never retried and
                // later requests are still served.
                boolean process = writeQueue.remove();
                req.dispose();
                if (process) {
                    ioState.run(writeProc);
                }
                throw iox;
            }
            // Reached when nothing could be written now: the request stays queued and OP_WRITE
            // wakes writeProc; returning 0 signals completion through the listener.
            ioState.addOp(SelectionKey.OP_WRITE);
        } 
        return 0;
    }


    /**
     * Implementation of asynchronous read.  Returns synchronously if there is
     * immediately data that can be read.
     * 
     * @param buf buffer to put data read
     * @param off offset of the first byte of read data in buf
     * @param len number of bytes desired
     * @param lst listener to notify on completion
     * 
     * @return 0 if read completion will be notified asynchronously, or the
     *         number of bytes actually read immediately.
     * @exception IOException immediate read failure (including EOF)
     */
    @Override
    protected int beginReadImpl(byte[] buf, int off, int len, AsyncIOListener lst)
        throws IOException
    {
        if (state.get() != 3) 
            throw new IOException("beginRead when AsyncEndpoint is " + 
                                  "not connected.");

        AsyncIORequestImpl req = 
            AsyncIORequestImpl.getReadReq(this, buf, off, len, getTimeout(), 
                                              handler, lst);

        // Same pattern as beginWrite: the read is tried inline only when add reports true.
        if (readQueue.add(req)) {
            try {
                int n = actualRead(req, buf, off, len);
                req.addHistory(AsyncIORequestImpl.READ, 0, off, len, n);
                if (n > 0) {
                    boolean process = readQueue.remove();
                    // A completed read cancels any pending read timeout.
                    ioState.setTimeout(0);
                    req.dispose();
                    if (process) {
                        ioState.run(readProc);
                    }
                    return n;
                }
                // No data yet: the request's timeout is armed before OP_READ is registered, so the
                // timeout scan can fail it if nothing arrives.
                ioState.setTimeout(req.getTimeout());
            } catch (IOException iox) {
                boolean process = readQueue.remove();
                req.dispose();
                if (process) {
                    ioState.run(readProc);
                }
                throw iox;
            }
            ioState.addOp(SelectionKey.OP_READ);
        } 
        return 0;
    }


    /**
     * Implementation of AsyncEndpoint connect method for this type of Async
     * endpoint
     * 
     * @param req connect request
     * @param addr the address to connect to
     * @param port the port to connect to
     * @return true if connect should be signalled as succeeded
     * @exception IOException connect attempt failed (blocking operation)
     */
    @Override
    protected boolean actualConnect(AsyncIORequestImpl req, 
                                    InetAddress addr, 
                                    int port)
        throws IOException
    {
        try {
            // Moving from 1 to 2 lets only one caller finish the connect; outside state 1 nothing
            // is attempted and false is returned.
            if (!state.compareAndSet(1, 2)) {
                return false;
            }
            chnl.finishConnect();
            state.set(3);
            // After the connect completes the log ID switches from the identity hash to
            // local/remote ports, e.g. "[51234/443]".
            connectionID = "[" + getLocalPort() + "/" + getPort() + "]";
            return true;
        } catch (NoConnectionPendingException npx) {
            // With no connect pending, state goes back from 2 to 1 so a later connect event can
            // retry.
            state.compareAndSet(2, 1);
            return false;
        } catch (IOException iox) {
            // Any other connect error leaves the endpoint in state 0 and passes the error on.
            state.set(0);
            throw iox;
        }
    }


    /**
     * Implementation of AsyncEndpoint read method for this type of Async
     * endpoint
     * 
     * @param req read request 
     * @param buf array to read into
     * @param off offset into buf
     * @param len max number of bytes to read
     * 
     * @return number of bytes read (0 if no data was available)
     * @exception IOException read error; EOFException at end of stream
     */
    @Override
    protected int actualRead(AsyncIORequestImpl req, byte[] buf, int off, int len)
        throws IOException
    {
        PooledByteBuffer pooled = PooledByteBuffer.getInstance();
        ByteBuffer bb = pooled.getBuffer();
        int cap = bb.capacity();
        int n = 0;

        // The read is capped at the pooled buffer's capacity; with a capacity of 8192 and len
        // 20000, at most 8192 bytes are read this call.
        len = cap < len ? cap : len;
        bb.limit(len);
        try {
            n = chnl.read(bb);
            // -1 from the channel means end of stream, reported as EOFException; 0 means no data
            // now and copies nothing.
            if (n < 0) {
                throw new EOFException();
            }
            bb.flip();
            bb.get(buf, off, n);
        } finally {
            // The buffer goes back to the pool and any read timeout is cleared whether the read
            // succeeded or threw.
            pooled.dispose();
            ioState.setTimeout(0);
        }
        return n;
    }


    /**
     * Implementation of AsyncEndpoint write method for this type of Async
     * endpoint
     * 
     * @param req write request
     * @param buf array to write from
     * @param off offset into buf
     * @param len max number of bytes to write
     * 
     * @return number of bytes written
     * @exception IOException write error
     */
    @Override
    protected int actualWrite(AsyncIORequestImpl req, byte[] buf, int off, int len)
        throws IOException
    {
        PooledByteBuffer pooled = PooledByteBuffer.getInstance();
        ByteBuffer bb = pooled.getBuffer();
        int cap = bb.capacity();
        int n = 0;

        // As with reads, at most one pooled buffer is copied and written per call; bytes beyond it
        // stay in buf for a later call.
        len = cap < len ? cap : len;
        bb.put(buf, off, len);
        bb.flip();
        // A non-blocking write may take fewer bytes than offered, including 0 when the socket's
        // send buffer is full.
        n = chnl.write(bb);
        pooled.dispose();

        // Sanity check: the channel should never report writing more bytes
        // than the buffer held.
        if (n > len || n > cap) {
            LogSupport.error(this,"actualWrite", 
                            "Wrote " + n + " bytes from a buffer containing " + 
                            len + " (capacity " + cap + ")");
        }
        return n;
    }


    /**
     * Implementation of AsyncEndpoint actual disconnect processing for this 
     * type of Async endpoint
     * 
     * @param req close request
     * @return this implementation can return an actual status value when all 
     *         work for closing can be done synchronously - true implies success
     * @exception IOException disconnect error
     */
    @Override
    protected boolean actualClose(AsyncIORequestImpl req)
        throws IOException
    {
        // State drops to 0 first so beginRead and beginWrite reject new requests while closing.
        state.set(0);
        // Both directions are shut down before the key is cancelled and the channel closed; the
        // key is cancelled and the channel closed even when a shutdown fails.
        try {
            chnl.socket().shutdownInput();
            chnl.socket().shutdownOutput();
        } finally {
            ioState.unregister();
            chnl.close();
        }
        return true;
    }


    /** Connection ID used for logging */
    String getID()
    {
        return connectionID;
    }


    /* (non-Javadoc)
     * @see com.dormelio.net.AsyncEndpoint#run(java.lang.Runnable)
     */
    public void run(Runnable r)
    {
        // Runs r on the shared worker pool through the IO state.
        ioState.run(r);
    }
}
