package com.dormelio.net.nio;

/**
 * A change to the Selector's registrations that must be made on the dispatcher thread.
 * Actions are chained through <code>next</code> in the AsyncIOManager's pending stack.
 */
abstract class IOStateAction
{
    /** Next action of the pending stack */
    private IOStateAction next = null;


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
}
