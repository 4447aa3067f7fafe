/*
 * Gives a blocking stream endpoint an asynchronous interface. Read and write calls build
 * AsyncIORequestImpl objects and post them to one of two MTPriorityQueue instances that share a
 * single QueueProcessor. Connect, tunnel and refused close requests are completed directly on the
 * caller's thread. The protected actual* methods do the blocking work on the wrapped endpoint's
 * streams. An atomic state shared by every method gates each step: 0 is disconnected, 1 while a
 * connect or tunnel is under way, 3 connected and 4 once a close has begun. Only a return to 0,
 * made last in actualClose or on a failed connect, allows a new connect.
 */
package com.dormelio.net;

import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessor;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;

/**
	<code>ThreadedAsyncEndpoint</code> is an implementation of {@link AsyncEndpoint} 
	that is based on the {@link MTPriorityQueue}.
*/

public class ThreadedAsyncEndpoint extends AbstractAsyncEndpoint
{
	/*-----------------------------------------------------------------------------------------*
	 *   QueueProcessor                                                                        *
	 *-----------------------------------------------------------------------------------------*/

	class QueueProcessor implements QueuedProcessor
	{
		/**
		 * Every queued item from either queue comes through here.
		 */
		@Override
		public void process( Object item, Object ctx )
		{
			try
			{
				execute( (AsyncIORequestImpl)item );
			}
			catch( ClassCastException ccx )
			{
				// A cast failure means the item is not a request. If it is an Endpoint it is
				// force-closed instead of executed; any other item is dropped without effect.
				if( item instanceof Endpoint )
				{
					((Endpoint)item).closeForce();
				}
			}
		}

		/**
		 * Releases a request through dispose() without executing it.
		 */
		@Override
		public void discard( Object item )
		{
			((AsyncIORequestImpl)item).dispose();
		}

		@Override
		public void idle()
		{
		}

		void execute( AsyncIORequestImpl req )
		{
			req.execute();
		}
	}

	/**
	 * One processor instance serves both queues, so read and write items follow the same code
	 * path.
	 */
	QueueProcessor					processor = new QueueProcessor();
	/**
	 * The wrapped blocking endpoint. It is replaced on connect or tunnel and set to null after a
	 * failed connect or a close.
	 */
	Endpoint						ep;
	/**
	 * istr and ostr are always taken from the current ep and must be replaced together with it.
	 */
	InputStream						istr;
	OutputStream					ostr;
	/**
	 * Separate output and input queues keep write requests and read requests in independent
	 * orders.
	 */
	MTPriorityQueue					outputQueue = new MTPriorityQueue( "AsyncIO Output", processor );
	MTPriorityQueue					inputQueue = new MTPriorityQueue( "AsyncIO Input", processor );
	boolean							secure = false;

/*=============================================================================================*
 *   CONSTRUCTORS                                                                              *
 *=============================================================================================*/

/*---------------------------------------------------------------------------------------------*
 *   ThreadedAsyncEndpoint                                                                     *
 *---------------------------------------------------------------------------------------------*/

	/**
		Create a new instance.  This constructor is unpublished and can only
		be invoked from other classes in this package.
	*/

	ThreadedAsyncEndpoint()
	{
	}

	/**
		Create a new instance.  This constructor is unpublished and can only
	 	be invoked from other classes in this package.
	 
		@param	ep the underlying {@link Endpoint}
	*/

	ThreadedAsyncEndpoint( Endpoint ep )
		throws IOException
	{
		// The endpoint passed in is already connected, so its streams are taken now and state goes
		// straight to 3. Reads and writes can start without any connect call.
		this.ep = ep;
		this.istr = ep.getInputStream();
		this.ostr = ep.getOutputStream();
		this.state.set( 3 );
	}

/*=============================================================================================*
 *   PUBLIC METHODS                                                                            *
 *=============================================================================================*/

/*---------------------------------------------------------------------------------------------*
 *   getInetAddress                                                                            *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return the remote address of this <code>ThreadedAsyncEndpoint</code>.
	*/
	@Override
	public InetAddress getInetAddress()
	{
		return this.ep.getInetAddress();
	}

/*---------------------------------------------------------------------------------------------*
 *   getPort                                                                                   *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return the remote port of this <code>ThreadedAsyncEndpoint</code>.
	*/
	@Override
	public int getPort()
	{
		return this.ep.getPort();
	}

/*---------------------------------------------------------------------------------------------*
 *   getLocalAddress                                                                           *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return the local address of this <code>ThreadedAsyncEndpoint</code>.
	*/
	@Override
	public InetAddress getLocalAddress()
	{
		return this.ep.getLocalAddress();
	}

/*---------------------------------------------------------------------------------------------*
 *   getLocalPort                                                                              *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return the local port of this <code>ThreadedAsyncEndpoint</code>.
	*/
	@Override
	public int getLocalPort()
	{
		return this.ep.getLocalPort();
	}

/*---------------------------------------------------------------------------------------------*
 *   getLinger                                                                                 *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return the linger value of this <code>ThreadedAsyncEndpoint</code>.
	*/
	@Override
	public int getLinger()
		throws SocketException
	{
		return this.ep.getSoLinger();
	}

/*---------------------------------------------------------------------------------------------*
 *   setLinger                                                                                 *
 *---------------------------------------------------------------------------------------------*/

