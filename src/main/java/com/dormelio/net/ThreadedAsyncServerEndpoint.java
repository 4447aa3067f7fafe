package com.dormelio.net;

import com.dormelio.util.CircularWorkQueue;
import com.dormelio.util.WorkerPool;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
	<code>ThreadedAsyncServerEndpoint</code> is an implementation of {@link AsyncServerEndpoint} 
	which wraps an <code>EndpointListener</code>.
*/
public class ThreadedAsyncServerEndpoint extends AsyncServerEndpoint
{
	/**
	 * Delivers an accept error to the listener on a pool thread; a listener exception is logged
	 * instead of escaping into the worker.
	 */
	class ExRun implements Runnable
	{
		IOException iox;

		public ExRun( IOException x )
		{
			this.iox = x;
		}

		@Override
		public void run()
		{
			try
			{
				listener.asyncException( ThreadedAsyncServerEndpoint.this, iox );
			}
			catch( Throwable t )
			{
				LogSupport.exception( this, "run", t, true );
			}
		}
	}

	/**
	 * Hands a newly accepted endpoint to the listener on a pool thread, logging any listener
	 * exception.
	 */
	class AcceptRun implements Runnable
	{
		AsyncEndpoint aep;

		public AcceptRun( AsyncEndpoint ep )
		{
			this.aep = ep;
		}

		@Override
		public void run()
		{
			try
			{
				listener.asyncAccept( aep );
			}
			catch( Throwable t )
			{
				LogSupport.exception( this, "run", t, true );
			}
		}
	}

	private EndpointListener lst;
	private Thread thread;
	private volatile boolean isOpen = true;
	/**
	 * The queue and the 8-worker pool are static, so listener callbacks from every server endpoint
	 * share these threads.
	 */
	private static CircularWorkQueue queue = new CircularWorkQueue(512);
	private static WorkerPool pool = new WorkerPool( "ThreadedAsyncEndpointWorker", queue, 8 );

	@Override
	public void parseProtocols( String protocols )
		throws IOException
	{
		this.lst = new EndpointListener( protocols, this.port, this.backlog, this.bindAddr );
		this.port = this.lst.getLocalPort();
		// Accepting runs on its own thread until beginClose().
		thread = new Thread( runnable, "ThreadedAsyncServerEndpoint listener" );
		thread.start();
	}

	@Override
	public void beginClose()
	{
		// Clearing isOpen first ensures the woken thread sees the closed flag and leaves its loop.
		// Closing the listener wakes a blocked accept; the interrupt wakes a parked thread.
		isOpen = false;
		lst.closeForce();
		thread.interrupt();
	}

	private Runnable closer = new Runnable()
							{
								@Override
								public void run()
								{
									 try
									 {
									 	listener.asyncClose( ThreadedAsyncServerEndpoint.this );
									 }
									 catch( Throwable t )
									 {
										LogSupport.exception( this, "run", t, true );
									 }
								}
							};

	private Runnable runnable = new Runnable()
								{
									@Override
									public void run()
									{
										doListen();
									}
								};

	public void doListen()
	{
		while( this.isOpen )
		{
			Endpoint ep = null;

			try
			{
				try
				{
					ep = this.lst.accept();
				}
				catch( InterruptedIOException ix )
				{
					// An interrupted or timed-out accept retries; the loop condition decides
					// whether to stop.
					continue;
				}
				catch( IOException t )
				{
					// After beginClose the failure comes from closing the listener: not reported.
					if( !isOpen )
						continue;
					queue.execute( new ExRun( t ) );

					// Park until beginClose() clears isOpen and interrupts this thread.
					while( isOpen )
					{
						synchronized( this )
						{
							try
							{
								wait();
							}
							catch( InterruptedException ix )
							{
							}
						}
					}
					continue;
				}

				// Each accepted connection starts already connected.
				AsyncEndpoint aep = new ThreadedAsyncEndpoint( ep );

				queue.execute( new AcceptRun( aep ) );
			}
			catch( Throwable t )
			{
				// A connection that could not be handed on is logged and closed.
				LogSupport.exception( this, "doListen", t, true );
				if( ep != null )
					ep.closeForce();
			}
		}

		// asyncClose is queued only after the accept loop ends.
		queue.execute( closer );
	}

}
