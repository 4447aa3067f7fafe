package com.dormelio.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that write to <CODE>java.util.logging</CODE>.  The logger is named after the
 * class of the source object (or the source itself when it is a <CODE>Class</CODE>), and each
 * record names that class and the given method as its source.
 */
public class LogSupport
{
    /**
     * Don't allow an instance to be created.
     */
    private LogSupport()  { /* No instance. */ }

    /**
     * Log an informational message.
     *
     * @param src The object or class that logs.
     * @param method The name of the method that logs.
     * @param text The message.
     */
    public static void message(Object src, String method, String text)
    {
        log(src, method, Level.INFO, text, null);
    }

    /**
     * Log an error.
     *
     * @param src The object or class that logs.
     * @param method The name of the method that logs.
     * @param text The message.
     */
    public static void error(Object src, String method, String text)
    {
        log(src, method, Level.SEVERE, text, null);
    }

    /**
     * Log an exception as a warning.
     *
     * @param src The object or class that logs.
     * @param method The name of the method that logs.
     * @param t The exception.
     * @param trace Whether to attach the exception, so that its stack trace is written too.
     */
    public static void exception(Object src, String method, Throwable t, boolean trace)
    {
        log(src, method, Level.WARNING, String.valueOf(t), trace ? t : null);
    }

    /**
     * Write one record to the source's logger.
     */
    private static void log(Object src, String method, Level level, String text, Throwable t)
    {
    // A null source goes to the root logger, whose name is "".
    String name = (src == null) ? "" :
                  (src instanceof Class) ? ((Class) src).getName() : src.getClass().getName();

        Logger.getLogger(name).logp(level, name, method, text, t);
    }
}