	/**
		Set the linger value of this <code>ThreadedAsyncEndpoint</code>.
	 
		@param linger the new linger value.
	*/
	@Override
	public void setLinger( int linger )
		throws SocketException
	{
		// A positive linger enables SO_LINGER with that value; zero or a negative value disables
		// it. E.g. setLinger(5) calls setSoLinger(true, 5), while setLinger(0) calls
		// setSoLinger(false, 0).
		this.ep.setSoLinger( linger > 0, linger );
	}

/*---------------------------------------------------------------------------------------------*
 *   getTcpNoDelay                                                                             *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return the value of tcpNoDelay.
	*/
	public boolean getTcpNoDelay()
		throws SocketException
	{
		return this.ep.getTcpNoDelay();
	}

/*---------------------------------------------------------------------------------------------*
 *   setTcpNoDelay                                                                             *
 *---------------------------------------------------------------------------------------------*/

	/**
	 	Set the TCP_NODELAY value of this <code>ThreadedAsyncEndpoint</code>.
	
		@param on the new tcpNodelay value.
	*/
	public void setTcpNoDelay( boolean on )
		throws SocketException
	{
		this.ep.setTcpNoDelay( on );
	}

/*---------------------------------------------------------------------------------------------*
 *   setTimeoutHook                                                                            *
 *---------------------------------------------------------------------------------------------*/

	/**
		Called after the approriate instance variable is updated. This method 
		pushes the timeout out to the <code>Endpoint</code>'s
		soTimeout value.
	*/
	@Override
	protected void setTimeoutHook()
	{
		// Before a connect or after a close there is no endpoint to update. The stored timeout
		// still reaches later reads through getTimeout().
		if( this.ep == null )
			return;

		try
		{
			this.ep.setSoTimeout( getTimeout() );
		}
		catch( Throwable t )
		{
			// Failures are logged and not rethrown, since this hook declares no exceptions.
			LogSupport.exception( this, "setTimeoutHook", t, true );
		}
	}

/*---------------------------------------------------------------------------------------------*
 *   isSecure                                                                                  *
 *---------------------------------------------------------------------------------------------*/

	@Override
	public boolean isSecure()
	{
		return this.secure;
	}

/*---------------------------------------------------------------------------------------------*
 *   beginConnect                                                                              *
 *---------------------------------------------------------------------------------------------*/

	@Override
	public void beginConnect( InetAddress addr, int port, AsyncIOListener lst )
	{
		// The target is recorded before the state check, so it is set even when the connect is
		// refused.
		setCalled( addr, port );
		AsyncIORequestImpl	req = AsyncIORequestImpl.getConnectReq( this, addr, port, this.handler, lst );

		// The compare-and-set from 0 to 1 lets only one of several concurrent callers proceed, and
		// only from the disconnected state. The connect request is executed directly here rather
		// than queued.
		if( !this.state.compareAndSet( 0, 1 ) )
			req.fail( new ConnectException( "AsyncEndpoint is not disconnected" ) );
		else
			req.execute();

		// Disposed on both paths, after fail or execute has returned.
		req.dispose();
	}

/*---------------------------------------------------------------------------------------------*
 *   beginTunnel                                                                               *
 *---------------------------------------------------------------------------------------------*/

	void beginTunnel( String host, int port, String proxy, int proxyPort, 
						String method, String options, AsyncIOListener lst )
	{
		// Uses the same state guard as beginConnect. The connection is opened here through
		// EndpointCaller.tunnel rather than through actualConnect, and setCalled is not invoked.
		AsyncIORequestImpl	req = AsyncIORequestImpl.getConnectReq( this, host, port, this.handler, lst );

		if( !this.state.compareAndSet( 0, 1 ) )
			req.fail( new ConnectException( "AsyncEndpoint is not disconnected" ) );
		else
		{
			try
			{
				// The tunnelled endpoint replaces ep; its streams and state 3 are set before the
				// request is dispatched.
				this.ep = EndpointCaller.tunnel( host, port, proxy, proxyPort, method, options );
				this.istr = this.ep.getInputStream();
				this.ostr = this.ep.getOutputStream();
				this.state.set( 3 );
				req.dispatch();
			}
			catch( IOException iox )
			{
				// Back to disconnected, so a later connect or tunnel may proceed.
				this.state.set( 0 );
				req.fail( iox );
			}
		}

		req.dispose();
	}

/*---------------------------------------------------------------------------------------------*
 *   beginWrite                                                                                *
 *---------------------------------------------------------------------------------------------*/

