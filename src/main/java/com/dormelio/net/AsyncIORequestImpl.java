package com.dormelio.net;

import com.dormelio.util.log.LogSupport;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

/**
	<code>AsyncIORequestImpl</code> is one operation begun on an {@link AbstractAsyncEndpoint}:
	a connect, read, write or close.  Its handler carries the operation out, and the
	listener is told once of its completion or failure.
*/

public class AsyncIORequestImpl
{
	/**
	 * The operations, also the op that <code>addHistory</code> logs.
	 */
	public static final int			CONNECT = 1;
	public static final int			CLOSE = 2;
	public static final int			READ = 3;
	public static final int			WRITE = 4;

	private int						op;
	private AbstractAsyncEndpoint	ep;
	private AbstractAsyncEndpoint	handler;
	private AsyncIOListener			lst;
	private InetAddress				addr;
	private String					host;
	private int						port;
	private byte[]					buf;
	private int						off;
	private int						len;
	/**
	 * Bytes read, or bytes written so far.
	 */
	private int						count = 0;
	/**
	 * Absolute read deadline (System.currentTimeMillis() scale); 0 for none.
	 */
	private long					timeout = 0L;
	/**
	 * Set by the first fail or dispatch, so the listener hears of the request once.
	 */
	private AtomicBoolean			told = new AtomicBoolean( false );

/*=============================================================================================*
 *   CONSTRUCTORS                                                                              *
 *=============================================================================================*/

	private AsyncIORequestImpl( int op, AbstractAsyncEndpoint ep, AbstractAsyncEndpoint handler,
								AsyncIOListener lst )
	{
		this.op = op;
		this.ep = ep;
		this.handler = handler;
		this.lst = lst;
	}

/*=============================================================================================*
 *   FACTORIES                                                                                 *
 *=============================================================================================*/

/*---------------------------------------------------------------------------------------------*
 *   getConnectReq                                                                             *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return a request to connect ep to addr and port.
	*/
	public static AsyncIORequestImpl getConnectReq( AbstractAsyncEndpoint ep, InetAddress addr, int port,
													AbstractAsyncEndpoint handler, AsyncIOListener lst )
	{
		AsyncIORequestImpl	req = new AsyncIORequestImpl( CONNECT, ep, handler, lst );

		req.addr = addr;
		req.port = port;
		return req;
	}

	/**
		Return a request to connect ep to host and port; the host is resolved when the
		request is executed.
	*/
	public static AsyncIORequestImpl getConnectReq( AbstractAsyncEndpoint ep, String host, int port,
													AbstractAsyncEndpoint handler, AsyncIOListener lst )
	{
		AsyncIORequestImpl	req = new AsyncIORequestImpl( CONNECT, ep, handler, lst );

		req.host = host;
		req.port = port;
		return req;
	}

/*---------------------------------------------------------------------------------------------*
 *   getWriteReq                                                                               *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return a request to write len bytes of buf from off.
	*/
	public static AsyncIORequestImpl getWriteReq( AbstractAsyncEndpoint ep, byte[] buf, int off, int len,
												  AbstractAsyncEndpoint handler, AsyncIOListener lst )
	{
		AsyncIORequestImpl	req = new AsyncIORequestImpl( WRITE, ep, handler, lst );

		req.buf = buf;
		req.off = off;
		req.len = len;
		return req;
	}

/*---------------------------------------------------------------------------------------------*
 *   getReadReq                                                                                *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return a request to read up to len bytes into buf at off.

		@param timeout the read timeout in milliseconds from now; 0 or less for none.
	*/
	public static AsyncIORequestImpl getReadReq( AbstractAsyncEndpoint ep, byte[] buf, int off, int len,
												 int timeout, AbstractAsyncEndpoint handler,
												 AsyncIOListener lst )
	{
		AsyncIORequestImpl	req = new AsyncIORequestImpl( READ, ep, handler, lst );

		req.buf = buf;
		req.off = off;
		req.len = len;
		// Kept as an absolute deadline, so the time spent queued counts against it.
		req.timeout = ( timeout > 0 ) ? System.currentTimeMillis() + timeout : 0L;
		return req;
	}

/*---------------------------------------------------------------------------------------------*
 *   getCloseReq                                                                               *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return a request to close ep.
	*/
	public static AsyncIORequestImpl getCloseReq( AbstractAsyncEndpoint ep, AbstractAsyncEndpoint handler,
												  AsyncIOListener lst )
	{
		return new AsyncIORequestImpl( CLOSE, ep, handler, lst );
	}

/*=============================================================================================*
 *   PUBLIC METHODS                                                                            *
 *=============================================================================================*/

/*---------------------------------------------------------------------------------------------*
 *   execute                                                                                   *
 *---------------------------------------------------------------------------------------------*/

