/*
 * Passes image frames from one producer thread to one consumer through two shared-memory buffers
 * that swap roles. The producer calls dequeueBuffer to get the back buffer's MemoryFile, fills it,
 * then calls queueBuffer, which marks it ready and stamps its time. The consumer calls
 * acquireBuffer, which swaps front and back and returns the front, reads the frame through
 * getAcquiredMemoryFile, then calls releaseBuffer. All flags and indices are guarded by one lock,
 * and after quit every guarded call throws FaceIllegalStateException.
 */
package com.pelnelio.fr.queue;

import android.os.SystemClock;
import android.util.Log;

import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.utils.MemoryFile;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 双缓冲
 */
public final class DoubleBufferQueue implements BufferQueue {

    private static final String LOG_TAG = "DoubleBufferQueue";
    /**
     * Kept false, so dequeueBuffer returns null instead of waiting when the consumer has not yet
     * taken the last queued frame.
     */
    private static final boolean BLOCK = false;
    private static final int BUFFER_COUNT = 2;
    private final FaceBufferRef[] mFaceBufferRefs = new FaceBufferRef[BUFFER_COUNT];
    private final MemoryFile[] mFaceMemoryFiles = new MemoryFile[BUFFER_COUNT];
    /**
     * true means the buffer holds nothing to consume; both start true so acquireBuffer waits for
     * the first queueBuffer.
     */
    private final boolean[] mUsed = new boolean[BUFFER_COUNT];
    /**
     * elapsedRealtime at which each buffer was queued, handed to the consumer as FaceBuffer.when.
     */
    private final long[] mWhen = new long[BUFFER_COUNT];
    private int mFrontIndex = 0;
    private int mBackIndex = 1;

    private int mWidth;
    private int mHeight;
    private int mPitch;

    private final Lock mLock = new ReentrantLock();
    private final Condition mQueuedCondition = mLock.newCondition();
    private final Condition mReleasedCondition = mLock.newCondition();

    private FaceResourceManager mResource;

    private boolean mAllocated = false;
    private boolean mAcquired = false;
    private boolean mDequeued = false;
    /**
     * volatile because getBufferWidth and getBufferHeight check it without taking the lock.
     */
    private volatile boolean mQuited = false;

    public DoubleBufferQueue(FaceResourceManager resource) {
        mResource = resource;
        mFrontIndex = 0;
        mBackIndex = 1;
        for (int i = 0; i < mUsed.length; i++) {
            mUsed[i] = true;
        }
    }

    private void allocate(int width, int height, int pitch, int index) {
        mFaceBufferRefs[index] = mResource.allocateImageBuffer(width, height, pitch, 0);
        mFaceMemoryFiles[index] = mResource.getSharedMemory(mFaceBufferRefs[index]);
    }

    /**
     * Releases any earlier pair through destroy, then allocates both buffers with the new
     * geometry; dequeueBuffer calls this under the lock when the size changes.
     */
    @Override
    public void allocate(int width, int height, int pitch) {
        // 重新分配资源
        if (mAllocated) {
            destroy();
        }

        mWidth = width;
        mHeight = height;
        mPitch = pitch;

        for (int i = 0; i < BUFFER_COUNT; i++) {
            allocate(width, height, pitch, i);
        }

        mAllocated = true;
    }

    private boolean needReallocate(int width, int height, int pitch) {
        return (width != mWidth || height != mHeight || pitch != mPitch || !mAllocated);
    }

    @Override
    public void destroy() {
        // A queue that was never allocated, or is already destroyed, has nothing to release.
        if (!mAllocated) {
            return;
        }

        mLock.lock();
        // 重置标志
        for (int i = 0; i < mUsed.length; i++) {
            mUsed[i] = true;
        }

        for (int i = 0; i < mUsed.length; i++) {
            mWhen[i] = 0;
        }

        // 释放资源到池中
        for (FaceBufferRef ref : mFaceBufferRefs) {
            if (ref != null) {
                mResource.releaseImageBuffer(ref);
            }
        }

        for (MemoryFile f : mFaceMemoryFiles) {
            if (f != null) {
                f.close();
            }
        }

        mWidth = 0;
        mHeight = 0;
        mWidth = 0;

        mAllocated = false;
        mLock.unlock();
    }