	@Override
	public int beginWrite( byte[] buf, int off, int len, AsyncIOListener lst )
		throws IOException
	{
		// Writes are refused in every state except 3, including 4 while a close is in progress.
		if( this.state.get() != 3 )
			throw new ConnectException( "AsyncEndpoint is not connected" );

		AsyncIORequestImpl	req = AsyncIORequestImpl.getWriteReq( this, buf, off, len, this.handler, lst );
		// The request is queued and not awaited; its outcome reaches lst through the request.
		this.outputQueue.process( req );

		// Always 0, because no byte count is known when the request is only queued.
		return 0;
	}

/*---------------------------------------------------------------------------------------------*
 *   beginRead                                                                                 *
 *---------------------------------------------------------------------------------------------*/

	@Override
	protected int beginReadImpl( byte[] buf, int off, int len, AsyncIOListener lst )
		throws IOException
	{
		// Same guard as beginWrite: reads start only in state 3.
		if( this.state.get() != 3 )
			throw new ConnectException( "AsyncEndpoint is not connected" );

		// The request captures getTimeout() at the time it is queued. actualRead then compares
		// req.getTimeout() with System.currentTimeMillis() as a deadline.
		AsyncIORequestImpl	req = AsyncIORequestImpl.getReadReq( this, buf, off, len,
																getTimeout(), this.handler, lst );
		this.inputQueue.process( req );

		return 0;
	}

/*---------------------------------------------------------------------------------------------*
 *   beginClose                                                                                *
 *---------------------------------------------------------------------------------------------*/

	@Override
	public void beginClose( AsyncIOListener lst )
	{
		// Only a connected endpoint moves to 4 and goes on to the superclass close. In any other
		// state a fresh close request is failed at once and released.
		if( this.state.compareAndSet( 3, 4 ) )
			super.beginClose( lst );
		else
		{
			AsyncIORequestImpl	req = AsyncIORequestImpl.getCloseReq( this, this.handler, lst );
			req.fail( new ConnectException( "AsyncEndpoint is not connected" ) );
			req.dispose();
		}
	}

/*=============================================================================================*
 *   PROTECTED METHODS                                                                         *
 *=============================================================================================*/

/*---------------------------------------------------------------------------------------------*
 *   actualWrite                                                                               *
 *---------------------------------------------------------------------------------------------*/

	@Override
	protected int actualWrite( AsyncIORequestImpl req, byte[] buf, int off, int len )
		throws IOException
	{
		// OutputStream.write returns only after taking all len bytes, so len is reported as the
		// count written.
		this.ostr.write( buf, off, len );

		return len;
	}

/*---------------------------------------------------------------------------------------------*
 *   actualRead                                                                                *
 *---------------------------------------------------------------------------------------------*/

	@Override
	protected int actualRead( AsyncIORequestImpl req, byte[] buf, int off, int len )
		throws IOException
	{
		// A deadline of 0 or less leaves timeout at 0, which is an unbounded wait. E.g. a deadline
		// 1500 ms ahead gives a timeout of 1500, while one 20 ms past gives -20, which is raised
		// to 1.
		long	deadline = req.getTimeout();
		int		timeout = 0;

		if( deadline > 0L )
		{
			timeout = (int)( deadline - System.currentTimeMillis() );

			// A deadline that has been reached becomes 1 ms, so the read times out almost at
			// once. Leaving it at 0 would mean an unbounded wait.
			if( timeout <= 0 )
				timeout = 1;
		}
		// Set before every read, because setTimeoutHook or an earlier read may have left a
		// different value.
		this.ep.setSoTimeout( timeout );

		// Returns the stream's own count, which is -1 at end of stream under the InputStream
		// contract.
		return this.istr.read( buf, off, len );
	}

/*---------------------------------------------------------------------------------------------*
 *   actualConnect                                                                             *
 *---------------------------------------------------------------------------------------------*/

	@Override
	protected boolean actualConnect( AsyncIORequestImpl req, InetAddress addr, int port )
		throws IOException
	{
		// On success the new endpoint and its streams replace the old ones, and state becomes 3
		// before true is returned.
		try
		{
			this.ep = EndpointCaller.direct( addr, port );

			this.istr = this.ep.getInputStream();
			this.ostr = this.ep.getOutputStream();
			this.state.set( 3 );
			return true;
		}
		catch( IOException iox )
		{
			// On failure all three references are cleared and state returns to 0, so a later
			// beginConnect can try again. The exception is rethrown to the request.
			this.ep = null;
			this.istr = null;
			this.ostr = null;
			this.state.set( 0 );
			throw iox;
		}
	}

/*---------------------------------------------------------------------------------------------*
 *   actualClose                                                                               *
 *---------------------------------------------------------------------------------------------*/

	@Override
	protected boolean actualClose( AsyncIORequestImpl req )
		throws IOException
	{
		// The endpoint is force-closed before its references are dropped.
		this.ep.closeForce();

		this.ep = null;
		this.istr = null;
		this.ostr = null;
		// Both queues are disabled before they are stopped; the output queue is stopped with true
		// and the input queue with false.
		this.outputQueue.setEnabled( false );
		this.inputQueue.setEnabled( false );
		this.outputQueue.process( this.ep );
		this.outputQueue.stop( true );
		this.inputQueue.stop( false );
		// State returns to 0 only after both queues are stopped, so a new connect cannot claim
		// state 1 while they are still shutting down.
		this.state.set( 0 );
		return true;
	}
}
