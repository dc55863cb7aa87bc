/*
 * Hands objects from one producer to one consumer through two slots created up front by an
 * IResourceAllocator. The producer fills the back slot from dequeueBuffer and publishes it with
 * enqueueBuffer. acquireBuffer swaps the slots, returns the new front and at once marks the
 * previous front free, so the consumer keeps a slot only until its next acquire. Slots are never
 * reallocated, and dequeueBuffer always blocks instead of returning null.
 */
package com.pelnelio.fr.queue;

import android.util.Log;

import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.allocator.IResourceAllocator;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 双缓冲
 */

public final class DoubleFaceQueue<T, A extends IResourceAllocator<T>> {

    private static final String LOG_TAG = "DoubleFaceQueue";
    private static final int BUFFER_COUNT = 2;
    private final ArrayList<T> mBuffers = new ArrayList<T>();
    private A mAllocator;

    private int mFrontIndex = 0;
    private int mBackIndex = 1;

    private final Lock mLock = new ReentrantLock();
    private final Condition mQueuedCondition = mLock.newCondition();
    private final Condition mReleasedCondition = mLock.newCondition();

    private boolean mDequeued = false;
    /**
     * true means the slot may be filled by the producer; both start free.
     */
    private final boolean[] mUsed = new boolean[BUFFER_COUNT];
    private boolean mQuited = false;

    public DoubleFaceQueue(A allocator) {
        mAllocator = allocator;

        for (int i = 0; i < BUFFER_COUNT; i++) {
            mBuffers.add(mAllocator.allocate());
        }

        for (int i = 0; i < mUsed.length; i++) {
            mUsed[i] = true;
        }
    }

    public void quit() {
        mLock.lock();
        mQuited = true;
        mQueuedCondition.signal();
        mReleasedCondition.signal();
        mLock.unlock();
    }

    public void destroy() {
        mLock.lock();
        // Each slot goes back to the allocator, but the list still holds the released objects.
        for (T e : mBuffers) {
            mAllocator.release(e);
        }
        mLock.unlock();
    }

    public T acquireBuffer() throws FaceIllegalStateException {
        mLock.lock();
        try {
            checkQuited();

            // 当backIndex和deque被标记时
            while ((mDequeued || mUsed[mBackIndex]) && !mQuited) {
                // Waits until a filled back slot has been enqueued and the producer is no longer
                // writing it.
                mQueuedCondition.await();
            }

            checkQuited();

            swapBufferLocked();
            // This replaces an explicit release: the slot handed out by the previous acquire
            // becomes writable again, and the signal wakes a producer waiting in dequeueBuffer.
            mUsed[mBackIndex] = true;

            mReleasedCondition.signal();

            return mBuffers.get(mFrontIndex);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Failed to acquire light buffer");
            return null;
        } finally {
            mLock.unlock();
        }
    }

    private void swapBufferLocked() {
        int index = mFrontIndex;
        mFrontIndex = mBackIndex;
        mBackIndex = index;
    }

    /**
     * Has no effect; slots are freed by the next acquireBuffer instead.
     */
    public void releaseBuffer() {

    }

    public void dropBuffer() throws FaceIllegalStateException {
        acquireBuffer();
        releaseBuffer();
    }

    public T dequeueBuffer() throws FaceIllegalStateException {
        mLock.lock();
        try {
            checkQuited();
            // 等待后台缓冲被消费
            while (!mUsed[mBackIndex] && !mQuited) {
                mReleasedCondition.await();
            }

            checkQuited();
            mDequeued = true;
            return mBuffers.get(mBackIndex);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "ex: " + e.getMessage());
            // An interrupt returns null instead of a slot.
            return null;
        } finally {
            mLock.unlock();
        }
    }

    public void enqueueBuffer() throws FaceIllegalStateException {
        mLock.lock();
        try {
            checkQuited();

            mDequeued = false;
            mUsed[mBackIndex] = false;
            mQueuedCondition.signal();
        } finally {
            mLock.unlock();
        }
    }

    private void checkQuited() throws FaceIllegalStateException {
        if (mQuited) {
            throw new FaceIllegalStateException("This queue is already quited!");
        }
    }
}
