package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

/**
 * A fixed set of daemon threads that run the work of a <CODE>CircularWorkQueue</CODE>.
 */
public class WorkerPool
{
    private CircularWorkQueue queue;

    /**
     * Create the pool and start its threads, named <CODE>name-0</CODE>, <CODE>name-1</CODE> and
     * so on.
     *
     * @param name The base name of the threads.
     * @param q The queue whose work they run.
     * @param threads The number of threads.
     */
    public WorkerPool(String name, CircularWorkQueue q, int threads)
    {
        queue = q;

        for (int i = 0; i < threads; i++)
        {
        Thread t = new Thread(new Runnable()
                              {
                                  public void run()  { work(); }
                              }, name + "-" + i);

            // Daemons, so the pool never keeps the JVM alive on its own.
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * The loop of each thread: take work and run it, for as long as the JVM runs.
     */
    private void work()
    {
        while (true)
        {
        Runnable r;

            // There is no way to stop the pool, so an interrupt only ends the current wait.
            try  { r = queue.next(); }
            catch (InterruptedException ex)  { continue; }

            try  { r.run(); }
            catch (Throwable t)  { LogSupport.exception(this, "work", t, true); }

            // An interrupt left over from one piece of work must not reach the next.
            Thread.interrupted();
        }
    }
}
