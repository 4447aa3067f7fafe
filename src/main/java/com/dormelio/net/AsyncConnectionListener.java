package com.dormelio.net;

/**
 * The listener that receives the connections an {@link AsyncServerEndpoint} accepts, once
 * its {@link AsyncConnectionHandler} chain has passed them on.
 */
public interface AsyncConnectionListener
{
    /**
     * A connection was accepted.
     *
     * @param ep The accepted, connected endpoint.
     */
    public void asyncAccept(AsyncEndpoint ep);
}
