/*
 * Immutable pair of a feature name and a float version, both set once in the constructor and
 * exposed through getters.
 */
package com.samsung.android.alive.service.feature;

public final class Feature {
    private final String mFeatureName;
    private final float mVersion;

    public Feature(String featureName, float version) {
        mFeatureName = featureName;
        mVersion = version;
    }

    public String getFeatureName() {
        return mFeatureName;
    }

    public float getVersion() {
        return mVersion;
    }

}
