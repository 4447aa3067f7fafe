package com.dormelio.util;

/**
 * The work done for the items of an <CODE>MTPriorityQueue</CODE>.  Every method is called on the
 * queue's own thread, except <CODE>discard</CODE>, which is called by whoever stops the queue.
 */
public interface QueuedProcessor
{
    /**
     * Handle one item taken from the queue.
     *
     * @param item The item, as it was queued.
     * @param ctx Context for the item; the queue passes null.
     */
    public void process(Object item, Object ctx);

    /**
     * Release an item that was still queued when the queue was stopped.
     *
     * @param item The item that will not be processed.
     */
    public void discard(Object item);

    /**
     * Called when the queue has run empty after processing items.
     */
    public void idle();
}
