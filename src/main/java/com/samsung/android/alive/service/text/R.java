package com.samsung.android.alive.service.text;

public final class R {
    private R() {
    }
}
