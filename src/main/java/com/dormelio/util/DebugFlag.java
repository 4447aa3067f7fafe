package com.dormelio.util;

import java.util.StringTokenizer;

/**
 * A named debugging switch.  A flag shows when its name is one of the comma-separated names in
 * the system property <CODE>com.dormelio.debug</CODE>, for example
 * <CODE>-Dcom.dormelio.debug=net.http,net.ssl</CODE>.
 */
public class DebugFlag
{
    private static final String PROPERTY = "com.dormelio.debug";

    private String name;

    /**
     * Use <CODE>get</CODE>.
     */
    private DebugFlag(String name)
    {
        this.name = name;
    }

    /**
     * Answer the flag of the given name.
     *
     * @param name The name to look for in the system property.
     * @return The flag.
     */
    public static DebugFlag get(String name)
    {
        return new DebugFlag(name);
    }

    /**
     * Answer whether the flag is on.
     *
     * @return Whether the flag's name is listed in the system property.
     */
    public boolean show()
    {
    // Read on every call, so the property may be changed while the program runs.
    String value = System.getProperty(PROPERTY);

        if (value == null)  return false;

    StringTokenizer parser = new StringTokenizer(value, ",");

        while (parser.hasMoreTokens())
        {
            if (parser.nextToken().trim().equals(name))  return true;
        }

        return false;
    }
}
