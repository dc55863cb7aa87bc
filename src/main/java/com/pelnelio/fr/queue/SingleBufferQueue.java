/*
 * Passes frames between a producer and a consumer through a single shared-memory image buffer, so
 * each side waits for the other. The producer takes the buffer with dequeueBuffer, which may
 * reallocate it for a new size, fills it and calls queueBuffer. The consumer's acquireBuffer waits
 * for that, reads the frame through getAcquiredMemoryFile and calls releaseBuffer before the
 * producer can dequeue again. One lock guards the state, and after quit every guarded call throws
 * FaceIllegalStateException.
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
 * 单缓冲
 */
public final class SingleBufferQueue implements BufferQueue {

    private static final String LOG_TAG = "SingleBufferQueue";
    private FaceBufferRef mFaceBufferRef;
    private MemoryFile mFaceMemoryFile;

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
     * true means nothing is waiting to be consumed; it starts true so the first acquire waits for
     * a queued frame.
     */
    private boolean mUsed = true;
    private long mWhen;
    private boolean mQuited = false;
    /**
     * Defaults to true, making dequeueBuffer wait for the consumer; false makes it return null
     * instead.
     */
    private boolean mBlock = true;

    public SingleBufferQueue(FaceResourceManager resource) {
        mResource = resource;
    }

    public SingleBufferQueue(FaceResourceManager resource, boolean block) {
        mResource = resource;
        mBlock = block;
    }

    @Override
    public void allocate(int width, int height, int pitch) {
        // 重新分配资源
        if (mAllocated) {
            // destroy also resets mUsed to true and mWhen to 0, so a reallocated buffer starts
            // empty.
            destroy();
        }

        mWidth = width;
        mHeight = height;
        mPitch = pitch;

        mFaceBufferRef = mResource.allocateImageBuffer(width, height, pitch, 0);
        mFaceMemoryFile = mResource.getSharedMemory(mFaceBufferRef);

        mAllocated = true;
    }

    private void reallocateIfNeeded(int width, int height, int pitch) {
        if (width != mWidth || height != mHeight || pitch != mPitch || !mAllocated) {
            allocate(width, height, pitch);
        }
    }

    @Override
    public void destroy() {
        mLock.lock();

        // The check is made under the lock, and this early return also releases the lock.
        if (!mAllocated) {
            mLock.unlock();
            return;
        }

        // 释放资源到池中
        if (mFaceBufferRef != null) {
            mResource.releaseImageBuffer(mFaceBufferRef);
        }

        if (mFaceMemoryFile != null) {
            mFaceMemoryFile.close();
        }

        mWidth = 0;
        mHeight = 0;
        mPitch = 0;

        mUsed = true;
        mWhen = 0;

        mAllocated = false;
        mLock.unlock();
    }

    @Override
    public void quit() {
        mLock.lock();
        mQuited = true;
        mReleasedCondition.signal();
        mQueuedCondition.signal();
        mLock.unlock();
    }

    @Override
    public FaceBuffer acquireBuffer() throws FaceIllegalStateException {
        try {
            mLock.lock();
            checkQuited();
            // 等待缓冲入队
            while (mDequeued || mUsed) {
                if (mQuited) {
                    break;
                }
                mQueuedCondition.await();
            }

            checkQuited();

            mAcquired = true;
            FaceBuffer buffer = new FaceBuffer();
            buffer.bufferRef = mFaceBufferRef;
            buffer.when = mWhen;

            return buffer;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // On interrupt the stack trace is printed and null is returned.
            return null;
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void releaseBuffer() throws FaceIllegalStateException {
        try {
            mLock.lock();
            checkQuited();
            mAcquired = false;
            // Marking the buffer consumed and signalling lets a producer blocked in dequeueBuffer
            // continue.
            mUsed = true;

            mReleasedCondition.signal();
        } finally {
            mLock.unlock();
        }

    }

    @Override
    public void dropBuffer() throws FaceIllegalStateException {
        // Blocks until a frame is queued, then releases it unread.
        acquireBuffer();
        releaseBuffer();
    }

    @Override
    public MemoryFile getAcquiredMemoryFile() throws FaceIllegalStateException {
        MemoryFile m = null;
        try {
            mLock.lock();
            checkQuited();
            if (mAcquired) {
                m = mFaceMemoryFile;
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

        try {
            mLock.lock();
            checkQuited();
            // 等待缓冲被释放
            while (mAcquired || !mUsed) {
                if (mQuited) {
                    break;
                }
                if (!mBlock) {
                    return null;
                }
                mReleasedCondition.await();
            }

            checkQuited();

            mDequeued = true;

            // Runs after mDequeued is set and while the lock is held; a changed width, height or
            // pitch closes the old MemoryFile and returns a new one.
            reallocateIfNeeded(width, height, pitch);

            return mFaceMemoryFile;

        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "ex: " + e.getMessage());
            return null;
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void queueBuffer() throws FaceIllegalStateException {
        mLock.lock();
        try {
            checkQuited();

            mDequeued = false;
            // Clearing mUsed publishes the frame to acquireBuffer and makes further dequeueBuffer
            // calls wait, or return null, until releaseBuffer.
            mUsed = false;
            // Elapsed time since boot, reported to the consumer as FaceBuffer.when.
            mWhen = SystemClock.elapsedRealtime();

            mQueuedCondition.signal();
        } finally {
            mLock.unlock();
        }
    }

    private void checkQuited() throws FaceIllegalStateException {
        if (mQuited) {
            throw new FaceIllegalStateException("This queue is already quited");
        }
    }
}
