package com.dormelio.net.nio;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;

/**
 * Adds operations to, or removes them from, a key's interest set on the dispatcher thread.
 */
class IOChangeOpAction
    extends IOStateAction
{
    private SelectionKey key;
    private int mask;
    /** true adds the mask, false removes it */
    private boolean add;


    private IOChangeOpAction(SelectionKey key, int mask, boolean add)
    {
        this.key = key;
        this.mask = mask;
        this.add = add;
    }


    /**
     * Returns an action that adds operations to the key's interest set.
     *
     * @param key the key
     * @param mask SelectionKey.OP_* bits to add
     * @return the action
     */
    static IOChangeOpAction addOpInstance(SelectionKey key, int mask)
    {
        return new IOChangeOpAction(key, mask, true);
    }


    /**
     * Returns an action that removes operations from the key's interest set.
     *
     * @param key the key
     * @param mask SelectionKey.OP_* bits to remove
     * @return the action
     */
    static IOChangeOpAction removeOpInstance(SelectionKey key, int mask)
    {
        return new IOChangeOpAction(key, mask, false);
    }


    /**
     * Wakes the key's Selector so the dispatcher executes this (already queued) action.
     */
    void change()
    {
        key.selector().wakeup();
    }


    /**
     * Releases the action; instances are not pooled, so there is nothing to release.
     */
    void dispose()
    {
    }


    /**
     * Changes the interest set.  A key cancelled meanwhile is left alone.
     */
    void execute()
    {
        try {
            // Same lock as the dispatcher's clearing of ready ops, so neither change is lost.
            synchronized (key) {
                if (add) {
                    key.interestOps(key.interestOps() | mask);
                } else {
                    key.interestOps(key.interestOps() & ~mask);
                }
            }
        } catch (CancelledKeyException ckx) {
        }
    }
}
