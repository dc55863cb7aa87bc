package com.pelnelio.fr.core;

import android.util.Log;

import com.pelnelio.camera.utils.ImageUtils;
import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.queue.BufferQueue;
import com.pelnelio.utils.MemoryFile;

/**
 * Converts each NV21 camera frame to 24-bit BGR, rotated by 90 degrees, and queues it in the light
 * or NIR buffer queue.
 */
public class CameraCallback implements IPictureCallback {
    private static final String LOG_TAG = "CameraCallback";

    private BufferQueue mLightBufferQueue;
    private BufferQueue mNirBufferQueue;
    /**
     * Divisor applied to both output dimensions. With the default of 2, a 640x480 frame becomes a
     * 240x320 buffer once rotated.
     */
    private int mDownScalingFactor = 2;

    public void setDownScaling(boolean isDownScaling) {
        // true halves both dimensions; false keeps the full size.
        if(isDownScaling) {
            mDownScalingFactor = 2;
        }else{
            mDownScalingFactor = 1;
        }
    }

    public CameraCallback(BufferQueue lightBufferQueue, BufferQueue nirBufferQueue) {
        mLightBufferQueue = lightBufferQueue;
        mNirBufferQueue = nirBufferQueue;
    }

    private void feedImageData(byte[] data, int width, int height,
                               MemoryFile buffer, boolean isRgb) {

        // NV21 to BGR(24bit), rotated by 90 degrees
        if (mDownScalingFactor == 1) {
            ImageUtils.nativeNV21ToB8G8R8Rotate90(buffer, data, width, height, isRgb);
        } else {
            ImageUtils.nativeNV21ToB8G8R8Rotate90WithDownScale(buffer, data, width, height, isRgb);
        }
    }

    /**
     * Callback function of camera light frame is available, use feed image type light
     * @see #onNirDataAvailable(byte[], int, int)
     * @param data the content of the image data, which is in NV21 format.
     * @param width the width of the image data.
     * @param height the height of the image data.
     * @throws FaceIllegalStateException error message.
     */
    @Override
    public void onLightDataAvailable(byte[] data, int width, int height)
            throws FaceIllegalStateException {
        // the image is rotated by 90 degrees, so width and height swap
        int widthCnt = height / mDownScalingFactor;
        int heightCnt = width / mDownScalingFactor;

        // The stride passed equals the output width, so rows are packed with no padding. A null
        // buffer means none is free or the queue is gone, and the frame is dropped.
        MemoryFile buffer = mLightBufferQueue.dequeueBuffer(widthCnt, heightCnt, widthCnt);
        if (buffer == null) {
            Log.d(LOG_TAG, "No available buffer, destroyed?");
            return;
        }

        feedImageData(data, width, height, buffer, true);
        // The buffer is queued only after conversion finishes, so a consumer never sees a
        // half-filled buffer.
        mLightBufferQueue.queueBuffer();
    }

    /**
     * Callback function of camera nir frame is available, use feed image type nir
     * @see #onLightDataAvailable(byte[], int, int)
     * @param data the content of the image data, which is in NV21 format.
     * @param width the width of the image data.
     * @param height the height of the image data.
     * @throws FaceIllegalStateException error message.
     */
    @Override
    public void onNirDataAvailable(byte[] data, int width, int height)
            throws FaceIllegalStateException {
        // the image is rotated by 90 degrees, so width and height swap
        int widthCnt = height / mDownScalingFactor;
        int heightCnt = width / mDownScalingFactor;
        MemoryFile buffer = mNirBufferQueue.dequeueBuffer(widthCnt, heightCnt, widthCnt);
        if (buffer == null) {
            Log.d(LOG_TAG, "No available buffer, destroyed?");
            return;
        }

        // Same path as the light frame, with isRgb false for the NIR image.
        feedImageData(data, width, height, buffer, false);
        mNirBufferQueue.queueBuffer();
    }
}
