package com.dormelio.net;

import java.io.IOException;

/**
 * Signals that an <CODE>Endpoint</CODE> could not be secured, or that the peer of a
 * secure <CODE>Endpoint</CODE> could not be verified.
 */
public class EndpointSecurityException extends IOException
{
    /**
     * Constructor with a detail message.
     *
     * @param message The detail message.
     */
    public EndpointSecurityException(String message)  { super(message); }
}
