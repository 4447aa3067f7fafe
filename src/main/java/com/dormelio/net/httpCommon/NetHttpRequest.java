package com.dormelio.net.httpCommon;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An HTTP request head: the request line and the headers, sent to a proxy or server.  No body is
 * sent by this class.
 */
public class NetHttpRequest
{
    /**
     * The method argument of the constructor indexes this list; 3 is CONNECT.
     */
    private static final String[] METHODS = { "GET", "HEAD", "POST", "CONNECT" };

    private String requestLine;
    /**
     * Each entry is a String[] { name, value }, kept in the order the headers were first set.
     */
    private LinkedList headers = new LinkedList();

    /**
     * Create a request.
     *
     * @param host The target host.
     * @param port The target port.
     * @param method The method: 0 GET, 1 HEAD, 2 POST, 3 CONNECT.
     * @param path The request target, or null for <CODE>host:port</CODE> (the form CONNECT uses).
     * @param contentLength The length of the body that will follow, or 0 to send no
     *                      <CODE>Content-Length</CODE> header.
     * @param keepAlive Whether to ask for the connection to be kept open; false adds no header.
     * @param httpVer The HTTP version times ten: 11 or 10.
     */
    public NetHttpRequest(String host, int port, int method, String path, int contentLength,
                          boolean keepAlive, int httpVer)
    {
    String target = (path == null) ? host + ":" + port : path;

        requestLine = METHODS[method] + " " + target + " HTTP/" + (httpVer / 10) + "." + (httpVer % 10);

        if (contentLength > 0)  setHeader("Content-Length", String.valueOf(contentLength));
        if (keepAlive)  setHeader("Connection", "keep-alive");
    }

    /**
     * Set a header, replacing any value it already has.
     *
     * @param name The header name; case is ignored when matching an existing header.
     * @param value The header value.
     */
    public void setHeader(String name, String value)
    {
    String[] header = find(name);

        if (header != null)  header[1] = value;
        else  headers.addLast(new String[] { name, value });
    }

    /**
     * Answer a header's value.
     *
     * @param name The header name, in any case.
     * @return The value, or null if the header is not set.
     */
    public String getHeader(String name)
    {
    String[] header = find(name);

        return (header == null) ? null : header[1];
    }

    /**
     * Send the request line, the headers and the blank line that ends them, and flush.
     *
     * @param out The stream to the proxy or server.
     * @exception IOException if writing fails.
     */
    public void send(DataOutputStream out) throws IOException
    {
    StringBuilder text = new StringBuilder(requestLine).append("\r\n");

        for (Iterator i = headers.iterator(); i.hasNext(); )
        {
        String[] header = (String[]) i.next();

            text.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        text.append("\r\n");

        // One write, so the whole head leaves in as few packets as possible.
        out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * Answer the entry for a header name, or null.
     */
    private String[] find(String name)
    {
        for (Iterator i = headers.iterator(); i.hasNext(); )
        {
        String[] header = (String[]) i.next();

            if (header[0].equalsIgnoreCase(name))  return header;
        }

        return null;
    }
}
