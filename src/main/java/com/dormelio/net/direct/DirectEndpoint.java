/*
 * Opens plain TCP connections that skip any configured proxy. Each constructor hands ProxyEndpoint
 * a Socket built with Proxy.NO_PROXY and connects it at once; two constructors first bind a chosen
 * local address and port.
 */
package com.dormelio.net.direct;

import com.dormelio.net.ProxyEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;

/**
	Wraps java.net.Socket, extending ProxyEndpoint.
*/
public class DirectEndpoint extends ProxyEndpoint
{
	public DirectEndpoint( String host, int port )
		throws UnknownHostException, IOException
	{
		// Proxy.NO_PROXY makes the socket connect directly even when system SOCKS proxy settings
		// are present.
		super( new Socket( Proxy.NO_PROXY ) );

		// connect with no timeout blocks until it succeeds or fails. An unresolvable host name
		// makes it throw UnknownHostException.
		getRealSocket().connect(
			new InetSocketAddress( host, port ) );
	}

	public DirectEndpoint( InetAddress address, int port )
		throws IOException
	{
		super( new Socket( Proxy.NO_PROXY ) );

		getRealSocket().connect(
			new InetSocketAddress( address, port ) );
	}

	public DirectEndpoint( String host, int port, InetAddress localAddr, int localPort )
		throws IOException
	{
		super( new Socket( Proxy.NO_PROXY ) );

		// bind must precede connect. A localPort of 0 lets the system pick a port, and a null
		// localAddr means the wildcard address.
		getRealSocket().bind(
			new InetSocketAddress( localAddr, localPort ) );

		getRealSocket().connect(
			new InetSocketAddress( host, port ) );
	}

	public DirectEndpoint( InetAddress address, int port, InetAddress localAddr, int localPort )
		throws IOException
	{
		super( new Socket( Proxy.NO_PROXY ) );

		getRealSocket().bind(
			new InetSocketAddress( localAddr, localPort ) );

		getRealSocket().connect(
			new InetSocketAddress( address, port ) );
	}
}
