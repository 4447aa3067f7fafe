/*
 * Runs a single shared selector loop that turns channel readiness into work items on a pooled
 * worker queue. Callers change the selector's registrations only by pushing action objects onto a
 * lock-free pending list, which the dispatcher thread drains after each select pass. For every
 * ready key the dispatcher first removes the ready bits from the key's interest set, so each
 * readiness event is handed to one worker, and the state's procs must re-add interest to hear
 * again. Read deadlines are scanned periodically and expired reads are handed to the state's
 * timeout proc.
 */
package com.dormelio.net.nio;

import com.dormelio.net.NetTuning;
import com.dormelio.util.CircularWorkQueue;
import com.dormelio.util.WorkerPool;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncIOManager
{
    private static Object instanceLock = new Object();
    private static AsyncIOManager instance = null;

    /**
     * Head of a singly linked stack of actions awaiting the dispatcher; pushed by queue() and
     * taken whole by getAndSet(null).
     */
    private AtomicReference<IOStateAction> pending = 
        new AtomicReference<IOStateAction>(null);

    private Selector selector = null;
    private Thread dispatcher = null;
    private CircularWorkQueue queue;
    private WorkerPool pool;
    /**
     * Wall-clock time of the next timeout scan; read and written only on the dispatcher thread.
     */
    private long checkTime;
    /**
     * Volatile because dump() sets it from any thread while the dispatcher clears it in doDump().
     */
    private volatile boolean dump = false;

    // stats keeping
    private long nAccept = 0;
    private long nConnect = 0;
    private long nRead = 0;
    private long nWrite = 0;

    private AsyncIOManager()
        throws IOException
    {
        queue = new CircularWorkQueue(NetTuning.AsyncIODispatchQueueSize.getIntValue());
        pool = new WorkerPool("AsyncIODispatchWorker", queue, 
                              NetTuning.AsyncIODispatchPoolSize.getIntValue());
        selector = Selector.open();
        this.dispatcher = new Thread(new Runnable() {
            public void run() {
                AsyncIOManager.this.runDispatcher();
            }
        }, "AsyncIO Dispatcher");
        this.dispatcher.setDaemon(true);
        this.dispatcher.start();
    }


    /**
     * Every key's attachment is cast to AsyncIOState, so each channel registered here must carry
     * one.
     */
    private void checkTimeouts(long clk)
    {
        Iterator i = selector.keys().iterator();
        while (i.hasNext()) {
            SelectionKey k = (SelectionKey)i.next();
            AsyncIOState s = (AsyncIOState)k.attachment();
            long t = s.getTimeout();
            int o = 0;

            try {
                o = k.interestOps();
            } catch (CancelledKeyException ckx) {
                continue;
            }

            // A zero timeout means no deadline; for example with clk 10000, t 9500 is expired
            // while t 10500 waits for a later scan.
            if ((o & SelectionKey.OP_READ) != 0 && t > 0 && t <= clk) {
                // Read interest is dropped before queuing the timeout proc, so a late readiness
                // event cannot also start the read proc for the same request.
                o &= ~SelectionKey.OP_READ;
                try {
                    k.interestOps(o);
                } catch (CancelledKeyException ckx) {
                }
                queue.execute(s.getTimeoutProc());
            }
        }
    }


    void runDispatcher()
    {
        long now;
        long delay;

        checkTime = System.currentTimeMillis() + 
                    NetTuning.AsyncIOTimeoutCheckInterval.getIntValue();
        while (true) {
            try {
                while (true) {
                    now = System.currentTimeMillis();
                    delay = checkTime - now;
                    // Once the scan time has passed, a 1000 ms wait is used instead, since
                    // select(0) would block with no time limit.
                    if (delay <= 0) {
                        delay = 1000;
                    }
                    selector.select(delay);
                    now = System.currentTimeMillis();
                    if (dump) {
                        doDump();
                    }

                    Set selected = selector.selectedKeys();

                    Iterator i = selected.iterator();
                    while (i.hasNext()) {
                        SelectionKey key = (SelectionKey)i.next();
                        AsyncIOState state = (AsyncIOState)key.attachment();
                        // The key must be removed from the selected set by hand; the selector
                        // never clears it, and the key would be reported again on the next pass.
                        i.remove();

                        try {
                            if (key.isValid()) {
                                synchronized (key) {
                                    int ready = key.readyOps();
                                    int interest = key.interestOps();
                                    // For example interest READ|WRITE (5) with ready READ (1)
                                    // leaves WRITE (4), so the read proc must add READ back when
                                    // it needs more data.
                                    interest &= ~ready;
                                    key.interestOps(interest);
                                }
                                // Several ops may be ready at once, and each gets its own proc on
                                // the worker queue.
                                if (key.isAcceptable()) {
                                    queue.execute(state.getAcceptProc());
                                    nAccept++;
                                }
                                if (key.isConnectable()) {
                                    queue.execute(state.getConnectProc());
                                    nConnect++;
                                }
                                if (key.isReadable()) {
                                    queue.execute(state.getReadProc());
                                    nRead++;
                                }
                                if (key.isWritable()) {
                                    queue.execute(state.getWriteProc());
                                    nWrite++;
                                }
                            }
                        } catch (CancelledKeyException ccx) {
                        }
                    }

                    // Taking the whole list at once lets other threads keep pushing while it runs;
                    // since pushes prepend, the actions run newest first.
                    IOStateAction work = pending.getAndSet(null);
                    while (work != null) {
                        IOStateAction action = work;
                        work = work.getNext();
                        action.execute();
                    }

                    if (now >= checkTime) {
                        checkTime = now + 
                                    NetTuning.AsyncIOTimeoutCheckInterval.getIntValue();
                        checkTimeouts(now);
                    }
                }
            } catch (IOException iox) {
                LogSupport.exception(this, "runDispatcher", iox, true);
            }
        }
    }


    void wakeup()
    {
        selector.wakeup();
    }


    private void queue(IOStateAction action)
    {
        // Standard compare-and-set push: the new action points at the current head, and the swap
        // retries if another thread changed the head in between.
        do {
            action.setNext(pending.get());
        } while (!pending.compareAndSet(action.getNext(),action));
    }


    void register(SelectableChannel chnl, AsyncIOState state)
        throws ClosedChannelException, IOException
    {
        // The action is on the pending list before register() is called, so the dispatcher will
        // run it after its next select.
        IORegisterAction reg = new IORegisterAction(this, chnl, state);
        queue(reg);
        reg.register();
    }


    void unregister(AsyncIOState state)
    {
        SelectionKey key = state.getKey();
        if (key != null) {
            IOCancelAction cancel = new IOCancelAction(key);
            queue(cancel);
            cancel.cancel();
        }
    }


    void addOp(AsyncIOState state, int mask)
    {
        SelectionKey key = state.getKey();

        IOChangeOpAction chg = IOChangeOpAction.addOpInstance(key, mask);
        queue(chg);
        chg.change();
    }


    void removeOp(AsyncIOState state, int mask)
    {
        SelectionKey key = state.getKey();

        IOChangeOpAction chg = IOChangeOpAction.removeOpInstance(key, mask);
        queue(chg);
        chg.change();
        // Unlike addOp, the remove action is disposed here once change() returns.
        chg.dispose();
    }


    Selector getSelector()
    {
        return selector;
    }


    void run(Runnable r)
    {
        queue.execute(r);
    }


    public void dump()
    {
        dump = true;
        selector.wakeup();
    }


    public static AsyncIOManager getInstance()
        throws IOException
    {
        // If construction throws, instance stays null and a later call tries again.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AsyncIOManager();
            }
            return instance;
        }
    }


    public static boolean isAvailable() 
    {
        try {
            return getInstance() != null;
        } catch (IOException iox) {
            return false;
        }
    }

    private void doDump()
    {
        dump = false;
        LogSupport.message(this, "doDump", selector.keys().size() + " keys:");
        Iterator i = selector.keys().iterator();
        while (i.hasNext()) {
            SelectionKey k = (SelectionKey)i.next();
            AsyncIOState state = (AsyncIOState)k.attachment();

            if (!k.isValid()) {
                LogSupport.message(this, "doDump", "    " + 
                                   System.identityHashCode(state) + " - " + 
                                   k.channel().getClass().getName() + ": invalid");
            } else {
                LogSupport.message(this, "doDump", "    " + 
                                   System.identityHashCode(state) + " - " + 
                                   k.channel().getClass().getName() + 
                                   ": interest=" + k.interestOps() + 
                                   ", ready=" + k.readyOps());
            }
        }
        LogSupport.message(this, "doDump", "Stats: a=" + nAccept + ",c=" + nConnect + 
                           ",r=" + nRead + ",w=" + nWrite);
    }
}
