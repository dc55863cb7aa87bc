/*
 * Runs card reads through a started FaceEngine by way of the shared CardRig and follows each one
 * to the MatchCallback reports it records. After willMatchCard, a card reader thread stays blocked
 * until a face frame matches the card's holder or the try window runs out. ID card photos are
 * extracted on a card thread and compared with the frame's feature. Further tests cover unusable
 * cards, QR and Wiegand lookups, the 1:N and mixed modes where cards are only reported, and how
 * the device layer's attach and enable state reaches the engine's card list.
 */
package com.pelnelio.fr.core;

import static com.pelnelio.fr.core.CardRig.FACE_A;
import static com.pelnelio.fr.core.CardRig.FACE_B;
import static com.pelnelio.fr.core.CardRig.UID_A;
import static com.pelnelio.fr.core.CardRig.WINDOW;
import static com.pelnelio.fr.core.CardRig.idCard;
import static com.pelnelio.fr.core.CardRig.join;
import static com.pelnelio.fr.core.CardRig.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnelio.device.Device.Input;
import com.pelnelio.device.input.devices.M1Card;
import com.pelnelio.device.input.devices.Passport;
import com.pelnelio.device.input.devices.QrCode;
import com.pelnelio.device.input.devices.WiegandInput;
import com.pelnelio.fr.FaceImages;
import com.pelnelio.fr.core.MatchProcessor.CardStatus;
import com.pelnelio.fr.core.MatchProcessor.MatchMode;
import com.pelnelio.fr.pass.IdCard;
import com.pelnelio.fr.pass.Passable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Cards read by the device-layer stand-in, through the started FaceEngine. */
@RunWith(RobolectricTestRunner.class)
public class CardMatchTest {
    private CardRig rig;

    @Before
    public void setUp() throws Exception {
        rig = CardRig.shared();
    }

    /**
     * Takes the next cardFailed report, waiting up to 10 s, and returns its error code.
     */
    private int cardError() throws InterruptedException {
        return rig.rec.await("cardFailed").code;
    }

    @Test
    public void icCardThenFaceMatchesItsHolderElseTimesOut() throws Exception {
        Thread reader = rig.read(Input.M1_CARD, new M1Card(1, UID_A));
        // Code 1 means the detection was reported ready, and the card's id is UID_A in hex, which
        // is the IC number stored for a.
        assertEquals(1, rig.rec.await("cardDetected").code);
        assertEquals("0AFF01", ((Passable) rig.rec.await("willMatchCard").arg).getId());
        int token = rig.frame(FACE_A);
        CardRig.Event e = rig.rec.await("oneOne");
        assertEquals(0, e.code);
        assertEquals("a", e.status().getUuid());
        // The match carries the token of the very frame that frame() had extracted.
        assertEquals(token, e.context.getToken());
        join(reader);

        reader = rig.read(Input.M1_CARD, new M1Card(1, UID_A));
        rig.rec.await("willMatchCard");
        rig.frame(FACE_B);
        // faceB scores below the recorder's 80, so the 1:1 fails with code 1, but the card stays
        // held and its reader stays blocked.
        assertEquals(1, rig.rec.await("oneOne").code);
        assertTrue(reader.isAlive());
        rig.advance(WINDOW);
        // Moving the clock by the try window ends the wait, and the timeout still carries the
        // card's one candidate person.
        assertEquals(1, rig.rec.await("matchTimeout").context.getCardStatus().getPersonList().size());
        join(reader);
    }

