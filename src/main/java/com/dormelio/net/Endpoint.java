package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A connected, blocking connection, which may be a plain TCP socket or one reached through a
 * tunnel or secured with SSL.  The methods follow those of <CODE>java.net.Socket</CODE>.
 */
public interface Endpoint
{
    /**
     * Answer the stream to read from the connection.
     *
     * @return The input stream.
     * @exception IOException if the stream can't be had.
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Answer the stream to write to the connection.
     *
     * @return The output stream.
     * @exception IOException if the stream can't be had.
     */
    public OutputStream getOutputStream() throws IOException;

    /**
     * Close the connection.
     *
     * @exception IOException if closing fails.
     */
    public void close() throws IOException;

    /**
     * Close the connection, ignoring any error.
     */
    public void closeForce();

    /**
     * Answer whether the connection has been closed.
     *
     * @return Whether the connection is closed.
     */
    public boolean isClosed();

    /**
     * Answer whether the connection has been made.
     *
     * @return Whether the connection is connected.
     */
    public boolean isConnected();

    /**
     * Answer the remote address.
     *
     * @return The remote address.
     */
    public InetAddress getInetAddress();

    /**
     * Answer the remote port.
     *
     * @return The remote port.
     */
    public int getPort();

    /**
     * Answer the local address.
     *
     * @return The local address.
     */
    public InetAddress getLocalAddress();

    /**
     * Answer the local port.
     *
     * @return The local port.
     */
    public int getLocalPort();

    /**
     * Set the TCP_NODELAY option.
     *
     * @param on Whether to disable Nagle's algorithm.
     * @exception SocketException if the option can't be set.
     */
    public void setTcpNoDelay(boolean on) throws SocketException;

    /**
     * Answer the TCP_NODELAY option.
     *
     * @return Whether Nagle's algorithm is disabled.
     * @exception SocketException if the option can't be read.
     */
    public boolean getTcpNoDelay() throws SocketException;

    /**
     * Set the SO_LINGER option.
     *
     * @param on Whether to linger on close.
     * @param linger How long to linger, in seconds.
     * @exception SocketException if the option can't be set.
     */
    public void setSoLinger(boolean on, int linger) throws SocketException;

    /**
     * Answer the SO_LINGER option.
     *
     * @return The linger time in seconds, or -1 when lingering is off.
     * @exception SocketException if the option can't be read.
     */
    public int getSoLinger() throws SocketException;

    /**
     * Set the read timeout.
     *
     * @param timeout The timeout in milliseconds; 0 waits without limit.
     * @exception SocketException if the option can't be set.
     */
    public void setSoTimeout(int timeout) throws SocketException;

    /**
     * Answer the read timeout.
     *
     * @return The timeout in milliseconds; 0 means no limit.
     * @exception SocketException if the option can't be read.
     */
    public int getSoTimeout() throws SocketException;

    /**
     * Answer a <CODE>Socket</CODE> that carries this connection's data, for code that needs one.
     *
     * @return The socket view of the connection.
     */
    public Socket getSocket();

    /**
     * Answer the address of the proxy the connection goes through.
     *
     * @return The proxy's address, or null when there is none.
     */
    public InetAddress getProxyAddress();

    /**
     * Answer the port of the proxy the connection goes through.
     *
     * @return The proxy's port, or 0 when there is none.
     */
    public int getProxyPort();

    /**
     * Answer whether data may flow both ways at once.
     *
     * @return Whether the connection is full duplex.
     */
    public boolean isFullDuplex();
}
