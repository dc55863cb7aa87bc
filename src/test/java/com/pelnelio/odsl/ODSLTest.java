/*
 * Covers ODSLConfigPaser, which reads a config file of actions, and ODSLMatchInfo, which turns a
 * card status or a Passable into a PassableParcel. Each config line gives an action name and a
 * type, followed by package and class for activity and service, or by URL and timeout for
 * provider. Lines with an unknown name, a type the action does not accept, or too few fields are
 * dropped. ODSLMatchInfo saves card photos to one fixed file under /sdcard, and tearDown removes
 * that file, together with the directories when the test created them.
 */
package com.pelnelio.odsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pelnelio.device.input.devices.BBoxIDCard;
import com.pelnelio.device.input.devices.WiegandInput;
import com.pelnelio.fr.Person;
import com.pelnelio.fr.core.MatchProcessor.CardStatus;
import com.pelnelio.fr.pass.IcCard;
import com.pelnelio.fr.pass.IdCard;
import com.pelnelio.fr.pass.Passable;
import com.pelnelio.fr.pass.Passable.PassType;
import com.pelnelio.fr.pass.Passport;
import com.pelnelio.fr.pass.QrCode;
import com.pelnelio.fr.pass.Wiegand;
import com.pelnelio.odsl.ODSLConfigPaser.ACTION_TYPE;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ODSLTest {
    /** Where ODSLMatchInfo saves a card photo; removed again after each test if the test made it. */
    private static final File SDCARD = new File("/sdcard");
    private static final File PHOTO = new File("/sdcard/pelnelio/assets/passable_photo.jpeg");
    /**
     * Recorded when the test instance is built, before any photo is saved, so tearDown removes
     * /sdcard only if it was absent.
     */
    private final boolean mHadSdcard = SDCARD.exists();
    /**
     * Passed to every ODSLMatchInfo built here; the assertions only look at the passable side.
     */
    private final ODSLAction mAction = new ODSLAction("card_verify", ACTION_TYPE.ACTIVITY, null, "p", "p.C");

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Deleting a file that was never written simply returns false.
        PHOTO.delete();
        if (!mHadSdcard) {
            // Directories are deleted deepest first, because File.delete removes only empty
            // directories.
            new File("/sdcard/pelnelio/assets").delete();
            new File("/sdcard/pelnelio").delete();
            SDCARD.delete();
        }
    }

    /**
     * The parser is a singleton that the static readFile fills, so the returned instance holds
     * this file's actions.
     */
    private ODSLConfigPaser parse(String... lines) throws Exception {
        ODSLConfigPaser paser = ODSLConfigPaser.getInstance();
        File conf = mTmp.newFile("odsl.conf");
        Files.write(conf.toPath(), Arrays.asList(lines));
        ODSLConfigPaser.readFile(conf.getPath());
        return paser;
    }

    @Test
    public void readFileParsesEachActionType() throws Exception {
        // The "#" line is skipped, and the tab in the last line separates fields just as spaces
        // do.
        ODSLConfigPaser paser = parse("# actions", "switch_standby activity com.a com.a.Standby",
                "card_verify provider content://verify 3000", "post_match_record\tservice com.r com.r.Upload");
        ODSLAction standby = paser.getAction(ODSLConfigPaser.ACTION_SWITCH_STANDBY);
        assertEquals(ACTION_TYPE.ACTIVITY, standby.getActionType());
        assertEquals("com.a", standby.getPkg());
        assertEquals("com.a.Standby", standby.getCls());
        ODSLAction verify = paser.getAction(ODSLConfigPaser.ACTION_CARD_VERIFY);
        assertEquals(ACTION_TYPE.PROVIDER, verify.getActionType());
        assertEquals("content://verify", verify.getUrl());
        assertEquals(3000, verify.getTimeout());
        assertEquals("com.r.Upload", paser.getAction(ODSLConfigPaser.ACTION_POST_MATCH_RECORD).getCls());
    }

    @Test
    public void getActionReturnsACopy() throws Exception {
        ODSLConfigPaser paser = parse("card_verify provider content://verify 3000");
        // Changing the returned action leaves the stored one untouched.
        paser.getAction(ODSLConfigPaser.ACTION_CARD_VERIFY).setUrl("content://changed");
        assertEquals("content://verify", paser.getAction(ODSLConfigPaser.ACTION_CARD_VERIFY).getUrl());
    }

    @Test
    public void badTimeoutWrongTypeUnknownAndShortLines() throws Exception {
        // The lines are: a non-numeric timeout, three actions given a type they do not accept, an
        // unknown name, an activity missing its class, a commented-out line and an empty line.
        ODSLConfigPaser paser = parse("check_after_face_match_11 provider content://m11 soon",
                "check_after_face_match_1n service com.s com.s.N", "switch_standby provider content://s 1",
                "post_match_record activity com.r com.r.A", "open_door activity com.d com.d.Open",
                "check_after_face_match_mixed activity com.m", "#card_verify activity com.c com.c.V", "");
        // The non-numeric timeout keeps the action and falls back to 5000.
        assertEquals(5000, paser.getAction(ODSLConfigPaser.ACTION_CHECK_AFTER_FACE_MATCH_11).getTimeout());
        assertNull(paser.getAction(ODSLConfigPaser.ACTION_CHECK_AFTER_FACE_MATCH_1N));
        assertNull(paser.getAction(ODSLConfigPaser.ACTION_SWITCH_STANDBY));
        assertNull(paser.getAction(ODSLConfigPaser.ACTION_POST_MATCH_RECORD));
        assertNull(paser.getAction("open_door"));
        assertNull(paser.getAction(ODSLConfigPaser.ACTION_CHECK_AFTER_FACE_MATCH_MIXED));
        assertNull(paser.getAction(ODSLConfigPaser.ACTION_CARD_VERIFY));
        // The commented-out line registers neither card_verify nor "#card_verify".
        assertNull(paser.getAction("#card_verify"));
    }

    private static Person person(String uuid) {
        Person person = new Person();
        person.setUuid(uuid);
        return person;
    }

    @Test
    public void fromACardStatusTheMatchedPersonOfItsList() {
        IcCard card = new IcCard();
        card.setId("IC7");
        Person matched = person("u2");
        CardStatus status = new CardStatus();
        // CardStatus is filled through reflection.
        ReflectionHelpers.callInstanceMethod(status, "setCardInfo", ClassParameter.from(Passable.class, card));
        ReflectionHelpers.callInstanceMethod(status, "setPersonList",
                ClassParameter.from(List.class, Arrays.asList(person("u1"), matched)));
        ReflectionHelpers.callInstanceMethod(status, "setUuid", ClassParameter.from(String.class, "u2"));
        // The person returned is the entry of the list whose uuid equals the status's uuid "u2",
        // as the same object.
        ODSLMatchInfo info = new ODSLMatchInfo(mAction, status);
        assertSame(matched, info.getPerson());
        assertEquals(PassType.IC_CARD, info.getPassable().type);
        assertEquals("IC7", info.getPassable().id);
    }

    @Test
    public void fromAnIdCardWithItsPhotoSaved() {
        IdCard card = IdCard.fromDevice(new BBoxIDCard(1, "110101", "Li Lei", null, null));
        // The photo is set after conversion; ODSLMatchInfo writes it to PHOTO and puts that path
        // in the parcel.
        card.photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        PassableParcel parcel = new ODSLMatchInfo(mAction, card).getPassable();
        assertEquals(PassType.ID_CARD, parcel.type);
        assertEquals("110101", parcel.id);
        assertEquals("Li Lei", parcel.name);
        assertEquals(PHOTO.getPath(), parcel.photoPath);
        // The photo file was actually written.
        assertTrue(PHOTO.length() > 0);
    }

    @Test
    public void fromAPassportWithItsPhotoSaved() {
        // The passport's second argument becomes the parcel id.
        Passport passport = Passport.fromDevice(new com.pelnelio.device.input.devices.Passport(1, "E123", "Tom", "M",
                "US", "Main St", "19900101", "DoS", "20200101", "20300101", "USA", "Washington", null));
        passport.photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        PassableParcel parcel = new ODSLMatchInfo(mAction, passport).getPassable();
        assertEquals(PassType.PASSPORT, parcel.type);
        assertEquals("E123", parcel.id);
        assertEquals(PHOTO.getPath(), parcel.photoPath);
        assertTrue(PHOTO.length() > 0);
    }

    @Test
    public void fromAnIcCardAWiegandAndAQrPass() {
        IcCard card = new IcCard();
        card.setId("IC9");
        PassableParcel ic = new ODSLMatchInfo(mAction, card).getPassable();
        assertEquals(PassType.IC_CARD, ic.type);
        assertEquals("IC9", ic.id);
        // An IC card carries no photo, so there is no photo path.
        assertNull(ic.photoPath);
        // The Wiegand id is the number string given to WiegandInput.
        PassableParcel wiegand = new ODSLMatchInfo(mAction, Wiegand.from(new WiegandInput(1, "12345678"))).getPassable();
        assertEquals(PassType.WIEGAND, wiegand.type);
        assertEquals("12345678", wiegand.id);
        QrCode code = new QrCode();
        code.setId("QR-42");
        PassableParcel qr = new ODSLMatchInfo(mAction, code).getPassable();
        assertEquals(PassType.QR_CODE, qr.type);
        assertEquals("QR-42", qr.id);
    }
}
