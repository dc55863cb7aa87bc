package com.pelnelio.fr.callback;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceQuality;
import com.pelnelio.fr.core.FaceContext;

/**
 * Hooks called by the face pipeline for each frame; boolean returns decide whether processing goes
 * on. CameraFeatureExtractor reads needCheckNirAlive and needCheckLightAlive once per frame,
 * before any other step. A false from onWillExtract drops the frame before detection, and the
 * acquired buffers are still released.
 */
public interface FaceCallback {
    /**
     * the call back is used to adjust the device state.
     *
     * @param faceContext Internal data struct of the face process.
     * @param result  Detect result.
     * @param type    the camera type that is used for the adjusting.
     * @return {@code true} there are more reasons to indicate that the device can not be adjust,
     * {@code false} to continue process.
     */
    boolean onAdjustDevice(FaceContext faceContext, DetectResult result, int type);

    /**
     * the call back is used to check detect result, the following reasons may block the current processing：
     *
     * 1、The Face is Outside the border.
     * 2、The Face is too Small.
     * 3、The Face is too Large..
     * 4、multi-face
     * 5、No-face in frame.
     * 6、If no face in the frame, there are 2 situations:
     *    6.1、The camera is focusing, so no face can be detected.
     *    6.2、Face too small to be detected.
     *
     * @param faceContext Internal data struct of the face process.
     * @param result  Detect result.
     * @param type    the camera type that is used for the adjusting.
     * @return {@code true} there are more reasons to indicate that the device can not be adjust,
     * {@code false} to continue process.
     */
    boolean onCheckDetectResult(FaceContext faceContext, DetectResult result, int type);

    /**
     * true if need to check NIR alive, otherwise {@code false}.
     *
     * @return the boolean for the state of NIR alive.
     */
    boolean needCheckNirAlive();

    /**
     * true if need to check visible light alive, otherwise {@code false}.
     *
     * @return the boolean for the state of visible light alive.
     */
    boolean needCheckLightAlive();

    /**
     * the call back is used to check quality ,but if not checking ,just return {@code true}
     *
     * @param faceContext Internal data struct of the face process.
     * @param quality the quality of the face.
     * @return the boolean for the state of checking quality，if quality not checking  just return {@code true}.
     */
    boolean onCheckQuality(FaceContext faceContext, FaceQuality quality);


    /**
     * Receives a liveness score together with the camera type it came from, in the same way as
     * onAdjustDevice and onCheckDetectResult.
     */
    boolean onCheckAlive(FaceContext faceContext, float score, int type);

    /**
     * the call back is used to inform that software about to do face extracting ,return {@code false} to reject the
     * operation.
     *
     * @param faceContext Internal data struct of the face process.
     * @return {@code false} to reject the operation.
     */
    boolean onWillExtract(FaceContext faceContext);

    /**
     * the call back will inform you about the result of the given the image(feature) extracting or registering.
     *
     * @param faceContext Internal data struct of the face process.
     * @param result  of the extraction.
     */
    void onDidExtract(FaceContext faceContext, boolean result);
}
