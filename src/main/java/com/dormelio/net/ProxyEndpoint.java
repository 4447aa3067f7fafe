package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * An <CODE>Endpoint</CODE> over a real <CODE>java.net.Socket</CODE>.  It is the base of the
 * endpoints that reach their target directly or through a proxy, and the wrapper of accepted and
 * secured sockets.
 * <P>
 * Its input stream is a <CODE>PushbackInputStream</CODE>, so bytes read while probing a
 * connection (see <CODE>EndpointSecurity.isSecureCaller</CODE>) can be given back.
 */
public class ProxyEndpoint implements Endpoint
{
    /**
     * Room for the bytes that may be pushed back; more than the longest handshake signature.
     */
    private static final int PUSHBACK_SIZE = 64;

    /**
     * The physical socket.  It and input change together in setSocket, under this object's
     * monitor.
     */
    private volatile Socket socket;
    /**
     * Made on first use and kept until the socket is replaced, so every reader shares one
     * pushback buffer.
     */
    private PushbackInputStream input = null;

    private InetAddress proxyAddr = null;
    private int proxyPort = 0;
    private boolean fullDuplex = true;
    private String cipher = null;

    /**
     * Create an endpoint over a socket, which may not be connected yet.
     *
     * @param s The physical socket.
     */
    public ProxyEndpoint(Socket s)
    {
        socket = s;
    }

    /**
     * Answer the physical socket.
     *
     * @return The socket this endpoint wraps.
     */
    public Socket getRealSocket()
    {
        return socket;
    }

    /**
     * Replace the physical socket, for example after reconnecting to a proxy.  The input stream
     * of the old socket is forgotten.
     *
     * @param s The new socket.
     */
    public synchronized void setSocket(Socket s)
    {
        socket = s;
        input = null;
    }

    /**
     * Record the proxy this connection goes through.
     *
     * @param addr The proxy's address.
     * @param port The proxy's port.
     */
    public void setProxy(InetAddress addr, int port)
    {
        proxyAddr = addr;
        proxyPort = port;
    }

    /**
     * Record whether data may flow both ways at once.
     *
     * @param on Whether the connection is full duplex.
     */
    public void setFullDuplex(boolean on)
    {
        fullDuplex = on;
    }

    /**
     * Record the cipher suite that secures the connection.
     *
     * @param cipher The cipher suite's name, or null.
     */
    public void setCipher(String cipher)
    {
        this.cipher = cipher;
    }

    /**
     * Answer the socket's input, wrapped once in a <CODE>PushbackInputStream</CODE>.
     */
    public synchronized InputStream getInputStream() throws IOException
    {
        if (input == null)  input = new PushbackInputStream(socket.getInputStream(), PUSHBACK_SIZE);

        return input;
    }

    /**
     * Answer the socket's output stream.
     */
    public OutputStream getOutputStream() throws IOException
    { return socket.getOutputStream(); }

    /**
     * Close the socket.
     */
    public void close() throws IOException
    { socket.close(); }

    /**
     * Close the socket, ignoring any error.
     */
    public void closeForce()
    {
        try  { close(); }
        catch (Throwable gag)  { }
    }

    /**
     * Answer whether the socket is closed.
     */
    public boolean isClosed()
    { return socket.isClosed(); }

    /**
     * Answer whether the socket is connected.
     */
    public boolean isConnected()
    { return socket.isConnected(); }

    /**
     * Answer the remote address.
     */
    public InetAddress getInetAddress()
    { return socket.getInetAddress(); }

    /**
     * Answer the remote port.
     */
    public int getPort()
    { return socket.getPort(); }

    /**
     * Answer the local address.
     */
    public InetAddress getLocalAddress()
    { return socket.getLocalAddress(); }

    /**
     * Answer the local port.
     */
    public int getLocalPort()
    { return socket.getLocalPort(); }

    /**
     * Set the socket's TCP_NODELAY option.
     */
    public void setTcpNoDelay(boolean on) throws SocketException
    { socket.setTcpNoDelay(on); }

    /**
     * Answer the socket's TCP_NODELAY option.
     */
    public boolean getTcpNoDelay() throws SocketException
    { return socket.getTcpNoDelay(); }

    /**
     * Set the socket's SO_LINGER option.
     */
    public void setSoLinger(boolean on, int linger) throws SocketException
    { socket.setSoLinger(on, linger); }

    /**
     * Answer the socket's SO_LINGER option.
     */
    public int getSoLinger() throws SocketException
    { return socket.getSoLinger(); }

    /**
     * Set the socket's read timeout in milliseconds.
     */
    public void setSoTimeout(int timeout) throws SocketException
    { socket.setSoTimeout(timeout); }

    /**
     * Answer the socket's read timeout in milliseconds.
     */
    public int getSoTimeout() throws SocketException
    { return socket.getSoTimeout(); }

    /**
     * Answer a <CODE>ProxySocket</CODE> over this endpoint, so that its reads see any bytes
     * pushed back into the input stream.
     */
    public Socket getSocket()
    {
        return ProxySocket.getInstance(this);
    }

    /**
     * Answer the recorded proxy address, or null.
     */
    public InetAddress getProxyAddress()
    { return proxyAddr; }

    /**
     * Answer the recorded proxy port, or 0.
     */
    public int getProxyPort()
    { return proxyPort; }

    /**
     * Answer whether the connection is full duplex (true unless set otherwise).
     */
    public boolean isFullDuplex()
    { return fullDuplex; }
}
