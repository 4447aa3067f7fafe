package com.dormelio.net;

import java.util.LinkedList;

/**
 * A thread-safe FIFO of I/O requests.  Only the head is worked on; the others wait behind it.
 */
public class RequestQueue
{
    private LinkedList list = new LinkedList();

    /**
     * Add a request at the end.
     *
     * @param req The request.
     * @return true when the queue was empty, so the caller may try the request at once.
     */
    public synchronized boolean add(Object req)
    {
    boolean wasEmpty = list.isEmpty();

        list.addLast(req);
        return wasEmpty;
    }

    /**
     * Answer the request at the head.
     *
     * @return The head request, or null when the queue is empty.
     */
    public synchronized Object getHead()
    {
        return list.isEmpty() ? null : list.getFirst();
    }

    /**
     * Remove the request at the head.
     *
     * @return true when more requests wait.
     */
    public synchronized boolean remove()
    {
        if (!list.isEmpty())  list.removeFirst();
        return !list.isEmpty();
    }
}
