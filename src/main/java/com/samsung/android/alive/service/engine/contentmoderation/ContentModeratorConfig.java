package com.samsung.android.alive.service.engine.contentmoderation;

/**
 * Compile-time constants, so any code branching on them is fixed at build time.
 */
public class ContentModeratorConfig {

    private ContentModeratorConfig() {
        // We don't need to instantiate this class
    }

    public static final boolean IS_DEBUG = false;

    public static final boolean IS_PARTY_ENGINE_ENABLED = true;
}
