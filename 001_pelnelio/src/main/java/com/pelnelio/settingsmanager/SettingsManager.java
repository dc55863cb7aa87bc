package com.pelnelio.settingsmanager;

import com.pelnelio.Platform;

/**
 * Reads settings stored as system properties (bbox.setting.*, bbox.core.fr.*). An unset, empty or
 * unparsable value gives the default.
 */
public final class SettingsManager {

    private static final SettingsManager sInstance = new SettingsManager();

    private SettingsManager() {
    }

    public static SettingsManager getInstance() {
        return sInstance;
    }

    /**
     * Accepts the forms SystemProperties.getBoolean accepts: y, yes, 1, true, on and n, no, 0,
     * false, off.
     */
    public boolean getBoolean(String key, boolean def) {
        String value = Platform.getSystemProperty(key, "").trim();
        switch (value) {
            case "y":
            case "yes":
            case "1":
            case "true":
            case "on":
                return true;
            case "n":
            case "no":
            case "0":
            case "false":
            case "off":
                return false;
            default:
                return def;
        }
    }

    public int getInt(String key, int def) {
        String value = Platform.getSystemProperty(key, "").trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public float getFloat(String key, float def) {
        String value = Platform.getSystemProperty(key, "").trim();
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
