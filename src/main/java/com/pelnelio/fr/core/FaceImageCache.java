/*
 * Holds one frame copied into its own named shared-memory buffer, plus its width, height, face
 * rectangle and a token that CircularBuffer matches on. fill stores a frame and marks the slot in
 * use. setEmpty and release mark it empty again with token -1.
 */
package com.pelnelio.fr.core;

import android.graphics.Rect;
import android.util.Log;

import com.pelnelio.camera.utils.ImageUtils;
import com.pelnelio.utils.MemoryFile;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public final class FaceImageCache {

    private static final String LOG_TAG = "FaceImageCache";
    private static final String MEMORY_NAME_PREFIX = "fr-image-cache-file";
    /**
     * Appended to the prefix so each instance gets a distinct memory name: the first is
     * fr-image-cache-file0, the next fr-image-cache-file1.
     */
    private static final AtomicInteger MEMORY_NAME_POSTFIX = new AtomicInteger();
    
    private String mName;

    private MemoryFile mImageCache;
    private int mImageWidth;
    private int mImageHeight;
    private Rect mFaceRect;
    private int mToken;
    private boolean mEmpty;
    
    public FaceImageCache(int len) {
        this.mName = MEMORY_NAME_PREFIX + MEMORY_NAME_POSTFIX.getAndIncrement();
        // Set before the allocation, so a slot whose allocation fails reads as empty (token -1).
        this.mEmpty = true;
        mToken = -1;
        try {
            mImageCache = new MemoryFile(mName, len);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to allocate memory file");
        }
    }

    public void setEmpty() {
        mEmpty = true;
        mToken = -1;
    }
    
    /**
     * true means the slot is empty.
     */
    public boolean getStatus() {
        return mEmpty;
    }

    public int getToken() {
        return mToken;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public Rect getFaceRect() {
        return mFaceRect;
    }

    public MemoryFile getImage() {
        return mImageCache;
    }
    
    /**
     * Closes the memory but keeps the reference. CircularBuffer clears its slot list right after
     * calling this, so closed slots are not filled again.
     */
    public void release() {
        if (mImageCache != null) {
            mImageCache.close();
        }
        mEmpty = true;
        mToken = -1;
    }
    
    /**
     * Both the source and this slot must hold exactly width*height*3 bytes, so 640x480 needs
     * 921600; otherwise it throws before copying. faceRect is stored as given, not copied.
     */
    public void fill(MemoryFile image, int width, int height, Rect faceRect, int token) {
        if (image.length() != mImageCache.length() || width * height * 3 != image.length()) {
            throw new IllegalArgumentException("Memory file length mismatch");
        }
        ImageUtils.native_memcpy(mImageCache.getAddress(), image.getAddress(), mImageCache.length());
        this.mImageWidth = width;
        this.mImageHeight = height;
        this.mFaceRect = faceRect;
        this.mToken = token;
        this.mEmpty = false;
    }
}
