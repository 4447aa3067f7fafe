package com.dormelio.net;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Opens endpoints through one tunnel method.  The implementation for method <CODE>name</CODE> is
 * the class <CODE>com.dormelio.net.&lt;name&gt;.&lt;Name&gt;TunnelImpl</CODE>, which
 * <CODE>EndpointCaller.tunnel</CODE> loads by name.
 */
public interface EndpointTunnelImpl
{
    /**
     * Connect to a target through a tunnelling host.
     *
     * @param host The target host.
     * @param port The target port.
     * @param viaHost The host to tunnel through.
     * @param viaPort The port on the tunnelling host.
     * @param options Options for the method, or null.
     * @return The connected endpoint.
     * @exception UnknownHostException if a host can't be resolved.
     * @exception IOException if the connection fails.
     */
    public Endpoint getInstance(String host, int port, String viaHost, int viaPort, HashMap options)
        throws IOException, UnknownHostException;
}
