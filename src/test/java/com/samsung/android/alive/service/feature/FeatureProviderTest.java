/*
 * Calls the feature provider's get_feature method through a content resolver. One known feature
 * must report available with version 1.0, and an unknown name must report unavailable.
 */
package com.samsung.android.alive.service.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureProviderTest {

    private static final String AUTHORITY = "com.samsung.android.alive.service.feature";

    @Test
    public void getFeatureAnswersKnownAndUnknownFeatures() {
        // Registers the provider under its authority so the resolver calls below reach it.
        Robolectric.setupContentProvider(FeatureProvider.class, AUTHORITY);
        Uri uri = Uri.parse("content://" + AUTHORITY);

        Bundle upscale = RuntimeEnvironment.getApplication().getContentResolver()
                .call(uri, "get_feature", "image_upscale", null);
        assertTrue(upscale.getBoolean("available"));
        // A delta of 0 demands exactly 1.0.
        assertEquals(1.0f, upscale.getFloat("version"), 0f);

        Bundle unknown = RuntimeEnvironment.getApplication().getContentResolver()
                .call(uri, "get_feature", "nothing", null);
        // For an unknown name, a bundle still comes back, with available set to false.
        assertFalse(unknown.getBoolean("available"));
    }
}
