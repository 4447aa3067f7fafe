package com.dormelio.net.https;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointTunnelImpl;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Implementation of <code>EndpointTunnelImpl</code> for tunnels through an
 * HTTP proxy's CONNECT method.
 * 
 * @see com.dormelio.net.https.HttpsEndpoint
 */
public class HttpsTunnelImpl
    implements EndpointTunnelImpl
{
    /**
     * Gets an instance of the <code>Endpoint</code> class based upon the
     * parameters applied to it.
     * 
     * @param hostname the host name side of the endpoint
     * @param port the port of the endpoint
     * @param viaHost the name/address of the proxy to tunnel through
     * @param viaPort the port of the proxy
     * @param headers hash table of options, can be <code>null</code>
     * 
     * @return the desired instance of the <code>Endpoint</code>
     * 
     * @throws IOException when an I/O error occurs, including the proxy
     *         refusing the CONNECT
     */
    public Endpoint getInstance(String hostname, int port,
            String viaHost, int viaPort, HashMap headers)
        throws IOException, UnknownHostException
    {
        // The constructor connects to the proxy and completes the CONNECT before returning.
        return (new HttpsEndpoint(hostname, port, viaHost, viaPort, headers));
    }
}
