package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A connection whose operations are begun by the caller and completed later, each completion
 * being reported to the {@link AsyncIOListener} passed with the operation.
 */
public interface AsyncEndpoint
{
    /**
     * Begin connecting to the address and port.
     *
     * @param addr The address to connect to.
     * @param port The port to connect to.
     * @param lst The listener told of the completion or failure.
     */
    public void beginConnect(InetAddress addr, int port, AsyncIOListener lst);

    /**
     * Begin reading into buf.
     *
     * @param buf The buffer to read into.
     * @param off The offset in buf of the first byte read.
     * @param len The most bytes to read.
     * @param lst The listener told of the completion or failure.
     * @return 0 when the listener will be told, or the number of bytes read at once.
     * @exception IOException if the read can not be begun.
     */
    public int beginRead(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException;

    /**
     * Begin writing from buf.
     *
     * @param buf The buffer to write from.
     * @param off The offset in buf of the first byte to write.
     * @param len The number of bytes to write.
     * @param lst The listener told of the completion or failure.
     * @return 0 when the listener will be told, or the number of bytes written at once.
     * @exception IOException if the write can not be begun.
     */
    public int beginWrite(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException;

    /**
     * Begin closing the endpoint.
     *
     * @param lst The listener told of the completion or failure.
     */
    public void beginClose(AsyncIOListener lst);

    /**
     * Set the timeout of later reads.
     *
     * @param ms The timeout in milliseconds; 0 for none.
     */
    public void setTimeout(int ms);

    /**
     * Answer the read timeout.
     *
     * @return The timeout in milliseconds; 0 for none.
     */
    public int getTimeout();

    /**
     * Answer the remote address.
     *
     * @return The remote address, or null when not connected.
     */
    public InetAddress getInetAddress();

    /**
     * Answer the remote port.
     *
     * @return The remote port, or 0 when not connected.
     */
    public int getPort();

    /**
     * Answer the local address.
     *
     * @return The local address, or null when not bound.
     */
    public InetAddress getLocalAddress();

    /**
     * Answer the local port.
     *
     * @return The local port, or 0 when not bound.
     */
    public int getLocalPort();

    /**
     * Answer the linger time.
     *
     * @return The linger time in seconds; -1 when linger is off.
     * @exception SocketException on an error in the underlying protocol.
     */
    public int getLinger() throws SocketException;

    /**
     * Set the linger time.
     *
     * @param linger The linger time in seconds; 0 or less turns linger off.
     * @exception SocketException on an error in the underlying protocol.
     */
    public void setLinger(int linger) throws SocketException;

    /**
     * Answer whether the connection is secured (SSL).
     *
     * @return Whether the connection is secure.
     */
    public boolean isSecure();
}
