/*
 * Exercises the person manager over a connected recognizer. Persons with derived card numbers are
 * added with or without a face, then found by uuid, cache, list page, name fragment and each pass
 * type, checked against the blacklist, updated and deleted. Administrators go through a shorter
 * store, update and delete cycle. Error cases cover a picture with no face, updates of unknown
 * records and a binder whose process is dead, and a parcel round trip checks that unset fields
 * come back null.
 */
package com.pelnelio.fr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;

import com.pelnelio.fr.pass.Passable.PassType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersonManagerTest {
    private ConnectedFr mFr;
    private PersonManager mPersons;

    @Before
    public void setUp() throws Exception {
        mFr = new ConnectedFr();
        mPersons = mFr.get("person");
    }

    /**
     * Every card field derives from the one card suffix with a per-type prefix, and the group id
     * from the type. So a type 0 person with card "1" gets ID1, IC1, QR1, WG1, PP1 and group g-0,
     * which the lookups below rely on.
     */
    private static Person person(String uuid, String name, int type, String card) {
        Person p = new Person();
        p.setUuid(uuid);
        p.setName(name);
        p.setPersonType(type);
        p.setGroupId("g-" + type);
        p.setIdCardNumber("ID" + card);
        p.setIcNumber("IC" + card);
        p.setQrCode("QR" + card);
        p.setWgNumber("WG" + card);
        p.setPassport("PP" + card);
        return p;
    }

    private static List<String> uuids(List<Person> persons) {
        List<String> uuids = new ArrayList<>();
        for (Person p : persons) {
            uuids.add(p.getUuid());
        }
        return uuids;
    }

    @Test
    public void personsAreStoredFoundUpdatedAndDeleted() throws Exception {
        assertEquals(0, mPersons.addPerson(person("a", "Alice Smith", PersonManager.NORMAL_PERSON_TYPE, "1"), mFr.image(FaceImages.faceA(320, 400))));
        assertEquals(0, mPersons.addPerson(person("b", "Bob Smith", PersonManager.VISITOR_PERSON_TYPE, "2"), mFr.image(FaceImages.faceB(320, 400))));
        assertEquals(0, mPersons.addPerson(person("c", "Carol", PersonManager.BLOCKED_PERSON_TYPE, "3"), null));

        Person a = mPersons.getPersonByUuid("a");
        assertEquals("Alice Smith", a.getName());
        assertEquals("g-0", mPersons.getGroupIdByUuid("a"));
        assertNotNull(a.getLightFeature());
        assertEquals("b", mPersons.getPersonByUuidFromCache("b").getUuid());
        assertEquals(3, mPersons.getPersonCount());
        // Results keep insertion order, and the int skips that many persons: 0 lists a, b, c; 1
        // starts at b; and getPersonListLimit(1, 1) takes one person from there.
        assertEquals(List.of("a", "b", "c"), uuids(mPersons.getPersonList(0)));
        assertEquals(List.of("b"), uuids(mPersons.getPersonListLimit(1, 1)));
        assertEquals(List.of("b", "c"), uuids(mPersons.getPersonListOrderById(1)));
        // Name search matches a fragment: Smith finds the two persons whose names contain it and
        // not the third.
        assertEquals(List.of("a", "b"), uuids(mPersons.getPersonListLikeName("Smith", 0)));

        assertEquals(List.of("a"), uuids(mPersons.getPersonListByPassType(PassType.ID_CARD, "ID1")));
        assertEquals(List.of("a"), uuids(mPersons.getPersonListByPassType(PassType.IC_CARD, "IC1")));
        // SOCIAL_CARD looks up the same IC number as IC_CARD, so IC1 finds a under both.
        assertEquals(List.of("a"), uuids(mPersons.getPersonListByPassType(PassType.SOCIAL_CARD, "IC1")));
        assertEquals(List.of("b"), uuids(mPersons.getPersonListByPassType(PassType.QR_CODE, "QR2")));
        assertEquals(List.of("b"), uuids(mPersons.getPersonListByPassType(PassType.WIEGAND, "WG2")));
        assertEquals(List.of("c"), uuids(mPersons.getPersonListByPassType(PassType.PASSPORT, "PP3")));
        // A null pass type gives a null list, while an unknown number on a typed lookup gives an
        // empty list, as IC9 shows below.
        assertNull(mPersons.getPersonListByPassType(null, "ID1"));
        assertEquals(List.of("b"), uuids(mPersons.getPersonByQrCode("QR2")));
        assertEquals(List.of("c"), uuids(mPersons.getPersonListByIdCard("ID3")));
        assertEquals(List.of("a"), uuids(mPersons.getPersonByIcCard("IC1")));
        assertTrue(mPersons.getPersonByIcCard("IC9").isEmpty());

        // The blacklist is person type 3.
        assertTrue(mPersons.isBlockedPersonFromCacheByPassType(PassType.ID_CARD, "ID3"));
        assertFalse(mPersons.isBlockedPersonFromCacheByPassType(PassType.ID_CARD, "ID1"));
        // A null pass type is never reported as blocked, even with the blocked person's own
        // number.
        assertFalse(mPersons.isBlockedPersonFromCacheByPassType(null, "ID3"));
        assertTrue(mPersons.isBlockedPersonFromCacheByIdCard("ID3"));
        assertTrue(mPersons.isBlockedPersonFromCacheByQr("QR3"));
        assertTrue(mPersons.isBlockedPersonFromCacheByIc("IC3"));
        assertTrue(mPersons.isBlockedPersonFromCacheByPassport("PP3"));
        assertFalse(mPersons.isBlockedPersonFromCacheByQr("QR2"));

        // An update with another face replaces the feature.
        a.setName("Alice Jones");
        assertTrue(mPersons.updatePerson(a, mFr.image(FaceImages.faceB(320, 400))));
        Person updated = mPersons.getPersonByUuid("a");
        assertEquals("Alice Jones", updated.getName());
        // Both features come from the same faceB picture at the same size, so equal arrays show
        // the old feature was replaced rather than kept.
        assertArrayEquals(mPersons.getPersonByUuid("b").getLightFeature(), updated.getLightFeature());

        assertTrue(mPersons.deletePersonByUuid("b"));
        assertNull(mPersons.getPersonByUuid("b"));
        assertEquals(2, mPersons.getPersonCount());
        assertTrue(mPersons.deleteAllPerson());
        assertEquals(0, mPersons.getPersonCount());
    }

    @Test
    public void administratorsAreStoredUpdatedAndDeleted() {
        Administrator root = new Administrator();
        root.setUuid("1234");
        root.setName("root");
        Administrator second = new Administrator();
        second.setUuid("5678");
        assertTrue(mPersons.addAdministrator(root));
        assertTrue(mPersons.addAdministrator(second));
        assertEquals("root", mPersons.getAdminByUuid("1234").getName());
        assertEquals(2, mPersons.getAdministratorList().size());
        // getAdminCount returns a long, hence 2L.
        assertEquals(2L, mPersons.getAdminCount());

        root.setName("admin");
        assertTrue(mPersons.updateAdmin(root));
        assertEquals("admin", mPersons.getAdminByUuid("1234").getName());
        assertTrue(mPersons.deleteAdminByUuid("5678"));
        assertNull(mPersons.getAdminByUuid("5678"));
        assertEquals(1L, mPersons.getAdminCount());
        // The return value goes unchecked here; the count below confirms the deletion.
        mPersons.deleteAllAdmin();
        assertEquals(0L, mPersons.getAdminCount());
    }

    @Test
    public void errorPaths() throws Exception {
        // No face in the image: the person is not stored; an unknown person is not updated.
        assertEquals(1, mPersons.addPerson(person("x", "X", PersonManager.NORMAL_PERSON_TYPE, "9"), mFr.image(FaceImages.blank(320, 320))));
        assertNull(mPersons.getPersonByUuid("x"));
        // An update of a uuid that was never added reports false; no image is passed.
        assertFalse(mPersons.updatePerson(person("y", "Y", PersonManager.NORMAL_PERSON_TYPE, "8"), null));
        Administrator nobody = new Administrator();
        nobody.setUuid("0000");
        assertFalse(mPersons.updateAdmin(nobody));

        // The service's process has died: deleting everyone reports the failure.
        Binder dead = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        };
        // The manager turns the remote failure into false instead of letting the exception
        // through.
        assertFalse(new PersonManager(dead, null).deleteAllPerson());
    }

    @Test
    public void aPersonSurvivesAParcelRoundTripWithNullFields() {
        Person p = new Person();
        p.setUuid("u");
        p.setPersonType(PersonManager.BLOCKED_PERSON_TYPE);
        p.setLightFeature(new byte[] {1, 2, 3});
        p.setQrCode("QR");
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // Reading must start from the beginning, since writing left the position at the end.
        parcel.setDataPosition(0);
        Person copy = Person.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Each unset field, including the id and the NIR feature, must come back null rather than
        // empty, and the type comes back as a boxed Integer.
        assertNull(copy.getId());
        assertEquals("u", copy.getUuid());
        assertNull(copy.getName());
        assertEquals(Integer.valueOf(3), copy.getPersonType());
        assertNull(copy.getGroupId());
        assertArrayEquals(new byte[] {1, 2, 3}, copy.getLightFeature());
        assertNull(copy.getNirFeature());
        assertNull(copy.getIdCardNumber());
        assertNull(copy.getIcNumber());
        assertEquals("QR", copy.getQrCode());
        assertNull(copy.getRespondentUuid());
        assertNull(copy.getWgNumber());
        assertNull(copy.getPassport());
    }
}
