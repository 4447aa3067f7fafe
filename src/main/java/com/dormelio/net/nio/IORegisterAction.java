package com.dormelio.net.nio;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;

/**
 * Registers a channel with the manager's Selector on the dispatcher thread (a register from
 * another thread would block while the dispatcher sits in select).
 */
class IORegisterAction
    extends IOStateAction
{
    private AsyncIOManager mgr;
    private SelectableChannel chnl;
    private AsyncIOState state;
    /** Failure recorded by execute, rethrown by register */
    private Exception error = null;


    /**
     * Creates the action.
     *
     * @param mgr manager whose Selector the channel joins
     * @param chnl non-blocking channel to register
     * @param state state attached to the key; it receives the key
     */
    IORegisterAction(AsyncIOManager mgr, SelectableChannel chnl, AsyncIOState state)
    {
        this.mgr = mgr;
        this.chnl = chnl;
        this.state = state;
    }


    /**
     * Registers the channel with no interest set and hands the key to the state.  Any failure
     * is recorded rather than thrown, so the dispatcher goes on and the waiting thread is woken.
     */
    void execute()
    {
        try {
            state.setKey(chnl.register(mgr.getSelector(), 0, state));
        } catch (Exception x) {
            error = x;
        } finally {
            finished();
        }
    }


    /**
     * Wakes the dispatcher and waits until it has executed this (already queued) action.
     *
     * @exception ClosedChannelException the channel is closed
     * @exception IOException registration failed
     */
    void register()
        throws ClosedChannelException, IOException
    {
        mgr.wakeup();
        awaitFinished();
        if (error instanceof IOException) {
            throw (IOException)error;
        }
        if (error instanceof RuntimeException) {
            throw (RuntimeException)error;
        }
    }
}