	/**
		Carry out the operation through the handler.

		@return false when the operation could not finish yet (the request stays queued);
				true when the listener has been told of its completion or failure.
	*/
	public boolean execute()
	{
		try
		{
			switch( this.op )
			{
			case CONNECT:
				if( this.addr == null )
					this.addr = InetAddress.getByName( this.host );
				if( !this.handler.actualConnect( this, this.addr, this.port ) )
					return false;
				break;

			case READ:
				int		n = this.handler.actualRead( this, this.buf, this.off, this.len );

				// The threaded driver answers -1 at end of stream where the NIO driver throws
				// EOFException; both reach the listener as EOFException.
				if( n < 0 )
				{
					fail( new EOFException() );
					return true;
				}
				if( n == 0 )
					return false;
				this.count = n;
				break;

			case WRITE:
				int		w = this.handler.actualWrite( this, this.buf, this.off, this.len );

				this.off += w;
				this.len -= w;
				this.count += w;
				// A queued write is reported only once all of it is written.
				if( this.len > 0 )
					return false;
				break;

			case CLOSE:
				this.handler.actualClose( this );
				break;
			}
		}
		catch( IOException iox )
		{
			fail( iox );
			return true;
		}

		dispatch();
		return true;
	}

/*---------------------------------------------------------------------------------------------*
 *   fail                                                                                      *
 *---------------------------------------------------------------------------------------------*/

	/**
		Tell the listener that the operation failed.
	*/
	public void fail( IOException iox )
	{
		AsyncIOListener	l = this.lst;

		if( l == null || !this.told.compareAndSet( false, true ) )
			return;

		try
		{
			l.asyncException( this.ep, iox );
		}
		catch( Throwable t )
		{
			LogSupport.exception( this, "fail", t, true );
		}
	}

/*---------------------------------------------------------------------------------------------*
 *   dispatch                                                                                  *
 *---------------------------------------------------------------------------------------------*/

	/**
		Tell the listener that the operation completed.
	*/
	public void dispatch()
	{
		AsyncIOListener	l = this.lst;

		if( l == null || !this.told.compareAndSet( false, true ) )
			return;

		try
		{
			switch( this.op )
			{
			case CONNECT:
				l.asyncConnect( this.ep );
				break;

			case READ:
				l.asyncRead( this.ep, this.buf, this.off, this.count );
				break;

			case WRITE:
				l.asyncWrite( this.ep, this.count );
				break;

			case CLOSE:
				l.asyncClose( this.ep );
				break;
			}
		}
		catch( Throwable t )
		{
			LogSupport.exception( this, "dispatch", t, true );
		}
	}

/*---------------------------------------------------------------------------------------------*
 *   getTimeout                                                                                *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return the absolute read deadline (System.currentTimeMillis() scale); 0 for none.
	*/
	public long getTimeout()
	{
		return this.timeout;
	}

/*---------------------------------------------------------------------------------------------*
 *   dispose                                                                                   *
 *---------------------------------------------------------------------------------------------*/

	/**
		Drop the references the request holds; it is not used again.
	*/
	public void dispose()
	{
		this.ep = null;
		this.handler = null;
		this.lst = null;
		this.addr = null;
		this.host = null;
		this.buf = null;
	}

/*---------------------------------------------------------------------------------------------*
 *   addHistory                                                                                *
 *---------------------------------------------------------------------------------------------*/

	/**
		Log a step of the request when the <code>net.async</code> debug flag is on.
	*/
	public void addHistory( int op, int status, int off, int len, int n )
	{
		if( NetDebug.ASYNC.show() )
			LogSupport.message( this, "addHistory", "[" + System.identityHashCode( this ) + "] op=" + op +
								" status=" + status + " off=" + off + " len=" + len + " n=" + n );
	}
}