    @Test
    public void idCardPhotoIsMatchedWithTheFace() throws Exception {
        Thread reader = rig.read(Input.IDCARD, idCard(FACE_A, null));
        assertEquals(1, rig.rec.await("cardDetected").code);
        rig.rec.await("willMatchCard");
        // The card hooks record the photo's token when the card thread asks to extract it.
        int cardToken = rig.card.will.take();
        rig.frame(FACE_A);
        CardRig.Event e = rig.rec.await("oneOne");
        assertEquals(0, e.code);
        CardStatus status = e.status();
        assertTrue(status.hasIdCard());
        // An ID card names no stored person, so the status has no uuid; the match is between the
        // card photo and the frame.
        assertNull(status.getUuid());
        assertEquals(cardToken, status.getCardInfo().getToken());
        assertTrue(((IdCard) status.getCardInfo()).photo.sameAs(FACE_A));
        join(reader);

        // The frame's feature arrives while the photo is still being extracted: it is held.
        CountDownLatch gate = new CountDownLatch(1);
        rig.card.gate = gate;
        reader = rig.read(Input.IDCARD, idCard(FACE_A, null));
        rig.rec.await("cardDetected");
        int token = rig.frame(FACE_A);
        // Feeding frames until the face thread asks again shows it is done with the extracted
        // frame, and sync then drains the match thread, so no oneOne yet means the match is
        // waiting for the photo.
        rig.awaitWillExtract(FACE_A);
        rig.sync();
        assertEquals(0, rig.rec.count("oneOne"));
        // The gate is cleared before it opens so later card reads are not held, and the card token
        // is only recorded once the gate opens, so take() below waits for it.
        rig.card.gate = null;
        gate.countDown();
        e = rig.rec.await("oneOne");
        assertEquals(0, e.code);
        assertEquals(token, e.context.getToken());
        assertEquals((int) rig.card.will.take(), e.status().getCardInfo().getToken());
        join(reader);
    }

    @Test
    public void unusableCardsAreReported() throws Exception {
        // Each join returns because an unusable card does not hold its reader, and each such read
        // yields one cardFailed code.
        join(rig.read(Input.IDCARD, idCard(FaceImages.blank(CardRig.W, CardRig.H), null)));
        assertEquals(CardErrorCode.CARD_FEATURE_EXTRACT_FAILED, cardError());
        join(rig.read(Input.M1_CARD, new M1Card(1, new byte[] {1, 2, 3})));
        assertEquals(CardErrorCode.CARD_NO_MATCHING_FEATURE_FOUND, cardError());
        // 0C is c's IC number, but c was added without a face, so there is nothing to match.
        join(rig.read(Input.M1_CARD, new M1Card(1, new byte[] {0x0C})));
        assertEquals(CardErrorCode.CARD_NO_MATCHING_FEATURE_FOUND, cardError());
        rig.rec.of("cardDetected").clear();
        // With 2 the card is detected but reported not ready (code 0); with 3 it is a card error.
        join(rig.read(Input.M1_CARD, new M1Card(2, null)));
        assertEquals(0, rig.rec.await("cardDetected").code);
        join(rig.read(Input.M1_CARD, new M1Card(3, null)));
        assertEquals(CardErrorCode.CARD_ERROR_DETECTED, cardError());
        join(rig.read(Input.IDCARD, idCard(null, null)));
        assertEquals(CardErrorCode.CARD_ERROR_DETECTED, cardError());
        // The passport read is reported as a card error as well, even though it carries a face
        // photo.
        join(rig.read(Input.PASSPORT, new Passport(1, "", "holder", null, null, null, null, null, null, null,
                null, null, photo(FACE_A))));
        assertEquals(CardErrorCode.CARD_ERROR_DETECTED, cardError());
        rig.sync();
        // Every failure above was taken by cardError(), so an empty queue after sync shows each
        // read was reported exactly once.
        assertEquals(0, rig.rec.count("cardFailed"));
    }

    @Test
    public void qrCodeAndWiegandFindTheirPersons() throws Exception {
        Thread reader = rig.read(Input.QRCODE, new QrCode(1, "QR-B"));
        // QR-B is b's stored QR code, and the pass type reaches the callback as QR_CODE.
        assertEquals(Passable.PassType.QR_CODE, ((Passable) rig.rec.await("willMatchCard").arg).getType());
        rig.frame(FACE_B);
        CardRig.Event e = rig.rec.await("oneOne");
        assertEquals(0, e.code);
        assertEquals("b", e.status().getUuid());
        join(reader);

        reader = rig.read(Input.WIEGAND_INPUT, new WiegandInput(1, "WG-B"));
        assertEquals(Passable.PassType.WIEGAND, ((Passable) rig.rec.await("willMatchCard").arg).getType());
        rig.frame(FACE_B);
        e = rig.rec.await("oneOne");
        assertEquals(0, e.code);
        assertEquals("b", e.status().getUuid());
        join(reader);
    }

