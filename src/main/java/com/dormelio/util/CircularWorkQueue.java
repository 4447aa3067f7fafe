package com.dormelio.util;

/**
 * A bounded first-in first-out queue of work for a <CODE>WorkerPool</CODE>.  The work is kept in
 * a ring of fixed size; <CODE>execute</CODE> blocks while the ring is full.
 */
public class CircularWorkQueue
{
    /**
     * ring, head and count are guarded by this queue's monitor.  The waiting work is the count
     * entries from head onwards, wrapping at the end of the ring.
     */
    private Runnable[] ring;
    private int head = 0;
    private int count = 0;

    /**
     * Create a queue.
     *
     * @param size The most work that may wait at once.
     */
    public CircularWorkQueue(int size)
    {
        ring = new Runnable[size];
    }

    /**
     * Queue work to be run by a worker thread, waiting while the queue is full.
     *
     * @param r The work.
     */
    public synchronized void execute(Runnable r)
    {
    boolean interrupted = false;

        // An interrupt does not lose the work: the wait goes on and the interrupt is kept for the
        // caller.
        while (count == ring.length)
        {
            try  { wait(); }
            catch (InterruptedException ex)  { interrupted = true; }
        }

        ring[(head + count) % ring.length] = r;
        count++;
        notifyAll();

        if (interrupted)  Thread.currentThread().interrupt();
    }

    /**
     * Take the oldest work, waiting while there is none.
     *
     * @return The work.
     * @exception InterruptedException if the waiting thread is interrupted.
     */
    synchronized Runnable next() throws InterruptedException
    {
        while (count == 0)  wait();

    Runnable r = ring[head];

        // The slot is cleared so the queue does not keep finished work reachable.
        ring[head] = null;
        head = (head + 1) % ring.length;
        count--;
        notifyAll();

        return r;
    }
}
