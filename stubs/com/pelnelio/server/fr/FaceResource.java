// Stands in for the face recognizer service's "resource" binder (image buffers, features, landmarks).
package com.pelnelio.server.fr;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FacePos;
import com.pelnelio.fr.IFaceResource;
import com.pelnelio.utils.MemoryFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Image buffers are pitch x height x 3 bytes of BGR; every object is kept under its own handle. */
public class FaceResource extends IFaceResource.Stub {
    static final class Image {
        final MemoryFile memory;
        final int width, height, pitch;

        Image(MemoryFile memory, int width, int height, int pitch) {
            this.memory = memory;
            this.width = width;
            this.height = height;
            this.pitch = pitch;
        }

        /** The whole buffer, read through MemoryFile.readBytes. */
        byte[] pixels() throws IOException {
            byte[] bgr = new byte[pitch * height * 3];
            memory.readBytes(bgr, 0, 0, bgr.length);
            return bgr;
        }
    }

    private int mNextHandle = 1;
    private final Map<Integer, Image> mImages = new HashMap<>();
    private final Map<Integer, byte[]> mFeatures = new HashMap<>();
    private final Map<Integer, FacePos> mLandmarks = new HashMap<>();

    @Override
    public synchronized FaceBufferRef allocateImageBuffer(int width, int height, int pitch,
            int colorChannel, IBinder token) throws RemoteException {
        try {
            int handle = mNextHandle++;
            mImages.put(handle, new Image(new MemoryFile("fr-image-" + handle, pitch * height * 3),
                    width, height, pitch));
            return new FaceBufferRef(handle);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public synchronized MemoryFile getSharedMemory(FaceBufferRef ref, IBinder token) {
        Image image = mImages.get(ref.handle);
        return image == null ? null : image.memory;
    }

    @Override
    public synchronized FaceFeatureRef allocateFaceFeature(IBinder token) {
        int handle = mNextHandle++;
        mFeatures.put(handle, null);
        return new FaceFeatureRef(handle);
    }

    @Override
    public synchronized FaceLandmarksRef allocateFaceLandmarks(IBinder token) {
        int handle = mNextHandle++;
        mLandmarks.put(handle, null);
        return new FaceLandmarksRef(handle);
    }

    @Override
    public synchronized void releaseImageBuffer(FaceBufferRef ref, IBinder token) {
        Image image = mImages.remove(ref.handle);
        if (image != null) {
            image.memory.close();
        }
    }

    @Override
    public synchronized void releaseFaceFeature(FaceFeatureRef ref, IBinder token) {
        mFeatures.remove(ref.handle);
    }

    @Override
    public synchronized void releaseFaceLandmarks(FaceLandmarksRef ref, IBinder token) {
        mLandmarks.remove(ref.handle);
    }

    @Override
    public synchronized byte[] getFaceFeature(FaceFeatureRef ref, IBinder token) {
        return mFeatures.get(ref.handle);
    }

    @Override
    public synchronized FacePos getFaceLandmarks(FaceLandmarksRef ref, IBinder token) {
        return mLandmarks.get(ref.handle);
    }

    @Override
    public synchronized void setFaceFeature(FaceFeatureRef ref, byte[] vec, IBinder token)
            throws RemoteException {
        if (!mFeatures.containsKey(ref.handle)) {
            throw new RemoteException("unknown feature " + ref.handle);
        }
        mFeatures.put(ref.handle, vec);
    }

    synchronized Image image(FaceBufferRef ref) {
        return ref == null ? null : mImages.get(ref.handle);
    }

    synchronized void putLandmarks(FaceLandmarksRef ref, FacePos pos) {
        mLandmarks.put(ref.handle, pos);
    }

    synchronized void putFeature(FaceFeatureRef ref, byte[] feature) {
        mFeatures.put(ref.handle, feature);
    }

    public synchronized int liveCount() {
        return mImages.size() + mFeatures.size() + mLandmarks.size();
    }
}
