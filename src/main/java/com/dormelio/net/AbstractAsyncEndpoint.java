package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
	<code>AbstractAsyncEndpoint</code> holds what the {@link AsyncEndpoint} drivers share:
	the connection state, the read timeout and the request plumbing.  A driver carries out
	each operation in its <code>actual...</code> methods, which the requests call.
*/

public abstract class AbstractAsyncEndpoint implements AsyncEndpoint
{
	/**
	 * 0 disconnected, 1 connecting, 2 finishing a connect, 3 connected, 4 closing.
	 */
	protected AtomicInteger					state = new AtomicInteger( 0 );
	/**
	 * The endpoint whose <code>actual...</code> methods carry out the requests; passed into
	 * every request.
	 */
	protected AbstractAsyncEndpoint			handler = this;
	private volatile int					timeout = 0;
	private InetAddress						calledAddr;
	private int								calledPort;

/*=============================================================================================*
 *   PUBLIC METHODS                                                                            *
 *=============================================================================================*/

/*---------------------------------------------------------------------------------------------*
 *   getTimeout                                                                                *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return the read timeout in milliseconds; 0 for none.
	*/
	@Override
	public int getTimeout()
	{
		return this.timeout;
	}

/*---------------------------------------------------------------------------------------------*
 *   setTimeout                                                                                *
 *---------------------------------------------------------------------------------------------*/

	/**
		Set the read timeout of later reads, then call {@link #setTimeoutHook}.

		@param ms the timeout in milliseconds; 0 for none.
	*/
	@Override
	public void setTimeout( int ms )
	{
		this.timeout = ms;
		setTimeoutHook();
	}

/*---------------------------------------------------------------------------------------------*
 *   beginRead                                                                                 *
 *---------------------------------------------------------------------------------------------*/

	/**
		Check off and len against buf, then begin the read with {@link #beginReadImpl}.
	*/
	@Override
	public int beginRead( byte[] buf, int off, int len, AsyncIOListener lst )
		throws IOException
	{
		rangeCheck( buf.length, off, len );
		return beginReadImpl( buf, off, len, lst );
	}

/*---------------------------------------------------------------------------------------------*
 *   beginClose                                                                                *
 *---------------------------------------------------------------------------------------------*/

	/**
		Close on the calling thread: <code>actualClose</code>, then the listener is told.
	*/
	@Override
	public void beginClose( AsyncIOListener lst )
	{
		AsyncIORequestImpl	req = AsyncIORequestImpl.getCloseReq( this, this.handler, lst );

		req.execute();
		req.dispose();
	}

/*---------------------------------------------------------------------------------------------*
 *   isSecure                                                                                  *
 *---------------------------------------------------------------------------------------------*/

	/**
		Return false: a plain endpoint is not secure.
	*/
	@Override
	public boolean isSecure()
	{
		return false;
	}

/*=============================================================================================*
 *   PROTECTED METHODS                                                                         *
 *=============================================================================================*/

/*---------------------------------------------------------------------------------------------*
 *   setTimeoutHook                                                                            *
 *---------------------------------------------------------------------------------------------*/

	/**
		Called after the timeout is stored; does nothing here.
	*/
	protected void setTimeoutHook()
	{
	}

/*---------------------------------------------------------------------------------------------*
 *   setCalled                                                                                 *
 *---------------------------------------------------------------------------------------------*/

	/**
		Record the address and port that a connect was asked for.
	*/
	protected void setCalled( InetAddress addr, int port )
	{
		this.calledAddr = addr;
		this.calledPort = port;
	}

/*---------------------------------------------------------------------------------------------*
 *   rangeCheck                                                                                *
 *---------------------------------------------------------------------------------------------*/

	/**
		Throw <code>IndexOutOfBoundsException</code> unless off and len lie within an array of
		the given length.
	*/
	protected void rangeCheck( int length, int off, int len )
	{
		// length - len cannot overflow once len is known not to be negative.
		if( off < 0 || len < 0 || off > length - len )
			throw new IndexOutOfBoundsException( "off " + off + ", len " + len + ", length " + length );
	}

/*---------------------------------------------------------------------------------------------*
 *   beginReadImpl                                                                             *
 *---------------------------------------------------------------------------------------------*/

	/**
		Begin a read whose range has been checked.
	*/
	protected abstract int beginReadImpl( byte[] buf, int off, int len, AsyncIOListener lst )
		throws IOException;

/*---------------------------------------------------------------------------------------------*
 *   actualConnect                                                                             *
 *---------------------------------------------------------------------------------------------*/

	/**
		Carry out a connect request.

		@return true when the connect has completed, false when it has not finished yet.
	*/
	protected abstract boolean actualConnect( AsyncIORequestImpl req, InetAddress addr, int port )
		throws IOException;

/*---------------------------------------------------------------------------------------------*
 *   actualRead                                                                                *
 *---------------------------------------------------------------------------------------------*/

	/**
		Carry out a read request.

		@return the number of bytes read, 0 when none are available yet, -1 at end of stream
				(or an <code>EOFException</code>).
	*/
	protected abstract int actualRead( AsyncIORequestImpl req, byte[] buf, int off, int len )
		throws IOException;

/*---------------------------------------------------------------------------------------------*
 *   actualWrite                                                                               *
 *---------------------------------------------------------------------------------------------*/

	/**
		Carry out (part of) a write request.

		@return the number of bytes written, 0 when none could be written yet.
	*/
	protected abstract int actualWrite( AsyncIORequestImpl req, byte[] buf, int off, int len )
		throws IOException;

/*---------------------------------------------------------------------------------------------*
 *   actualClose                                                                               *
 *---------------------------------------------------------------------------------------------*/

	/**
		Carry out a close request.

		@return true when the close has completed.
	*/
	protected abstract boolean actualClose( AsyncIORequestImpl req )
		throws IOException;
}
