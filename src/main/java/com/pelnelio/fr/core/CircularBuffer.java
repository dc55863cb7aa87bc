/*
 * Keeps a fixed number of FaceImageCache slots, all of one byte size, and overwrites them in ring
 * order. put copies a frame into the next slot and advances the insert index. get walks back from
 * the newest slot to find the one tagged with a token. Every public method is synchronized on the
 * buffer.
 */
package com.pelnelio.fr.core;

import android.graphics.Rect;
import android.util.Log;

import com.pelnelio.utils.MemoryFile;

import java.util.ArrayList;
import java.util.Iterator;

public class CircularBuffer {

    private static final String LOG_TAG = "CircularBuffer";
    
    private ArrayList<FaceImageCache> mFaceImageCaches = new ArrayList<FaceImageCache>();
    
    private int mBufferSize;
    
    private int mBufferCount;
    
    /**
     * Index of the slot the next put fills. The newest filled slot is the one before it, wrapping.
     */
    private int mInsertLocation = 0;
    
    public CircularBuffer(int bufferCount, int bufferSize) {
        this.mBufferSize = bufferSize;
        this.mBufferCount = bufferCount;
        for (int i = 0; i < bufferCount; i++) {
            mFaceImageCaches.add(new FaceImageCache(bufferSize));
        }
        mInsertLocation = 0;
    }
    
    /**
     * If the frame's byte length differs from the slot size, every slot is reallocated first and
     * earlier images are lost. With three slots, filling index 2 moves the index to 0.
     */
    public synchronized void put(MemoryFile item, int width, int height, Rect faceRect, int token) {
        allocateIfNeed(item.length());
        mFaceImageCaches.get(mInsertLocation).fill(item, width, height, faceRect, token);
        mInsertLocation = (mInsertLocation + 1) % mFaceImageCaches.size();
    }
    
    public synchronized void allocateIfNeed(int bufferSize) {
        if (mBufferSize == bufferSize) {
            return;
        }
        release();
        allocate(bufferSize);
        mInsertLocation = 0;
    }
    
    private void allocate(int bufferSize) {
        this.mBufferSize = bufferSize;
        for (int i = 0; i < mBufferCount; i++) {
            mFaceImageCaches.add(new FaceImageCache(bufferSize));
        }
    }
    
    private void release() {
        Iterator<FaceImageCache> iterator = mFaceImageCaches.iterator();
        while(iterator.hasNext()) {
            FaceImageCache cache = iterator.next();
            cache.release();
        }
        mFaceImageCaches.clear();
    }
    
    /**
     * Searches newest to oldest, visiting each slot once: with three slots and insert index 1 it
     * checks 0, 2, then 1. It returns the newest match or null. Empty slots carry token -1.
     */
    public synchronized FaceImageCache get(int token) {
        int loops = mFaceImageCaches.size();
        int location = mInsertLocation - 1;
        while (loops-- > 0) {
            location = (location < 0) ? (mFaceImageCaches.size() - 1)  : location;
            FaceImageCache cache = mFaceImageCaches.get(location);
            if (cache.getToken() == token) {
                return cache;
            } else {
                location--;
            }
        }
        Log.w(LOG_TAG, "no face image cache found.");
        return null;
    }
}
