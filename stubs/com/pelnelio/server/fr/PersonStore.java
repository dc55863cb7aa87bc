// Stands in for the face recognizer service's "person" binder (persons, administrators, blacklist).
package com.pelnelio.server.fr;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelnelio.fr.Administrator;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.GroupMatchResult;
import com.pelnelio.fr.IPersonService;
import com.pelnelio.fr.MatchResult;
import com.pelnelio.fr.Person;
import com.pelnelio.fr.PersonManager;
import com.pelnelio.fr.pass.Passable.PassType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * In-memory store. Records go in and out as Parcel copies, as over a real binder. addPerson
 * answers 0 when stored and 1 when the image holds no face. Pages hold PAGE persons.
 */
public class PersonStore extends IPersonService.Stub {
    public static final int PAGE = 20;

    private final FaceResource mResource;
    private final Map<String, Person> mPersons = new LinkedHashMap<>();
    private final Map<String, Administrator> mAdmins = new LinkedHashMap<>();
    private long mNextId = 1;

    PersonStore(FaceResource resource) {
        mResource = resource;
    }

    private static <T extends Parcelable> T copy(T value, Parcelable.Creator<T> creator) {
        if (value == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static Function<Person, String> field(int passType) {
        if (passType == PassType.ID_CARD.getValue()) return Person::getIdCardNumber;
        if (passType == PassType.IC_CARD.getValue() || passType == PassType.SOCIAL_CARD.getValue()
                || passType == PassType.FOREIGNER_ID_CARD.getValue()) return Person::getIcNumber;
        if (passType == PassType.QR_CODE.getValue()) return Person::getQrCode;
        if (passType == PassType.WIEGAND.getValue()) return Person::getWgNumber;
        if (passType == PassType.PASSPORT.getValue()) return Person::getPassport;
        return p -> null;
    }

    private static int type(Person p) {
        return p.getPersonType() == null ? 0 : p.getPersonType();
    }

    private synchronized List<Person> find(Predicate<Person> filter, Comparator<Person> order, int offset,
            int size) {
        List<Person> found = new ArrayList<>();
        for (Person p : mPersons.values()) {
            if (filter.test(p)) {
                found.add(p);
            }
        }
        if (order != null) {
            found.sort(order);
        }
        List<Person> page = new ArrayList<>();
        for (int i = Math.max(0, offset); i < found.size() && page.size() < size; i++) {
            page.add(copy(found.get(i), Person.CREATOR));
        }
        return page;
    }

    private List<Person> byField(int passType, String value) {
        Function<Person, String> field = field(passType);
        return find(p -> value != null && value.equals(field.apply(p)), null, 0, Integer.MAX_VALUE);
    }

    private boolean blocked(int passType, String value) {
        for (Person p : byField(passType, value)) {
            if (type(p) == PersonManager.BLOCKED_PERSON_TYPE) {
                return true;
            }
        }
        return false;
    }

    /** The feature of the face in the buffer; null when no buffer is given or it holds no face. */
    private byte[] featureOf(FaceBufferRef imageBuf) throws RemoteException {
        FaceResource.Image image = mResource.image(imageBuf);
        try {
            return image == null ? null : FaceRobot.featureOf(image);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public int addPerson(Person person, FaceBufferRef imageBuf) throws RemoteException {
        Person p = copy(person, Person.CREATOR);
        if (imageBuf != null) {
            p.setLightFeature(featureOf(imageBuf));
            if (p.getLightFeature() == null) {
                return 1;
            }
        }
        synchronized (this) {
            if (p.getId() == null) {
                p.setId(mNextId++);
            }
            mPersons.put(p.getUuid(), p);
        }
        return 0;
    }

    @Override
    public boolean updatePerson(Person person, FaceBufferRef imageBuf) throws RemoteException {
        Person p = copy(person, Person.CREATOR);
        byte[] feature = imageBuf == null ? null : featureOf(imageBuf);
        synchronized (this) {
            Person old = mPersons.get(p.getUuid());
            if (old == null || (imageBuf != null && feature == null)) {
                return false;
            }
            if (feature != null) {
                p.setLightFeature(feature);
            } else if (p.getLightFeature() == null) {
                p.setLightFeature(old.getLightFeature());
            }
            if (p.getId() == null) {
                p.setId(old.getId());
            }
            mPersons.put(p.getUuid(), p);
            return true;
        }
    }

    @Override
    public List<Person> getPersonList(int offset) {
        return find(p -> true, null, offset, PAGE);
    }

    @Override
    public List<Person> getPersonListLimit(int offset, int size) {
        return find(p -> true, null, offset, size);
    }

    @Override
    public synchronized void deleteAllPerson() {
        mPersons.clear();
    }

    @Override
    public synchronized void deletePersonByUuid(String uuid) {
        mPersons.remove(uuid);
    }

    @Override
    public synchronized Person getPersonByUuid(String uuid) {
        return copy(mPersons.get(uuid), Person.CREATOR);
    }

    @Override
    public List<Person> getPersonListByPassType(int passType, String value) {
        return byField(passType, value);
    }

    @Override
    public List<Person> getPersonByQrCode(String qrCode) {
        return byField(PassType.QR_CODE.getValue(), qrCode);
    }

    @Override
    public List<Person> getPersonListByIdCard(String idCard) {
        return byField(PassType.ID_CARD.getValue(), idCard);
    }

    @Override
    public List<Person> getPersonByIcCard(String icCard) {
        return byField(PassType.IC_CARD.getValue(), icCard);
    }

    @Override
    public List<Person> getPersonListLikeName(String name, int offset) {
        return find(p -> p.getName() != null && name != null && p.getName().contains(name), null, offset, PAGE);
    }

    @Override
    public List<Person> getPersonListOrderById(int offset) {
        return find(p -> true, Comparator.comparing(Person::getId), offset, PAGE);
    }

    @Override
    public synchronized int getPersonCount() {
        return mPersons.size();
    }

    @Override
    public synchronized String getGroupIdByUuid(String uuid) {
        Person p = mPersons.get(uuid);
        return p == null ? null : p.getGroupId();
    }

    @Override
    public Person getPersonByUuidFromCache(String uuid) {
        return getPersonByUuid(uuid);
    }

    @Override
    public boolean isBlockedPersonFromCacheByPassType(int passType, String value) {
        return blocked(passType, value);
    }

    @Override
    public boolean isBlockedPersonFromCacheByIdCard(String idCard) {
        return blocked(PassType.ID_CARD.getValue(), idCard);
    }

    @Override
    public boolean isBlockedPersonFromCacheByQr(String qrCode) {
        return blocked(PassType.QR_CODE.getValue(), qrCode);
    }

    @Override
    public boolean isBlockedPersonFromCacheByIc(String icCard) {
        return blocked(PassType.IC_CARD.getValue(), icCard);
    }

    @Override
    public boolean isBlockedPersonFromCacheByPassport(String passport) {
        return blocked(PassType.PASSPORT.getValue(), passport);
    }

    @Override
    public synchronized boolean addAdministrator(Administrator administrator) {
        mAdmins.put(administrator.getUuid(), copy(administrator, Administrator.CREATOR));
        return true;
    }

    @Override
    public synchronized void deleteAdminByUuid(String uuid) {
        mAdmins.remove(uuid);
    }

    @Override
    public synchronized boolean updateAdmin(Administrator admin) {
        if (!mAdmins.containsKey(admin.getUuid())) {
            return false;
        }
        mAdmins.put(admin.getUuid(), copy(admin, Administrator.CREATOR));
        return true;
    }

    @Override
    public synchronized Administrator getAdminByUuid(String uuid) {
        return copy(mAdmins.get(uuid), Administrator.CREATOR);
    }

    @Override
    public synchronized List<Administrator> getAdministratorList() {
        List<Administrator> list = new ArrayList<>();
        for (Administrator a : mAdmins.values()) {
            list.add(copy(a, Administrator.CREATOR));
        }
        return list;
    }

    @Override
    public synchronized long getAdminCount() {
        return mAdmins.size();
    }

    @Override
    public synchronized void deleteAllAdmin() {
        mAdmins.clear();
    }

    /** Best person of that type; score 0 and no uuid when nobody matches. */
    synchronized MatchResult bestMatch(byte[] feature, int personType) {
        MatchResult best = new MatchResult();
        for (Person p : mPersons.values()) {
            float score = type(p) == personType ? FaceRobot.similarity(feature, p.getLightFeature()) : 0;
            if (score > best.score) {
                best.score = score;
                best.uuid = p.getUuid();
            }
        }
        return best;
    }

    /** One result per group among the persons of that type. */
    synchronized GroupMatchResult bestMatchPerGroup(byte[] feature, int personType) {
        Map<String, MatchResult> groups = new LinkedHashMap<>();
        for (Person p : mPersons.values()) {
            if (type(p) != personType) {
                continue;
            }
            MatchResult best = groups.computeIfAbsent(Objects.toString(p.getGroupId(), ""), g -> new MatchResult());
            float score = FaceRobot.similarity(feature, p.getLightFeature());
            if (best.uuid == null || score > best.score) {
                best.score = score;
                best.uuid = p.getUuid();
            }
        }
        GroupMatchResult result = new GroupMatchResult();
        result.results.addAll(groups.values());
        return result;
    }

    synchronized MatchResult bestAdminMatch(byte[] feature) {
        MatchResult best = new MatchResult();
        for (Administrator a : mAdmins.values()) {
            float score = FaceRobot.similarity(feature, a.getLightFeature());
            if (score > best.score) {
                best.score = score;
                best.uuid = a.getUuid();
            }
        }
        return best;
    }
}
