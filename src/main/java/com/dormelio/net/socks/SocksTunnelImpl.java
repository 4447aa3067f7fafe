package com.dormelio.net.socks;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointTunnelImpl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Implementation of <code>EndpointTunnelImpl</code> for SOCKS v.5
 * based tunnelings.
 * 
 * @see com.dormelio.net.socks.SocksEndpoint
 */
public class SocksTunnelImpl
    implements EndpointTunnelImpl
{
    /**
     * Gets an instance of the <code>Endpoint</code> class based upon the
     * parameters applied to it.
     * 
     * @param hostname the host name side of the endpoint
     * @param port the port of the endpoint
     * @param viaHost the name/address of the host to tunnel through
     * @param viaPort the port on the tunneling host to tunnel through
     * @param headers hash table of options, can be <code>null</code>
     * 
     * @return the desired instance of the <code>Endpoint</code>
     * 
     * @throws IOException when an I/O error occurs
     */
    public Endpoint getInstance(String hostname, int port,
            String viaHost, int viaPort, HashMap headers)
        throws IOException, UnknownHostException
    {
        // The tunnel host and port become the SOCKS proxy. The headers map is not used, so null is
        // accepted.
        Proxy proxy = new Proxy(Proxy.Type.SOCKS,
            new InetSocketAddress(viaHost, viaPort));
        // Uses the package-private constructor, which connects before returning.
        return (new SocksEndpoint(hostname, port, proxy));
    }
}
