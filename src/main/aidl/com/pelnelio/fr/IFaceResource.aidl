package com.pelnelio.fr;

import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FacePos;
import com.pelnelio.utils.MemoryFile;

interface IFaceResource {
    FaceBufferRef allocateImageBuffer(int width, int height, int pitch, int colorChannel,
            IBinder token);
    MemoryFile getSharedMemory(in FaceBufferRef bufferRef, IBinder token);
    FaceFeatureRef allocateFaceFeature(IBinder token);
    FaceLandmarksRef allocateFaceLandmarks(IBinder token);
    void releaseImageBuffer(in FaceBufferRef bufferRef, IBinder token);
    void releaseFaceFeature(in FaceFeatureRef featRef, IBinder token);
    void releaseFaceLandmarks(in FaceLandmarksRef lmRef, IBinder token);
    byte[] getFaceFeature(in FaceFeatureRef featRef, IBinder token);
    FacePos getFaceLandmarks(in FaceLandmarksRef lmRef, IBinder token);
    void setFaceFeature(in FaceFeatureRef featRef, in byte[] vec, IBinder token);
}
