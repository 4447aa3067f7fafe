package com.dormelio.net;

/**
 * Tuning values of the networking classes.  Each has a default that the system property
 * <CODE>com.dormelio.net.&lt;name&gt;</CODE> may override.
 */
public enum NetTuning
{
    /** Size of the AsyncIO manager's dispatch work queue. */
    AsyncIODispatchQueueSize(512),
    /** Number of the AsyncIO manager's dispatch worker threads. */
    AsyncIODispatchPoolSize(8),
    /** Milliseconds between two scans for expired read timeouts. */
    AsyncIOTimeoutCheckInterval(250);

    private final int dft;

    NetTuning(int dft)
    {
        this.dft = dft;
    }

    /**
     * Answer the value: the system property when it is set to an integer, else the default.
     *
     * @return The value.
     */
    public int getIntValue()
    {
        return Integer.getInteger("com.dormelio.net." + name(), dft);
    }
}
