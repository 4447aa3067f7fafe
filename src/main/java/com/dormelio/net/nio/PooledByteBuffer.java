package com.dormelio.net.nio;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An 8192-byte heap ByteBuffer taken from, and given back to, a shared pool.
 */
public class PooledByteBuffer
{
    /** Capacity of every pooled buffer */
    private static final int SIZE = 8192;
    /** Buffers given back and free for reuse */
    private static ConcurrentLinkedQueue<PooledByteBuffer> pool = 
        new ConcurrentLinkedQueue<PooledByteBuffer>();

    private ByteBuffer buffer = ByteBuffer.allocate(SIZE);


    private PooledByteBuffer()
    {
    }


    /**
     * Takes a buffer from the pool, or makes a new one when the pool is empty.
     *
     * @return the pooled buffer; give it back with dispose()
     */
    public static PooledByteBuffer getInstance()
    {
        PooledByteBuffer pb = pool.poll();
        return (pb != null) ? pb : new PooledByteBuffer();
    }


    /**
     * Returns the buffer, cleared (position 0, limit = capacity).
     *
     * @return the buffer
     */
    public ByteBuffer getBuffer()
    {
        buffer.clear();
        return buffer;
    }


    /**
     * Gives the buffer back to the pool; it must not be used afterwards.
     */
    public void dispose()
    {
        pool.offer(this);
    }
}
