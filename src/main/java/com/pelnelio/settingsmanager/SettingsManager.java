/*
 * Eagerly created singleton that reads typed settings from system properties through Platform.
 */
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

    public boolean getBoolean(String key, boolean def) {
        return Platform.getSystemPropertyBoolean(key, def);
    }

    public int getInt(String key, int def) {
        // An unset key reads as the empty string, which parseInt rejects, so def is returned; " 42
        // " trims to "42" and gives 42, while "4.2" gives def.
        String value = Platform.getSystemProperty(key, "").trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public float getFloat(String key, float def) {
        // parseFloat also accepts forms such as "1e2", giving 100.0; empty or non-numeric text
        // falls back to def.
        String value = Platform.getSystemProperty(key, "").trim();
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
