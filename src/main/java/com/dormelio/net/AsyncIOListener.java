package com.dormelio.net;

import java.io.IOException;

/**
 * The caller's listener for the operations begun on an {@link AsyncEndpoint}.  Each completed
 * operation is reported by one call; end of stream reaches <CODE>asyncException</CODE> as an
 * <CODE>EOFException</CODE> whichever driver runs the endpoint.
 */
public interface AsyncIOListener
{
    /**
     * The connect begun by <CODE>beginConnect</CODE> has completed.
     *
     * @param ep The endpoint that is now connected.
     */
    public void asyncConnect(AsyncEndpoint ep);

    /**
     * A read begun by <CODE>beginRead</CODE> has completed.
     *
     * @param ep The endpoint that was read.
     * @param buf The buffer passed to <CODE>beginRead</CODE>.
     * @param off The offset passed to <CODE>beginRead</CODE>.
     * @param len The number of bytes read into buf at off.
     */
    public void asyncRead(AsyncEndpoint ep, byte[] buf, int off, int len);

    /**
     * A write begun by <CODE>beginWrite</CODE> has completed.
     *
     * @param ep The endpoint that was written.
     * @param len The number of bytes written.
     */
    public void asyncWrite(AsyncEndpoint ep, int len);

    /**
     * The close begun by <CODE>beginClose</CODE> has completed.
     *
     * @param ep The endpoint that is now closed.
     */
    public void asyncClose(AsyncEndpoint ep);

    /**
     * An operation failed.
     *
     * @param ep The endpoint of the failed operation.
     * @param iox The failure; <CODE>EOFException</CODE> at end of stream.
     */
    public void asyncException(AsyncEndpoint ep, IOException iox);
}
