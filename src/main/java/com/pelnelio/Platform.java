/*
 * Gives static access to device-level facts: the product type read from the serial number, system
 * properties, binder services in the system service registry, and whether the package manager
 * reports an upgrade. Every method is a stateless one-line pass-through to SystemProperties,
 * ServiceManager or PackageManager, except getCurrentProductType. That method reads the serial
 * captured once when the class loads. Callers need no setup and no call order.
 */
package com.pelnelio;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

/**
 * 获取本地属性、系统级别服务、设备环境。<br>
 * getSystemProperty 获取系统属性
 *
 */
public final class Platform
{
    private static final String LOG_TAG = Platform.class.getSimpleName();
    public static final String SN_PROP_KEY = "ro.bbox.sn";
    /**
     * Captured once when the class is initialised. getCurrentProductType reads its fourth
     * character.
     */
    public static final String SN_PROP_VALUE = Build.SERIAL;

    /**
     * PRODUCT_UNKNOWN is the fallback result. PRODUCT_MAX and PRODUCT_UNKNOWN are never produced
     * by a matching digit.
     */
    public enum PRODUCT_TYPE {
        PRODUCT_UNKNOWN,
        SINGLE_SCREEN,
        GATE,
        ACCESS_CONTROL,
        DESKTOP,
        PRODUCT_MAX
    }

    public static PRODUCT_TYPE getCurrentProductType() {
        // 序列号第4个字符表示产品类型

        PRODUCT_TYPE productType = PRODUCT_TYPE.PRODUCT_UNKNOWN;

        try {
            // Only the digits '1' to '4' map to a type. For example, serial "AB32XYZ" has '2' at
            // index 3 and yields GATE, while any other character leaves PRODUCT_UNKNOWN.
            switch (SN_PROP_VALUE.charAt(3)) {
                case '1':
                    productType = PRODUCT_TYPE.SINGLE_SCREEN;
                    break;
                case '2':
                    productType = PRODUCT_TYPE.GATE;
                    break;
                case '3':
                    productType = PRODUCT_TYPE.ACCESS_CONTROL;
                    break;
                case '4':
                    productType = PRODUCT_TYPE.DESKTOP;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "No product type defined");
        }

        return productType;
    }

    /**
     * 获取系统属性
     * 
     * @param key key
     * @return 属性值, 未获取到返回空字符串
     */
    public static String getSystemProperty(String key)
    {
        return SystemProperties.get(key);
    }
    
    /**
     * 获取系统属性
     * 
     * @param key key
     * @param def 如果key不存在返回该默认值
     * @return 属性值
     */
    public static String getSystemProperty(String key, String def)
    {
        return SystemProperties.get(key, def);
    }
    /**
     * 设置系统属性
     * 
     * @param key key
     * @param val 属性值
     */
    public static void setSystemProperty(String key, String val)
    {
        SystemProperties.set(key, val);
    }
    /**
     * 获取系统属性
     * 
     * @param key key
     * @param def 如果key不存在返回该默认值
     * @return 属性值
     */
    public static boolean getSystemPropertyBoolean(String key, boolean def)
    {
        return SystemProperties.getBoolean(key, def);
    }
    /**
     * 获取系统属性
     * 
     * @param key key
     * @param def 如果key不存在返回该默认值
     * @return 属性值
     */
    public static int getSystemPropertyInt(String key, int def)
    {
        return SystemProperties.getInt(key, def);
    }

    /**
     * These service methods add no checks or caching. Results and exceptions come straight from
     * ServiceManager, so a name that is not registered yields whatever ServiceManager returns for
     * it.
     */
    public static IBinder getService(String name)
    {
        return ServiceManager.getService(name);
    }

    public static void addService(String name, IBinder service)
    {
        ServiceManager.addService(name, service);
    }

    public static void addService(String name, IBinder service, boolean allowIsolated)
    {
        ServiceManager.addService(name, service, allowIsolated);
    }

    public static IBinder checkService(String name)
    {
        return ServiceManager.checkService(name);
    }

    public static String[] listServices()
    {
        return ServiceManager.listServices();
    }

    public static boolean isUpgrade(Context context)
    {
        // Delegates to the context's PackageManager, so a null context throws
        // NullPointerException.
        return context.getPackageManager().isUpgrade();
    }
}
