package com.dormelio.net.direct;

import com.dormelio.net.ConnectionHandler;
import com.dormelio.net.ProxyEndpoint;

import java.util.LinkedList;

/**
	The <code>DirectConnectionHandler</code> is the universal {@link ConnectionHandler}
	named by the "Direct" protocol: it takes every connection as it is and hands it to
	the waiting <code>accept()</code> of the <code>EndpointListener</code>.
*/
public class DirectConnectionHandler implements ConnectionHandler
{
/*=============================================================================================*
 *   INTERFACE ConnectionHandler                                                               *
 *=============================================================================================*/

/*---------------------------------------------------------------------------------------------*
 *   isUniversal                                                                               *
 *---------------------------------------------------------------------------------------------*/

	@Override
	public boolean isUniversal()
	{
		return true;
	}

/*---------------------------------------------------------------------------------------------*
 *   check                                                                                     *
 *---------------------------------------------------------------------------------------------*/

	@Override
	public boolean check( ProxyEndpoint ep )
	{
		// No protocol to recognise: every connection is a direct one.
		return true;
	}

/*---------------------------------------------------------------------------------------------*
 *   accept                                                                                    *
 *---------------------------------------------------------------------------------------------*/

	@Override
	public void accept( ProxyEndpoint ep, LinkedList queue )
	{
		synchronized( queue )
		{
			queue.addLast( ep );
			queue.notifyAll();
		}
	}

}
