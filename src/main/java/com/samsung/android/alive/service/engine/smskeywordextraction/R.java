package com.samsung.android.alive.service.engine.smskeywordextraction;

/**
 * The type R.
 */
public final class R {
    private R() {
    }
}
