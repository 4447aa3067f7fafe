package com.dormelio.net.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * Cancels a selection key on the dispatcher thread.
 */
class IOCancelAction
    extends IOStateAction
{
    private SelectionKey key;


    /**
     * Creates the action.
     *
     * @param key key to cancel
     */
    IOCancelAction(SelectionKey key)
    {
        this.key = key;
    }


    /**
     * Wakes the key's Selector so the dispatcher executes this (already queued) action, and
     * waits until it has: the channel is then no longer registered, so closing it releases
     * its socket at once.
     */
    void cancel()
    {
        key.selector().wakeup();
        awaitFinished();
    }


    /**
     * Cancels the key; the selectNow deregisters it from the Selector now rather than at the
     * next select.  Keys it finds ready stay in the selected set for the next pass.
     */
    void execute()
    {
        try {
            key.cancel();
            key.selector().selectNow();
        } catch (IOException ignored) {
        } finally {
            finished();
        }
    }
}
