/*
 * Declares the hooks a matching flow built on MatchContext and MatchProcessor can call. The void
 * methods report events such as mode changes, timeouts, fingerprint steps and finished 1:N or 1:1
 * matches. The boolean methods return a decision on a card, a match result or a fingerprint. The
 * getters supply settings such as the verification mode, whether fingerprints are enabled and the
 * 1:N match order.
 */
package com.pelnelio.fr.callback;

import com.pelnelio.fr.GroupMatchResult;
import com.pelnelio.fr.core.MatchContext;
import com.pelnelio.fr.core.MatchProcessor;
import com.pelnelio.fr.pass.Passable;

public interface MatchCallback {
    void onMatchModeChanged(MatchProcessor.MatchMode oldMode, MatchProcessor.MatchMode newMode);
    boolean onWillDoMatchWithCard(Passable cardInfo);
    void onTryDetectFaceSucceeded(MatchContext matchContext);
    void onDetectCardSucceeded(MatchContext matchContext, boolean isSucc);
    void onTryMatchTimeout(MatchContext matchContext, MatchProcessor.MatchStep matchStep);
    void onTryDetectFaceTimeout();
    /**
     * Three overloads of onCheckMatchSuccess take either a card status with a match result and
     * face quality, a pass type with a threshold and two values, or an index with a group result,
     * so every implementer must supply all three.
     */
    boolean onCheckMatchSuccess(MatchProcessor.CardStatus cardStatus, int matchResult, float faceQuality);
    boolean onCheckMatchSuccess(int passType, float threshold, String value1, String value2);
    boolean onCheckMatchSuccess(int index, GroupMatchResult matchPicturesResult);
    boolean onCheckAdminMatchSuccess(float threshold, String uuid);
    boolean onCheckFingerprintMatchSuccess(int index);
    void onCheckCardFailed(MatchProcessor.CardStatus cardStatus, int matchResult);
    void onWillVerifyFingerprint(MatchContext matchContext);
    void onTryVerifyFingerprintTimeout(MatchContext matchContext);
    void onVerifyFingerprintCountExceeded(MatchContext matchContext);
    void onDidVerifyFingerprint(MatchContext matchContext, int fingerId, int result);
    void onNeedCard();
    void onNeedFingerprint(int personType);
    boolean isFingerprintEnabled();
    MatchProcessor.VerificationMode getVerificationMode();
    void onDidOneNMatch(MatchContext matchContext, int matchResult);
    void onDidOneOneMatch(MatchContext matchContext, int matchScore);
    /**
     * 获取拍照匹配识别顺序
     */
    int[] getOneNMatchOrder();
}
