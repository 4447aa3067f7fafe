package com.dormelio.net;

import java.io.IOException;

/**
 * The listener of an {@link AsyncServerEndpoint}: accepted connections, accept failures and the
 * completion of <CODE>beginClose</CODE>.
 */
public interface AsyncServerEndpointListener extends AsyncConnectionListener
{
    /**
     * Accepting failed.
     *
     * @param sep The server endpoint.
     * @param iox The failure.
     */
    public void asyncException(AsyncServerEndpoint sep, IOException iox);

    /**
     * The server endpoint has closed.
     *
     * @param sep The server endpoint.
     */
    public void asyncClose(AsyncServerEndpoint sep);
}
