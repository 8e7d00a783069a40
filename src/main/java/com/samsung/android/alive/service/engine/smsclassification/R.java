package com.samsung.android.alive.service.engine.smsclassification;

/**
 * The type R.
 */
public final class R {
    private R() {
    }
}
