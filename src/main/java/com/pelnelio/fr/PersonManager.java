package com.pelnelio.fr;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.fr.pass.Passable;

import java.util.List;

/**
 * 人员（白名单、黑名单）多服务类
 */
public class PersonManager implements FaceManagerBase {
    /**
     * Wraps the remote person service. Every method catches RemoteException, prints it and returns
     * a fallback value (false, null, 0, 0L, -1 or an empty string), so callers cannot tell a
     * failed call from a real empty or negative answer.
     */
    private IPersonService mService;
    private Context mContext;

    public static final int NORMAL_PERSON_TYPE = 0;
    public static final int VISITOR_PERSON_TYPE = 1;
    public static final int TEMP_VISITOR_PERSON_TYPE = 2;
    public static final int BLOCKED_PERSON_TYPE = 3;

    /**
     * 添加管理员
     *
     * @param administrator 管理员
     * @return 是否成功
     */
    public boolean addAdministrator(Administrator administrator) {
        try {
            return mService.addAdministrator(administrator);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据登录码删除管理员
     *
     * @param uuid 管理员登录码
     * @return 是否成功
     */
    public boolean deleteAdminByUuid(String uuid) {
        try {
            // The remote delete returns no result, so true only means the call reached the
            // service, not that an administrator with this uuid existed.
            mService.deleteAdminByUuid(uuid);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 更新管理员
     *
     * @param admin 管理员
     * @return 是否成功
     */
    public boolean updateAdmin(Administrator admin) {
        try {
            return mService.updateAdmin(admin);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 以登录码获取管理员
     *
     * @param uuid 登录码
     * @return 对应的管理员
     */
    public Administrator getAdminByUuid(String uuid) {
        try {
            return mService.getAdminByUuid(uuid);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取管理员个体列表
     *
     * @return 管理员列表
     */
    public List<Administrator> getAdministratorList() {
        try {
            return mService.getAdministratorList();
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed call gives null, not an empty list, so callers must check for null before
            // iterating.
            return null;
        }
    }

    /**
     * 获取管理员个体数量
     *
     * @return 管理员个体数量
     */
    public long getAdminCount() {
        try {
            return mService.getAdminCount();
        } catch (RemoteException e) {
            e.printStackTrace();
            // 0 is also returned on failure, which looks the same as having no administrators.
            return 0L;
        }
    }

    /**
     * 删除所有管理员
     */
    public void deleteAllAdmin() {
        try {
            // A failure here is only printed; the caller gets no signal.
            mService.deleteAllAdmin();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public PersonManager(IBinder binder, Context context) {
        // asInterface hands back the local service object when the binder lives in this process,
        // and a proxy otherwise.
        mService = IPersonService.Stub.asInterface(binder);
        mContext = context;
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Do add a person with the given face image.
     *
     * @param person   the person to be added
     * @param imageBuf face image
     * @return status code, -1 if the remote call failed.
     */
    public int addPerson(Person person, FaceBufferRef imageBuf) {
        try {
            // -1 is the value used for a failed remote call; every other status code comes from
            // the service.
            return mService.addPerson(person, imageBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * @param offset offset start.
     * @return the corresponding person in list.
     */
    public List<Person> getPersonList(int offset) {
        try {
            return mService.getPersonList(offset);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<Person> getPersonListLimit(int offset, int size) {
        try {
            // Pages by offset and size; null on a failed call, like the other list lookups.
            return mService.getPersonListLimit(offset, size);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }


    public boolean deleteAllPerson() {
        try {
            mService.deleteAllPerson();
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Do delete a person by the given identify.
     *
     * @param uuid identify of the person.
     * @return status code.
     */
    public boolean deletePersonByUuid(String uuid) {
        try {
            // As with the administrator delete, true only confirms that the call was delivered.
            mService.deletePersonByUuid(uuid);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Do update person by the given identify.
     *
     * @param person identify of the person.
     * @return status code.
     */
    public boolean updatePerson(Person person, FaceBufferRef imageBuf) {
        try {
            return mService.updatePerson(person, imageBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get the corresponding person by the given identify.
     *
     * @param uuid identify of the person.
     * @return the corresponding person in list.
     */
    public Person getPersonByUuid(String uuid) {
        try {
            return mService.getPersonByUuid(uuid);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据过杆类型获取对应人员列表
     *
     * @param passType 过杆类型
     * @param value    对应类型的值
     * @return 按照过杆类型匹配的人员列表
     */
    public List<Person> getPersonListByPassType(Passable.PassType passType, String value) {
        // A null pass type returns null without a remote call, which callers cannot tell apart
        // from a failed call.
        if (passType == null) {
            return null;
        }
        // Only the enum's numeric value crosses the binder, so both sides must agree on the
        // PassType numbering.
        int type = passType.getValue();
        try {
            return mService.getPersonListByPassType(type, value);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据二维码查询人原列表
     *
     * @param qrCode 二维码字符串
     * @return 按照二维码匹配的人员列表
     */
    public List<Person> getPersonByQrCode(String qrCode) {
        try {
            return mService.getPersonByQrCode(qrCode);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据身份证号码查询人员列表
     *
     * @param idCard 身份证
     * @return 按照身份证匹配的人员列表
     */
    public List<Person> getPersonListByIdCard(String idCard) {
        try {
            return mService.getPersonListByIdCard(idCard);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据IC卡查询人员列表
     *
     * @param icCard IC卡
     * @return 按照IC卡匹配的人员列表
     */
    public List<Person> getPersonByIcCard(String icCard) {
        try {
            return mService.getPersonByIcCard(icCard);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据名称模糊查询人员的匹配结果
     * @return 人员的匹配结果
     */
    public List<Person> getPersonListLikeName(String name, int offset) {
        try {
            return mService.getPersonListLikeName(name, offset);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 以ID排序方式获取人员的匹配结果
     * @return 人员列表
     */
    public List<Person> getPersonListOrderById(int offset) {
        try {
            return mService.getPersonListOrderById(offset);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get the number of persons can be recognized.
     *
     * @return number of persons can be recognized.
     */
    public int getPersonCount() {
        try {
            // 0 is also the failure value here. This count is an int, while getAdminCount returns
            // a long.
            return mService.getPersonCount();
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 根据uuid获取对应的groudId
     * @param uuid 人员的uuid
     * @return 对应的groudId
     */
    public String getGroupIdByUuid(String uuid) {
        try {
            return mService.getGroupIdByUuid(uuid);
        } catch (RemoteException e) {
            e.printStackTrace();
            // Unlike the other lookups, this one returns an empty string rather than null on
            // failure.
            return "";
        }
    }

    /**
     * 从缓存中获取对应人员
     * @param uuid 人员的uuid
     * @return 对应的人员个体
     */
    public Person getPersonByUuidFromCache(String uuid) {
        try {
            return mService.getPersonByUuidFromCache(uuid);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 从缓存中判断某人员类型信息是否属于黑名单
     * @param passType 人员通行类型
     * @param value 人员类型对应的具体值
     * @return 是否属于黑名单
     */
    public boolean isBlockedPersonFromCacheByPassType(Passable.PassType passType, String value) {
        // A null pass type answers false, meaning "not blocked". A failed remote call gives the
        // same answer.
        if (passType == null) {
            return false;
        }
        int type = passType.getValue();
        try {
            return mService.isBlockedPersonFromCacheByPassType(type, value);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isBlockedPersonFromCacheByIdCard(String idCard) {
        try {
            // These blacklist checks return false both for a person who is not blocked and for a
            // failed call.
            return mService.isBlockedPersonFromCacheByIdCard(idCard);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }


    public boolean isBlockedPersonFromCacheByQr(String qrCode) {
        try {
            return mService.isBlockedPersonFromCacheByQr(qrCode);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isBlockedPersonFromCacheByIc(String icCard) {
        try {
            return mService.isBlockedPersonFromCacheByIc(icCard);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isBlockedPersonFromCacheByPassport(String passport) {
        try {
            return mService.isBlockedPersonFromCacheByPassport(passport);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
