/*
 * Contract that FaceProcessor drives: extract() is called once per loop pass and may throw to stop
 * it, while the other methods redirect output, pass a timestamp and free resources.
 */
package com.pelnelio.fr.core;

import android.os.Handler;

import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.callback.FaceCallback;

public interface FeatureExtractor {

    boolean extract() throws FaceIllegalStateException;

    void setConsumerHandler(Handler handler);

    void setFaceCallback(FaceCallback callback);

    void update(long timestamp);

    void release();

}
