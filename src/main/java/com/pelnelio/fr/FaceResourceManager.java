/*
 * Client-side wrapper over the face resource binder that allocates, reads, writes and releases the
 * image buffers, face features and landmarks held by the service. Every call passes the
 * process-wide token from FaceRecognizerManager. A remote failure is logged and becomes a null
 * result or a silent return, except in setFaceFeature, which throws.
 */
package com.pelnelio.fr;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelnelio.utils.MemoryFile;

public class FaceResourceManager implements FaceManagerBase {
    private static final String LOG_TAG = "FaceResourceManager";

    private IFaceResource mService;
    private Context mContext;

    public FaceResourceManager(IBinder binder, Context context) {
        // The binder comes from FaceRecognizerManager.getFaceManager, which caches this instance
        // until teardown.
        mService = IFaceResource.Stub.asInterface(binder);
        mContext = context;
    }

    /**
     * Returns null when the remote call fails. The returned ref is what getSharedMemory,
     * releaseImageBuffer and the recognition calls take.
     */
    public FaceBufferRef allocateImageBuffer(int width, int height, int pitch, int colorChannel) {
        try {
            return mService.allocateImageBuffer(width, height, pitch, colorChannel, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to allocate image buffer");
        }
        return null;
    }

    /**
     * Returns the shared memory behind the given buffer, or null if the remote call fails.
     */
    public MemoryFile getSharedMemory(FaceBufferRef bufferRef) {
        try {
            return mService.getSharedMemory(bufferRef, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to get shared memory");
        }
        return null;
    }

    public FaceFeatureRef allocateFaceFeature() {
        try {
            return mService.allocateFaceFeature(FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to allocate face feature");
        }
        return null;
    }

    public FaceLandmarksRef allocateFaceLandmarks() {
        try {
            return mService.allocateFaceLandmarks(FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to allocate face landmarks");
        }
        return null;
    }

    /**
     * Counterpart of allocateImageBuffer. A remote failure is only logged, so the caller cannot
     * tell whether the buffer was freed.
     */
    public void releaseImageBuffer(FaceBufferRef bufferRef) {
        try {
            mService.releaseImageBuffer(bufferRef, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to release image buffer");
        }
    }

    public void releaseFaceFeature(FaceFeatureRef featRef) {
        try {
            mService.releaseFaceFeature(featRef, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to release face feature");
        }
    }

    public void releaseFaceLandmarks(FaceLandmarksRef lmRef) {
        try {
            mService.releaseFaceLandmarks(lmRef, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to release face landmarks");
        }
    }

    /**
     * Returns the feature bytes held by the service, or null on remote failure.
     */
    public byte[] getFaceFeature(FaceFeatureRef featRef) {
        try {
            return mService.getFaceFeature(featRef, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to get face feature");
        }
        return null;
    }

    public FacePos getFaceLandmarks(FaceLandmarksRef lmRef) {
        try {
            return mService.getFaceLandmarks(lmRef, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to get face landmarks");
        }
        return null;
    }

    /**
     * Unlike the other methods, this one turns a RemoteException into an IllegalArgumentException,
     * so the caller sees the failure.
     */
    public void setFaceFeature(FaceFeatureRef featRef, byte[] vec) {
        try {
            mService.setFaceFeature(featRef, vec, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to set face feature");
            throw new IllegalArgumentException("Wrong feature reference");
        }
    }

    @Override
    public void onDisconnected() {

    }
}
