/*
 * Generic pair of allocate and release calls for queue buffers.
 */
package com.pelnelio.fr.allocator;

/**
 * Allocates and releases the buffers of a DoubleFaceQueue.
 */
public interface IResourceAllocator<T> {
    T allocate();

    void release(T resource);
}
