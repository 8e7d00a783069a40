package com.samsung.android.alive.service.logger;

public final class R {
    private R() {
    }
}
