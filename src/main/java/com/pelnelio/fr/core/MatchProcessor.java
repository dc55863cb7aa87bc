/*
 * Runs face matching on its own handler thread: detection, feature and card messages drive a small
 * state machine that matches a live ("light") face feature against a card photo feature, against
 * database persons found for the card, or against whole person groups (1:N). Each attempt runs in
 * a 2.5 s window held by a delayed message; a pass, or the window ending, is reported through a
 * MatchCallback, which is this object unless another is set. After a face match, fingerprint
 * verification can take over; it reads the device on a second thread and posts each result back as
 * a message. Observers hear of state changes and completed matches.
 */
package com.pelnelio.fr.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.pelnelio.device.DeviceManager;
import com.pelnelio.device.input.MatchResult;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.FaceNotConnectedException;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.FaceRobotManager;
import com.pelnelio.fr.GroupMatchResult;
import com.pelnelio.fr.Person;
import com.pelnelio.fr.PersonManager;
import com.pelnelio.fr.allocator.FaceFeatureAllocator;
import com.pelnelio.fr.callback.MatchCallback;
import com.pelnelio.fr.pass.Passable;
import com.pelnelio.fr.queue.DoubleFaceQueue;
import com.pelnelio.settingsmanager.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own default MatchCallback. The callback methods below supply defaults that a
 * callback passed to setMatchCallback replaces: 1:1 checks pass, while group, admin and
 * fingerprint checks fail.
 */
public class MatchProcessor implements Handler.Callback, MatchCallback, MatchObservable {

    private static final String LOG_TAG = "MatchProcessor";
    private final Context mContext;
    private final FaceRecognizerManager mRecognizer;
    private final FaceRobotManager mRobotManager;
    private final PersonManager mPersonManager;
    private final FaceResourceManager mResourceManager;
    /**
     * Match thread: handleMessage runs here, so the matching fields below are changed one message
     * at a time.
     */
    private final HandlerThread mMatchThread;
    private final Handler mMatchHandler;
    /**
     * Second thread used only for the blocking device fingerprint read, so the match thread keeps
     * handling timeouts while it waits.
     */
    private final HandlerThread mFingerprintThread;
    private final Handler mFingerprintHandler;
    /**
     * Only message code the fingerprint handler acts on; it ignores every other code.
     */
    static final int FINGERPRINT_START_MATCH_MSG = 0;
    /**
     * Volatile because setMatchCallback may run on a caller thread while the match thread reads
     * it; it is never null, since a null argument falls back to this object.
     */
    private volatile MatchCallback mMatchCallback;
    /**
     * Must be set through setCardProcessor before any card is ended or a fingerprint is read,
     * because resetCurrentCardInfo and doMatchFingerprint use it without a check.
     */
    private CardProcessor mCardProcessor;
    /**
     * Selects the admin-only search in doOneNMatch; it changes only on the match thread, through
     * message 406.
     */
    private boolean mMatchForAdmin = false;
    /**
     * Default 1:N search order. Groups are tried in this order and the first group the callback
     * accepts ends the search, so blocked persons are checked first.
     */
    private final int[] oneNMatchOrder = new int[]{PersonManager.BLOCKED_PERSON_TYPE,
            PersonManager.NORMAL_PERSON_TYPE, PersonManager.VISITOR_PERSON_TYPE};
    private final int[] oneAdminMatchOrder = new int[]{};
    /**
     * MATCH_FACE or VERIFY_FINGERPRINT. In VERIFY_FINGERPRINT, face messages, counters and the
     * face match window are ignored. The fingerprint thread also reads it.
     */
    private MatchState mMatchState = MatchState.MATCH_FACE;

    /**
     * Last pipeline stage reached in the current window; onTryMatchTimeout passes it to the
     * callback to tell why matching failed.
     */
    public enum MatchStep {
        INIT,
        DETECT_FACE,
        DETECT_ALIVE,
        EXTRACT_LANDMARK,
        EXTRACT_FEATURE,
        CHECK_QUALITY,   // That is quality is low
        CHECK_FACE_AND_FINGERPRINT,
        CHECK_FACE_OR_FINGERPRINT,
        MATCH_NO_FACE // That is face feature not recognized
    }

    /**
     * FACE_AND_FINGERPRINT checks the fingerprint right after a successful face match.
     * FACE_OR_FINGERPRINT uses it only as a fallback when face matches failed and the window timed
     * out.
     */
    public enum VerificationMode {
        FACE_AND_FINGERPRINT,
        FACE_OR_FINGERPRINT
    }

    private List<MatchObserver> mObservers = new ArrayList<>();
    /**
     * Per-window counters and flags, cleared by each setTryMatchFaceTimeout, so they describe a
     * single 2.5 s attempt.
     */
    private FaceMatchCycleInfo mFaceMatchCycleInfo = new FaceMatchCycleInfo();
    /**
     * Best score in the current window, kept with its uuid and light feature token and reported on
     * timeout; all three reset when a new window opens.
     */
    private float mMaxScore;
    private String mUuidOfMaxScore;
    private int mTokenOfMaxScore;
    /**
     * elapsedRealtime of the last passed match. Detect and feature messages stamped at or before
     * it are ignored unless fast match is on.
     */
    private long mLastMatchCompleteTimestamp = 0L;

    /**
     * Card being processed: its pass data, the card photo feature once extracted, or the persons
     * found in the database for its id.
     */
    public static class CardStatus {
        private Passable mCardInfo;
        private FaceFeatureRef mCardPhotoFeature;
        private List<Person> mPersonList;
        private String mUuid;

        public CardStatus() {
        }

        /**
         * Copies the card info through klone, shares the same person list and copies the uuid. The
         * photo feature is not copied, so hasCardPhotoFeature is false on the copy.
         */
        public CardStatus(CardStatus cardStatus) {
            mCardInfo = cardStatus.mCardInfo == null ? null : cardStatus.mCardInfo.klone();
            mPersonList = cardStatus.mPersonList;
            mUuid = cardStatus.mUuid;
        }

        /**
         * Clears all four fields; used before a new card is stored and whenever a card is ended.
         */
        void reset() {

            setCardInfo(null);
            setCardPhotoFeature(null);
            setPersonList(null);
            setUuid(null);

        }

        public boolean hasCardInfo() {
            return mCardInfo != null;
        }

        void setCardInfo(Passable cardInfo) {
            mCardInfo = cardInfo;
        }

        public String getId() {
            if (mCardInfo != null) {
                return mCardInfo.getId();
            }
            return null;
        }

        public boolean hasIdCard() {
            if (mCardInfo != null && mCardInfo.getType() == Passable.PassType.ID_CARD) {
                return true;
            }
            return false;
        }

        /**
         * True only when a card is present, it carries a face photo and that photo's feature has
         * arrived. A photo card whose feature is pending gives false.
         */
        public boolean hasCardPhotoFeature() {
            return hasCardInfo() && mCardInfo.hasFacePhoto() && mCardPhotoFeature != null;
        }

        public boolean hasPassport() {
            if (mCardInfo != null && mCardInfo.getType() == Passable.PassType.PASSPORT) {
                return true;
            }
            return false;
        }

        public boolean hasQrInfo() {
            if (mCardInfo != null && mCardInfo.getType() == Passable.PassType.QR_CODE) {
                return true;
            }
            return false;
        }

