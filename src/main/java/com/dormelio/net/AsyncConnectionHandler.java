package com.dormelio.net;

/**
 * One link of the chain that an accepted {@link AsyncEndpoint} passes through before it reaches
 * the {@link AsyncConnectionListener}.  The handler for protocol <CODE>name</CODE> is the class
 * <CODE>com.dormelio.net.&lt;name&gt;.&lt;Name&gt;AsyncConnectionHandler</CODE>.
 */
public interface AsyncConnectionHandler
{
    /**
     * Set the handler that this one passes endpoints on to.
     *
     * @param next The next handler of the chain.
     */
    public void setNext(AsyncConnectionHandler next);

    /**
     * Answer whether this handler takes every endpoint (and so must end the chain).
     *
     * @return Whether the handler is universal.
     */
    public boolean isUniversal();

    /**
     * Handle an accepted endpoint.
     *
     * @param aep The accepted endpoint.
     * @param lst The listener that finally receives it.
     */
    public void process(AsyncEndpoint aep, AsyncConnectionListener lst);
}
