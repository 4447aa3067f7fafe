/*
 * Ends a chain of connection handlers: process hands each endpoint straight to the listener's
 * asyncAccept. The handler reports itself as universal, and it refuses any attempt to chain
 * another handler after it.
 */
package com.dormelio.net.direct;

import com.dormelio.net.AsyncConnectionHandler;
import com.dormelio.net.AsyncConnectionListener;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.util.log.LogSupport;

/**
	The <code>DirectAsyncConnectionHandler</code> is an {@link
	AsyncConnectionHandler} which passes the endpoint directly to the listener.
	It cannot itself wrap another <code>AsyncConnectionHandler</code>.
*/
public class DirectAsyncConnectionHandler implements AsyncConnectionHandler
{
/*=============================================================================================*
 *   INTERFACE AsyncConnectionHandler                                                          *
 *=============================================================================================*/

/*---------------------------------------------------------------------------------------------*
 *   setNext                                                                                   *
 *---------------------------------------------------------------------------------------------*/

	@Override
	public void setNext( AsyncConnectionHandler next )
	{
		// Always throws, because this handler passes every endpoint to the listener itself, so a
		// next handler would never be reached.
		throw new IllegalStateException( "setNext on a universal AsyncConnectionHandler" );
	}

/*---------------------------------------------------------------------------------------------*
 *   isUniversal                                                                               *
 *---------------------------------------------------------------------------------------------*/

	@Override
	public boolean isUniversal()
	{
		// Constant true, matching the refusal in setNext.
		return true;
	}

/*---------------------------------------------------------------------------------------------*
 *   process                                                                                   *
 *---------------------------------------------------------------------------------------------*/

	@Override
	public void process( AsyncEndpoint aep, AsyncConnectionListener lst )
	{
		try
		{
			// Any Throwable from the listener, errors included, is logged and not rethrown, so it
			// never reaches the caller of process.
			lst.asyncAccept( aep );
		}
		catch( Throwable t )
		{
			LogSupport.exception( this, "accept", t, true );
		}
	}

}
