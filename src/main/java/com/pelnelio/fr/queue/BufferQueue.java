/*
 * Interface for a queue of image buffers shared by a camera producer and an extractor consumer.
 * The producer gets a memory file with dequeueBuffer and hands it over with queueBuffer; the
 * consumer takes it with acquireBuffer, reads its memory file, width and height, then gives it
 * back with releaseBuffer or dropBuffer.
 */
package com.pelnelio.fr.queue;

import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.utils.MemoryFile;

/**
 * Image buffers passed from the camera (producer: dequeueBuffer, queueBuffer) to the extractor
 * (consumer: acquireBuffer, releaseBuffer).
 */
public interface BufferQueue {
    void allocate(int width, int height, int pitch);

    void destroy();

    void quit();

    FaceBuffer acquireBuffer() throws FaceIllegalStateException;

    void releaseBuffer() throws FaceIllegalStateException;

    void dropBuffer() throws FaceIllegalStateException;

    MemoryFile getAcquiredMemoryFile() throws FaceIllegalStateException;

    int getBufferWidth() throws FaceIllegalStateException;

    int getBufferHeight() throws FaceIllegalStateException;

    MemoryFile dequeueBuffer(int width, int height, int pitch) throws FaceIllegalStateException;

    void queueBuffer() throws FaceIllegalStateException;

    /**
     * An acquired buffer and its queue time in milliseconds since boot.
     */
    class FaceBuffer {
        /**
         * PictureFeatureExtractor uses this time as the FaceContext timestamp and as the image
         * time in FeatureParcel.
         */
        public FaceBufferRef bufferRef;
        public long when;
    }
}
