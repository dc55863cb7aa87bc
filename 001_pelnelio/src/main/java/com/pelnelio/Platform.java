package com.pelnelio;

import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

public final class Platform {

    private static final String LOG_TAG = Platform.class.getSimpleName();

    public static final String SN_PROP_KEY = "ro.bbox.sn";
    public static final String SN_PROP_VALUE = SystemProperties.get(SN_PROP_KEY);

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

    public static String getSystemProperty(String key) {
        return SystemProperties.get(key);
    }

    public static String getSystemProperty(String key, String defaultVal) {
        return SystemProperties.get(key, defaultVal);
    }

    public static void setSystemProperty(String key, String val) {
        SystemProperties.set(key, val);
    }

    public static boolean getSystemPropertyBoolean(String key, boolean defaultValue) {
        return SystemProperties.getBoolean(key, defaultValue);
    }

    public static IBinder getService(String serviceName) {
        return ServiceManager.getService(serviceName);
    }

    public static void addService(String serviceName, IBinder service) {
        ServiceManager.addService(serviceName, service);
    }

    public static void addService(String serviceName, IBinder service, boolean allowIsolated) {
        ServiceManager.addService(serviceName, service, allowIsolated);
    }

    public static IBinder checkService(String serviceName) {
        return ServiceManager.checkService(serviceName);
    }

    public static String[] listServices() {
        return ServiceManager.listServices();
    }
}
