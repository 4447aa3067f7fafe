package com.dormelio.net;

import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;

/**
 * A class used to wrap an Endpoint connection so that it can be used in
 * contexts where an underlying Socket is required.  The base Socket object
 * is created without a socket implementation, and the stream, state and
 * option methods are overridden to delegate to the real Endpoint.
 */

public class ProxySocket extends Socket
{		
	/**
	 * All stream, state and option calls that are overridden here go to this Endpoint.
	 */
	private Endpoint actual = null;
	
//------------------------------------------------------------------------------------------------
//
//  Public interface
//
//------------------------------------------------------------------------------------------------

	/**
	 * Construct a ProxySocket using the supplied Endpoint as the physical 
	 * connection.  The Endpoint must be fully connected when the ProxySocket
	 * is created, as bind() and connect() methods are not supported.
	 * 
	 * @param ep	The Endpoint that will actually do the physical IO.
	 */
	private ProxySocket(Endpoint ep) throws SocketException
	{
		// A null implementation creates no system socket. Only the methods overridden here reach
		// the Endpoint.
		super((SocketImpl) null);

		// The Endpoint must already be connected, since bind() and connect() are not supported.
		actual = ep;
	}
	

	/**
	 * Get an instance of ProxySocket, avoiding the need to catch the
	 * IOException arising from the constructor. If an error occurs, an
	 * exception is logged and null is returned.
	 * 
	 * @param ep	The Endpoint to wrap.
	 */
	public static Socket getInstance(Endpoint ep)
	{
		// Failure is logged and null is returned, so callers must check for null.
		try { return new ProxySocket(ep); }
		catch (IOException ex)  { LogSupport.exception(ProxySocket.class, "getInstance", ex, true);  return null; }
	}
	
	
//------------------------------------------------------------------------------------------------
//
//  Standard API method overrides
//
//------------------------------------------------------------------------------------------------

	/**
	 * Closes the ProxySocket by closing the wrapped Endpoint.
	 */
    public void close() throws IOException
    { actual.close(); }


    /**
     * Returns whether or not a ProxySocket has been closed
     */
    public boolean isClosed()
    { return actual.isClosed(); }


    /**
     * Returns the connection state of the ProxySocket.
     */
    public boolean isConnected()
    { return actual.isConnected(); }


    /**
     * Gets the remote IP address to which this ProxySocket is connected.
     */
    public InetAddress getInetAddress()
    { return actual.getInetAddress(); }


    /**
     * Returns the remote port to which this ProxySocket is connected.
     */
    public int getPort()
    { return actual.getPort(); }


    /**
     * Gets the local address to which the ProxySocket is bound.
     */
    public InetAddress getLocalAddress()
    { return actual.getLocalAddress(); }


    /**
     * Returns the local port to which this ProxySocket is bound.
     */
    public int getLocalPort()
    { return actual.getLocalPort(); }


	/**
	 * Returns an input stream for this ProxySocket.
	 * 
	 * @return	InputStream	An input stream for reading bytes from this ProxySocket
	 */
	public InputStream getInputStream() throws IOException
	{ return actual.getInputStream(); }


    /**
     * Returns an output stream for this ProxySocket.
     */
    public OutputStream getOutputStream() throws IOException
    { return actual.getOutputStream(); }


    /**
     * Sets whether the nagle (TCP nodelay) switch on a ProxySocket.
     */
    public void setTcpNoDelay(boolean on) throws SocketException
    { actual.setTcpNoDelay(on); }


    /**
     * Answer whether the nagle (TCP nodelay) switch is on this
     * ProxySocket.
     */
    public boolean getTcpNoDelay() throws SocketException
    { return actual.getTcpNoDelay(); }


    /**
     * Sets the linger flag on this ProxySocket.
     */
    public void setSoLinger(boolean on, int tm) throws SocketException
    { actual.setSoLinger(on, tm); }


    /**
     * Gets the linger flag of a ProxySocket.
     */
    public int getSoLinger() throws SocketException
    { return actual.getSoLinger(); }


    /**
     * Set a timeout on how long data reads can block.
     */
    public void setSoTimeout(int tm) throws SocketException
    { actual.setSoTimeout(tm); }


    /**
     * Retrieve the read timeout on the ProxySocket.
     */
    public int getSoTimeout() throws SocketException
    { return actual.getSoTimeout(); }
}
