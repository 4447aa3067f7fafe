package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A queue served by one daemon thread of its own, which hands the items, in the order they were
 * queued, to a <CODE>QueuedProcessor</CODE>.  The thread is started with the first item.
 * <P>
 * A disabled queue silently drops new items.  <CODE>stop</CODE> disables the queue, ends its
 * thread and hands the items still queued to the processor's <CODE>discard</CODE>.
 */
public class MTPriorityQueue
{
    private String name;
    private QueuedProcessor processor;

    /**
     * items, enabled and thread are guarded by this queue's monitor.  The thread serving the
     * queue is the one held in thread; any other thread found running the loop leaves it.
     */
    private LinkedList items = new LinkedList();
    private boolean enabled = true;
    private Thread thread = null;

    /**
     * Create a queue.
     *
     * @param name The name of the queue's thread.
     * @param p The processor that is handed the items.
     */
    public MTPriorityQueue(String name, QueuedProcessor p)
    {
        this.name = name;
        this.processor = p;
    }

    /**
     * Queue an item for the processor.  A disabled queue drops it.
     *
     * @param item The item; it may be null.
     */
    public synchronized void process(Object item)
    {
        if (!enabled)  return;

        items.addLast(item);

        if (thread == null)
        {
            thread = new Thread(new Runnable()
                                {
                                    public void run()  { serve(); }
                                }, name);
            // A daemon, so a queue left running does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
        else
        {
            notifyAll();
        }
    }

    /**
     * Enable or disable the queue.  A disabled queue takes no new items; those already queued
     * are still processed.
     *
     * @param on Whether the queue takes items.
     */
    public synchronized void setEnabled(boolean on)
    {
        enabled = on;
    }

    /**
     * Disable the queue, end its thread and discard the items still queued.  The item being
     * processed, if any, is finished first.
     *
     * @param wait Whether to wait for the thread to end.  A call made on the queue's own thread
     *             (from inside the processor) never waits, as it would wait for itself.
     */
    public void stop(boolean wait)
    {
    Thread old;
    LinkedList left;

        synchronized (this)
        {
            // Clearing thread tells the serving thread to leave once it gets back to the queue.
            enabled = false;
            old = thread;
            thread = null;
            left = items;
            items = new LinkedList();
            notifyAll();
        }

        // Discarded outside the monitor, so the processor may call back into the queue.
        for (Iterator i = left.iterator(); i.hasNext(); )
        {
            try  { processor.discard(i.next()); }
            catch (Throwable t)  { LogSupport.exception(this, "stop", t, true); }
        }

        if (wait && old != null && old != Thread.currentThread())
        {
            try  { old.join(); }
            catch (InterruptedException ex)  { Thread.currentThread().interrupt(); }
        }
    }

    /**
     * The loop of the queue's thread.
     */
    private void serve()
    {
    Thread me = Thread.currentThread();
    // True once an item has been handed over since the last call to idle().
    boolean busy = false;

        while (true)
        {
        Object item = null;
        boolean idle = false;

            synchronized (this)
            {
                while (thread == me && items.isEmpty() && !busy)
                {
                    try  { wait(); }
                    catch (InterruptedException ex)  { }
                }

                if (thread != me)  return;

                // An item may itself be null, so the flag, not the item, tells the two cases apart.
                if (items.isEmpty())
                {
                    idle = true;
                    busy = false;
                }
                else
                {
                    item = items.removeFirst();
                    busy = true;
                }
            }

            try
            {
                if (idle)  processor.idle();
                else  processor.process(item, null);
            }
            catch (Throwable t)
            {
                LogSupport.exception(this, "serve", t, true);
            }
        }
    }
}
