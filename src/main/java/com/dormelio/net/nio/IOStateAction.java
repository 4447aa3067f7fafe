package com.dormelio.net.nio;

/**
 * A change to the Selector's registrations that must be made on the dispatcher thread.
 * Actions are chained through <code>next</code> in the AsyncIOManager's pending stack.
 */
abstract class IOStateAction
{
    /** Next action of the pending stack */
    private IOStateAction next = null;
    /** Set once the dispatcher has executed the action */
    private boolean done = false;


    /**
     * Returns the next action of the pending stack.
     *
     * @return the next action, or null
     */
    IOStateAction getNext()
    {
        return next;
    }


    /**
     * Sets the next action of the pending stack.
     *
     * @param next the next action, or null
     */
    void setNext(IOStateAction next)
    {
        this.next = next;
    }


    /**
     * Makes the change; runs on the dispatcher thread.
     */
    abstract void execute();


    /**
     * Marks the action executed and wakes the thread waiting for it; runs on the dispatcher
     * thread.
     */
    synchronized void finished()
    {
        done = true;
        notifyAll();
    }


    /**
     * Waits until the dispatcher has executed the action.  The action goes ahead whatever
     * happens here, so an interrupt does not end the wait; it is restored afterwards.
     */
    synchronized void awaitFinished()
    {
        boolean interrupted = false;

        while (!done) {
            try {
                wait();
            } catch (InterruptedException ix) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
