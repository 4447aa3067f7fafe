package com.dormelio.net.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * The AsyncIOManager's view of one registered channel: its selection key, its read deadline,
 * and the tasks to run when the channel is ready.  Subclasses override the task getters for the
 * operations they ask for.
 */
public abstract class AsyncIOState
{
    /** Manager the channel is registered with */
    private AsyncIOManager mgr;
    /** Selection key; set by the dispatcher thread when it registers the channel */
    private volatile SelectionKey key = null;
    /** Absolute read deadline (System.currentTimeMillis() scale); 0 for none */
    private volatile long timeout = 0;


    /**
     * Registers the channel with the AsyncIOManager, with no interest set yet; returns once
     * the key is known.
     *
     * @param chnl a non-blocking channel
     * @exception IOException no manager available, or the channel is closed
     */
    public AsyncIOState(SelectableChannel chnl)
        throws IOException
    {
        mgr = AsyncIOManager.getInstance();
        mgr.register(chnl, this);
    }


    /**
     * Returns the channel's selection key.
     *
     * @return the key, or null before registration completes
     */
    public SelectionKey getKey()
    {
        return key;
    }


    /** Stores the key; called by the dispatcher thread on registration */
    void setKey(SelectionKey key)
    {
        this.key = key;
    }


    /**
     * Adds operations to the channel's interest set (applied by the dispatcher thread).
     *
     * @param mask SelectionKey.OP_* bits to add
     */
    public void addOp(int mask)
    {
        mgr.addOp(this, mask);
    }


    /**
     * Removes operations from the channel's interest set (applied by the dispatcher thread).
     *
     * @param mask SelectionKey.OP_* bits to remove
     */
    public void removeOp(int mask)
    {
        mgr.removeOp(this, mask);
    }


    /**
     * Cancels the channel's registration (applied by the dispatcher thread).
     */
    public void unregister()
    {
        mgr.unregister(this);
    }


    /**
     * Runs a task on the manager's worker pool.
     *
     * @param r the task
     */
    public void run(Runnable r)
    {
        mgr.run(r);
    }


    /**
     * Returns the read deadline checked by the manager's timeout scan.
     *
     * @return absolute deadline in milliseconds, or 0 for none
     */
    public long getTimeout()
    {
        return timeout;
    }


    /**
     * Sets the read deadline checked by the manager's timeout scan.
     *
     * @param timeout absolute deadline in milliseconds, or 0 for none
     */
    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }


    /**
     * Returns the task run when the channel can accept.
     *
     * @return the task; null here
     */
    public Runnable getAcceptProc()
    {
        return null;
    }


    /**
     * Returns the task run when the channel can finish connecting.
     *
     * @return the task; null here
     */
    public Runnable getConnectProc()
    {
        return null;
    }


    /**
     * Returns the task run when the channel can be read.
     *
     * @return the task; null here
     */
    public Runnable getReadProc()
    {
        return null;
    }


    /**
     * Returns the task run when the channel can be written.
     *
     * @return the task; null here
     */
    public Runnable getWriteProc()
    {
        return null;
    }


    /**
     * Returns the task run when the read deadline has passed.
     *
     * @return the task; null here
     */
    public Runnable getTimeoutProc()
    {
        return null;
    }
}
