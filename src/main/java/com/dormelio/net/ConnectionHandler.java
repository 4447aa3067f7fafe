package com.dormelio.net;

import java.util.LinkedList;

/**
 * Recognises and takes up the connections of one protocol for an <CODE>EndpointListener</CODE>.
 * The handler for protocol <CODE>name</CODE> is the class
 * <CODE>com.dormelio.net.&lt;name&gt;.&lt;Name&gt;ConnectionHandler</CODE>.
 */
public interface ConnectionHandler
{
    /**
     * Answer whether this handler takes every connection, so that it must be tried last.
     *
     * @return Whether the handler is universal.
     */
    public boolean isUniversal();

    /**
     * Answer whether a newly accepted connection belongs to this handler's protocol.
     *
     * @param ep The accepted connection.
     * @return Whether this handler should take it.
     */
    public boolean check(ProxyEndpoint ep);

    /**
     * Take up a connection.  The resulting <CODE>Endpoint</CODE>, or an
     * <CODE>IOException</CODE>, goes at the end of the queue, under the queue's monitor, with a
     * <CODE>notifyAll()</CODE> to wake the listener's <CODE>accept()</CODE>.
     *
     * @param ep The accepted connection.
     * @param queue The listener's queue of results.
     */
    public void accept(ProxyEndpoint ep, LinkedList queue);
}
