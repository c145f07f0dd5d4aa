package com.pelbevia.gifer.util;

import java.lang.reflect.Method;

public class PropertyUtils {

    /**
     * Reads a system property through android.os.SystemProperties; the default when it is unset
     * or can't be read.
     */
    public static String getProperty(String key, String defaultValue) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
