package com.pelsavia.FnPS;

import android.os.Build;

/**
 * Readable name of the device from its manufacturer and model.
 */
public class Devices {
    /**
     * The model alone when it already starts with the manufacturer, e.g. "Samsung SM-G930F".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Compared case-insensitively, so the manufacturer's name is not written twice.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        // Null or empty input gives an empty string.
        if (s == null || s.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