        public boolean hasIcInfo() {
            if (mCardInfo != null && mCardInfo.getType() == Passable.PassType.IC_CARD) {
                return true;
            }
            return false;
        }

        public boolean hasFingerprint() {
            if (hasCardInfo()) {
                return mCardInfo.hasFingerprint();
            }
            return false;
        }

        FaceFeatureRef getCardPhotoFeature() {
            return mCardPhotoFeature;
        }

        void setCardPhotoFeature(FaceFeatureRef cardPhotoFeature) {
            mCardPhotoFeature = cardPhotoFeature;
        }

        void setPersonList(List<Person> personList) {
            mPersonList = personList;
        }

        public List<Person> getPersonList() {
            return mPersonList;
        }

        /**
         * An empty list counts as no feature, the same as null.
         */
        boolean hasFeatureFromDb() {
            if (mPersonList != null && !mPersonList.isEmpty()) {
                return true;
            }
            return false;
        }

        void setUuid(String uuid) {
            mUuid = uuid;
        }

        public String getUuid() {
            return mUuid;
        }

        public Passable getCardInfo() {
            return mCardInfo;
        }

        /**
         * True for a photo card even before its feature exists; together with a false
         * hasCardPhotoFeature this marks a card still waiting for its feature.
         */
        public boolean hasFacePhoto() {
            return mCardInfo != null && mCardInfo.hasFacePhoto();
        }
    }

    /**
     * Single shared instance changed in place; callbacks that need a snapshot get new CardStatus
     * copies.
     */
    private final CardStatus mCurrentCardStatus = new CardStatus();

    public enum MatchMode {
        ONE_ONE,
        ONE_N,
        MIXED
    }

    /**
     * ONE_ONE needs a card, ONE_N searches groups only, and MIXED uses 1:1 when the card has a
     * feature and 1:N otherwise.
     */
    private MatchMode mMatchMode = MatchMode.ONE_ONE;
    /**
     * Delays in milliseconds for sendMessageDelayed: the face match window, the face detect window
     * and the fingerprint window.
     */
    static final int FACE_TRY_MATCH_TIMEOUT = 2500;
    static final int FACE_TRY_DETECT_TIMEOUT = 2500;
    static final int FINGERPRINT_TRY_VERIFY_TIMEOUT = 8000;
    /**
     * Each of the counts 0 to 4 gets onNeedFingerprint; a fifth "try again" result raises the
     * count to 5, which ends verification.
     */
    static final int MAX_FINGERPRINT_TRY_TIMES = 5;
    private int mCurrentFingerprintTryCount = 0;

    /**
     * Scratch feature allocated once here and freed in release; tryGetPersonFeature overwrites it
     * for each database person.
     */
    private final FaceFeatureRef mConvertFaceFeature;
    private MatchStep mCurrentMatchStep = MatchStep.INIT;
    /**
     * Queue from the last feature message; its buffer holds the light feature for the next match.
     */
    private DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> mLightFeatureQueue;
    /**
     * Token from arg1 of the last accepted feature message; it is passed to callbacks and kept
     * with the best score.
     */
    private int mCurrentLightFeatureToken;
    /**
     * True while a light feature is kept in the queue, waiting for the card photo feature; it must
     * then be either dropped or matched.
     */
    private boolean mLightFeatureAvailable;

