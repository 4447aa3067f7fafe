package com.dormelio.net.httpCommon;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * An HTTP response head: the status line and the headers.  They are read one byte at a time and
 * nothing past the blank line that ends them is read, so whatever follows (a body, or the data of
 * a tunnel) stays in the stream.
 */
public class NetHttpResponse
{
    private int httpVersion;
    private int code;
    private String message;
    /**
     * Values by lower-case header name; a repeated header's values are joined with ", ".
     */
    private HashMap headers = new HashMap();

    /**
     * Read a response head.
     *
     * @param in The stream from the proxy or server.
     * @exception EOFException if the stream ends before the head is complete.
     * @exception IOException if reading fails or the status line is not HTTP.
     */
    public NetHttpResponse(DataInputStream in) throws IOException
    {
    // The status line is "HTTP/1.1 407 Proxy Authentication Required"; the reason may be empty.
    String status = readLine(in);
    int sp1 = status.indexOf(' ');
    int sp2 = (sp1 < 0) ? -1 : status.indexOf(' ', sp1 + 1);

        if (!status.startsWith("HTTP/") || sp1 < 0)
        {
            throw new IOException("Invalid HTTP status line: " + status);
        }

        httpVersion = status.startsWith("HTTP/1.0") ? 10 : 11;

        try
        {
            code = Integer.parseInt(sp2 < 0 ? status.substring(sp1 + 1).trim() 
                                            : status.substring(sp1 + 1, sp2));
        }
        catch (NumberFormatException ex)
        {
            throw new IOException("Invalid HTTP status line: " + status);
        }

        message = (sp2 < 0) ? "" : status.substring(sp2 + 1).trim();

    String line;

        while ((line = readLine(in)).length() > 0)
        {
        int colon = line.indexOf(':');

            // A line that is not "name: value" is skipped.
            if (colon <= 0)  continue;

        String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
        String value = line.substring(colon + 1).trim();
        String prev = (String) headers.get(name);

            headers.put(name, (prev == null) ? value : prev + ", " + value);
        }
    }

    /**
     * Answer the status code.
     *
     * @return The status code, for example 200 or 407.
     */
    public int getCode()
    {
        return code;
    }

    /**
     * Answer the HTTP version of the response.
     *
     * @return 10 for HTTP/1.0, 11 for anything later.
     */
    public int getHTTPVersion()
    {
        return httpVersion;
    }

    /**
     * Answer the length of the body that follows the head.
     *
     * @return The <CODE>Content-Length</CODE>, or 0 when it is absent or not a number.
     */
    public int getLength()
    {
    String value = getHeader("Content-Length");

        if (value == null)  return 0;

        try  { return Integer.parseInt(value.trim()); }
        catch (NumberFormatException ex)  { return 0; }
    }

    /**
     * Answer a header's value.
     *
     * @param name The header name, in any case.
     * @return The value (repeated headers joined with ", "), or null if absent.
     */
    public String getHeader(String name)
    {
        return (String) headers.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Answer the reason phrase of the status line.
     *
     * @return The reason phrase, possibly empty.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Read one line, without its CR LF (or bare LF) ending.
     */
    private static String readLine(DataInputStream in) throws IOException
    {
    StringBuilder line = new StringBuilder();
    int c;

        while ((c = in.read()) != '\n')
        {
            if (c < 0)  throw new EOFException("Connection closed in HTTP response header.");

            line.append((char) c);
        }

        // Bytes are taken as ISO-8859-1, one char each; the CR before the LF is dropped.
        if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')  line.setLength(line.length() - 1);

        return line.toString();
    }
}
