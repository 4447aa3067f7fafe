package com.dormelio.net;

import java.io.IOException;

/**
 * Signals a wrong endpoint set-up, such as an unknown or conflicting protocol in an
 * <CODE>EndpointListener</CODE>'s protocol list.
 */
public class EndpointException extends IOException
{
    /**
     * Create an exception with a message.
     *
     * @param message The message.
     */
    public EndpointException(String message)
    {
        super(message);
    }
}
