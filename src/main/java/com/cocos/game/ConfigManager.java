package com.cocos.game;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The attribution settings, read from config.properties, which ships with the main code. A missing
 * file, a missing value or an empty value means an empty key or a switch that is off.
 */
public class ConfigManager {
    private static final String CONFIG_FILE = "/config.properties";

    public static String getAfKey() {
        return get("af_key");
    }

    public static boolean isOpenAF() {
        return Boolean.parseBoolean(get("open_af"));
    }

    public static String getAdjustToken() {
        return get("adjust_token");
    }

    public static boolean isOpenAdjust() {
        return Boolean.parseBoolean(get("open_adjust"));
    }

    private static String get(String name) {
        Properties properties = new Properties();
        try (InputStream in = ConfigManager.class.getResourceAsStream(CONFIG_FILE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            Log.w("ConfigManager", "read " + CONFIG_FILE + " failed: " + e);
        }
        return properties.getProperty(name, "").trim();
    }
}