    @Override
    public void quit() {
        mLock.lock();
        mQuited = true;
        // Each condition is signalled once, waking one waiter on it, which then sees mQuited and
        // throws.
        mReleasedCondition.signal();
        mQueuedCondition.signal();
        mLock.unlock();
    }

    @Override
    public FaceBuffer acquireBuffer() throws FaceIllegalStateException {
        try {
            mLock.lock();
            checkQuited();
            // 当backIndex和deque被标记时
            while ((mDequeued || mUsed[mBackIndex]) && !mQuited) {
                mQueuedCondition.await();
            }

            checkQuited();

            mAcquired = true;

            // After the swap the frame just queued is the front, and the old front becomes the
            // back the producer writes next.
            swapBufferLocked();
            FaceBuffer buffer = new FaceBuffer();
            buffer.bufferRef = mFaceBufferRefs[mFrontIndex];
            buffer.when = mWhen[mFrontIndex];

            return buffer;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Failed to acquire light buffer");
            // An interrupt yields null instead of a buffer.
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

    @Override
    public void releaseBuffer() throws FaceIllegalStateException {
        try {
            mLock.lock();
            checkQuited();
            // Marks the front consumed; once a later acquireBuffer swaps it to the back,
            // dequeueBuffer may hand it out again.
            mUsed[mFrontIndex] = true;
            mAcquired = false;

            mReleasedCondition.signal();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void dropBuffer() throws FaceIllegalStateException {
        // Waits for a queued frame like a normal acquire, then releases it unread.
        acquireBuffer();
        releaseBuffer();
    }

    @Override
    public MemoryFile getAcquiredMemoryFile() throws FaceIllegalStateException {
        MemoryFile m = null;
        try {
            mLock.lock();
            checkQuited();
            // Returns null when no buffer is currently acquired.
            if (mAcquired) {
                m = mFaceMemoryFiles[mFrontIndex];
            }
        } finally {
            mLock.unlock();
        }
        return m;
    }

    @Override
    public int getBufferWidth() throws FaceIllegalStateException {
        checkQuited();
        return mWidth;
    }

    @Override
    public int getBufferHeight() throws FaceIllegalStateException {
        checkQuited();
        return mHeight;
    }

    @Override
    public MemoryFile dequeueBuffer(int width, int height, int pitch)
            throws FaceIllegalStateException {
        MemoryFile m = null;
        try {
            mLock.lock();
            checkQuited();
            // 后台缓冲尚未被消费时
            while (!mUsed[mBackIndex] && !mQuited) {
                if (!BLOCK) {
                    return null;
                }
                mReleasedCondition.await();
            }

            checkQuited();

            // A size or pitch change, or a destroyed queue, means both buffers must be recreated,
            // but only after the consumer has released the front, because allocate frees both.
            if (needReallocate(width, height, pitch)) {
                while (mAcquired && !mQuited) {
                    mReleasedCondition.await();
                }

                checkQuited();
                allocate(width, height, pitch);
            }

            mDequeued = true;
            m = mFaceMemoryFiles[mBackIndex];
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "ex: " + e.getMessage());
            // m is still null here, as it is only set after every wait.
            return m;
        } finally {
            mLock.unlock();
        }

        return m;
    }

    private void checkQuited() throws FaceIllegalStateException {
        if (mQuited) {
            throw new FaceIllegalStateException("Queue is already destroyed!");
        }
    }

    @Override
    public void queueBuffer() throws FaceIllegalStateException {
        try {
            mLock.lock();
            checkQuited();
            mDequeued = false;
            // Clearing mUsed makes the back buffer acquirable and turns further dequeueBuffer
            // calls away until acquireBuffer swaps it to the front.
            mUsed[mBackIndex] = false;
            mWhen[mBackIndex] = SystemClock.elapsedRealtime();
            mQueuedCondition.signal();
        } finally {
            mLock.unlock();
        }
    }
}
