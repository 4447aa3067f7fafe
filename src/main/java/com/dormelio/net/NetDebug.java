package com.dormelio.net;

import com.dormelio.util.DebugFlag;

/**
 * A class that lists the debug flags to use when you have turned on
 * the <CODE>com.dormelio.debug</CODE> system property.
 */

public class NetDebug 
{
    //  Private to enforce use of static methods from within this class.
    
    private NetDebug() {}
    
    /**
     * Show asynchronous (non-blocking) socket activity
     */
    public static final DebugFlag ASYNC						= DebugFlag.get("net.async");

    /**
     * When debugging asynchronous (non-blocking) socket activity, disable 
     * the NIO driver.
     */
    public static final DebugFlag ASYNC_NO_NIO				= DebugFlag.get("net.async.nio.disable");
    
    /**
     * When debugging asynchronous (non-blocking) socket activity, disable 
     * the simulated thread driver.
     */
    public static final DebugFlag ASYNC_NO_THREAD			= DebugFlag.get("net.async.thread.disable");

    /**
     * Show connection attempts and connection management
     */
    public static final DebugFlag CONNECTIONS 				= DebugFlag.get("net.connections");

    /**
     * Show http requests and responses
     */
    public static final DebugFlag HTTP 						= DebugFlag.get("net.http");

    /**
     * When debugging HTTP requests and responses, show only headers.
     */
    public static final DebugFlag HTTP_HDR 					= DebugFlag.get("net.http.hdr");

    /**
     * When debugging HTTP requests and responses, show the details of 
     * Authentication handshakes.
     */
    public static final DebugFlag HTTP_AUTH 				= DebugFlag.get("net.http.auth");

    /**
     * When debugging HTTP Authentication handshakes, show the details of 
     * membership challenge parsing.
     */
    public static final DebugFlag HTTP_AUTH_PARSE 			= DebugFlag.get("net.http.authParse");

    /**
     * Show state transitions in an HttpTunnel connection.
     */
    public static final DebugFlag HTTP_STATE 			 	= DebugFlag.get("net.http.state");

    /**
     * When debugging HTTP requests and responses, show them in raw format--instead of
     * trying to interpret them.
     */
    public static final DebugFlag HTTP_DATA 				= DebugFlag.get("net.http.data");

    /**
     * Trace operation of the integrated NTLM authentication Scheme.
     */
    public static final DebugFlag NTLM 						= DebugFlag.get("net.ntlm");

    /**
     * Debug SSL connections.
     */
    public static final DebugFlag SSL 						= DebugFlag.get("net.ssl");

    /**
     * Report completion of inbound and outbound SSL handshakes.
     */
    public static final DebugFlag SSL_HANDSHAKE 			= DebugFlag.get("net.ssl.handshake");

    /**
     * Inspect the <CODE>Socket</CODE> to see whether an SSL header was received.
     */
    public static final DebugFlag SSL_CALLER 				= DebugFlag.get("net.ssl.caller");
}
