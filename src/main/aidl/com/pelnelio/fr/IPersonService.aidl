package com.pelnelio.fr;

import com.pelnelio.fr.Administrator;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.Person;

interface IPersonService {
    boolean addAdministrator(in Administrator administrator);
    void deleteAdminByUuid(String uuid);
    boolean updateAdmin(in Administrator admin);
    Administrator getAdminByUuid(String uuid);
    List<Administrator> getAdministratorList();
    long getAdminCount();
    void deleteAllAdmin();
    int addPerson(in Person person, in FaceBufferRef imageBuf);
    List<Person> getPersonList(int offset);
    List<Person> getPersonListLimit(int offset, int size);
    void deleteAllPerson();
    void deletePersonByUuid(String uuid);
    boolean updatePerson(in Person person, in FaceBufferRef imageBuf);
    Person getPersonByUuid(String uuid);
    List<Person> getPersonListByPassType(int passType, String value);
    List<Person> getPersonByQrCode(String qrCode);
    List<Person> getPersonListByIdCard(String idCard);
    List<Person> getPersonByIcCard(String icCard);
    List<Person> getPersonListLikeName(String name, int offset);
    List<Person> getPersonListOrderById(int offset);
    int getPersonCount();
    String getGroupIdByUuid(String uuid);
    Person getPersonByUuidFromCache(String uuid);
    boolean isBlockedPersonFromCacheByPassType(int passType, String value);
    boolean isBlockedPersonFromCacheByIdCard(String idCard);
    boolean isBlockedPersonFromCacheByQr(String qrCode);
    boolean isBlockedPersonFromCacheByIc(String icCard);
    boolean isBlockedPersonFromCacheByPassport(String passport);
}
