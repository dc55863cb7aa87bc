/*
 * Drives the ID-card match through CardRig: `read` starts a reader thread for the card, `frame`
 * feeds a face, and each step is checked by awaiting the events that `rig.rec` records, in order.
 * After a matched face, the fingerprint step emits "willVerifyFinger" and then "needFinger", whose
 * code is the try index. A finger placed through `rig.layer` yields "fingerVerified", with code 2
 * for a match or 3 for a mismatch and the try index as `arg`. Every test ends by joining the
 * reader thread, so the read has returned before the test does.
 */
package com.pelnelio.fr.core;

import static com.pelnelio.fr.core.CardRig.FACE_A;
import static com.pelnelio.fr.core.CardRig.FACE_B;
import static com.pelnelio.fr.core.CardRig.WINDOW;
import static com.pelnelio.fr.core.CardRig.idCard;
import static com.pelnelio.fr.core.CardRig.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnelio.device.Device.Input;
import com.pelnelio.fr.core.MatchProcessor.MatchStep;
import com.pelnelio.fr.core.MatchProcessor.VerificationMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An ID card carrying a fingerprint template adds the fingerprint step after the face. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintMatchTest {
    /**
     * The template stored on the card; placing these same bytes on the sensor verifies.
     */
    private static final byte[] TEMPLATE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Shares only its first two bytes with TEMPLATE; placing it is reported as a mismatch (code
     * 3).
     */
    private static final byte[] OTHER = {1, 2, 0, 0, 0, 0, 0, 0, 0, 0};
    private CardRig rig;

    @Before
    public void setUp() throws Exception {
        rig = CardRig.shared();
    }

    /** Reads the card, then a matching face: the fingerprint is asked for (try 0). */
    private Thread cardAndFace() throws Exception {
        // The returned thread stays inside the card read until the face and fingerprint steps
        // finish, so callers must join it.
        Thread reader = rig.read(Input.IDCARD, idCard(FACE_A, TEMPLATE));
        rig.rec.await("willMatchCard");
        rig.frame(FACE_A);
        // Code 0 is the matched face; the last test shows a different face giving code 1.
        assertEquals(0, rig.rec.await("oneOne").code);
        rig.rec.await("willVerifyFinger");
        assertEquals(0, rig.rec.await("needFinger").code);
        return reader;
    }

    @Test
    public void matchedFaceThenMatchingFingerPasses() throws Exception {
        Thread reader = cardAndFace();
        // The read has not returned while the fingerprint is still awaited.
        assertTrue(reader.isAlive());
        rig.layer.placeFinger(TEMPLATE);
        CardRig.Event e = rig.rec.await("fingerVerified");
        // Code 2 is a verified finger; `arg` 0 is the first try.
        assertEquals(2, e.code);
        assertEquals(0, e.arg);
        assertTrue(e.status().hasFingerprint());
        join(reader);
    }

    @Test
    public void wrongFingerFiveTimesExceedsTheCount() throws Exception {
        Thread reader = cardAndFace();
        // Try i is prompted with "needFinger" code i (try 0 was awaited inside cardAndFace), then
        // fails with code 3 and `arg` i.
        for (int i = 0; i < MatchProcessor.MAX_FINGERPRINT_TRY_TIMES; i++) {
            if (i > 0) {
                assertEquals(i, rig.rec.await("needFinger").code);
            }
            rig.layer.placeFinger(OTHER);
            CardRig.Event e = rig.rec.await("fingerVerified");
            assertEquals(3, e.code);
            assertEquals(i, e.arg);
        }
        // After the last allowed failure the step ends with "fingerExceeded" rather than another
        // prompt.
        rig.rec.await("fingerExceeded");
        join(reader);
        // Every prompt was awaited above, so a zero count shows that no prompt followed the last
        // failure.
        assertEquals(0, rig.rec.count("needFinger"));
    }

    @Test
    public void faceOrFingerprintAsksTheFingerOnlyAfterTheFaceWindow() throws Exception {
        // In this mode a matched face alone ends the read, and the finger is only a fallback.
        rig.rec.verification = VerificationMode.FACE_OR_FINGERPRINT;
        Thread reader = rig.read(Input.IDCARD, idCard(FACE_A, TEMPLATE));
        rig.rec.await("willMatchCard");
        rig.frame(FACE_A);
        assertEquals(0, rig.rec.await("oneOne").code);
        join(reader);
        // The face matched, so the fingerprint step never started.
        assertEquals(0, rig.rec.count("willVerifyFinger"));

        reader = rig.read(Input.IDCARD, idCard(FACE_A, TEMPLATE));
        rig.rec.await("willMatchCard");
        rig.frame(FACE_B);
        // FACE_B does not match the card's face, so the oneOne code is 1 and the match stays open.
        assertEquals(1, rig.rec.await("oneOne").code);
        // Moving the clock past the face window makes the step time out; the timeout's `arg` names
        // the step that expired, and the fingerprint is then asked for from try 0.
        rig.advance(WINDOW);
        assertEquals(MatchStep.CHECK_FACE_OR_FINGERPRINT, rig.rec.await("matchTimeout").arg);
        rig.rec.await("willVerifyFinger");
        assertEquals(0, rig.rec.await("needFinger").code);
        rig.layer.placeFinger(TEMPLATE);
        assertEquals(2, rig.rec.await("fingerVerified").code);
        join(reader);
    }
}
