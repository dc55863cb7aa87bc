/*
 * Immutable passport read: every text field of the card kept as an unparsed string, plus the
 * holder photo and the read status held in DeviceBase. All values are fixed by the single
 * constructor and exposed by plain getters.
 */
package com.pelnelio.device.input.devices;

public class Passport extends DeviceBase {
    private final String mCardNo;
    private final String mName;
    private final String mSex;
    private final String mNation;
    private final String mAddress;
    private final String mBirthday;
    private final String mDepartment;
    private final String mValidDateStart;
    private final String mValidDateEnd;
    private final String mCountryCode;
    private final String mSignAddress;
    private final Photo mPhoto;

    /**
     * Apart from status and photo every argument is a String, so the compiler cannot catch two
     * swapped text arguments; callers must keep this exact order.
     */
    public Passport(int status, String cardNo, String name, String sex, String nation, String address,
            String birthday, String department, String validDateStart, String validDateEnd,
            String countryCode, String signAddress, Photo photo) {
        super(status);
        mCardNo = cardNo;
        mName = name;
        mSex = sex;
        mNation = nation;
        mAddress = address;
        mBirthday = birthday;
        mDepartment = department;
        mValidDateStart = validDateStart;
        mValidDateEnd = validDateEnd;
        mCountryCode = countryCode;
        mSignAddress = signAddress;
        mPhoto = photo;
    }

    public String getCardNo() {
        return mCardNo;
    }

    public String getName() {
        return mName;
    }

    public String getSex() {
        return mSex;
    }

    public String getNation() {
        return mNation;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getBirthday() {
        return mBirthday;
    }

    /**
     * The issuing department.
     */
    public String getDepartment() {
        return mDepartment;
    }

    /**
     * Validity dates are stored as given, with no format check or parsing.
     */
    public String getValidDateStart() {
        return mValidDateStart;
    }

    public String getValidDateEnd() {
        return mValidDateEnd;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getSignAddress() {
        return mSignAddress;
    }

    /**
     * Holder photo as BGR pixels in a MemoryFile, sized by the photo's width and height.
     */
    public Photo getPhoto() {
        return mPhoto;
    }
}