    @Test
    public void oneToNOnlyReportsCardsAndMixedWithoutCardMatchesOneToN() throws Exception {
        // In 1:N mode a card is detected but never held for a face, so each join returns at once.
        rig.mode(MatchMode.ONE_N);
        join(rig.read(Input.M1_CARD, new M1Card(1, UID_A)));
        assertEquals(1, rig.rec.await("cardDetected").code);
        join(rig.read(Input.M1_CARD, new M1Card(3, null)));
        join(rig.read(Input.IDCARD, idCard(FACE_A, null)));
        assertEquals(1, rig.rec.await("cardDetected").code);
        // The ID card photo is still extracted, and the card thread must be idle again before
        // counting, or a late report could arrive after the check.
        assertNotNull(rig.card.extracted.poll(10, TimeUnit.SECONDS));
        rig.awaitCardThreadIdle();
        rig.sync();
        assertEquals(0, rig.rec.count("willMatchCard"));
        assertEquals(0, rig.rec.count("cardFailed"));

        // The next card is held again until it is matched.
        rig.mode(MatchMode.ONE_ONE);
        Thread reader = rig.read(Input.M1_CARD, new M1Card(1, UID_A));
        rig.rec.await("willMatchCard");
        // Still alive after 300 ms: back in 1:1 mode the reader waits for a face again.
        reader.join(300);
        assertTrue(reader.isAlive());
        rig.frame(FACE_A);
        CardRig.Event e = rig.rec.await("oneOne");
        assertEquals(0, e.code);
        join(reader);

        rig.mode(MatchMode.MIXED);
        rig.frame(FACE_A);
        // With no card presented, a mixed-mode frame is matched 1:N against the stored persons and
        // finds a.
        e = rig.rec.await("oneN");
        assertEquals(0, e.code);
        assertEquals("a", e.context.getUuid());
        assertEquals(0, rig.rec.count("oneOne"));
    }

    @Test
    public void cardsAreSwitchedAndListedThroughTheDeviceLayer() {
        FaceEngine engine = rig.engine;
        // The card list holds the attached card inputs but never FINGERPRINT, although the layer
        // has that attached too.
        assertEquals(EnumSet.of(Input.IDCARD, Input.M1_CARD, Input.QRCODE, Input.WIEGAND_INPUT, Input.PASSPORT),
                engine.getCardList());
        rig.layer.setAttached(Input.CPU_A_CARD, true);
        rig.layer.setAttached(Input.M1_CARD, false);
        rig.layer.setAttached(Input.FINGERPRINT, false);
        assertEquals(EnumSet.of(Input.IDCARD, Input.CPU_A_CARD, Input.QRCODE, Input.WIEGAND_INPUT, Input.PASSPORT),
                engine.getCardList());
        // Attaching a card input registers exactly one listener, and detaching removes it.
        assertEquals(1, rig.layer.listeners(Input.CPU_A_CARD).size());
        assertEquals(0, rig.layer.listeners(Input.M1_CARD).size());
        rig.layer.setAttached(Input.M1_CARD, true);
        rig.layer.setAttached(Input.FINGERPRINT, true);
        // Six are listed: IDCARD, CPU_A_CARD, M1_CARD, QRCODE, WIEGAND_INPUT and PASSPORT, still
        // without FINGERPRINT.
        assertEquals(6, engine.getCardList().size());
        assertEquals(0, rig.layer.listeners(Input.FINGERPRINT).size());

        engine.disableCard(Input.QRCODE);
        // Disabling one card leaves the others enabled, while the all-cards calls reach every
        // input.
        assertFalse(rig.layer.isEnabled(Input.QRCODE));
        assertTrue(rig.layer.isEnabled(Input.M1_CARD));
        engine.enableCard(Input.QRCODE);
        assertTrue(rig.layer.isEnabled(Input.QRCODE));
        engine.disableAllCards();
        assertFalse(rig.layer.isEnabled(Input.M1_CARD));
        assertFalse(rig.layer.isEnabled(Input.IDCARD));
        engine.enableAllCards();
        assertTrue(rig.layer.isEnabled(Input.M1_CARD));
        assertTrue(rig.layer.isEnabled(Input.IDCARD));
    }
}
