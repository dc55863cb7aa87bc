/*
 * Process-wide entry point that builds and wires the match, face and card processors and runs the
 * face and card processors on their own threads. start creates a MatchProcessor in ONE_N mode and
 * hands its handler to both FaceProcessor and CardProcessor so their results go there. It then
 * links the card processor and the face processor to the match processor. Apart from getInstance,
 * start, quit and isStarted, each public method throws IllegalStateException until start has
 * succeeded. quit stops all three processors from a background thread.
 */
package com.pelnelio.fr.core;

import android.os.Handler;

import com.pelnelio.device.Device.Input;
import com.pelnelio.fr.FaceNotConnectedException;
import com.pelnelio.fr.core.MatchProcessor.MatchMode;

import java.util.Set;

public final class FaceEngine {
    
    private static final String LOG_TAG = "FaceEngine";
    
    private static FaceEngine sFaceEngine;
    
    private volatile boolean mStarted;
    
    private final FaceEngineContext mContext;
    
    private MatchProcessor mMatchProcessor;
    
    private FaceProcessor mFaceProcessor;
    
    private CardProcessor mCardProcessor;
    
    private Handler mMatchHandler;
    
    private Thread mFaceThread;
    
    private Thread mCardThread;
    
    /**
     * Creates the engine on the first call. Later calls return that engine and ignore their
     * context.
     */
    public synchronized static FaceEngine getInstance(FaceEngineContext context) {
        if (sFaceEngine == null) {
            sFaceEngine = new FaceEngine(context);
        }
        return sFaceEngine;
    }
    
    private FaceEngine(FaceEngineContext context) {
        this.mContext = context;
    }
    
    /**
     * mStarted is set only after both threads have started. A FaceNotConnectedException is printed
     * and leaves mStarted false, so start can be called again.
     */
    public synchronized void start() {
        if (mStarted) {
            return;
        }
        try {
            mMatchProcessor = new MatchProcessor(mContext.getContext(), mContext.getFaceRecognizerManager());
            mMatchProcessor.switchMatchMode(MatchMode.ONE_N);
            mMatchProcessor.setMatchCallback(mContext.getMatchCallback());
            
            mMatchHandler = mMatchProcessor.getMatchHandler();
            mFaceProcessor = new FaceProcessor(mContext.getFaceRecognizerManager(), mMatchHandler);
            mFaceProcessor.setFaceCallback(mContext.getFaceCallback());
            mCardProcessor = new CardProcessor(mContext.getFaceRecognizerManager(), mContext.getInputDeviceManager(), mMatchHandler);
            mCardProcessor.setFaceCallback(mContext.getCardFaceCallback());
            mMatchProcessor.setCardProcessor(mCardProcessor);
            mMatchProcessor.addObserver(mFaceProcessor);

            mFaceThread = new Thread(mFaceProcessor, "FaceProcessor");
            mCardThread = new Thread(mCardProcessor, "CardProcessor");
            mFaceThread.start();
            mCardThread.start();
            mStarted = true;
        } catch (FaceNotConnectedException e) {
            e.printStackTrace();
        }
    }
    
    public synchronized void switchMatchMode(MatchMode mode) {
        checkStartedOrThrow();
        mMatchProcessor.switchMatchMode(mode);
    }
    
    /**
     * The processors are quit on a new thread so the caller does not block. mStarted is read on
     * that thread and is not cleared, so a later start returns without rebuilding anything.
     */
    public synchronized void quit() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                if (!mStarted) {
                    return;
                }
                mFaceProcessor.quit();
                mCardProcessor.quit();
                mMatchProcessor.quit();
            }
        }).start();
    }
    
    public boolean isStarted() {
        return mStarted;
    }
    
    public IPictureCallback getCameraCallback() {
        checkStartedOrThrow();
        return mFaceProcessor.getCameraCallback();
    }
    
    public MatchMode getMatchMode() {
        checkStartedOrThrow();
        return mMatchProcessor.getMatchMode();
    }
    
    /**
     * mStarted is volatile and written after the processors are assigned. The unsynchronized
     * getters therefore see a finished start made on another thread.
     */
    private void checkStartedOrThrow() {
        if (!mStarted) {
            throw new IllegalStateException("Face engine not started yet");
        }
    }
    
    public synchronized void setMatchForAdmin(boolean isForAdmin) {
        checkStartedOrThrow();
        mMatchProcessor.setMatchForAdmin(isForAdmin);
    }

    public void disableCard(Input type) {
        checkStartedOrThrow();
        mCardProcessor.disableCard(type);
    }

    public void enableCard(Input type) {
        checkStartedOrThrow();
        mCardProcessor.enableCard(type);
    }

    public void disableAllCards() {
        checkStartedOrThrow();
        mCardProcessor.disableAllCards();
    }
    
    public void enableAllCards() {
        checkStartedOrThrow();
        mCardProcessor.enableAllCards();
    }
    
    public Set<Input> getCardList() {
        checkStartedOrThrow();
        return mCardProcessor.getCardList();
    }
}