    public MatchProcessor(Context context, FaceRecognizerManager recognizer) throws FaceNotConnectedException {
        mContext = context;
        mRecognizer = recognizer;

        // The three managers come by string key and are cast. The conversion feature is allocated
        // here, so release must be called later.
        mRobotManager = (FaceRobotManager) mRecognizer.getFaceManager("robot");
        mPersonManager = (PersonManager) mRecognizer.getFaceManager("person");
        mResourceManager = (FaceResourceManager) mRecognizer.getFaceManager("resource");
        mConvertFaceFeature = mResourceManager.allocateFaceFeature();

        mMatchThread = new HandlerThread("MatchProcessor");
        mMatchThread.start();
        mMatchHandler = new Handler(mMatchThread.getLooper(), this);
        // Until another callback is set, outcomes go to the default methods of this class.
        setMatchCallback(this);

        mFingerprintThread = new HandlerThread("FingerprintMatch");
        mFingerprintThread.start();

        mFingerprintHandler = new Handler(mFingerprintThread.getLooper(), new Handler.Callback() {
            // Time of the last fingerprint read with result code 0, used to keep reads at least 2
            // s apart.
            private long mLastMatchTimeMillis = 0;

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case FINGERPRINT_START_MATCH_MSG:
                        doMatchFingerprint();
                        break;

                    default:
                        break;
                }

                return false;
            }

            // Runs on the fingerprint thread. Example: a read with result code 0 at 10000 ms and a
            // new request at 11200 ms give a 1200 ms gap, so it sleeps 800 ms first. The state is
            // checked before and after the blocking device call, because face matching may have
            // resumed meanwhile. The result goes to the match thread as 404 only if verification
            // is still under way. On an exception nothing is posted, and the 8 s fingerprint
            // timeout ends the attempt.
            private void doMatchFingerprint() {
                try {
                    long currentMatchTickMillis = SystemClock.elapsedRealtime();
                    long timeGapMillis = currentMatchTickMillis - mLastMatchTimeMillis;
                    final long LEAST_TIME_GAP_MILLIS = 2000;
                    if (timeGapMillis < LEAST_TIME_GAP_MILLIS) {
                        Thread.sleep(LEAST_TIME_GAP_MILLIS - timeGapMillis);
                    }
                    if (mMatchState != MatchState.VERIFY_FINGERPRINT) {
                        return;
                    }
                    DeviceManager deviceManager = mCardProcessor.getDeviceManager();
                    MatchResult matchResult = deviceManager.matchFingerPrint();
                    if (matchResult.getResultCode() == 0) {
                        mLastMatchTimeMillis = SystemClock.elapsedRealtime();
                    }
                    if (mMatchState != MatchState.VERIFY_FINGERPRINT) {
                        return;
                    }
                    Message msg = mMatchHandler.obtainMessage(404);
                    msg.obj = matchResult;
                    mMatchHandler.sendMessage(msg);
                } catch (RemoteException | InterruptedException e) {
                    Log.e(LOG_TAG, "ex: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Runs every message on the match thread: counters first, then the switch updates the step,
     * the timeouts and the card. A FaceIllegalStateException from any branch stops the match
     * thread once and sets mQuit.
     */
    public boolean handleMessage(Message msg) {
        Log.d(LOG_TAG, "Start to handle " + msg);
        incrementCounter(msg);

        try {

            switch (msg.what) {
                case 1:
                case 11: {
                    DetectParcel detectParcel = (DetectParcel) msg.obj;
                    // Frames from before the last passed match are dropped.
                    boolean ignore = ignoreFeaturePreextraction(detectParcel.timestamp);
                    if (ignore) {
                        return true;
                    }
                    mCurrentMatchStep = MatchStep.DETECT_FACE;
                    // Arms the detect timeout only when neither a match window nor a detect
                    // timeout is pending, so repeated messages do not push an existing deadline
                    // out.
                    if (!mMatchHandler.hasMessages(402)) {
                        if (!mMatchHandler.hasMessages(403)) {
                            setTryDetectFaceTimeout();
                        }
                    }
                }
                return true;
                case 2:
                case 12: {
                    DetectParcel detectParcel = (DetectParcel) msg.obj;
                    boolean ignore = ignoreFeaturePreextraction(detectParcel.timestamp);
                    if (ignore) {
                        return true;
                    }
                    // Face results are ignored while the fingerprint is being verified.
                    if (mMatchState == MatchState.VERIFY_FINGERPRINT) {
                        return true;
                    }
                    mCurrentMatchStep = MatchStep.DETECT_FACE;
                    if (mMatchHandler.hasMessages(403)) {
                        removeTryDetectFaceTimeout();
                    }
                    // Token -1, score 0 and no uuid, since no match has run yet at this point.
                    MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, -1,
                            mCurrentCardStatus, 0, null, mMatchMode);
                    mMatchCallback.onTryDetectFaceSucceeded(matchContext);

                    // Opens a match window only if none is running; opening one resets the best
                    // score and the cycle counters.
                    if (!mMatchHandler.hasMessages(402)) {
                        setTryMatchFaceTimeout();
                    }
                }
                return true;
                case 5:
                case 15: {
                    // incrementCounter also counts both codes as alive-check failures, light and
                    // NIR.
                    mCurrentMatchStep = MatchStep.DETECT_ALIVE;
                }
                return true;
                case 7: {
                    // incrementCounter also adds code 7 to the quality failure count.
                    mCurrentMatchStep = MatchStep.CHECK_QUALITY;
                }
                return true;
                case 9: {
                    Log.d(LOG_TAG, "Failed to extract feature");
                    mCurrentMatchStep = MatchStep.EXTRACT_FEATURE;
                    FeatureParcel featureParcel = (FeatureParcel) msg.obj;
                    // The buffer of the failed feature is dropped, so the queue can take the next
                    // one.
                    mLightFeatureQueue = featureParcel.featureQueue;
                    mLightFeatureQueue.dropBuffer();
                }
                return true;
                case 10: {
                    Log.d(LOG_TAG, "Extracted feature successfully");
                    FeatureParcel featureParcel = (FeatureParcel) msg.obj;
                    mLightFeatureQueue = featureParcel.featureQueue;
                    // A fresh feature is discarded while the fingerprint is checked, or when it
                    // predates the last passed match.
                    if (mMatchState == MatchState.VERIFY_FINGERPRINT || ignoreFeaturePreextraction(featureParcel.imageTimestamp)) {
                        mLightFeatureQueue.dropBuffer();
                        return true;
                    }

                    mCurrentMatchStep = MatchStep.EXTRACT_FEATURE;
                    // arg1 carries this feature's token, used in callbacks and for the best score.
                    mCurrentLightFeatureToken = msg.arg1;
                    // Keep the light feature until the card photo feature is ready
                    if (mCurrentCardStatus.hasFacePhoto() && !mCurrentCardStatus.hasCardPhotoFeature()) {
                        mLightFeatureAvailable = true;
                        return true;
                    } else {
                        // Otherwise the feature is matched at once in the current mode.
                        doMatch();
                    }
                }
                return true;
                case 209:
                    // Only a photo card needs the photo feature. When its extraction fails, that
                    // card is ended and any held light feature is dropped.
                    if (mCurrentCardStatus.hasFacePhoto()) {
                        dropLightFeatureIfAvailable();
                        // Invalid card read
                        mMatchCallback.onCheckCardFailed(new CardStatus(mCurrentCardStatus),
                                CardErrorCode.CARD_FEATURE_EXTRACT_FAILED);
                        resetCurrentCardInfo();
                    }
                    return true;
                case 210: {


                    Log.d(LOG_TAG, "DEBUG_CARD: feature received");
                    // The arrival of the card photo feature cancels the detect timeout.
                    if (mMatchHandler.hasMessages(403)) {
                        removeTryDetectFaceTimeout();
                    }

                    CardParcel cardParcel = (CardParcel) msg.obj;

                    // The card was cleared before its photo feature arrived, and the card
                    // processor was signalled then. Both buffers are dropped.
                    if (!mCurrentCardStatus.hasCardInfo()) {
                        cardParcel.featureQueue.dropBuffer();
                        dropLightFeatureIfAvailable();
                        return true;
                    }

                    // Resets and reloads the card from the parcel. The card info stored by message
                    // 601 is replaced by this instance, and the person list and uuid are cleared.
                    mCurrentCardStatus.reset();
                    mCurrentCardStatus.setCardInfo(cardParcel.card);

                    // The photo feature is taken from the card queue and stays referenced by
                    // mCurrentCardStatus until the card is reset.
                    mCurrentCardStatus
                            .setCardPhotoFeature(cardParcel.featureQueue.acquireBuffer());
                    // arg1 becomes the card token.
                    mCurrentCardStatus.getCardInfo().setToken(msg.arg1);

                    // ONE_N does not use the card photo, so its buffer is dropped and the card
                    // ended.
                    if (mMatchMode != MatchMode.ONE_N) {
                        boolean continueMatch = mMatchCallback
                                .onWillDoMatchWithCard(mCurrentCardStatus.getCardInfo());
                        // When the callback declines, the card is ended and a new match window
                        // starts.
                        if (!continueMatch) {
                            dropLightFeatureIfAvailable();
                            resetCurrentCardInfo();
                            setTryMatchFaceTimeout();
                            return true;
                        }
                        // A light feature held back by message 10 is matched now against the photo
                        // feature.
                        if (mLightFeatureAvailable) {
                            doOneOneMatch();
                            mLightFeatureAvailable = false;
                        }
                    } else {
                        cardParcel.featureQueue.dropBuffer();
                        resetCurrentCardInfo();
                    }
                }
                return true;
                case 401: {
                    MatchMode mode = (MatchMode) msg.obj;
                    // The same mode does nothing. A change first clears the card, the fingerprint
                    // state and any held feature, so nothing from the old mode carries over. The
                    // callback sees both modes before mMatchMode is updated.
                    if (mode != mMatchMode) {
                        resetMatch();
                        mMatchCallback.onMatchModeChanged(mMatchMode, mode);
                        mMatchMode = mode;
                    }
                }
                return true;
                case 402:{
                    // The face match window is ignored during fingerprint verification;
                    // setTryVerifyFingerprintTimeout also removes it.
                    if(mMatchState == MatchState.VERIFY_FINGERPRINT){
                        return true;
                    }
                    onTryMatchTimeout();
                }
                return true;
                case 403: {
                    // Reports only when no card is present and face matching is active. It also
                    // cancels the match window, so the two do not both report.
                    if (mMatchState != MatchState.VERIFY_FINGERPRINT && !mCurrentCardStatus.hasCardInfo()) {
                        removeTryMatchFaceTimeout();
                        mMatchCallback.onTryDetectFaceTimeout();
                    }
                }
                return true;
                case 404: {

                    // A fingerprint result that arrives after verification has ended is ignored;
                    // break leads to the final return true.
                    if(mMatchState != MatchState.VERIFY_FINGERPRINT){
                        break;
                    }

                    MatchResult matchResult = (MatchResult) msg.obj;
                    doVerifyFingerprint(matchResult);
                }
                return true;
                case 405: {
                    onTryVerifyFingerprintTimeout();
                }
                return true;
                case 406: {
                    // A change of admin mode resets matching like a mode change; the same value
                    // does nothing.
                    boolean matchForAdmin = (Boolean) msg.obj;
                    if (mMatchForAdmin != matchForAdmin) {
                        resetMatch();
                        mMatchForAdmin = matchForAdmin;
                    }
                }
                return true;
                case 601: {
                    Log.d(LOG_TAG, "DEBUG_CARD: card info msg received");
                    onCardInfoReady(msg);
                }
                return true;
                case 602: {
                    // The card was detected but its info is not ready yet, so infoReady is false.
                    MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, -1, mCurrentCardStatus,
                            0f, null, mMatchMode);
                    mMatchCallback.onDetectCardSucceeded(matchContext, false);
                }
                return true;
                case 603:
                    // Card read errors are not reported in ONE_N, which does not use cards.
                    if(mMatchMode == MatchMode.ONE_N){
                        return true;
                    }
                    mMatchCallback.onCheckCardFailed(new CardStatus(), CardErrorCode.CARD_ERROR_DETECTED);
                    return true;
                default:
                    Log.i(LOG_TAG, "Got message: " + msg);
                    return true;
            }

            return true;
        } catch (FaceIllegalStateException e) {
            // Guarded, so the thread is quit only once; quitting the looper discards messages
            // still queued.
            if (!mQuit) {
                mQuit = true;
                mMatchThread.quit();
            }
        }
        return true;
    }

    /**
     * Bumps the per-window counter for each pipeline result code. Other codes, and any message
     * during fingerprint verification, change nothing. Counts return to zero when
     * setTryMatchFaceTimeout resets mFaceMatchCycleInfo.
     */
    private void incrementCounter(Message msg) {
        if (mMatchState == MatchState.VERIFY_FINGERPRINT) {
            return;
        }

        switch (msg.what) {
            case 3: {
                mFaceMatchCycleInfo.lightLandmarkFailureCount++;
            }
            break;

            case 4: {
                mFaceMatchCycleInfo.lightLandmarkSuccessCount++;

            }
            break;

            case 5: {
                mFaceMatchCycleInfo.lightAliveFailureCount++;

            }
            break;

            case 6: {
                mFaceMatchCycleInfo.lightAliveSuccessCount++;

            }
            break;

            case 7: {
                mFaceMatchCycleInfo.lightQualityFailureCount++;

            }
            break;

            case 8: {
                mFaceMatchCycleInfo.lightQualitySuccessCount++;

            }
            break;

            case 15: {
                mFaceMatchCycleInfo.nirAliveFailureCount++;

            }
            break;

            case 16: {
                mFaceMatchCycleInfo.nirAliveSuccessCount++;

            }
            break;

            case 17: {
                mFaceMatchCycleInfo.lightCheckFaceFailureCount++;

            }
            break;

            case 18: {
                mFaceMatchCycleInfo.lightCheckFaceSuccessCount++;

            }
            break;
        }
    }

    /**
     * True when a detect or feature result is no newer than the last passed match. Example: with a
     * last pass at 5000, a result stamped 5000 is ignored and one stamped 5001 is processed. The
     * "bbox.core.fr.match.fast" setting, false by default, turns the check off.
     */
    private boolean ignoreFeaturePreextraction(long timestamp) {

        boolean fastMatch = SettingsManager.getInstance().getBoolean("bbox.core.fr.match.fast", false);
        if(fastMatch){
            return false;
        }
        Log.d(LOG_TAG, "ignoreFeaturePreextraction: last timestamp = " + mLastMatchCompleteTimestamp + ", current timestamp = " + timestamp);
        if (timestamp <= mLastMatchCompleteTimestamp) {
            return true;
        }
        return false;
    }

    /**
     * Ends the card, which signals the card processor, leaves fingerprint verification and drops
     * any held light feature. Each step runs only if its state is active.
     */
    private void resetMatch() throws FaceIllegalStateException {
        Log.d(LOG_TAG, "resetMatch: has card info = " + mCurrentCardStatus.hasCardInfo() + ", match state = " + mMatchState);
        if (mCurrentCardStatus.hasCardInfo()) {
            resetCurrentCardInfo();
        }
        if (mMatchState == MatchState.VERIFY_FINGERPRINT) {
            resetVerifyFingerprint();
        }
        dropLightFeatureIfAvailable();
    }

    /**
     * With no feature held it does nothing, so it never uses mLightFeatureQueue before a feature
     * message has set it.
     */
    private void dropLightFeatureIfAvailable() throws FaceIllegalStateException {
        if (mLightFeatureAvailable) {
            mLightFeatureQueue.dropBuffer();
            mLightFeatureAvailable = false;
        }
    }

    /**
     * Handles pass data from message 601, and the callback hears of the card before anything else.
     * In ONE_N the card is then ended. A photo card just opens a match window and waits for
     * message 210 with its photo feature. A card without a photo is looked up in the database by
     * pass type and id. If any person found has a light feature, the list is kept for 1:1
     * matching; otherwise CARD_NO_MATCHING_FEATURE_FOUND is reported and the card ended.
     */
    private void onCardInfoReady(Message msg) throws FaceIllegalStateException {
        if (mMatchHandler.hasMessages(403)) {
            removeTryDetectFaceTimeout();
        }

        mCurrentCardStatus.reset();
        mCurrentCardStatus.setCardInfo((Passable) msg.obj);

        MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, -1, mCurrentCardStatus,
                0f, null, mMatchMode);
        mMatchCallback.onDetectCardSucceeded(matchContext, true);

        if (mMatchMode == MatchMode.ONE_N) {
            resetCurrentCardInfo();
            return;
        }

        if (mCurrentCardStatus.hasFacePhoto()) {
            setTryMatchFaceTimeout();
        } else {
            boolean continueMatch = mMatchCallback.onWillDoMatchWithCard(mCurrentCardStatus.getCardInfo());
            if (!continueMatch) {
                resetCurrentCardInfo();
                setTryMatchFaceTimeout();

            } else {

                List<Person> personList = getPersonListByCard(mCurrentCardStatus.getCardInfo());
                if (personList != null && !personList.isEmpty()) {
                    boolean hasFeature = false;
                    // The loop checks every person; a single person with a light feature is
                    // enough.
                    for (Person person : personList) {
                        if (person.getLightFeature() != null) {
                            hasFeature = true;
                        }
                    }
                    if (hasFeature) {
                        mCurrentCardStatus.setPersonList(personList);
                        setTryMatchFaceTimeout();
                    } else {
                        mMatchCallback.onCheckCardFailed(matchContext.getCardStatus(), CardErrorCode.CARD_NO_MATCHING_FEATURE_FOUND);
                        resetCurrentCardInfo();
                    }
                } else {
                    mMatchCallback.onCheckCardFailed(matchContext.getCardStatus(), CardErrorCode.CARD_NO_MATCHING_FEATURE_FOUND);
                    resetCurrentCardInfo();
                }
            }
        }
    }

    private List<Person> getPersonListByCard(Passable card) {
        return mPersonManager.getPersonListByPassType(card.getType(), card.getId());
    }

    /**
     * True once quit has run or the match thread stopped after a FaceIllegalStateException.
     */
    public boolean quited() {
        return mQuit;
    }

    /**
     * Sends a newly extracted light feature to the matcher for the current mode; each path
     * acquires the queue buffer and releases it when done.
     */
    private void doMatch() throws FaceIllegalStateException {
        Log.d(LOG_TAG, "doMatch, match mode = " + mMatchMode);
        switch (mMatchMode) {
            case ONE_N:
                doOneNMatch();
                break;

            case ONE_ONE:
                doOneOneMatch();
                break;

            case MIXED:
                doMixedMatch();
                break;
        }
    }

    /**
     * Clears the shared card status and tells the card processor it may deliver the next card.
     */
    private void resetCurrentCardInfo() throws FaceIllegalStateException {
        Log.d(LOG_TAG, "resetCurrentCardInfo");
        mCurrentCardStatus.reset();
        mCardProcessor.signalCompletion();
    }

    /**
     * Opens a new 2.5 s window. The best score, uuid, token and cycle counters are cleared, any
     * pending window is removed and a fresh 402 is queued, so at most one window is pending.
     */
    private void setTryMatchFaceTimeout() {
        Log.d(LOG_TAG, "setTryMatchFaceTimeout");
        mMaxScore = 0f;
        mUuidOfMaxScore = null;
        mTokenOfMaxScore = 0;
        mFaceMatchCycleInfo.reset();
        removeTryMatchFaceTimeout();
        Message timeoutMsg = mMatchHandler.obtainMessage(402);
        mMatchHandler.sendMessageDelayed(timeoutMsg, FACE_TRY_MATCH_TIMEOUT);
    }

    private void removeTryMatchFaceTimeout() {
        if (mMatchHandler.hasMessages(402)) {
            mMatchHandler.removeMessages(402);
        }
    }

    /**
     * Restarts the 2.5 s detect window; 403 fires if no face arrives before it ends.
     */
    private void setTryDetectFaceTimeout() {
        Log.d(LOG_TAG, "setTryDetectFaceTimeout");
        removeTryDetectFaceTimeout();
        Message timeoutMsg = mMatchHandler.obtainMessage(403);
        mMatchHandler.sendMessageDelayed(timeoutMsg, FACE_TRY_DETECT_TIMEOUT);
    }

    private void removeTryDetectFaceTimeout() {
        if (mMatchHandler.hasMessages(403)) {
            mMatchHandler.removeMessages(403);
        }
    }

    /**
     * Fingerprint verification takes the next 8 s. The face match and detect timeouts are removed
     * so they cannot fire in between.
     */
    private void setTryVerifyFingerprintTimeout() {
        Log.d(LOG_TAG, "setTryVerifyFingerprintTimeout");
        removeTryVerifyFingerprintTimeout();
        removeTryMatchFaceTimeout();
        removeTryDetectFaceTimeout();
        Message timeoutMsg = mMatchHandler.obtainMessage(405);
        mMatchHandler.sendMessageDelayed(timeoutMsg, FINGERPRINT_TRY_VERIFY_TIMEOUT);
    }

    private void removeTryVerifyFingerprintTimeout() {
        if(mMatchHandler.hasMessages(405)) {
            mMatchHandler.removeMessages(405);
        }
    }

    /**
     * Reports a window that ended without a pass. In ONE_ONE or MIXED with a card feature, a
     * window in which nothing was matched is MATCH_NO_FACE. If matches ran but failed, the
     * fingerprint may take over when the card has a photo feature and fingerprints are enabled.
     * Example: FACE_OR_FINGERPRINT then starts fingerprint verification instead of ending the
     * card, while FACE_AND_FINGERPRINT only marks the step and ends the card.
     */
    private void onTryMatchTimeout() throws FaceIllegalStateException {
        Log.d(LOG_TAG, "onTryMatchTimeout:  has card info = " + mCurrentCardStatus.hasCardInfo() +
                ", has card feature = " + hasCardFeature() +
                ", has photo feature = " + mCurrentCardStatus.hasCardPhotoFeature()
                + ", match mode = " + mMatchMode
                + ", light feature available = " + mLightFeatureAvailable
                + ", match state = " + mMatchState);

        if ((mMatchMode == MatchMode.ONE_ONE || mMatchMode == MatchMode.MIXED)
                && hasCardFeature()) {
            Log.d(LOG_TAG, "onTryMatchTimeout:  has card feature but match failed" +
                    ", did match in cycle = " + mFaceMatchCycleInfo.didMatch +
                    ", hasCardPhotoFeature = " + mCurrentCardStatus.hasCardPhotoFeature());
            boolean needMatchFingerprint = false;
            // didMatch stays false when no light feature was matched in the window, for example
            // when no face reached extraction.
            if (!mFaceMatchCycleInfo.didMatch) {
                mCurrentMatchStep = MatchStep.MATCH_NO_FACE;
            } else if (mCurrentCardStatus.hasCardPhotoFeature() && checkFingerprint()) {

                if (mMatchCallback.getVerificationMode() == VerificationMode.FACE_AND_FINGERPRINT) {
                    mCurrentMatchStep = MatchStep.CHECK_FACE_AND_FINGERPRINT;
                } else if (mMatchCallback.getVerificationMode() == VerificationMode.FACE_OR_FINGERPRINT) {
                    needMatchFingerprint = true;
                    mCurrentMatchStep = MatchStep.CHECK_FACE_OR_FINGERPRINT;
                }

            }
            // The window's best score and token are reported even though none of them passed.
            MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mTokenOfMaxScore, mCurrentCardStatus, mMaxScore, null, mMatchMode);
            mMatchCallback.onTryMatchTimeout(matchContext, mCurrentMatchStep);

            if (!needMatchFingerprint) {
                Log.d(LOG_TAG, "onTryMatchTimeout: reset current card");
                resetCurrentCardInfo();
            } else {
                Log.d(LOG_TAG, "onTryMatchTimeout: verify fingerprint");
                mMatchCallback.onWillVerifyFingerprint(matchContext);
                prepareFingerprintMatchCycle();
                startFingerprintMatchAttempt();
            }

        } else if (mMatchMode == MatchMode.ONE_ONE) { // ONE_ONE match, but hasn't card photo feature yet
            Log.d(LOG_TAG, "onTryMatchTimeout: 1v1 match but hasn't got card feature");
            // While the photo feature is pending, the card is kept. A new window opens here only
            // if a light feature is held; otherwise the next face detection opens one.
            if (mCurrentCardStatus.hasFacePhoto() && !mCurrentCardStatus.hasCardPhotoFeature()) {
                Log.w(LOG_TAG, "DEBUG_CARD : Match timed out, but card photo feature not ready yet");
                if (mLightFeatureAvailable) {
                    setTryMatchFaceTimeout();
                }
            } else if (!mCurrentCardStatus.hasCardInfo()) {
                // ONE_ONE cannot match without a card, so the callback is asked for one.
                mMatchCallback.onNeedCard();
            } else {
                Log.w(LOG_TAG, "onTryMatchTimeout: won't reach here");
            }
        } else {
            Log.d(LOG_TAG, "onTryMatchTimeout: mixed mode with no card feature or 1vn match failed");
            // ONE_N, or MIXED without a card feature: the best 1:N candidate is reported. No card
            // is ended and no window opens here; the next face detection opens one.
            MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo,
                    mTokenOfMaxScore, null, mMaxScore, mUuidOfMaxScore, mMatchMode);
            mMatchCallback.onTryMatchTimeout(matchContext, mCurrentMatchStep);
        }
    }

    /**
     * The callback must enable fingerprints, and the card must carry a fingerprint.
     */
    private boolean checkFingerprint() {
        return mMatchCallback.isFingerprintEnabled() && mCurrentCardStatus.hasFingerprint();
    }


    /**
     * Starts one fingerprint read, or ends verification. Once the try count reaches
     * MAX_FINGERPRINT_TRY_TIMES, it reports the limit, ends the card, returns to face matching and
     * opens a new window. Otherwise it asks for a finger, posts the read to the fingerprint thread
     * and starts the 8 s limit.
     */
    private boolean startFingerprintMatchAttempt() throws FaceIllegalStateException {
        if (mCurrentFingerprintTryCount >= MAX_FINGERPRINT_TRY_TIMES) {
            Log.w(LOG_TAG, "startFingerpgrintMatchAttempt: exceeded max try count = " + mCurrentFingerprintTryCount);
            MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mTokenOfMaxScore,
                    mCurrentCardStatus, mMaxScore, null, mMatchMode);
            mMatchCallback.onVerifyFingerprintCountExceeded(matchContext);
            resetCurrentCardInfo();
            resetVerifyFingerprint();
            setTryMatchFaceTimeout();
            return false;
        }
        mMatchCallback.onNeedFingerprint(mCurrentFingerprintTryCount);
        matchFingerprint();
        setTryVerifyFingerprintTimeout();
        return true;
    }

    /**
     * Ends verification when no passing result arrives within 8 s: the card is ended, the state
     * returns to MATCH_FACE and a new face window opens.
     */
    private void onTryVerifyFingerprintTimeout() throws FaceIllegalStateException {
        MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mTokenOfMaxScore,
                mCurrentCardStatus, mMaxScore, null, mMatchMode);
        mMatchCallback.onTryVerifyFingerprintTimeout(matchContext);
        resetCurrentCardInfo();
        resetVerifyFingerprint();
        setTryMatchFaceTimeout();
    }

    /**
     * A result whose error and result codes are both 0 is scored by the callback. A pass ends the
     * card and records a passed match; otherwise the try count rises and the next attempt starts.
     * Any other code triggers a new read at once, without counting a try or extending the 8 s
     * limit. Example: the default callback rejects every score, so five scored reads end in
     * onVerifyFingerprintCountExceeded.
     */
    private void doVerifyFingerprint(MatchResult matchResult) throws FaceIllegalStateException {
        Log.d(LOG_TAG, "doVerifyFingerprint: error code = " + matchResult.getErrorCode() +
                ", result code = " + matchResult.getResultCode());
        if (matchResult.getErrorCode() == 0 && matchResult.getResultCode() == 0) {
            // Snapshot for the callback, taken before any reset clears the shared card.
            CardStatus cardStatus = new CardStatus(mCurrentCardStatus);
            // 3: try again, 2: passed
            int statusCode = 3;
            int score = matchResult.getScore();
            if (mMatchCallback.onCheckFingerprintMatchSuccess(score)) {
                statusCode = 2;
            }
            MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mTokenOfMaxScore,
                    cardStatus, mMaxScore, null, mMatchMode);
            mMatchCallback.onDidVerifyFingerprint(matchContext, statusCode, mCurrentFingerprintTryCount);
            Log.d(LOG_TAG, "doVerifyFingerprint: statusCode = " + statusCode + ", score = " + score +
                    ", current try count = " + mCurrentFingerprintTryCount);
            if (statusCode == 3) {
                mCurrentFingerprintTryCount++;
                startFingerprintMatchAttempt();
            } else {
                updateMatchCompleteTimestamp();
                resetCurrentCardInfo();
                resetVerifyFingerprint();
                setTryMatchFaceTimeout();
            }
        } else {
            Log.d(LOG_TAG, "doVerifyFingerprint: match fingerprint again");
            matchFingerprint();
        }
    }

    /**
     * Only queues the read; the fingerprint thread makes the blocking call.
     */
    private void matchFingerprint() {
        Message msg = mFingerprintHandler.obtainMessage(FINGERPRINT_START_MATCH_MSG);
        mFingerprintHandler.sendMessage(msg);
    }

    /**
     * Clears the try count and the 8 s limit and returns to face matching, which notifies
     * observers.
     */
    private void resetVerifyFingerprint() {
        Log.d(LOG_TAG, "resetVerifyFingerprint");
        mCurrentFingerprintTryCount = 0;
        removeTryVerifyFingerprintTimeout();
        setMatchState(MatchState.MATCH_FACE);
    }


    /**
     * Every state change goes through here, so observers see each transition.
     */
    private void setMatchState(MatchState matchState) {
        Log.d(LOG_TAG, "setMatchState: from " + mMatchState + " to " + matchState);
        mMatchState = matchState;
        notifyStateChange();
    }

    /**
     * The default callback enables fingerprints and uses FACE_AND_FINGERPRINT.
     */
    @Override
    public boolean isFingerprintEnabled() {
        return true;
    }

    @Override
    public VerificationMode getVerificationMode() {
        return VerificationMode.FACE_AND_FINGERPRINT;
    }

    @Override
    public int[] getOneNMatchOrder() {
        return oneNMatchOrder;
    }

    @Override
    public void onTryVerifyFingerprintTimeout(MatchContext matchContext) {
        Log.d(LOG_TAG, "onTryVerifyFingerprintTimout");
    }

    @Override
    public void onVerifyFingerprintCountExceeded(MatchContext matchContext) {
        Log.d(LOG_TAG, "onVerifyFingerprintCountExceeded");
    }

    @Override
    public void onDidVerifyFingerprint(MatchContext context, int statusCode, int tryCount) {
        Log.d(LOG_TAG, "onDidVerifyFingerprint");
    }

    /**
     * By default, a timeout is logged by step: the quality and alive steps each have their own
     * handler, and every other step counts as a recognition failure.
     */
    @Override
    public void onTryMatchTimeout(MatchContext matchContext, MatchStep step) {
        switch (step) {
            case CHECK_QUALITY:
                onCheckQualityFailedTimeout();
                break;

            case DETECT_ALIVE:
                onDetectInvalidFaceTimeout();
                break;

            default:
                onRecognizeFaceFailedTimeout();
                break;
        }
    }

    @Override
    public void onWillVerifyFingerprint(MatchContext matchContext) {
        Log.d(LOG_TAG, "onWillVerifyFingerprint");
    }

    @Override
    public void onNeedCard() {
        Log.d(LOG_TAG, "onNeedCard");
    }

    /**
     * The default rejects every fingerprint score, so verification never passes with the default
     * callback.
     */
    @Override
    public boolean onCheckFingerprintMatchSuccess(int score) {
        return false;
    }

    @Override
    public void onNeedFingerprint(int tryCount) {
        Log.d(LOG_TAG, "onNeedFingerprint try count = " + tryCount);
    }

    @Override
    public void onTryDetectFaceTimeout() {
        Log.d(LOG_TAG, "onTryDetectFaceTimeout");
    }

    @Override
    public void onTryDetectFaceSucceeded(MatchContext matchContext) {
        Log.d(LOG_TAG, "onTryDetectFaceSucceeded");
    }

    @Override
    public void onDetectCardSucceeded(MatchContext matchContext, boolean infoReady) {
        Log.d(LOG_TAG, "onDetectCardSucceeded");
    }

    private void onRecognizeFaceFailedTimeout() {
        Log.d(LOG_TAG, "onRecognizeFaceFailedTimeout");
    }

    private void onCheckQualityFailedTimeout() {
        Log.d(LOG_TAG, "onCheckQualityFailedTimeout");
    }

    private void onDetectInvalidFaceTimeout() {
        Log.d(LOG_TAG, "onDetectInvalidFaceTimeout");
    }

    /**
     * A card can be matched 1:1 when its photo feature is ready, or when it has no photo and
     * database persons were found for it. A photo card whose feature is pending gives false.
     */
    private boolean hasCardFeature() {
        return mCurrentCardStatus.hasCardPhotoFeature() || (!mCurrentCardStatus.hasFacePhoto()
                && mCurrentCardStatus.hasFeatureFromDb());
    }

    /**
     * In MIXED mode, the same card test that onTryMatchTimeout uses decides between 1:1 and 1:N.
     */
    protected void doMixedMatch() throws FaceIllegalStateException {
        if (hasCardFeature()) {
            doOneOneMatch();
        } else {
            doOneNMatch();
        }
    }

    /**
     * Takes the light feature from the queue and matches it against the card photo feature, or
     * against each database person in turn until one passes. The buffer is released in finally
     * whenever one was acquired, including on early return or an exception.
     */
    protected void doOneOneMatch() throws FaceIllegalStateException {
        FaceFeatureRef cardFeatureRef = null;
        Log.d(LOG_TAG, "doOneOneMatch: has photo feature = "
                + mCurrentCardStatus.hasCardPhotoFeature()
                + ", has feature from db = " + mCurrentCardStatus.hasFeatureFromDb());
        FaceFeatureRef lightFeatureRef = null;

        try {
            lightFeatureRef = mLightFeatureQueue.acquireBuffer();
            if (mCurrentCardStatus.hasCardPhotoFeature()) {
                cardFeatureRef = tryGetCardPhotoFeature();
                if (cardFeatureRef != null && lightFeatureRef != null) {
                    Log.d(LOG_TAG, "doOneOneMatch: start to match photo feature with face feature");
                    match(cardFeatureRef, lightFeatureRef);
                }
            } else if (mCurrentCardStatus.hasFeatureFromDb()) {
                new CardStatus(mCurrentCardStatus);
                List<Person> personList = mCurrentCardStatus.getPersonList();
                for (Person person : personList) {
                    cardFeatureRef = tryGetPersonFeature(person);
                    if (cardFeatureRef != null && lightFeatureRef != null) {
                        // Name and uuid are set before matching, so the copy made in match carries
                        // this person. Without a pass, they are left as those of the last person
                        // tried.
                        mCurrentCardStatus.getCardInfo().setName(person.getName());
                        mCurrentCardStatus.setUuid(person.getUuid());
                        boolean success = match(cardFeatureRef, lightFeatureRef);
                        if (success) {
                            return;
                        }
                    }
                }

            } else {
                Log.w(LOG_TAG, "doOneOneMatch: no card feature.");
            }
        } finally {
            if (lightFeatureRef != null) {
                mLightFeatureQueue.releaseBuffer();
            }
        }
    }

    /**
     * Scores the pair, lets the callback decide and reports through onDidOneOneMatch. The best
     * score is updated on ties too: with a best of 0.8 and a new 0.8, the newer token is kept. On
     * a pass, the match is recorded as complete. Then either the card ends and a new window opens,
     * or, for a photo card with a fingerprint in FACE_AND_FINGERPRINT mode, fingerprint
     * verification starts.
     */
    private boolean match(FaceFeatureRef cardFeatureRef, FaceFeatureRef lightFeatureRef)
            throws FaceIllegalStateException {
        Log.d(LOG_TAG, "match: start to match card feature with light feature");
        float score = mRobotManager.matchFeature(lightFeatureRef, cardFeatureRef);
        // 0: matched, 1: not matched
        int statusCode = 1;
        CardStatus cardStatus = new CardStatus(mCurrentCardStatus);
        boolean needMatchFingerprint = false;
        if (mMatchCallback.onCheckMatchSuccess(cardStatus, mCurrentLightFeatureToken, score)) {
            statusCode = 0;
            Log.d(LOG_TAG, "match: success");
            if (mCurrentCardStatus.hasCardPhotoFeature() && checkFingerprint() &&
                    mMatchCallback.getVerificationMode() == VerificationMode.FACE_AND_FINGERPRINT) {
                needMatchFingerprint = true;
            }
        }
        Log.d(LOG_TAG, "match: success = " + statusCode + ", need check fingerprint = " + needMatchFingerprint);
        // Set even when the match fails, so a timeout can tell failed matches from no match at
        // all.
        mFaceMatchCycleInfo.didMatch = true;
        MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mCurrentLightFeatureToken,
                cardStatus, score, null, mMatchMode);
        mMatchCallback.onDidOneOneMatch(matchContext, statusCode);
        if (Float.compare(mMaxScore, score) <= 0) {
            mMaxScore = score;
            mTokenOfMaxScore = mCurrentLightFeatureToken;
        }
        if (statusCode == 0) {
            updateMatchCompleteTimestamp();
            if (!needMatchFingerprint) {
                // The new window opens before the card is ended; opening it also clears the best
                // score recorded just above.
                setTryMatchFaceTimeout();
                resetCurrentCardInfo();
            } else {
                mMatchCallback.onWillVerifyFingerprint(matchContext);
                prepareFingerprintMatchCycle();
                startFingerprintMatchAttempt();
            }
        }
        return statusCode == 0;
    }

    /**
     * The state is set before the first attempt, so the state checks in doMatchFingerprint pass;
     * the count restarts at 0.
     */
    private void prepareFingerprintMatchCycle() {
        setMatchState(MatchState.VERIFY_FINGERPRINT);
        mCurrentFingerprintTryCount = 0;
    }

    /**
     * Null when the card has no photo feature ready.
     */
    private FaceFeatureRef tryGetCardPhotoFeature() throws FaceIllegalStateException {
        if (mCurrentCardStatus.hasCardPhotoFeature()) {
            return mCurrentCardStatus.getCardPhotoFeature();
        }
        return null;
    }

    /**
     * Returns the same scratch object each time, overwritten with this person's light feature, or
     * null for a missing person or feature. The caller must use it before the next call.
     */
    private FaceFeatureRef tryGetPersonFeature(Person person) {

        if (isIllegalFeature(person)) {
            return null;
        }

        mResourceManager.setFaceFeature(mConvertFaceFeature, person.getLightFeature());
        return mConvertFaceFeature;
    }

    /**
     * Outside admin mode, each person group is searched in the callback's order. The first group
     * the callback accepts sets the result and stops the search; otherwise the highest score seen
     * is kept, with later groups winning ties. Admin mode runs a single admin search. A pass
     * records completion and opens a new window, and a failure raises the window's best score when
     * it is higher or equal. The buffer is released in finally.
     */
    protected void doOneNMatch() throws FaceIllegalStateException {
        Log.d(LOG_TAG, "doOneNMatch");
        try {
            FaceFeatureRef ref = mLightFeatureQueue.acquireBuffer();
            int statusCode = 1;
            com.pelnelio.fr.MatchResult matchResult = null;
            float maxScore = 0.0F;
            String uuidOfMaxScore = null;
            if (!mMatchForAdmin) {
                for (int personType : mMatchCallback.getOneNMatchOrder()) {
                    GroupMatchResult groupMatchResult = mRobotManager.matchFeatureByGroupInN(ref, personType);
                    Log.d(LOG_TAG, "group match result: " + groupMatchResult);
                    matchResult = groupMatchResult.getMaxMatchResult();
                    if (mMatchCallback.onCheckMatchSuccess(mCurrentLightFeatureToken, groupMatchResult)) {

                        maxScore = matchResult.score;
                        uuidOfMaxScore = matchResult.uuid;
                        statusCode = 0;
                        break;
                    } else if (Float.compare(maxScore, matchResult.score) <= 0) {
                        maxScore = matchResult.score;
                        uuidOfMaxScore = matchResult.uuid;
                    }
                }
                mFaceMatchCycleInfo.isAdminMatch = false;
            } else {
                matchResult = mRobotManager.matchFeatureInAdmin(ref);

                if (mMatchCallback.onCheckAdminMatchSuccess(matchResult.score, matchResult.uuid)) {
                    statusCode = 0;
                }
                maxScore = matchResult.score;
                uuidOfMaxScore = matchResult.uuid;
                mFaceMatchCycleInfo.isAdminMatch = true;
            }
            mFaceMatchCycleInfo.didMatch = true;

            // 1:N results carry no card status; the uuid names the candidate instead.
            MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mCurrentLightFeatureToken, null, maxScore, uuidOfMaxScore, mMatchMode);
            mMatchCallback.onDidOneNMatch(matchContext, statusCode);
            Log.d(LOG_TAG, "doOneNMatch: statusCode = " + statusCode);
            if (statusCode == 0) {
                updateMatchCompleteTimestamp();
                setTryMatchFaceTimeout();
            } else if (Float.compare(mMaxScore, maxScore) <= 0) {
                mMaxScore = maxScore;
                mUuidOfMaxScore = uuidOfMaxScore;
                mTokenOfMaxScore = mCurrentLightFeatureToken;
            }
        } finally {
            mLightFeatureQueue.releaseBuffer();
        }
    }

    /**
     * Later detect and feature results stamped at or before this time are ignored, and observers
     * receive the timestamp.
     */
    private void updateMatchCompleteTimestamp() {
        mLastMatchCompleteTimestamp = SystemClock.elapsedRealtime();
        notifyMatchCycleComplete(mLastMatchCompleteTimestamp);
    }

    private boolean isIllegalFeature(Person person) {
        return person == null || person.getLightFeature() == null;
    }

    @Override
    public boolean onWillDoMatchWithCard(Passable cardInfo) {
        return true;
    }

    @Override
    public void onDidOneOneMatch(MatchContext matchContext, int statusCode) {
        Log.d(LOG_TAG, "onDidOneOneMatch");
    }

    @Override
    public void onDidOneNMatch(MatchContext matchContext, int statusCode) {
        Log.d(LOG_TAG, "onDidOneNMatch");
    }

    @Override
    public void onMatchModeChanged(MatchMode oldMode, MatchMode newMode) {
        Log.d(LOG_TAG, "Changing mode from " + oldMode + " to " + newMode);
    }

    public Handler getMatchHandler() {
        return mMatchHandler;
    }

    /**
     * Volatile because quited runs on other threads while the match thread sets it.
     */
    private volatile boolean mQuit = false;

    /**
     * Stops both looper threads and discards their queued messages; the scratch feature is freed
     * separately by release.
     */
    @SuppressWarnings("unused")
    public void quit() {
        mFingerprintThread.quit();
        mMatchThread.quit();
        mQuit = true;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Posts the change to the match thread. A request still pending is removed first, so only the
     * latest one is applied.
     */
    public void switchMatchMode(MatchMode mode) {
        mMatchHandler.removeMessages(401);
        Message msg = mMatchHandler.obtainMessage(401);
        msg.obj = mode;
        mMatchHandler.sendMessage(msg);
    }

    /**
     * Read on the caller's thread, so a switch posted just before may not be applied yet.
     */
    public MatchMode getMatchMode() {
        return mMatchMode;
    }

    /**
     * Works like switchMatchMode, for the admin 1:N search.
     */
    public void setMatchForAdmin(boolean isAdmin) {
        mMatchHandler.removeMessages(406);
        Message msg = mMatchHandler.obtainMessage(406);
        msg.obj = isAdmin;
        mMatchHandler.sendMessage(msg);
    }

    /**
     * Null restores this object as the callback.
     */
    public void setMatchCallback(MatchCallback callback) {
        if (callback == null) {
            mMatchCallback = this;
            return;
        }
        mMatchCallback = callback;
    }

    /**
     * By default the 1:1 decision accepts every score.
     */
    @Override
    public boolean onCheckMatchSuccess(CardStatus cardStatus, int token, float score) {
        return true;
    }

    /**
     * By default the group and admin decisions below reject every result, so 1:N never passes
     * without another callback.
     */
    @Override
    public boolean onCheckMatchSuccess(int token, float score, String uuid, String groupId) {
        return false;
    }

    @Override
    public boolean onCheckMatchSuccess(int token, GroupMatchResult matchResult) {
        return false;
    }

    @Override
    public boolean onCheckAdminMatchSuccess(float score, String uuid) {
        return false;
    }


    @Override
    public void onCheckCardFailed(CardStatus cardStatus, int errorCode) {

    }

    /**
     * Frees the scratch feature allocated in the constructor; call it only after matching has
     * stopped, since tryGetPersonFeature writes into it.
     */
    public void release() {
        mResourceManager.releaseFaceFeature(mConvertFaceFeature);
    }

    /**
     * Supplies the device manager for fingerprint reads, and receives signalCompletion each time a
     * card is ended.
     */
    public void setCardProcessor(CardProcessor cardProcessor) {
        mCardProcessor = cardProcessor;
    }

    /**
     * Synchronized with the notify methods, so observers can be added from any thread; an observer
     * already in the list is not added again.
     */
    @Override
    public synchronized void addObserver(MatchObserver observer) {
        if (mObservers.contains(observer)) {
            return;
        }
        mObservers.add(observer);
    }

    @Override
    public synchronized void removeObserver(MatchObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Called on the match thread from setMatchState; each observer receives the new state.
     */
    @Override
    public synchronized void notifyStateChange() {
        for (MatchObserver o : mObservers) {
            o.update(mMatchState);
        }
    }

    /**
     * Each observer receives the elapsedRealtime of the passed match.
     */
    @Override
    public synchronized void notifyMatchCycleComplete(long timestamp) {
        for(MatchObserver o : mObservers){
            o.update(timestamp);
        }
    }
}
