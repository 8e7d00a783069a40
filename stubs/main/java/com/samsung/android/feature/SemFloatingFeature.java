/*
 * Stand-in for the device framework's floating-feature store (com.samsung.android.feature): a
 * feature's value is the system property of the same name, empty when unset.
 */
package com.samsung.android.feature;

import android.os.SystemProperties;

public class SemFloatingFeature {
    private static final SemFloatingFeature INSTANCE = new SemFloatingFeature();

    public static SemFloatingFeature getInstance() {
        return INSTANCE;
    }

    public String getString(String tag) {
        return SystemProperties.get(tag, "");
    }
}
