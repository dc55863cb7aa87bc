package com.pelnelio.fr;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FaceQuality;
import com.pelnelio.fr.GroupMatchResult;
import com.pelnelio.fr.MatchResult;

interface IFaceSharedRobot {
    DetectResult detectFace(in FaceBufferRef imageBuf, IBinder token);
    long extractLandmark(in FaceBufferRef imageBuf, in DetectResult result,
            in FaceLandmarksRef lmRef, IBinder token);
    FaceQuality inspectQuality(in FaceBufferRef imageBuf, in DetectResult result,
            in FaceLandmarksRef lmRef, IBinder token);
    int extractFeature(in FaceBufferRef imageBuf, in FaceLandmarksRef lmRef,
            in FaceFeatureRef featRef, IBinder token);
    float matchFeature(in FaceFeatureRef featRef1, in FaceFeatureRef featRef2, IBinder token);
    MatchResult matchFeatureInN(in FaceFeatureRef featRef, int personType, IBinder token);
    GroupMatchResult matchFeatureByGroupInN(in FaceFeatureRef featRef, int personType,
            IBinder token);
    MatchResult matchFeatureInAdmin(in FaceFeatureRef featRef, IBinder token);
    float detectAlive(in FaceBufferRef imageBuf, in FaceLandmarksRef lmRef, int type,
            IBinder token);
    float getVersion();
}
